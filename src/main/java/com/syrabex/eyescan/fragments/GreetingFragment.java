/*
 * Opening screen of the wizard. It hides the host's toolbar and makes the links in the terms text
 * tappable. Its skip button leads to FarewellFragment and its get started button leads to
 * InstructionsFragment, both through WizardActivity.replaceFragment.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.WizardActivity;

public class GreetingFragment extends Fragment implements View.OnClickListener {

    private WizardActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a WizardActivity; the cast throws otherwise, and its toolbar field is
        // used in onActivityCreated.
        mActivity = (WizardActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_greeting_screen, container, false);

        Button skipButton = (Button) fragmentView.findViewById(R.id.skip_wizard_button);
        skipButton.setOnClickListener(this);
        Button getStartedButton = (Button) fragmentView.findViewById(R.id.get_started_button);
        getStartedButton.setOnClickListener(this);
        TextView termsAgreement = (TextView) fragmentView.findViewById(R.id.terms_agreement_statement);
        // Without a LinkMovementMethod, link spans in the text are drawn but do not respond to
        // taps.
        termsAgreement.setMovementMethod(new LinkMovementMethod());

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses GONE rather than INVISIBLE, so the hidden toolbar takes no space on this screen.
        mActivity.toolbar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_wizard_button:
                mActivity.replaceFragment(new FarewellFragment(), true);
                break;
            case R.id.get_started_button:
                mActivity.replaceFragment(new InstructionsFragment(), true);
                break;
        }
    }
}
