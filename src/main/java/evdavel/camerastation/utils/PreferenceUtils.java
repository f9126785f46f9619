/*
 * Stores four numbered slots, indexed 0 to 3, in the "cache" SharedPreferences file, and each slot
 * holds a device id, a channel id and an in-use flag. Readers fetch one field of a slot or all
 * twelve values at once into a Cache bean, and the device lookups build on that bean. Writers go
 * through one shared Editor and commit straight away. A single process-wide instance is built from
 * the Context passed to the first getInstance call.
 */
package evdavel.camerastation.utils;

import android.content.Context;
import android.content.SharedPreferences;

import evdavel.camerastation.beans.Cache;

public class PreferenceUtils {

	private static final String NAME = "cache";
	/**
	 * Overwritten on every getInstance call but read only by the constructor, so contexts passed
	 * after the instance exists have no effect.
	 */
	private static Context context;
	private SharedPreferences preference = null;
	/**
	 * One Editor reused by every write, and each write commits synchronously before it returns.
	 */
	private SharedPreferences.Editor editor;
	private String DEVICE_ONE = "deviceIdOne";
	private String DEVICE_TWO = "deviceIdTwo";
	private String DEVICE_THREE = "deviceIdThree";
	private String DEVICE_FOUR = "deviceIdFour";
	private String CHANNEL_ONE = "channelIdOne";
	private String CHANNEL_TWO = "channelIdTwo";
	private String CHANNEL_THREE = "channelIdThree";
	private String CHANNEL_FOUR = "channelIdFour";
	private String IS_USED_ONE = "oneIsUsed";
	private String IS_USED_TWO = "twoIsUsed";
	private String IS_USED_THREE = "threeIsUsed";
	private String IS_USED_FOUR = "fourIsUsed";
	private static PreferenceUtils instance;
	
	private PreferenceUtils(){
		preference = context.getSharedPreferences(NAME, 0);
		this.editor = preference.edit();
	}
	
