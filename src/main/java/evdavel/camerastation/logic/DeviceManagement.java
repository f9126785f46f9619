/*
 * Reads and writes stored devices through DeviceDBUtils. Query rows are copied one by one from a
 * cursor into maps with fixed key names, and findLimitOne turns the first such map into a Device.
 * Each query method closes its cursor in a finally block, so the cursor is closed even if reading
 * throws. The other methods pass their calls straight to the database helper.
 */
package evdavel.camerastation.logic;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evdavel.camerastation.beans.Device;
import evdavel.camerastation.database.DeviceDBUtils;

public class DeviceManagement {

	private DeviceDBUtils deviceDbUtils;

	/**
	 * The context argument is not used; the helper is built without it.
	 */
	public DeviceManagement(Context context) {
		deviceDbUtils = new DeviceDBUtils();
	}

	public void findAllLocalDevice(List<Map<String, Object>> list) {
		Cursor localCursor = null;
		try {
			localCursor = this.deviceDbUtils.findAll(null);
			// Rows are appended to the caller's list, so entries already in it stay; an empty
			// table leaves the list unchanged.
			if (localCursor.moveToFirst()) {
				do {
					Map<String, Object> map = getDeviceList(localCursor);
					list.add(map);
				} while (localCursor.moveToNext());
			}
		} finally {
			colseCursor(localCursor);
		}
	}

	public Device findLimitOne() {
		Device device = null;
		Cursor localCursor = null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			localCursor = this.deviceDbUtils.findAll(null);
			// A null cursor yields null; the finally block still runs, and its null check skips
			// the close.
			if (localCursor == null) {
				return device;
			}
			if (localCursor.moveToFirst()) {
				do {
					Map<String, Object> map = getDeviceList(localCursor);
					list.add(map);
				} while (localCursor.moveToNext());
			}
		} finally {
			colseCursor(localCursor);
		}

		// An empty table also yields null; otherwise only the first row is used, although every
		// row was copied.
		if (list.size() == 0) {
			return device;
		}

		// The casts rely on the keys and value types set in getDeviceList; id, port and maxChannel
		// are unboxed from Integer.
		device = getDeviceInfo((Integer) list.get(0).get("id"),
				(String) list.get(0).get("deviceName"),
				(String) list.get(0).get("address"),
				(Integer) list.get(0).get("port"),
				(String) list.get(0).get("userName"),
				(String) list.get(0).get("password"),
				(Integer) list.get(0).get("maxChannel"));
		return device;
	}
	
	public Device getDeviceInfo(int id, String deviceName, String address, int port, String userName, String password, int maxChannel){
		Device device = new Device();
		device.id = id;
		device.deviceName = deviceName;
		device.address = address;
		device.port = port;
		device.userName = userName;
		device.password = password;
		device.maxChannel = maxChannel;
		return device;
	}
	
	/**
	 * Converts the cursor's current row; keys differ from column names, e.g. column _id becomes
	 * key id and devicename becomes deviceName.
	 */
	private Map<String, Object> getDeviceList(Cursor deviceCursor){
		Map<String, Object> deviceMap = new HashMap<String, Object>();
		deviceMap.put("id", deviceCursor.getInt(deviceCursor.getColumnIndex("_id")));
		deviceMap.put("deviceName", deviceCursor.getString(deviceCursor.getColumnIndex("devicename")));
		deviceMap.put("address", deviceCursor.getString(deviceCursor.getColumnIndex("address")));
		deviceMap.put("port", deviceCursor.getInt(deviceCursor.getColumnIndex("port")));
		deviceMap.put("userName", deviceCursor.getString(deviceCursor.getColumnIndex("username")));
		deviceMap.put("password", deviceCursor.getString(deviceCursor.getColumnIndex("password")));
		deviceMap.put("maxChannel", deviceCursor.getInt(deviceCursor.getColumnIndex("maxchannel")));
		return deviceMap;
	}
	
	public void addDeviceData(Device device){
		deviceDbUtils.insert(device);
	}
	
	public void deleteOneDeviceById(int id){
		deviceDbUtils.delete(id);
	}
	
	public Device getOneDevice(int id){
		return deviceDbUtils.get(id);
	}

	public void updateOneDevice(Device device){
		// The id passed to update is taken from the device itself.
		deviceDbUtils.update(device, device.id);
	}
	
	private void colseCursor(Cursor localCursor){
		if (localCursor != null && !localCursor.isClosed()) {
			localCursor.close();
		}
	}
	
}
