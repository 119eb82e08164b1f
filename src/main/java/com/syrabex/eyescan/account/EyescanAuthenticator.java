/*
 * Implements the authenticator of the app's account type for AccountManager. addAccount adds
 * nothing itself; it returns an intent for AuthenticatorActivity that carries the response.
 * getAuthToken signs in to the server with the stored password each time it is called.
 * editProperties throws, and the remaining operations return null.
 */
package com.syrabex.eyescan.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syrabex.eyescan.AuthenticatorActivity;

/**
 * Authenticator of the app's account type: accounts are added through AuthenticatorActivity, and
 * tokens come from the server for the stored password.
 */
public class EyescanAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;

    public EyescanAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Sends the user to registration, which answers the response once the account exists.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // AuthenticatorActivity reads this response back from its intent. It answers with the new
        // account, or as cancelled if it finishes without one.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    /**
     * Signs in with the account's password; when the server gives no token, answers an error.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        // No token is kept here; every call signs in again with the password AccountManager holds
        // for the account.
        String password = AccountManager.get(mContext).getPassword(account);
        String token = ServerAuthenticate.signIn(mContext, account.name, password);
        Bundle result = new Bundle();
        // A null token is reported as a bad-authentication error code and message in the bundle,
        // rather than as an empty token.
        if (token == null) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "No token for " + account.name);
            return result;
        }
        // The success bundle carries the account name and type alongside the token, the keys
        // AccountManager reads from a token result.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        return null;
    }
}
