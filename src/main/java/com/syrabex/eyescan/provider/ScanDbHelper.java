/*
 * Creates and versions the SQLite file behind the provider, building the scans table from the
 * column names in ScanDbContract. An upgrade does not migrate: it drops the table and builds it
 * again.
 */
package com.syrabex.eyescan.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScanDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the next open of an existing database run onUpgrade, which
     * discards every stored scan.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "eyescan_scans.db";

    /**
     * Both type strings start with a space so they can follow a column name directly.
     */
    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INTEGER = " INTEGER";
    /**
     * _ID comes from BaseColumns; AUTOINCREMENT keeps SQLite from handing out the id of a deleted
     * row again.
     */
    private static final String SQL_CREATE_TABLE_SCANS =
            "CREATE TABLE " + ScanDbContract.ScanEntry.TABLE_NAME + " (" +
                    ScanDbContract.ScanEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ScanDbContract.ScanEntry.COLUMN_NAME_FULL_NAME + TYPE_TEXT + "," +
                    ScanDbContract.ScanEntry.COLUMN_NAME_BIRTH_DATE + TYPE_TEXT + "," +
                    ScanDbContract.ScanEntry.COLUMN_NAME_SCAN_IMG + TYPE_TEXT + "," +
                    ScanDbContract.ScanEntry.COLUMN_NAME_PASSWORD + TYPE_TEXT + "," +
                    ScanDbContract.ScanEntry.COLUMN_NAME_SENT + TYPE_INTEGER + "," +
                    ScanDbContract.ScanEntry.COLUMN_NAME_SCAN_DATE_TIME + TYPE_INTEGER + "," +
                    ScanDbContract.ScanEntry.COLUMN_NAME_SCAN_RESULT + TYPE_INTEGER + "," +
                    ScanDbContract.ScanEntry.COLUMN_NAME_DELETED + TYPE_INTEGER +
                    ")";

    private static final String SQL_DELETE_SCANS_TABLE =
            "DROP TABLE IF EXISTS " + ScanDbContract.ScanEntry.TABLE_NAME;

    public ScanDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_SCANS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_SCANS_TABLE);
        onCreate(db);
    }
}
