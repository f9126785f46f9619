/*
 * Single-method callback, called with an int selector and a message string.
 */
package evdavel.camerastation.callbackinterface;

public interface CallBackDecodeStop {
	public void callBackDecodeStop( int which ,  String message );
}
