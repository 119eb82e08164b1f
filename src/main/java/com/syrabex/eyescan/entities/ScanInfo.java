/*
 * Holds one scan record and moves it between the scans content provider, Parcels and the result
 * screens. An instance is built fresh from a finished analysis, from the row with a given id, or
 * from a cursor already on a row. The last two share fillDataFromCursor, which reads each column
 * by the name listed in PROJECTION. saveToDatabase inserts a new row and returns the id taken from
 * the inserted URI, but does not store that id in the object. writeToParcel and the private Parcel
 * constructor must read and write the fields in the same order.
 */
package com.syrabex.eyescan.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.syrabex.eyescan.provider.ScanDbContract;
import com.syrabex.eyescan.scan_analysis.Analyzer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScanInfo implements Parcelable {

    /**
     * Shared by every instance in getScanDate: a two-digit day and month and a four-digit year,
     * separated by slashes.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Every column fillDataFromCursor reads is listed here, so a cursor queried with this
     * projection can fill a ScanInfo; NewResultsFragment's loader uses it too.
     */
    public static String[] PROJECTION = {
            "_id",
            "full_name",
            "date_of_birth",
            "scan_image",
            "scan_result",
            "sent",
            "scan_date_time",
            "scan_deleted",
            "password"
    };

    public static final Parcelable.Creator<ScanInfo> CREATOR
            = new Parcelable.Creator<ScanInfo>() {
        public ScanInfo createFromParcel(Parcel in) {
            return new ScanInfo(in);
        }

        public ScanInfo[] newArray(int size) {
            return new ScanInfo[size];
        }
    };

    private long id;
    private String scanImagePath;
    private String password;
    private Analyzer.Result scanResult;
    private String analysedPersonName;
    private String analysedPersonBirthDate;
    private Date scanDateTime;
    /**
     * Holds the 0/1 value of the "sent" column, which NewResultsFragment filters with "sent == 1";
     * a newly built scan starts at 0.
     */
    private int wasSent;

    public ScanInfo(String scanImagePath, String password, Analyzer.Result scanResult, String analysedPersonName,
                    String analysedPersonBirthDate, Date dateTime) {
        this.scanImagePath = scanImagePath;
        this.password = password;
        this.scanResult = scanResult;
        this.analysedPersonName = analysedPersonName;
        this.analysedPersonBirthDate = analysedPersonBirthDate;
        wasSent = 0;
        this.scanDateTime = dateTime;
    }

    /**
     * Looks up one row by id; if the cursor is null or has no row, every field keeps its default
     * (id 0, strings, result and date null).
     */
    public ScanInfo(Context context, long id) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ScanDbContract.ScanEntry.CONTENT_URI, PROJECTION,
                "_id == " + id, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fillDataFromCursor(cursor);
            }
            cursor.close();
        }
    }

    public ScanInfo(Cursor cursor) {
        fillDataFromCursor(cursor);
    }

    /**
     * The cursor must already be positioned on a row. The stored integer result code goes back
     * through resultFromCode, and scan_date_time holds epoch milliseconds that are wrapped back
     * into a Date.
     */
    public void fillDataFromCursor(Cursor cursor) {
        scanImagePath = cursor.getString(cursor.getColumnIndex("scan_image"));
        password = cursor.getString(cursor.getColumnIndex("password"));
        int result = cursor.getInt(cursor.getColumnIndex("scan_result"));
        scanResult = Analyzer.Result.resultFromCode(result);
        analysedPersonName = cursor.getString(cursor.getColumnIndex("full_name"));
        analysedPersonBirthDate = cursor.getString(cursor.getColumnIndex("date_of_birth"));
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        wasSent = cursor.getInt(cursor.getColumnIndex("sent"));
        scanDateTime = new Date(cursor.getLong(cursor.getColumnIndex("scan_date_time")));
    }


    public long getId() {
        return id;
    }

    public String getScanImagePath() {
        return scanImagePath;
    }

    public Analyzer.Result getScanResult() {
        return scanResult;
    }

    public String getAnalysedPersonName() {
        return analysedPersonName;
    }

    public String getAnalysedPersonBirthDate() {
        return analysedPersonBirthDate;
    }

    public String getScanDate() {
        return DATE_FORMAT.format(scanDateTime);
    }

    /**
     * Unlike getScanDate's fixed pattern, the time uses the device locale's short time style.
     */
    public String getScanTime() {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(scanDateTime);
    }

    public int getWasSent() {
        return wasSent;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A null birth date is left out of the values rather than put as null. scan_deleted is set to
     * 0 so the row passes NewResultsFragment's "scan_deleted == 0" filter. scanResult and
     * scanDateTime must be non-null here.
     */
    public long saveToDatabase(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("full_name", analysedPersonName);
        if (analysedPersonBirthDate != null) {
            values.put("date_of_birth", analysedPersonBirthDate);
        }
        values.put("scan_result", scanResult.getResultCode());
        values.put("scan_image", scanImagePath);
        values.put("password", password);
        values.put("sent", wasSent);
        values.put("scan_date_time", scanDateTime.getTime());
        values.put("scan_deleted", 0);
        Uri uri = resolver.insert(ScanDbContract.ScanEntry.CONTENT_URI, values);
        // The new row id is parsed from the last segment of the returned URI, so ".../42" returns
        // 42.
        return Long.valueOf(uri.getLastPathSegment());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the contract with ScanInfo(Parcel); any change here must be
        // mirrored there.
        dest.writeLong(id);
        dest.writeString(scanImagePath);
        dest.writeString(password);
        dest.writeInt(scanResult.getResultCode());
        dest.writeString(analysedPersonName);
        dest.writeString(analysedPersonBirthDate);
        dest.writeInt(wasSent);
        dest.writeSerializable(scanDateTime);
    }

    private ScanInfo(Parcel in) {
        id = in.readLong();
        scanImagePath = in.readString();
        password = in.readString();
        scanResult = Analyzer.Result.resultFromCode(in.readInt());
        analysedPersonName = in.readString();
        analysedPersonBirthDate = in.readString();
        wasSent = in.readInt();
        scanDateTime = (Date) in.readSerializable();
    }

    @Override
    public boolean equals(Object o) {
        // Two scans are equal when their image paths match (two nulls count as a match) and their
        // results are the same constant; id, name, dates and sent state are ignored.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanInfo scanInfo = (ScanInfo) o;

        return !(scanImagePath != null ? !scanImagePath.equals(scanInfo.scanImagePath) : scanInfo.scanImagePath != null) && scanResult == scanInfo.scanResult;

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal scans hash alike: 31 times the path hash,
        // plus the result hash.
        int result = scanImagePath != null ? scanImagePath.hashCode() : 0;
        result = 31 * result + (scanResult != null ? scanResult.hashCode() : 0);
        return result;
    }
}
