/*
 * Builds the settings screen: three switches store booleans in a private SharedPreferences file,
 * tiles pass taps to navigation methods on the host SettingsActivity, and a red button opens a
 * dialog that deletes every scan row through the content resolver. onAttach must run before
 * onCreateView, because the view setup reads preferences and subscription state through the stored
 * activity. The vibrate and flashlight switches get their listener once in onCreateView. The
 * password switch listener is attached in onStart and removed in onPause, so that switch only
 * reacts while the fragment is visible. Every switch change goes through onCheckedChanged, which
 * writes the matching key and applies the edit.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.SettingsActivity;
import com.syrabex.eyescan.account.AccountKeeper;
import com.syrabex.eyescan.provider.ScanDbContract;
import com.syrabex.eyescan.subscriptions.SubscriptionManager;

public class SettingsFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Opened in onCreateView and shared with onStart and onCheckedChanged; it stays null until the
     * view has been created.
     */
    private SharedPreferences mPreferences;
    /**
     * Cast in onAttach and cleared in onDetach; the cast throws ClassCastException if the fragment
     * is attached to any other activity.
     */
    private SettingsActivity mActivity;
    /**
     * Kept as a field because onStart sets its listener and checked state, and onPause removes the
     * listener.
     */
    private Switch mPasswordSwitch;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (SettingsActivity) activity;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_settings,
                container, false);
        Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        
        toolbar.setTitle(R.string.settings);
        
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // The back arrow finishes the whole host activity; it does not pop a fragment back stack
        // entry.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        
        Button clearButton = (Button) fragmentView.findViewById(R.id.clear_results_button);
        clearButton.setOnClickListener(this);
        // MULTIPLY combines the button's existing background drawable with the light red color, so
        // the button is tinted red while its drawable stays in place.
        clearButton.getBackground().setColorFilter(getResources().getColor(android.R.color.holo_red_light), PorterDuff.Mode.MULTIPLY);
        
        View subscriptionTile = fragmentView.findViewById(R.id.subscription);
        subscriptionTile.setOnClickListener(this);
        TextView subscriptionState = (TextView) subscriptionTile.findViewById(R.id.subscr_state);
        mPreferences = mActivity.getSharedPreferences("EyeScan_prefs",
                Context.MODE_PRIVATE);

        // The label is chosen once, when the view is inflated, so it only changes when the view is
        // rebuilt.
        if (!SubscriptionManager.hasActiveSubscription(mActivity.getApplicationContext())) {
            subscriptionState.setText(R.string.inactive);
        } else
            subscriptionState.setText(R.string.active);

        View passwordTile = fragmentView.findViewById(R.id.password);
        passwordTile.setOnClickListener(this);
        mPasswordSwitch = (Switch) passwordTile.findViewById(R.id.password_switcher);

        Switch vibrateSwitcher = (Switch) fragmentView.findViewById(R.id.vibrate_switcher);
        // Missing keys default to false, so when nothing has been stored yet both switches start
        // off.
        vibrateSwitcher.setChecked(mPreferences.getBoolean("vibrate", false));
        vibrateSwitcher.setOnCheckedChangeListener(this);

        Switch flashlightSwitcher = (Switch) fragmentView.findViewById(R.id.flashlight_switcher);
        flashlightSwitcher.setChecked(mPreferences.getBoolean("flashlight", false));
        flashlightSwitcher.setOnCheckedChangeListener(this);

        View helpCenterTile = fragmentView.findViewById(R.id.help_center);
        helpCenterTile.setOnClickListener(this);
        
        View termsTile = fragmentView.findViewById(R.id.terms);
        termsTile.setOnClickListener(this);
        
        return fragmentView;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // The listener is attached before setChecked, so when the stored value differs from the
        // switch's current state, onCheckedChanged runs at once. With has_password true and no
        // account set, that path calls goToAuthentication.
        mPasswordSwitch.setOnCheckedChangeListener(this);
        mPasswordSwitch.setChecked(mPreferences.getBoolean("has_password",
                false));
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.help_center:
        	mActivity.goToHelpCenter(true);
            break;
        case R.id.subscription:
        	mActivity.goToSubscription(true);
            break;
        case R.id.terms:
        	mActivity.goToTermsAndPrivacy(true);
            break;
        case R.id.password:
            // The toggle reaches onCheckedChanged only between onStart and onPause, while the
            // listener is attached, so a tap on the tile and a tap on the switch take the same
            // path.
            mPasswordSwitch.toggle();
            break;
        case R.id.clear_results_button:
            createClearAllDialog();
            break;
        }
    }
    
    /**
     * Show alert dialog with clear all data options and it's processing.
     */
    public void createClearAllDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clear_results)
                .setMessage(R.string.clear_results_warning)
                // Add the buttons
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            // The delete passes no selection and no arguments, so the provider is
                            // asked to remove every row under the scan content URI; the returned
                            // count is not used.
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // User clicked OK button
                                mActivity.getContentResolver().delete(
                                        ScanDbContract.ScanEntry.CONTENT_URI, null, null);
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // "No" only cancels the dialog and changes no data.
                                dialog.cancel();
                            }
                        }).show();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.
     * CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A single editor serves each change; whatever the switch, the edit is applied once at the
        // end.
        SharedPreferences.Editor editor = mPreferences.edit();
        switch (buttonView.getId()) {
        case R.id.password_switcher:
            boolean accountIsSet = AccountKeeper.isAccountSet(mActivity);
            // Turning protection off is always stored. Turning it on is stored only when an
            // account already exists. Otherwise nothing is written and the host is sent to
            // authentication, while the switch stays checked on screen.
            if(!isChecked || accountIsSet) {
                editor.putBoolean("has_password", isChecked);
            } else
                mActivity.goToAuthentication();
            break;
        case R.id.vibrate_switcher:
            editor.putBoolean("vibrate", isChecked);
            break;
        case R.id.flashlight_switcher:
            editor.putBoolean("flashlight", isChecked);
            break;
        }
        // Runs in every case, including the authentication branch where the edit holds no changes;
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // Pairs with onStart: from here until the next onStart, the password switch writes
        // nothing, and onStart reattaches the listener before it reloads the stored value.
        mPasswordSwitch.setOnCheckedChangeListener(null);
    }
}
