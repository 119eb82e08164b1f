/*
 * Lists non-deleted scans, newest first, with checkable rows so the user can pick several to send.
 * A CursorLoader feeds the adapter. A row click toggles that row through the adapter and sets the
 * toolbar title to the selected count. The send action passes the selection to the host
 * ResultsActivity, and the tick icon pops this fragment off the back stack.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.ResultsActivity;
import com.syrabex.eyescan.adapter.ResultsMultipleSelectionAdapter;
import com.syrabex.eyescan.entities.ScanInfo;
import com.syrabex.eyescan.provider.ScanDbContract;

import java.util.ArrayList;

public class ScansMultiselectionForSendingFragment extends Fragment
        implements Toolbar.OnMenuItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    /**
     * onCreateLoader answers only this id and returns null for any other.
     */
    private static final int RESULTS_FOR_SENDING_LOADER = 34;
    /**
     * Raw selection with no arguments, applied to the scan content URI.
     */
    private static final String RESULTS_SELECTION = "scan_deleted == 0";

    public ResultsActivity mActivity;
    private ResultsMultipleSelectionAdapter mAdapter;
    private Toolbar mToolbar;
    private ListView mResultsList;

    public ScansMultiselectionForSendingFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ResultsActivity) activity;
        // Keeps this instance across activity recreation; onAttach then rebinds mActivity to the
        // new host.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_multiselection_results_list, container, false);

        mToolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_tick);
        // The title is the selected-item count, starting at 0.
        mToolbar.setTitle(Integer.toString(0));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        mToolbar.inflateMenu(R.menu.menu_final_result);
        mToolbar.setOnMenuItemClickListener(this);

        mResultsList = (ListView) fragmentView.findViewById(R.id.results_list);
        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        mAdapter = new ResultsMultipleSelectionAdapter(mActivity, null, false);

        mResultsList.setAdapter(mAdapter);
        mResultsList.setOnItemClickListener(this);

        // If a loader with this id already exists it is reused and its last cursor is delivered
        // again.
        getLoaderManager().initLoader(RESULTS_FOR_SENDING_LOADER, null, this);
        return fragmentView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.send_action: {
                //perform sending the selected list
                if (mAdapter.getNumberOfSelectedItems() != 0) {
                    // The activity receives a new ArrayList built from the adapter's selection.
                    mActivity.sendScan(new ArrayList<>(mAdapter.getSelectedItems()));
                } else {
                    Toast.makeText(mActivity, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
                }

                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        return handled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == RESULTS_FOR_SENDING_LOADER) {
            return new CursorLoader(getActivity(),
                    ScanDbContract.ScanEntry.CONTENT_URI,
                    ScanInfo.PROJECTION,
                    RESULTS_SELECTION,
                    null,
                    "scan_date_time DESC");
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor for the loader to close.
        mAdapter.swapCursor(data);
        mResultsList.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor on reset so the adapter stops reading one the loader is about to close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the clicked row, then refreshes the count in the title.
        mAdapter.performChecked(view);
        mToolbar.setTitle(Integer.toString(mAdapter.getNumberOfSelectedItems()));
    }
}
