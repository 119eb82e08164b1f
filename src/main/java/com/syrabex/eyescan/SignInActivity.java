package com.syrabex.eyescan;

import android.content.Intent;
import android.os.Bundle;

import com.syrabex.eyescan.fragments.SignInFragment;

/**
 * Asks for the account's password before the scanner. Its result tells EyeScanActivity whether the
 * user got through.
 */
public class SignInActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(R.string.sign_in);
        if (savedInstanceState == null) {
            replaceFragment(new SignInFragment(), false);
        }
    }

    public void onCorrectPasswordEntered() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The server mailed a new password and the local account is gone, so the user registers again
     * over the scanner.
     */
    public void onPasswordRestored() {
        startActivity(new Intent(this, AuthenticatorActivity.class));
        setResult(RESULT_OK);
        finish();
    }
}
