package com.syrabex.eyescan;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syrabex.eyescan.account.EyescanAccount;
import com.syrabex.eyescan.fragments.PasswordFragment;

/**
 * Registration: a password, its confirmation and an e-mail, which become the app's account. Runs
 * from the wizard, from Settings and for AccountManager, whose response it answers.
 */
public class AuthenticatorActivity extends BasicActivity {

    public static final String IN_WIZARD_EXTRA = "in_wizard";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            replaceFragment(new PasswordFragment(), false);
        }
    }

    public boolean isInWizard() {
        return getIntent().getBooleanExtra(IN_WIZARD_EXTRA, false);
    }

    /**
     * Adds the account with its password and turns the password protection on.
     */
    public void createAccount(String email, String password) {
        AccountManager.get(this).addAccountExplicitly(
                new Account(email, EyescanAccount.ACCOUNT_TYPE), password, null);
        getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("has_password", true).apply();

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, email);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, EyescanAccount.ACCOUNT_TYPE);
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            response.onResult(result);
            getIntent().removeExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        }
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }

    /**
     * Leaving without an account (back) answers AccountManager's request as cancelled.
     */
    @Override
    public void finish() {
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(
                AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
        }
        super.finish();
    }
}
