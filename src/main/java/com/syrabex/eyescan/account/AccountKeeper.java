/*
 * Tracks the app's single account through the Android AccountManager. Construction looks up
 * accounts of the app type; if there are none it starts the system add-account flow, otherwise it
 * wraps the first one as the current EyescanAccount. The shared callback runs after an add-account
 * or token request finishes and repeats that lookup, so the current account can appear later and
 * asynchronously. Until then getCurrentAccount returns null.
 */
package com.syrabex.eyescan.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class AccountKeeper implements AccountContainer {
    public static final String TAG = "Eyescan account";
    private final AccountManager mAccountManager;
    private EyescanAccount mCurrentAccount;
    Context mActivity;

    private final AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // getResult throws if the request was cancelled or failed, so the accounts are
                // re-read only on success; the returned bundle itself is not used.
                future.getResult();
                Account[] accounts = mAccountManager.getAccountsByType(EyescanAccount.ACCOUNT_TYPE);
                if(accounts.length != 0){
                    findCurrentAccount(accounts);
                }
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    };

    public AccountKeeper(Context activity){
        mActivity = activity;
        mAccountManager = AccountManager.get(mActivity);
        Account[] accounts = mAccountManager.getAccountsByType(EyescanAccount.ACCOUNT_TYPE);
        if (accounts.length == 0) {
            addNewAccount();
        }else{
            findCurrentAccount(accounts);
        }
    }

    @Override
    public EyescanAccount getCurrentAccount() {
        return mCurrentAccount;
    }

    public AccountManager getAccountManager(){
        return mAccountManager;
    }

    private void addNewAccount() {
        // The add-account flow needs an Activity to launch its screens; with any other context
        // nothing is started and no current account is set.
        if (mActivity instanceof Activity) {
            mAccountManager.addAccount(EyescanAccount.ACCOUNT_TYPE,
                    EyescanAccount.TOKEN_TYPE_FULL_ACCESS,
                    null, null, (Activity) mActivity, callback, null);
        }
    }


    public void getToken(){
        mAccountManager.getAuthToken(mCurrentAccount, EyescanAccount.ACCOUNT_TYPE, null, (Activity) mActivity, callback, null);
    }

    private void findCurrentAccount(Account[] accounts) {
        // Only the first account of the type is used, and its name fills both the account name and
        // the email.
        Account account = accounts[0];
        String password = mAccountManager.getPassword(account);
        mCurrentAccount = new EyescanAccount(account.name, account.name, password);
    }

    public static boolean isAccountSet(Context activity) {
        Account[] accounts = AccountManager.get(activity).getAccountsByType(EyescanAccount.ACCOUNT_TYPE);
        return accounts.length != 0;
    }
}
