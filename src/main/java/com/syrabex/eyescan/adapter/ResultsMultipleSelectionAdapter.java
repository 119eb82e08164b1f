/*
 * Cursor adapter for choosing several scans at once: each tile shows the thumbnail, name, date,
 * time and result icon with a checkbox. The selection lives in a set of ScanInfo that outlives
 * tile recycling; every bind rebuilds the checkbox state from that set and installs a listener
 * that adds or removes the tile's scan. performChecked lets a tile click toggle the checkbox, and
 * the selection can be read back as a count or a collection.
 */
package com.syrabex.eyescan.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.entities.ScanInfo;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Tile adapter that supports selecting multiple items
 */
public class ResultsMultipleSelectionAdapter extends CursorAdapter {

    /**
     * Membership is decided by ScanInfo's equals and hashCode, since each bind builds a fresh
     * ScanInfo from the cursor and looks it up here.
     */
    private Set<ScanInfo> mSelectedItems = new HashSet<>();
    public ResultsMultipleSelectionAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.result_select_choice_tile, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.setData(context, cursor);
    }

    /**
     * @return number of selected items
     */
    public int getNumberOfSelectedItems() {
        return mSelectedItems.size();
    }

    /**
     * @return a {@link Collection} of selected {@link ScanInfo} items
     */
    public Collection<ScanInfo> getSelectedItems() {
        // Returns the set itself rather than a copy, so callers see later changes and anything
        // they change alters the selection.
        return mSelectedItems;
    }

    /**
     * The view must be a tile built by newView so its tag holds a ViewHolder; the click fires the
     * checkbox listener, which updates the set.
     */
    public void performChecked(final View view) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.changeChecked();
    }

    private class ViewHolder {
        private View mTileView;
        private ImageView mScanPreview;
        private ImageView mResultIcon;
        private TextView mName;
        private TextView mDate;
        private TextView mTime;
        private CheckBox mCheckbox;


        public ViewHolder(View view) {
            mTileView = view;
            mScanPreview = (ImageView) view.findViewById(R.id.scan_preview);
            mResultIcon = (ImageView) view.findViewById(R.id.result_icon);
            mName = (TextView) view.findViewById(R.id.name);
            mDate = (TextView) view.findViewById(R.id.scan_date);
            mTime = (TextView) view.findViewById(R.id.scan_time);
            mCheckbox = (CheckBox) view.findViewById(R.id.result_selected_checkbox);
        }

        public void setData(Context context, Cursor cursor) {
            final ScanInfo scan = new ScanInfo(cursor);

            // Cancels any load still pending for this recycled image view so an earlier row's
            // thumbnail cannot arrive after the new one.
            Picasso.with(context).cancelRequest(mScanPreview);
            Picasso.with(context).load(new Uri.Builder().scheme("zip")
                    .path(scan.getScanImagePath() + "/::" + scan.getPassword())
                    .appendQueryParameter("file", "thumb.png").build())
                    .fit()
                    .centerInside()
                    .into(mScanPreview);

            mName.setText(scan.getAnalysedPersonName());
            mDate.setText(scan.getScanDate());
            mTime.setText(scan.getScanTime());

            mResultIcon.setImageResource(scan.getScanResult().getIconResource());

            boolean isChecked = mSelectedItems.contains(scan);
            // The old listener is removed first because it holds the previous row's scan;
            // setChecked would otherwise fire it and add or remove the wrong item.
            mCheckbox.setOnCheckedChangeListener(null);
            mCheckbox.setChecked(isChecked);
            mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mSelectedItems.add(scan);
                    } else {
                        mSelectedItems.remove(scan);
                    }
                }
            });
        }

        public void changeChecked() {
            mCheckbox.performClick();
        }
    }
}
