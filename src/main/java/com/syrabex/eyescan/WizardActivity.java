/*
 * Runs the first-run sequence as fragments, starting with the greeting. Registration is a separate
 * AuthenticatorActivity started for a result, and the farewell screen is pushed when it returns.
 * finishWizard records wizard_passed in EyeScan_prefs, which EyeScanActivity checks at launch,
 * then starts EyeScanActivity and closes the wizard.
 */
package com.syrabex.eyescan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syrabex.eyescan.fragments.FarewellFragment;
import com.syrabex.eyescan.fragments.GreetingFragment;

/**
 * The first run: greeting, instructions, registration, farewell. Once finished it does not show
 * again.
 */
public class WizardActivity extends BasicActivity {

    private static final int REGISTRATION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            replaceFragment(new GreetingFragment(), false);
        }
    }

    public void startRegistration() {
        Intent intent = new Intent(this, AuthenticatorActivity.class);
        intent.putExtra(AuthenticatorActivity.IN_WIZARD_EXTRA, true);
        startActivityForResult(intent, REGISTRATION_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so backing out of registration still leads to the
        // farewell screen, without an account.
        if (requestCode == REGISTRATION_REQUEST) {
            replaceFragment(new FarewellFragment(), true);
        }
    }

    public void finishWizard() {
        getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("wizard_passed", true).apply();
        startActivity(new Intent(this, EyeScanActivity.class));
        finish();
    }
}
