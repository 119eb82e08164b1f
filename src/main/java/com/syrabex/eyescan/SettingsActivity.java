/*
 * Hosts the settings fragment and lets the fragments it leads to switch screens through the goTo
 * methods. Each method passes addToBackStack on to replaceFragment, so the caller decides whether
 * back returns to the previous screen. Registration opens as a separate activity.
 */
package com.syrabex.eyescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syrabex.eyescan.fragments.SettingsFragment;
import com.syrabex.eyescan.fragments.SubscriptionsFragment;
import com.syrabex.eyescan.fragments.TextFragment;

/**
 * Hosts the settings and the screens they lead to, each with its own toolbar.
 */
public class SettingsActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared toolbar is hidden because each fragment here shows its own, as TextFragment
        // does.
        toolbar.setVisibility(View.GONE);
        if (savedInstanceState == null) {
            replaceFragment(new SettingsFragment(), false);
        }
    }

    public void goToHelpCenter(boolean addToBackStack) {
        replaceFragment(TextFragment.create(R.string.help_center, R.string.help_center_text), addToBackStack);
    }

    public void goToSubscription(boolean addToBackStack) {
        replaceFragment(new SubscriptionsFragment(), addToBackStack);
    }

    public void goToTermsAndPrivacy(boolean addToBackStack) {
        replaceFragment(TextFragment.create(R.string.terms, R.string.terms_text), addToBackStack);
    }

    public void goToAuthentication() {
        startActivity(new Intent(this, AuthenticatorActivity.class));
    }
}
