/*
 * Keeps a SQLite table of transfers behind one process-wide helper. insertDb adds a row with
 * status 0 when a bundle starts, updateRowWithId later sets that row's status by transferId, and
 * getData reads every row of one direction back as string maps keyed by transferId. The
 * constructor is private, so callers reach the table only through getInstance.
 */
package com.eltarel.hitchernet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The transfer history: one row per bundle sent or received.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "hitchernet.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TRANSFERS = "transfers";
    /**
     * Created lazily by getInstance under the class lock, so every caller shares one helper and
     * one database connection.
     */
    private static DbHelper dbHelper;

    public static synchronized DbHelper getInstance(Context context) {
        if (dbHelper == null)
            dbHelper = new DbHelper(context.getApplicationContext());
        return dbHelper;
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // insertDb leaves status out, so each new row starts at the column default 0 until
        // updateRowWithId writes 1 or 3.
        db.execSQL("CREATE TABLE " + TABLE_TRANSFERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT,"
                + " sizeInBytes INTEGER, isInbox INTEGER, deviceName TEXT, transferId TEXT, createdAt TEXT,"
                + " status INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertDb(String name, String path, long sizeInBytes, boolean isInbox, String deviceName, String transferId, String createdAt) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("sizeInBytes", sizeInBytes);
        values.put("isInbox", isInbox ? 1 : 0);
        values.put("deviceName", deviceName);
        values.put("transferId", transferId);
        values.put("createdAt", createdAt);
        getWritableDatabase().insert(TABLE_TRANSFERS, null, values);
    }

    /**
     * Status 1 is completed, 3 failed.
     */
    public void updateRowWithId(String transferId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // a null transferId (a failure reported without one) matches no row
        getWritableDatabase().update(TABLE_TRANSFERS, values, "transferId = ?", new String[]{String.valueOf(transferId)});
    }

    /**
     * The rows of one direction, keyed by transferId; each row maps its column names to values.
     */
    public HashMap<String, HashMap<String, String>> getData(boolean isInbox) {
        HashMap<String, HashMap<String, String>> data = new HashMap<String, HashMap<String, String>>();
        Cursor cursor = getReadableDatabase().query(TABLE_TRANSFERS, null, "isInbox = ?",
                new String[]{isInbox ? "1" : "0"}, null, null, null);
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++)
                row.put(cursor.getColumnName(i), cursor.getString(i));
            // Rows that share a transferId collapse into one entry, and the row read last replaces
            // the earlier ones.
            data.put(row.get("transferId"), row);
        }
        cursor.close();
        return data;
    }
}
