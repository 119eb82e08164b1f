/*
 * Holds the names shared by the provider and the database helper: the authority and path that form
 * the content URI, the table name and the column names, with a private constructor so only the
 * constants are used.
 */
package com.syrabex.eyescan.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ScanDbContract {

    public static final String CONTENT_AUTHORITY = "com.syrabex.eyescan.provider";
    public static final String PATH_SCANS = "scans";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private ScanDbContract() {}

    public static class ScanEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_SCANS).build();
        /**
         * A directory type, which the provider's getType reports for the scans URI.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.syrabex.eyescan.scans";
        public static final String TABLE_NAME = "scans";

        public static final String COLUMN_NAME_FULL_NAME = "full_name";
        public static final String COLUMN_NAME_BIRTH_DATE = "date_of_birth";
        public static final String COLUMN_NAME_SCAN_IMG = "scan_image";
        public static final String COLUMN_NAME_PASSWORD = "password";
        public static final String COLUMN_NAME_SENT = "sent";
        public static final String COLUMN_NAME_SCAN_DATE_TIME = "scan_date_time";
        public static final String COLUMN_NAME_SCAN_RESULT = "scan_result";
        public static final String COLUMN_NAME_DELETED = "scan_deleted";
    }
}
