/*
 * Pairs an int selector with a message string for callback delivery.
 */
package evdavel.camerastation.beans;

public class CallBackObject {
	public int which;
	public String message;

	public CallBackObject(int which, String message) {
		this.which = which;
		this.message = message;
	}
}
