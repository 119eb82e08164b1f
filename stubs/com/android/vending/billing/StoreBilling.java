package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

/**
 * STAND-IN for the app store's in-app billing, which is outside code and is not rebuilt here.
 * It opens no store screen and charges nothing: every purchase is answered unpaid. Only a test's
 * own call to {@link #setAnswerPaid(boolean)} makes it answer paid; the app never calls it.
 */
public class StoreBilling {

    /** Receives the store's answer to a purchase. */
    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(String sku, boolean paid);
    }

    private static boolean sAnswerPaid;

    /** For tests only: makes the following purchases answer paid (or unpaid again). */
    public static void setAnswerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    /** Asks the store to sell the sku; the answer goes to the listener. */
    public void purchase(Activity activity, String sku, int requestCode,
            OnPurchaseFinishedListener listener) {
        listener.onPurchaseFinished(sku, sAnswerPaid);
    }

    /** The stand-in opens no purchase screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
