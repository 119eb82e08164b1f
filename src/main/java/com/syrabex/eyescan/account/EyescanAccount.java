/*
 * Android account fixed to the app's type, carrying an email and password beside its name;
 * AccountKeeper queries by ACCOUNT_TYPE and asks for TOKEN_TYPE_FULL_ACCESS when adding an
 * account.
 */
package com.syrabex.eyescan.account;

import android.accounts.Account;

public class EyescanAccount extends Account{
    public static final String TOKEN_TYPE_FULL_ACCESS = "com.syrabex.eyescan.TOKEN_FULL_ACCESS";
    public static final String ACCOUNT_TYPE = "com.syrabex.eyescan";
    private String mEmail;
    private String mPassword;

    public EyescanAccount(String name, String email, String password) {
        super(name, ACCOUNT_TYPE);
        mEmail = email;
        mPassword = password;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword(){
        return mPassword;
    }
}
