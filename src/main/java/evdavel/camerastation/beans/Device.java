/*
 * One saved device row, with a field for each device-table column.
 */
package evdavel.camerastation.beans;

public class Device {
	public int id;
	public String deviceName;
	public String address;
	public int port;
	public String userName;
	public String password;
	public int maxChannel;
}