	public static PreferenceUtils getInstance(Context cont){
		context = cont;
		if(instance == null){
			synchronized (PreferenceUtils.class) {
				if(instance == null){
					instance = new PreferenceUtils();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Maps slot 0 to 3 to its stored device id. A slot never saved gives -1, while a which outside
	 * 0 to 3 gives 0, e.g. getDeviceId(5) returns 0 without reading the file.
	 */
	public int getDeviceId(int which){
		int deviceId = 0;
		switch (which) {
		case 0:
			deviceId = preference.getInt(DEVICE_ONE, -1);
			break;
		case 1:
			deviceId = preference.getInt(DEVICE_TWO, -1);
			break;
		case 2:
			deviceId = preference.getInt(DEVICE_THREE, -1);
			break;
		case 3:
			deviceId = preference.getInt(DEVICE_FOUR, -1);
			break;
		}
		return deviceId;
	}
	
	public int getChannelId(int which){
		int channelId = 0;
		switch (which) {
		case 0:
			channelId = preference.getInt(CHANNEL_ONE, -1);
			break;
		case 1:
			channelId = preference.getInt(CHANNEL_TWO, -1);
			break;
		case 2:
			channelId = preference.getInt(CHANNEL_THREE, -1);
			break;
		case 3:
			channelId = preference.getInt(CHANNEL_FOUR, -1);
			break;
		}
		return channelId;
	}
	
	public Cache getCacheBean(){
		Cache cache = new Cache();
		cache.deviceIdOne = preference.getInt(DEVICE_ONE, -1);
		cache.deviceIdTwo = preference.getInt(DEVICE_TWO, -1);
		cache.deviceIdThree = preference.getInt(DEVICE_THREE, -1);
		cache.deviceIdFour = preference.getInt(DEVICE_FOUR, -1);
		cache.channelIdOne = preference.getInt(CHANNEL_ONE, -1);
		cache.channelIdTwo = preference.getInt(CHANNEL_TWO, -1);
		cache.channelIdThree = preference.getInt(CHANNEL_THREE, -1);
		cache.channelIdFour = preference.getInt(CHANNEL_FOUR, -1);
		cache.oneIsUsed = preference.getBoolean(IS_USED_ONE, false);
		cache.twoIsUsed = preference.getBoolean(IS_USED_TWO, false);
		cache.threeIsUsed = preference.getBoolean(IS_USED_THREE, false);
		cache.fourIsUsed = preference.getBoolean(IS_USED_FOUR, false);
		return cache;
	}
	
	/**
	 * Writes the device id and channel id of one slot together in one commit; a which outside 0 to
	 * 3 writes nothing.
	 */
	public void editCache(int which , int deviceId , int channelId){
		switch (which) {
		case 0:
			editor.putInt(DEVICE_ONE, deviceId);
			editor.putInt(CHANNEL_ONE, channelId);
			editor.commit();
			break;
		case 1:
			editor.putInt(DEVICE_TWO, deviceId);
			editor.putInt(CHANNEL_TWO, channelId);
			editor.commit();
			break;
		case 2:
			editor.putInt(DEVICE_THREE, deviceId);
			editor.putInt(CHANNEL_THREE, channelId);
			editor.commit();
			break;
		case 3:
			editor.putInt(DEVICE_FOUR, deviceId);
			editor.putInt(CHANNEL_FOUR, channelId);
			editor.commit();
			break;
		}
	}
	
	/**
	 * Sets only the in-use flag of one slot and leaves its ids alone, so a slot marked unused
	 * still keeps its last device and channel ids.
	 */
	public void editIsUsed(int which,boolean is){
		switch (which) {
		case 0:
			editor.putBoolean(IS_USED_ONE, is);
			editor.commit();
			break;
		case 1:
			editor.putBoolean(IS_USED_TWO, is);
			editor.commit();
			break;
		case 2:
			editor.putBoolean(IS_USED_THREE, is);
			editor.commit();
			break;
		case 3:
			editor.putBoolean(IS_USED_FOUR, is);
			editor.commit();
			break;
		}
	}
	
	public boolean getIsUsed(int which , boolean is){
		boolean isUsed = false;
		switch (which) {
		case 0:
			isUsed = preference.getBoolean(IS_USED_ONE, false);
			break;
		case 1:
			isUsed = preference.getBoolean(IS_USED_TWO, false);
			break;
		case 2:
			isUsed = preference.getBoolean(IS_USED_THREE, false);
			break;
		case 3:
			isUsed = preference.getBoolean(IS_USED_FOUR, false);
			break;
		}
		return isUsed;
	}
	
	/**
	 * True only when dev matches a slot's device id and that same slot is flagged in use; for
	 * example, dev 7 stored in slot 2 with threeIsUsed false does not count.
	 */
	public boolean hasDeviceId(int dev){
		Cache cache = getCacheBean();
		return (dev == cache.deviceIdOne && cache.oneIsUsed)||
					(dev == cache.deviceIdTwo && cache.twoIsUsed)||
					(dev == cache.deviceIdThree && cache.threeIsUsed)||
					(dev == cache.deviceIdFour &&  cache.fourIsUsed);
	}
	
	/**
	 * Unlike hasDeviceId, this compares dev with the one slot given and ignores the in-use flag;
	 * because unsaved slots read as -1, a dev of -1 matches any empty slot.
	 */
	public boolean getWhichByDeviceID(int dev , int which){
		Cache cache = getCacheBean();
		switch (which) {
		case 0:
			if(dev == cache.deviceIdOne){
				return true;
			}
			break;
		case 1:
			if(dev == cache.deviceIdTwo){
				return true;
			}
			break;
		case 2:
			if(dev == cache.deviceIdThree){
				return true;
			}
			break;
		case 3:
			if(dev == cache.deviceIdFour){
				return true;
			}
			break;
		}
		return false;
	}
}
