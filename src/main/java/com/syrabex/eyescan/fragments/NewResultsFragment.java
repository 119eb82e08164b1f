/*
 * One page of the results list inside a parent ResultsListFragment: either every non-deleted scan,
 * or only the sent ones, as chosen by create's flag. A CursorLoader queries the scans provider,
 * newest first, and feeds a ResultsAdapter. The sent page reports whether any sent scans exist so
 * the parent can rebuild its pager. The other page toggles its empty label and tells the parent
 * whether sending is possible. A tap on a row opens that scan through
 * ResultsActivity.goToScanResult.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.ResultsActivity;
import com.syrabex.eyescan.adapter.ResultsAdapter;
import com.syrabex.eyescan.entities.ScanInfo;
import com.syrabex.eyescan.provider.ScanDbContract;

public class NewResultsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private static final String TYPE_OF_RESULTS = "type";

    private static final String RESULTS_SELECTION = "scan_deleted == 0";
    private static final String SENT_RESULTS_SELECTION = "sent == 1";
    /**
     * The loader id is scoped to this fragment's LoaderManager, and onCreateLoader answers only
     * this id.
     */
    private static final int RESULTS_LOADER = 33;

    private ResultsActivity mActivity;
    private ResultsAdapter mAdapter;
    private TextView mNoResultsLabel;

    private String mSelection;

    public static NewResultsFragment create(boolean onlySent) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(TYPE_OF_RESULTS, onlySent);
        final NewResultsFragment fragment = new NewResultsFragment();
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ResultsActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset each time the view is built, because the retained instance keeps mSelection;
        // otherwise the sent clause would be appended again on every rebuild.
        mSelection = RESULTS_SELECTION;

        if (getArguments() != null) {
            if (getArguments().getBoolean(TYPE_OF_RESULTS)) {
                // With onlySent true the selection becomes "scan_deleted == 0 AND sent == 1".
                mSelection += " AND " + SENT_RESULTS_SELECTION;
            }
        }

        View fragmentView = inflater.inflate(R.layout.child_fragment_results_list, container, false);

        mNoResultsLabel = (TextView) fragmentView.findViewById(R.id.no_results);
        ListView resultsList = (ListView) fragmentView.findViewById(R.id.results_list);
        // The parent fragment must be a ResultsListFragment. The adapter starts with no cursor
        // until the first load finishes.
        mAdapter = new ResultsAdapter(mActivity, null, false, (ResultsListFragment) getParentFragment());
        resultsList.setAdapter(mAdapter);
        resultsList.setOnItemClickListener(this);
        // If a loader with this id already exists, initLoader reuses it and delivers its last
        // cursor instead of creating a new one.
        getLoaderManager().initLoader(RESULTS_LOADER, null, this);

        return fragmentView;
    }


    /* LoaderManager.LoaderCallbacks implementation */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == RESULTS_LOADER) {
            return new CursorLoader(getActivity(), ScanDbContract.ScanEntry.CONTENT_URI,
                    ScanInfo.PROJECTION, mSelection, null, "scan_date_time DESC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        final ResultsListFragment fr = (ResultsListFragment) getParentFragment();
        // Testing for the sent clause picks the branch chosen by create's flag.
        if (mSelection.contains(SENT_RESULTS_SELECTION)) {
            // Captured into a final local so the posted Runnable reports the count from this load.
            final boolean hasSentScans = data.getCount() != 0;
            // The pager update rebuilds this very fragment, so it runs after onLoadFinished returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    fr.updateViewPager(hasSentScans);
                }
            });
        } else {
            if (data.getCount() == 0) {
                mNoResultsLabel.setVisibility(View.VISIBLE);
            } else {
                mNoResultsLabel.setVisibility(View.GONE);
            }
            // An empty list tells the parent that there is nothing to send.
            fr.setCanSend(data.getCount() != 0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }




    /* AdapterView.OnItemClickListener implementation */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id here is the item id the adapter reports for the tapped row, and it is passed on
        // as the scan's id.
        mActivity.goToScanResult(id);
    }
}
