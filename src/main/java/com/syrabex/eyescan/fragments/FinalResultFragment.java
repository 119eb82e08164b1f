/*
 * Shows one saved scan on its own screen. The row id comes in through create's arguments, and each
 * time the view is built the row is read through ScanInfo(Context, long). The toolbar, image and
 * text views are then filled from that ScanInfo. The toolbar's back arrow pops the back stack, and
 * its send action hands a one-item list with this scan to ResultsActivity.sendScan.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.ResultsActivity;
import com.syrabex.eyescan.entities.ScanInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FinalResultFragment extends Fragment implements Toolbar.OnMenuItemClickListener {

    public static final String ID_ARG = "result_id";

    private ResultsActivity mActivity;
    private long mResultId;
    private ScanInfo mScan;

    public static FinalResultFragment create(long id) {
        Bundle bundle = new Bundle();
        bundle.putLong(ID_ARG, id);
        final FinalResultFragment fragment = new FinalResultFragment();
        fragment.setArguments(bundle);
        // A retained instance keeps its fields across configuration changes, but onCreateView
        // still runs again and queries the row again.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ResultsActivity, since sendScan is called on it later.
        mActivity = (ResultsActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            mResultId = getArguments().getLong(ID_ARG);
        }

        // The query runs synchronously on the calling thread; if no row matches, the ScanInfo
        // keeps null fields.
        mScan = new ScanInfo(mActivity.getApplicationContext(), mResultId);
        View fragmentView = inflater.inflate(R.layout.fragment_final_result, container, false);

        //init toolbar
        Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setTitle(mScan.getAnalysedPersonName());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_final_result);
        toolbar.setOnMenuItemClickListener(this);

        //init other views
        ImageView scanImg = (ImageView) fragmentView.findViewById(R.id.scan_result_img);
        // The image is addressed as "zip:" plus the path, "/::" and the password, so path /x/a.zip
        // with password p gives "zip:/x/a.zip/::p".
        Picasso.with(mActivity.getApplicationContext())
                .load("zip:" + mScan.getScanImagePath() + "/::" + mScan.getPassword())
                .into(scanImg);

        TextView scanDate = (TextView) fragmentView.findViewById(R.id.date_of_scan);
        scanDate.setText(mScan.getScanDate());

        TextView scanTime = (TextView) fragmentView.findViewById(R.id.time_of_scan);
        scanTime.setText(mScan.getScanTime());

        TextView resultView = (TextView) fragmentView.findViewById(R.id.result);
        resultView.setText(mScan.getScanResult().getResultNameResource());

        TextView name = (TextView) fragmentView.findViewById(R.id.full_name);
        name.setText(mScan.getAnalysedPersonName());

        String date = mScan.getAnalysedPersonBirthDate();
        // The birth date block is made visible only for a non-empty date; otherwise it keeps the
        // visibility set by the layout.
        if (!TextUtils.isEmpty(date)) {
            TextView dateOfBirth = (TextView) fragmentView.findViewById(R.id.date_of_birth);
            dateOfBirth.setText(date);
            fragmentView.findViewById(R.id.date_block).setVisibility(View.VISIBLE);
        }

        return fragmentView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the send action returns true, so clicks on any other menu item are reported as not
        // handled.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.send_action:
                ArrayList<ScanInfo> scans = new ArrayList<>();
                scans.add(mScan);
                mActivity.sendScan(scans);
                result = true;
                break;
        }

        return result;
    }
}
