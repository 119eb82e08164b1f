/*
 * Serves the single scans table to other components through a content provider. Each operation
 * matches the incoming URI against the one registered route, opens the database through
 * ScanDbHelper and then calls notifyChange on that URI, which reaches cursors that query
 * registered with setNotificationUri. Any other URI raises UnsupportedOperationException. Deleting
 * rows first reads their scan_image paths and removes those files, so image files and rows are
 * cleaned up together.
 */
package com.syrabex.eyescan.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

public class ScanContentProvider extends ContentProvider {

    public static final String MIMETYPE = "vnd.android.cursor.item/com.syrabex.eyescan";
    public static final int ROUTE_SCANS = 1;

    /**
     * Must equal ScanDbContract.CONTENT_AUTHORITY, otherwise ScanEntry.CONTENT_URI, which delete
     * passes back into query, would not match the route.
     */
    private static final String AUTHORITY = "com.syrabex.eyescan.provider";
    private static final String UNKNOWN_URI = "Unknown Uri";
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, "scans", ROUTE_SCANS);
    }

    private ScanDbHelper mDbHelper;
    @Override
    public boolean onCreate() {
        // The helper opens or creates the database file lazily, on the first getReadableDatabase
        // or getWritableDatabase call.
        mDbHelper = new ScanDbHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c;
        int uri_type = sUriMatcher.match(uri);
        switch (uri_type) {
            case ROUTE_SCANS:
                // Selection and selectionArgs pass straight through with no grouping, so a null
                // selection returns every row.
                c = db.query(ScanDbContract.ScanEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                // Ties the returned cursor to this URI so it is told to reload when a later
                // insert, update or delete notifies the same URI.
                c.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            default:
                throw new UnsupportedOperationException(UNKNOWN_URI + uri);
        }
        return c;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ROUTE_SCANS:
                return ScanDbContract.ScanEntry.CONTENT_TYPE;
            default:
                throw new UnsupportedOperationException(UNKNOWN_URI + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        int uri_type = sUriMatcher.match(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long newRowId;
        Uri row_uri;
        switch (uri_type) {
            case ROUTE_SCANS:
                // insertOrThrow raises SQLException on a failed insert instead of returning -1, so
                // the id used below is a real row id.
                newRowId = db.insertOrThrow(ScanDbContract.ScanEntry.TABLE_NAME, null, contentValues);
                row_uri = Uri.parse(ScanDbContract.ScanEntry.CONTENT_URI + "/" + newRowId);
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            default:
                throw new UnsupportedOperationException(UNKNOWN_URI + uri);
        }

        return row_uri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int delCount;
        int uri_type = sUriMatcher.match(uri);
        switch (uri_type) {
            case ROUTE_SCANS:
                // Reads the image paths with the same selection before deleting, because once the
                // rows are gone there is nothing left to find the files by.
                String[] projection = {ScanDbContract.ScanEntry.COLUMN_NAME_SCAN_IMG};
                Cursor cursor = query(ScanDbContract.ScanEntry.CONTENT_URI, projection, selection, selectionArgs, null);
                if (cursor.moveToFirst()) {
                    do {
                        String fileName = cursor.getString(cursor.getColumnIndex(ScanDbContract.ScanEntry.COLUMN_NAME_SCAN_IMG));
                        File f = new File(fileName);
                        // The boolean result is not checked, so a file that is already gone does
                        // not stop the row deletion.
                        f.delete();
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // Returns the number of rows removed; a null selection deletes every row, after
                // every image file above.
                delCount = db.delete(ScanDbContract.ScanEntry.TABLE_NAME, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            default:
                throw new UnsupportedOperationException(UNKNOWN_URI + uri);
        }
        return delCount;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        int uri_type = sUriMatcher.match(uri);
        switch (uri_type) {
            case ROUTE_SCANS:
                count = db.update(ScanDbContract.ScanEntry.TABLE_NAME, contentValues, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null, false);
                break;
            default:
                throw new UnsupportedOperationException(UNKNOWN_URI + uri);
        }
        return count;
    }
}
