package com.syrabex.eyescan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.syrabex.eyescan.entities.ScanInfo;
import com.syrabex.eyescan.fragments.FinalResultFragment;
import com.syrabex.eyescan.fragments.ResultsListFragment;
import com.syrabex.eyescan.fragments.ScansMultiselectionForSendingFragment;
import com.syrabex.eyescan.fragments.SendScanFragment;

import java.util.ArrayList;

/**
 * The list of scans and the screens it leads to. Opened with the extra "result_id", it shows that
 * scan over the list.
 */
public class ResultsActivity extends FragmentActivity {

    /**
     * Told when a sent scan comes back into the lists, so the sent tab shows it again.
     */
    public interface RefreshSentResultsListListener {
        void updateViewPager(boolean hasSentScans);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ResultsListFragment())
                    .commit();
            if (getIntent().hasExtra(FinalResultFragment.ID_ARG)) {
                goToScanResult(getIntent().getLongExtra(FinalResultFragment.ID_ARG, 0));
            }
        }
    }

    public void sendScan(ArrayList<ScanInfo> scans) {
        showOnBackStack(SendScanFragment.create(scans));
    }

    public void goToMultiselectionForSending() {
        showOnBackStack(new ScansMultiselectionForSendingFragment());
    }

    public void goToScanResult(long id) {
        showOnBackStack(FinalResultFragment.create(id));
    }

    private void showOnBackStack(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
