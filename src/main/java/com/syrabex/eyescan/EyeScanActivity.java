/*
 * Chooses the first screen at launch from the preferences file EyeScan_prefs. It opens the wizard
 * until wizard_passed is set, sign-in when has_password is set and an account exists, and
 * otherwise the scanner fragment. Sign-in reports back through onActivityResult, which shows the
 * scanner or closes the app. Each capture arrives through onScanCaptured, may vibrate, and pushes
 * a preview onto the back stack. When the results screen returns, that preview is popped.
 */
package com.syrabex.eyescan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import com.syrabex.eyescan.account.AccountKeeper;
import com.syrabex.eyescan.camera.ScanCapturedListener;
import com.syrabex.eyescan.fragments.ResultPreviewFragment;
import com.syrabex.eyescan.fragments.ScannerFragment;

import java.util.Date;

/**
 * The launcher. The first run goes through the wizard, a password set in Settings asks for sign-in
 * first; then the scanner shows, and a captured scan goes to its preview.
 */
public class EyeScanActivity extends BasicActivity implements ScanCapturedListener {

    private static final int SIGN_IN_REQUEST = 1;
    /** The request ResultPreviewFragment starts the results screen with. */
    public static final int RESULTS_REQUEST = 3;
    private static final long VIBRATION_MS = 300;

    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setVisibility(View.GONE);
        mPreferences = getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE);
        // A restored instance keeps its fragments, so choosing again here would stack a second
        // screen.
        if (savedInstanceState != null) {
            return;
        }
        if (!mPreferences.getBoolean("wizard_passed", false)) {
            startActivity(new Intent(this, WizardActivity.class));
            // The wizard starts this activity again when it finishes, so this instance is not
            // kept.
            finish();
        } else if (mPreferences.getBoolean("has_password", false) && AccountKeeper.isAccountSet(this)) {
            startActivityForResult(new Intent(this, SignInActivity.class), SIGN_IN_REQUEST);
        } else {
            replaceFragment(new ScannerFragment(), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SIGN_IN_REQUEST) {
            if (resultCode == RESULT_OK) {
                replaceFragment(new ScannerFragment(), false);
            } else {
                finish();
            }
        } else if (requestCode == RESULTS_REQUEST) {
            // Pops the preview that onScanCaptured pushed, which returns to the scanner.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onScanCaptured(byte[] scan, double eyeDiameter) {
        // The vibrate preference is read on every capture, so a change to it takes effect at the
        // next scan.
        if (mPreferences.getBoolean("vibrate", false)) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_MS);
        }
        replaceFragment(ResultPreviewFragment.create(scan, new Date(), eyeDiameter), true);
    }

    public void keepScreenOn(boolean keepOn) {
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
