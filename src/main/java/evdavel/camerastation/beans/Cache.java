/*
 * Four numbered slots. Each pairs an in-use flag with a device id and the channel chosen inside
 * that device.
 */
package evdavel.camerastation.beans;

public class Cache {
	public boolean oneIsUsed;
	public boolean twoIsUsed;
	public boolean threeIsUsed;
	public boolean fourIsUsed;
	public int deviceIdOne;
	public int deviceIdTwo;
	public int deviceIdThree;
	public int deviceIdFour;
	/** the real channel-id in selected device */
	public int channelIdOne;
	public int channelIdTwo;
	public int channelIdThree;
	public int channelIdFour;
}
