/*
 * Wraps native H.264 decoding for one display slot given by which. The native libraries load once
 * with the class, and initDecoder must run before decodeData. releaseDecoderParam frees the slot,
 * and callBackJni posts to the UI handler.
 */
package evdavel.camerastation.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import evdavel.camerastation.beans.CallBackObject;
import evdavel.camerastation.exception.SocketException;
import evdavel.camerastation.utils.Utils;

public class H264Decoder{
	
	private Handler handler;
	
	private int which;
	
	static {
		// Both libraries load before any native method can run, with ffmpeg first.
		System.loadLibrary("ffmpeg");
	    System.loadLibrary("decoder");
	}
	
	public H264Decoder(Handler handler, int which){
		this.handler = handler;
		this.which = which;
	}
	
	public int initDecoder() throws SocketException{
		synchronized (Utils.INITIALLOCK) {
			return init(which);
		}
	}
	
	/**
	 * The which argument goes to native code in place of the field set in the constructor.
	 */
	public void decodeData(byte [] data, short len, Bitmap bit, int which) throws SocketException{
		try {
			decoder(data, len, bit, which);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the native call is rethrown as the checked SocketException, so
			// callers handle one exception type.
			throw new SocketException("jni error!");
		}
	}
	
	public void releaseDecoderParam(int which){
		synchronized (Utils.RELEASElOCK) {
			release(which);
		}
	}
	
	public void callBackJni(){
		Message message = handler.obtainMessage();
		message.what = 1;
		message.obj = new CallBackObject(which, null);
		handler.sendMessage(message);
	}
	
	private native int init(int which);
    private native void decoder(byte [] data, short len, Bitmap bit, int which);
    private native void release(int which);
}
