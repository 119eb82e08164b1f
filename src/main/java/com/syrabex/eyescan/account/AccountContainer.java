/*
 * Abstraction over whatever supplies the currently selected Android account.
 */
package com.syrabex.eyescan.account;

import android.accounts.Account;

public interface AccountContainer {
    Account getCurrentAccount();
}
