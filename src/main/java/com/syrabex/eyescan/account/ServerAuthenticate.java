/*
 * Static sign-in entry point taking a context, login and password and returning a string.
 */
package com.syrabex.eyescan.account;

import android.content.Context;

public class ServerAuthenticate {
    public static String signIn(final Context context, final String login, final String password) {
        return null;
    }
}
