/*
 * Creates one authenticator when the service starts and returns its binder for every bind, so
 * AccountManager always talks to that single instance.
 */
package com.syrabex.eyescan.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the app's authenticator to AccountManager.
 */
public class AuthenticatorService extends Service {
    private EyescanAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new EyescanAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
