/*
 * Maps Device objects to and from rows of the "device" table for the generic DataBaseUtil base.
 * getContentValues builds values for writes and create reads one cursor row back. The column names
 * here must match those created in SQLHelper.
 */
package evdavel.camerastation.database;

import android.content.ContentValues;
import android.database.Cursor;

import evdavel.camerastation.beans.Device;

public class DeviceDBUtils extends DataBaseUtil<Device> {

	private String TABLENAME = "device";

	private String ID = "_id";

	private String DEVICE_NAME = "devicename";

	private String ADDRESS = "address";

	private String PORT = "port";

	private String USERNAME = "username";

	private String PASSWORD = "password";
	
	private String MAXCHANNEL = "maxchannel";

	@Override
	public ContentValues getContentValues(Device value) {
		ContentValues values = new ContentValues();
		// A null device yields empty ContentValues rather than an exception.
		if (value != null) {
			// The id is never put, so _id keeps its AUTOINCREMENT value and is not overwritten.
			values.put(DEVICE_NAME, value.deviceName);
			values.put(ADDRESS, value.address);
			values.put(PORT, value.port);
			values.put(USERNAME, value.userName);
			values.put(PASSWORD, value.password);
			values.put(MAXCHANNEL,value.maxChannel);
		}
		return values;
	}

	@Override
	public Device create(Cursor cursor) {
		Device device = new Device();
		// The cursor must contain each column named in getQueryKeyList. A missing column gives
		// index -1, and reading it fails.
		device.id = cursor.getInt(cursor.getColumnIndex(ID));
		device.deviceName = cursor.getString(cursor
				.getColumnIndex(DEVICE_NAME));
		device.address = cursor.getString(cursor.getColumnIndex(ADDRESS));
		device.port = cursor.getInt(cursor.getColumnIndex(PORT));
		device.userName = cursor.getString(cursor.getColumnIndex(USERNAME));
		device.password = cursor.getString(cursor.getColumnIndex(PASSWORD));
		device.maxChannel=cursor.getInt(cursor.getColumnIndex(MAXCHANNEL));
		return device;
	}

	@Override
	protected String[] getQueryKeyList() {
			// Lists every table column, including _id, so rows read back through create are fully
			// populated.
			return new String[] { ID, DEVICE_NAME ,
				ADDRESS , PORT , USERNAME , PASSWORD , MAXCHANNEL};
	}

	@Override
	protected String getTableName() {
		return TABLENAME;
	}
}
