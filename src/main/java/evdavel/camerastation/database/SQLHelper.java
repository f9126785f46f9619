/*
 * Creates and opens the SQLite database "zviewer" at version 1, holding only the device table,
 * with Application.context as its context. open() caches the writable handle and reuses it while
 * it stays open. Any version change drops the table and recreates it empty.
 */
package evdavel.camerastation.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import evdavel.camerastation.Application;

public class SQLHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "zviewer";

	private static final int DATABASE_VERSION = 1;

	private SQLiteDatabase db;

	private final String CREATE_DEVICE_TABLE = "CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "devicename text ,"
			+ "address text,"
			+ "port INTEGER ,"
			+ "username text,"
			+ "password text,"
			+ "maxchannel INTEGER "
			+ ")";

	private final String DROP_TABLE_DEVICE = "DROP TABLE IF EXISTS device";
	
	private boolean FOREIGN_KEY_SUPPORT=false;
	public SQLHelper() {
		super(Application.context, DATABASE_NAME,
				null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DEVICE_TABLE);
		db.setLockingEnabled(false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every saved device. Raising DATABASE_VERSION therefore wipes the
		// user's list.
		db.execSQL(DROP_TABLE_DEVICE);
		onCreate(db);
	}

	public SQLiteDatabase open() throws SQLException {
		// A closed handle is replaced, so callers can call open() repeatedly without reopening an
		// open database.
		if (db == null || !db.isOpen()) {
			db = getWritableDatabase();
		}
		return db;
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		if( FOREIGN_KEY_SUPPORT ){
			db.execSQL( "PRAGMA foreign_keys = ON;" );
		}
	}
}
