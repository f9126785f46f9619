/*
 * A checked throwable whose getMessage returns the message passed to the constructor.
 */
package evdavel.camerastation.exception;

public class SocketException extends Throwable {
	
	private String message;
	
	public SocketException(String messags){
		super();
		this.message = messags;
	}
	
	public String getMessage(){
		return message;
	}
}
