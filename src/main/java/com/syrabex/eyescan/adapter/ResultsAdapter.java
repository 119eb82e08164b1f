/*
 * Cursor adapter that turns each scan row into a tile with a thumbnail, person name, date, time
 * and result icon, plus delete and send buttons. bindView builds a ScanInfo from the cursor's
 * current row and hands it to the tile's ViewHolder, whose listeners capture it, so they act on
 * that row even after the cursor moves. Deleting only flips the scan_deleted column through the
 * content resolver and offers an undo Snackbar; sending is handed to the hosting ResultsActivity.
 */
package com.syrabex.eyescan.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.ResultsActivity;
import com.syrabex.eyescan.entities.ScanInfo;
import com.syrabex.eyescan.provider.ScanDbContract;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * {@link CursorAdapter} that builds tiles from {@link com.syrabex.eyescan.provider.ScanDbContract}
 */
public class ResultsAdapter extends CursorAdapter {

    /**
     * Asked to refresh the pager when the deletion of an already sent scan is undone.
     */
    private ResultsActivity.RefreshSentResultsListListener mRefreshListener;

    public ResultsAdapter(Context context, Cursor c, boolean autoRequery, ResultsActivity.RefreshSentResultsListListener refreshListener) {
        super(context, c, autoRequery);

        mRefreshListener = refreshListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Each tile is inflated once with its holder kept in the tag; bindView then only rebinds
        // data.
        View view = LayoutInflater.from(context).inflate(R.layout.result_tile, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.setData(context, cursor);
    }

    private class ViewHolder {
        private final ImageView mScanPreview;
        private ImageView mResultIcon;
        private TextView mName;
        private TextView mDate;
        private TextView mTime;
        private ImageButton mSendButton;
        private ImageButton mDeleteButton;

        public ViewHolder(View view) {
            mScanPreview = (ImageView) view.findViewById(R.id.scan_preview);
            mResultIcon = (ImageView) view.findViewById(R.id.result_icon);
            mName = (TextView) view.findViewById(R.id.name);
            mDate = (TextView) view.findViewById(R.id.scan_date);
            mTime = (TextView) view.findViewById(R.id.scan_time);
            mDeleteButton = (ImageButton) view.findViewById(R.id.delete_button);
            mSendButton = (ImageButton) view.findViewById(R.id.send_button);
        }

        public void setData(final Context context, final Cursor cursor) {

            // A snapshot of the current row; the click listeners below close over it rather than
            // the cursor, whose position changes as other tiles bind.
            final ScanInfo scan = new ScanInfo(cursor);

            // The thumbnail URI uses the zip scheme, the image path plus "/::" plus the password
            // as its path, and a file=thumb.png query; fit and centerInside scale it to the view's
            // bounds.
            Picasso.with(context)
                    .load(new Uri.Builder().scheme("zip")
                            .path(scan.getScanImagePath() + "/::" + scan.getPassword())
                            .appendQueryParameter("file", "thumb.png").build())
                    .fit()
                    .centerInside()
                    .into(mScanPreview);

            mName.setText(scan.getAnalysedPersonName());
            mDate.setText(scan.getScanDate());
            mTime.setText(scan.getScanTime());
            mResultIcon.setImageResource(scan.getScanResult().getIconResource());

            // Listeners are replaced on every bind so a recycled tile acts on the row it now
            // shows.
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    changeDeletedValue(true);

                    Snackbar.make(v, R.string.deleted, Snackbar.LENGTH_LONG)
                            .setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    changeDeletedValue(false);
                                    // Only restoring a scan whose wasSent flag is 1 asks for the
                                    // pager refresh.
                                    if (scan.getWasSent() == 1) {
                                        mRefreshListener.updateViewPager(true);
                                    }
                                }
                            }).show();
                }

                private void changeDeletedValue(final boolean mustBeDeleted) {
                    ContentValues values = new ContentValues();
                    // Updates the row by id, so for a scan with id 42 the selection "_id= ?" gets
                    // the argument "42"; 1 marks it deleted and 0 restores it.
                    values.put("scan_deleted", mustBeDeleted ? 1 : 0);
                    context.getContentResolver().update(ScanDbContract.ScanEntry.CONTENT_URI,
                            values, "_id= ?", new String[] {Long.toString(scan.getId())});
                }
            });

            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Sending needs the ResultsActivity host; from any other context the click
                    // does nothing. The scan is passed as a one-element list.
                    if (context instanceof ResultsActivity) {
                        final ArrayList<ScanInfo> scans = new ArrayList<>();
                        scans.add(scan);
                        ((ResultsActivity) context).sendScan(scans);
                    }
                }
            });

        }
    }
}
