/*
 * Keeps the app's saved device list in a local SQLite table, with one row per device. The
 * constructor opens the writable database through the nested SQLiteOpenHelper, which creates the
 * table on first use. setDevices replaces the whole table with the given list, and getAllDevices
 * reads every row back into Device objects. The column order in the create statement matters,
 * because rows are read back by column position and not by name.
 */
package com.selsator.remoteinput.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.selsator.remoteinput.device.ConnectionStatus;
import com.selsator.remoteinput.device.Device;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {
	
	/**
	 * Must be an Activity: the constructor casts to it, and each loaded Device is built with it.
	 */
	private Activity contextActivity;

	private DeviceDatabaseHelper dbHelper;
	/**
	 * Opened once in the constructor and kept open for the life of this helper.
	 */
	private SQLiteDatabase database;

	public DatabaseHelper(Context context) {
		this.contextActivity = (Activity) context;
		dbHelper = new DeviceDatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Deletes every row, then inserts the list in order with each index as device_id, so saving n
	 * devices always leaves ids 0..n-1. A device that fails to write is logged and skipped, and
	 * the rest are still saved.
	 */
	public void setDevices(List<Device> devices){
		Log.d("rcc", "Saving devices to DB");
		resetDevices();
		for (int i = 0; i < devices.size(); i++) {
			Device device = devices.get(i);
			try {
				ContentValues values = new ContentValues();
				
				values.put(SettingsEntry.COLUMN_NAME_ENTRY_ID, i);
				values.put(SettingsEntry.COLUMN_NAME_DEVICE_NAME, device.getName());
				values.put(SettingsEntry.COLUMN_NAME_DEVICE_IP, device.getIp());
				values.put(SettingsEntry.COLUMN_NAME_DEVICE_PIN, device.getPin());
				values.put(SettingsEntry.COLUMN_NAME_LAST_SSID, device.getLastSSID());
				values.put(SettingsEntry.COLUMN_NAME_LAST_SEEN, device.getLastSeen());
				values.put(SettingsEntry.COLUMN_NAME_LAST_CONNECTED, device.getLastConnected());
				values.put(SettingsEntry.COLUMN_NAME_TYPE, device.getType());
				
				database.insert(SettingsEntry.TABLE_NAME, null, values);
			} catch (Exception ex){
				Log.e("rcc", "Error while writing device to DB");
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Queries all columns of all distinct rows and moves to the first row. On an empty table the
	 * cursor is already past the end.
	 */
	public Cursor getDevicesCursor() {
		Cursor mCursor = database.query(true, SettingsEntry.TABLE_NAME, null, null,
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Reads every row into a Device and closes the cursor before returning. An empty table gives
	 * an empty list, and a row that fails to convert is logged and left out.
	 */
	public ArrayList<Device> getAllDevices(){
		ArrayList<Device> devices = new ArrayList<Device>();
		Cursor cursor = this.getDevicesCursor();
		// iterate to get each value.
		while (!cursor.isAfterLast()) {
			try {
				devices.add(getDeviceFromCursor(cursor));
			} catch (Exception ex){
				Log.e("rcc", "Error while reading device from DB");
				ex.printStackTrace();
			}
			cursor.moveToNext();
		}
		
		cursor.close();
		return devices;
	}
	
	/**
	 * Reads by position in create-statement order: 1 name, 2 ip, 3 pin, 4 ssid, 5 last seen, 6
	 * last connected, 7 type. Position 0, device_id, is not read back. Connection status is not
	 * stored, so every loaded device starts as unknown.
	 */
	private Device getDeviceFromCursor(Cursor cursor){
		Device device = new Device(contextActivity);
		device.setName(cursor.getString(1));
		device.setIp(cursor.getString(2));
		device.setPin(cursor.getString(3));
		device.setLastSSID(cursor.getString(4));
		device.setLastSeen(cursor.getLong(5));
		device.setLastConnected(cursor.getLong(6));
		device.setType(cursor.getInt(7));
		device.setConnecionStatus(ConnectionStatus.STATUS_UNKNOWN);
		return device;
	}
	
	private void resetDevices(){
		database.delete(SettingsEntry.TABLE_NAME, null, null);
	}

	public class DeviceDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Raising this runs onUpgrade, which drops the table and every saved device with it.
		 */
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "RCCDEVICESDB";
		/**
		 * The column order here fixes the positions that getDeviceFromCursor reads.
		 */
		private static final String DATABASE_CREATE = "create table "
				+ SettingsEntry.TABLE_NAME + "( " 
				+ SettingsEntry.COLUMN_NAME_ENTRY_ID + " integer primary key," 
				+ SettingsEntry.COLUMN_NAME_DEVICE_NAME + " text not null, " 
				+ SettingsEntry.COLUMN_NAME_DEVICE_IP + " text not null, " 
				+ SettingsEntry.COLUMN_NAME_DEVICE_PIN + " text, "
				+ SettingsEntry.COLUMN_NAME_LAST_SSID + " text, " 
				+ SettingsEntry.COLUMN_NAME_LAST_SEEN + " long, "
				+ SettingsEntry.COLUMN_NAME_LAST_CONNECTED + " long, "
				+ SettingsEntry.COLUMN_NAME_TYPE + " int );";

		public DeviceDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("rcc",
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + SettingsEntry.TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * Table and column names. BaseColumns is implemented, but the table's key column is device_id,
	 * not _id.
	 */
	public static abstract class SettingsEntry implements BaseColumns {
		public static final String TABLE_NAME = "devices";
		public static final String COLUMN_NAME_ENTRY_ID = "device_id";
		public static final String COLUMN_NAME_DEVICE_NAME = "device_name";
		public static final String COLUMN_NAME_DEVICE_PIN = "device_pin";
		public static final String COLUMN_NAME_DEVICE_IP = "device_ip";
		public static final String COLUMN_NAME_LAST_SSID = "last_ssid";
		public static final String COLUMN_NAME_LAST_SEEN = "last_seen";
		public static final String COLUMN_NAME_LAST_CONNECTED = "last_connected";
		public static final String COLUMN_NAME_TYPE = "type";
	}

}
