package evdavel.camerastation.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stores one kind of row in one table. Subclasses name the table and its columns and turn a row
 * into T and back. Rows are found by their _id.
 */
public abstract class DataBaseUtil<T> {

	private static final String WHERE_ID = "_id = ?";

	private SQLHelper helper = new SQLHelper();

	public abstract ContentValues getContentValues(T value);

	public abstract T create(Cursor cursor);

	protected abstract String[] getQueryKeyList();

	protected abstract String getTableName();

	private SQLiteDatabase open() {
		return helper.open();
	}

	/**
	 * A cursor over every row, in the given order (null for the table's own); the caller closes
	 * it.
	 */
	public Cursor findAll(String orderBy) {
		return open().query(getTableName(), getQueryKeyList(), null, null, null, null, orderBy);
	}

	public long insert(T value) {
		return open().insert(getTableName(), null, getContentValues(value));
	}

	public int delete(int id) {
		return open().delete(getTableName(), WHERE_ID, new String[] { String.valueOf(id) });
	}

	public int update(T value, int id) {
		return open().update(getTableName(), getContentValues(value), WHERE_ID,
				new String[] { String.valueOf(id) });
	}

	/**
	 * The row with this id, or null when there is none.
	 */
	public T get(int id) {
		Cursor cursor = open().query(getTableName(), getQueryKeyList(), WHERE_ID,
				new String[] { String.valueOf(id) }, null, null, null);
		try {
			return cursor.moveToFirst() ? create(cursor) : null;
		} finally {
			cursor.close();
		}
	}
}
