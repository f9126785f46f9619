/*
 * Holds an ip and port; toString formats both for logging.
 */
package evdavel.camerastation.beans;

public class Server {
	public String ip;
	public int port;

	@Override
	public String toString() {
		return "ip = " + ip + " port = " + port;
	}
}
