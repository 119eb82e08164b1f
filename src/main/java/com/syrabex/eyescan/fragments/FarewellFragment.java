/*
 * Shows the last wizard screen. Its start button calls WizardActivity.finishWizard, which marks
 * the wizard passed and opens the scanner activity.
 */
package com.syrabex.eyescan.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.WizardActivity;

/**
 * The last wizard screen. It leads to the scanner, and the wizard is done.
 */
public class FarewellFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_farewell, container, false);
        fragmentView.findViewById(R.id.start_button).setOnClickListener(this);
        return fragmentView;
    }

    /**
     * The cast assumes this fragment lives only inside WizardActivity; any other host throws
     * ClassCastException.
     */
    @Override
    public void onClick(View v) {
        ((WizardActivity) getActivity()).finishWizard();
    }
}
