/*
 * List adapter that shows one row per ScanInfo: the scan image, the analysed person's name, an
 * optional birth date, the scan date and time, and the result label. getView reuses recycled rows,
 * keeping their looked-up child views in a ViewHolder stored as the row's tag, and then fills them
 * from the item at that position.
 */
package com.syrabex.eyescan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.entities.ScanInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EmailsAdapter extends ArrayAdapter<ScanInfo> {

    /**
     * Layout resource inflated for each new row; its views must carry the ids the ViewHolder looks
     * up.
     */
    private int mResource;

    private Context mContext;

    public EmailsAdapter(final Context context, final int resource, final List<ScanInfo> objects) {
        super(context, resource, objects);

        mContext = context;
        mResource = resource;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final ScanInfo scan = getItem(position);
        ViewHolder holder;

        // A new row is inflated only when the list has none to recycle; a recycled row already
        // carries its holder in the tag.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(mResource, parent, false);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setData(scan);

        return convertView;
    }

    private class ViewHolder {

        public ViewHolder(View view) {
            mScanImg =  (ImageView) view.findViewById(R.id.scan_result_img);
            mFullName = (TextView) view.findViewById(R.id.full_name);
            mDateOfBirth = (TextView) view.findViewById(R.id.date_of_birth);
            mDateBlock = view.findViewById(R.id.date_block);
            mDate = (TextView) view.findViewById(R.id.date_of_scan);
            mTime = (TextView) view.findViewById(R.id.time_of_scan);
            mResult = (TextView) view.findViewById(R.id.result);
        }


        public void setData(ScanInfo scan){
            // The image URI is the zip scheme followed by the scan's image path, then "/::", then
            // the scan's password, and Picasso loads it into the row's image view.
            Picasso.with(mContext)
                    .load("zip:" + scan.getScanImagePath() + "/::"
                            + scan.getPassword())
                    .into(mScanImg);
            mFullName.setText(scan.getAnalysedPersonName());
            String dateOfBirth = scan.getAnalysedPersonBirthDate();
            // The date block is visible only when a birth date is present; a reused row may show one.
            if (!TextUtils.isEmpty(dateOfBirth)) {
                mDateOfBirth.setText(dateOfBirth);
                mDateBlock.setVisibility(View.VISIBLE);
            } else {
                mDateBlock.setVisibility(View.GONE);
            }
            mDate.setText(scan.getScanDate());
            mTime.setText(scan.getScanTime());
            // getResultNameResource supplies a string resource id, so setText(int) looks the label
            // up in resources.
            mResult.setText(scan.getScanResult().getResultNameResource());
        }


        private TextView mFullName;
        private ImageView mScanImg;
        private TextView mDateOfBirth;
        private TextView mDate;
        private TextView mResult;
        private TextView mTime;
        private View mDateBlock;

    }
}
