/*
 * Tests adding an account through the authenticator service and asking it for a token. The account
 * type is registered with the shadow AccountManager, and the test checks that the authenticator
 * intent resolves to AuthenticatorService. The service's binder is then called directly with a
 * response stub that keeps only the latest answer. The test answers addAccount, cancels one
 * registration screen and completes another, then adds the resulting account by hand. It checks
 * that AccountKeeper reads the account back, and that getAuthToken answers with an error code
 * rather than a token.
 */
package com.syrabex.eyescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.syrabex.eyescan.account.AccountKeeper;
import com.syrabex.eyescan.account.AuthenticatorService;
import com.syrabex.eyescan.account.EyescanAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's AccountManager answers addAccount and getAuthToken itself, so the test plays the
 * system's part: it calls the authenticator through the service's binder, starts the activity
 * its intent names and completes AccountKeeper's pending request with that activity's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * One-element array so the anonymous stub can replace the answer. Each onResult overwrites the
     * previous answer, and onError clears it to null, so every check reads whatever came last.
     */
    private final Bundle[] mAnswer = new Bundle[1];
    private final IAccountAuthenticatorResponse mResponse = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle result) {
            mAnswer[0] = result;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            mAnswer[0] = null;
        }
    };

    @Test
    public void addsAccountThroughAccountManager() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountManager accountManager = AccountManager.get(activity);
        shadowOf(accountManager).addAuthenticator(EyescanAccount.ACCOUNT_TYPE);
        Intent bindIntent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(activity.getPackageName());
        assertEquals(AuthenticatorService.class.getName(), activity.getPackageManager()
                .resolveService(bindIntent, 0).serviceInfo.name);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(AuthenticatorService.class).onBind(bindIntent));

        AccountKeeper keeper = new AccountKeeper(activity);
        assertNull(keeper.getCurrentAccount());
        authenticator.addAccount(mResponse, EyescanAccount.ACCOUNT_TYPE,
                EyescanAccount.TOKEN_TYPE_FULL_ACCESS, null, new Bundle());
        // addAccount does not create anything itself: its answer carries the intent of the
        // registration screen, which the test must start.
        Intent registration = mAnswer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), registration.getComponent().getClassName());

        // Registration left with back (which ends in finish) answers the request as cancelled.
        Robolectric.buildActivity(AuthenticatorActivity.class, registration).setup().get().finish();
        // A null answer shows that the first screen ended the request without a result.
        assertNull(mAnswer[0]);
        Robolectric.buildActivity(AuthenticatorActivity.class, registration).setup().get()
                .createAccount("ann@example.com", "secret");
        // The account name and type come from the second screen's answer and are added to the
        // shadow manager, as the system would do after a successful addAccount.
        shadowOf(accountManager).addAccount(new Account(
                mAnswer[0].getString(AccountManager.KEY_ACCOUNT_NAME),
                mAnswer[0].getString(AccountManager.KEY_ACCOUNT_TYPE)));
        // Runs the work posted to the main looper before the keeper is queried.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann@example.com", keeper.getCurrentAccount().getEmail());
        assertEquals("secret", keeper.getCurrentAccount().getPassword());

        // getToken and its posted work run first, and only then is the authenticator asked for the
        // token directly.
        keeper.getToken();
        shadowOf(Looper.getMainLooper()).idle();
        authenticator.getAuthToken(mResponse, keeper.getCurrentAccount(),
                EyescanAccount.ACCOUNT_TYPE, new Bundle());
        // No token comes back for this account, only an error code, and the current account is
        // still readable afterwards.
        assertNull(mAnswer[0].getString(AccountManager.KEY_AUTHTOKEN));
        assertTrue(mAnswer[0].containsKey(AccountManager.KEY_ERROR_CODE));
        assertEquals("ann@example.com", keeper.getCurrentAccount().getEmail());
    }
}
