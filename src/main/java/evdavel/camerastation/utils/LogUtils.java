/*
 * Sends debug, verbose, error, info and warning messages to Android's Log under one tag; because
 * DEBUG is a constant false, every call does nothing.
 */
package evdavel.camerastation.utils;

import android.util.Log;

public class LogUtils {
	
	public static final boolean DEBUG = false;
	private static final String TAG = "CameraStation";
	
	public static void d(String msg){
		if(DEBUG){
			Log.d(TAG, msg);
		}
	}
	
	public static void v(String msg){
		if(DEBUG){			
			Log.v(TAG, msg);
		}
	}
	
	public static void e(String msg){
		if(DEBUG){
			Log.e(TAG, msg);
		}
	}
	
	public static void i(String msg){
		if(DEBUG){			
		Log.i(TAG, msg);
		}
	}
	
	public static void w(String msg){
		if(DEBUG){
			Log.w(TAG, msg);
		}
	}

}
