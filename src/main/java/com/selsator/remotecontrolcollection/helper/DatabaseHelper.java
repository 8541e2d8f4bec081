/*
 * Persists the app's device list in one SQLite table and reads it back as Device objects. The
 * constructor opens a writable database through the nested SQLiteOpenHelper, which creates the
 * table on first use and drops and recreates it when the version changes. Saving is a full
 * replace: setDevices deletes every row, then inserts one row per device. getAllDevices walks a
 * cursor over all rows and rebuilds each Device by column position, so the column order in the
 * create statement and the indexes in getDeviceFromCursor must stay in step.
 */
package com.selsator.remotecontrolcollection.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.selsator.remotecontrolcollection.device.ConnectionStatus;
import com.selsator.remotecontrolcollection.device.Device;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {

    private SQLiteDatabase database;
    private DeviceDatabaseHelper dbHelper;
    private Activity contextActivity;

    public DatabaseHelper(Context context){
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException here. The Activity is then handed to every Device built when reading.
        contextActivity = (Activity) context;
        dbHelper = new DeviceDatabaseHelper(context);
        // Opening the writable database runs onCreate on first use. The handle stays open for the
        // whole life of this helper and is never closed by it.
        database = dbHelper.getWritableDatabase();
    }

    public void setDevices(List<Device> deviceList) {
        Log.d("rcc", "Saving devices to DB");
        // Every row is deleted before the inserts, and no transaction wraps the two. A failure
        // partway through therefore leaves only the devices inserted so far.
        resetDevices();
        for (int i = 0; i < deviceList.size(); i++) {
            Device device = deviceList.get(i);
            try {
                ContentValues cv = new ContentValues();
                // The list position becomes the integer primary key, so after each save the ids
                // run 0 to n-1; the id is not taken from the device itself.
                cv.put(SettingsEntry.COLUMN_NAME_ENTRY_ID, i);
                cv.put(SettingsEntry.COLUMN_NAME_DEVICE_NAME, device.getName());
                cv.put(SettingsEntry.COLUMN_NAME_DEVICE_IP, device.getIp());
                cv.put(SettingsEntry.COLUMN_NAME_DEVICE_PIN, device.getPin());
                cv.put(SettingsEntry.COLUMN_NAME_LAST_SSID, device.getLastSSID());
                cv.put(SettingsEntry.COLUMN_NAME_LAST_SEEN, device.getLastSeen());
                cv.put(SettingsEntry.COLUMN_NAME_LAST_CONNECTED, device.getLastConnected());
                cv.put(SettingsEntry.COLUMN_NAME_TYPE, device.getType());

                // SQLiteDatabase.insert returns -1 on a constraint failure instead of throwing. A
                // device with a null name or IP breaks a not-null column and is dropped without
                // reaching the catch block.
                database.insert(SettingsEntry.TABLE_NAME, null, cv);
            } catch (Exception ex) {
                Log.e("rcc", "Error while writing device to DB");
                ex.printStackTrace();
            }
        }
    }

    public Cursor getDevicesCursor() {

        // Passing null columns selects every column in table order, which getDeviceFromCursor
        // relies on. No ordering is given, so rows come back in whatever order SQLite chooses.
        Cursor mCursor = database.query(true, SettingsEntry.TABLE_NAME, null, null, null, null, null, null, null);
        if (mCursor != null) {
            // On an empty table moveToFirst leaves the cursor after the last row, so getAllDevices
            // returns an empty list.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public ArrayList<Device> getAllDevices(){
        ArrayList<Device> deviceList = new ArrayList<Device>();
        Cursor cursor = getDevicesCursor();
        // A row that fails to convert is logged and skipped, and the cursor still advances, so one
        // bad row does not stop the rest.
        while (!cursor.isAfterLast()) {
            try {
                deviceList.add(getDeviceFromCursor(cursor));
            } catch (Exception ex) {
                Log.e("rcc", "Error while reading device from DB");
                ex.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return deviceList;
    }

    private Device getDeviceFromCursor(Cursor cursor) {
        Device device = new Device(contextActivity);
        // Indexes 1 to 7 follow the create statement. Index 0 is device_id, which is not read
        // back.
        device.setName(cursor.getString(1));
        device.setIp(cursor.getString(2));
        device.setPin(cursor.getString(3));
        device.setLastSSID(cursor.getString(4));
        device.setLastSeen(cursor.getLong(5));
        device.setLastConnected(cursor.getLong(6));
        device.setType(cursor.getInt(7));
        // Connection status is not stored, so every restored device starts as unknown.
        device.setConnecionStatus(ConnectionStatus.STATUS_UNKNOWN);

        return device;
    }

    private void resetDevices(){
        // A null where clause deletes all rows.
        database.delete(SettingsEntry.TABLE_NAME, null, null);
    }

    /*
    CONSTANTS
    */
    public static abstract class SettingsEntry implements BaseColumns {
        public static final String TABLE_NAME = "devices";
        public static final String COLUMN_NAME_ENTRY_ID = "device_id";
        public static final String COLUMN_NAME_DEVICE_NAME = "device_name";
        public static final String COLUMN_NAME_DEVICE_IP = "device_ip";
        public static final String COLUMN_NAME_DEVICE_PIN = "device_pin";
        public static final String COLUMN_NAME_LAST_SSID = "last_ssid";
        public static final String COLUMN_NAME_LAST_SEEN = "last_seen";
        public static final String COLUMN_NAME_LAST_CONNECTED = "last_connected";
        public static final String COLUMN_NAME_TYPE = "type";
    }

    public class DeviceDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "RCCDEVICESDB";
        /**
         * Raising this number triggers onUpgrade, which discards every saved device.
         */
        private static final int DATABASE_VERSION = 1;

        /**
         * Under SQLite's affinity rules, "long" gets numeric affinity and "int" gets integer
         * affinity. Both store whole numbers as integers, which getLong and getInt read back.
         */
        private static final String DATABASE_CREATE = "create table "
                + SettingsEntry.TABLE_NAME
                + "( "
                + SettingsEntry.COLUMN_NAME_ENTRY_ID+" integer primary key,"
                + SettingsEntry.COLUMN_NAME_DEVICE_NAME+" text not null, "
                + SettingsEntry.COLUMN_NAME_DEVICE_IP+" text not null, "
                + SettingsEntry.COLUMN_NAME_DEVICE_PIN+" text, "
                + SettingsEntry.COLUMN_NAME_LAST_SSID+" text, "
                + SettingsEntry.COLUMN_NAME_LAST_SEEN+" long, "
                + SettingsEntry.COLUMN_NAME_LAST_CONNECTED+" long, "
                + SettingsEntry.COLUMN_NAME_TYPE+" int"
                + " );";

        public DeviceDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("rcc", "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");
            // The table is dropped before being recreated, so no data carries over.
            db.execSQL("DROP TABLE IF EXISTS " + SettingsEntry.TABLE_NAME);
            onCreate(db);
        }
    }

}
