package com.syrabex.eyescan.subscriptions;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBilling;

/**
 * Buys subscriptions through the store for a screen, following its lifecycle. A purchase the
 * store answers paid becomes the active subscription; an unpaid one changes nothing.
 */
public class SubscriptionController {

    private static final int PURCHASE_REQUEST_CODE = 10001;

    private final Activity mActivity;
    private final OnSubscriptionsInfoUpdatedListener mListener;
    private StoreBilling mStore;

    public SubscriptionController(Activity activity) {
        this(activity, null);
    }

    public SubscriptionController(Activity activity, OnSubscriptionsInfoUpdatedListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /** Connects to the store once. */
    public void onCreate() {
        if (mStore == null) {
            mStore = new StoreBilling();
        }
    }

    /** Shows the state again: a server answer may have changed it while the screen was away. */
    public void onStart() {
        notifyListener();
    }

    public void onStop() {
        // Nothing is pending between purchases: the state lives in preferences.
    }

    /** Drops the store; later purchases are ignored. */
    public void onDestroy() {
        mStore = null;
    }

    /** Hands a result of the store's purchase screen to the store; true when it was the store's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mStore != null && mStore.handleActivityResult(requestCode, resultCode, data);
    }

    /** Asks the store to sell the sku. */
    public void buy(String sku) {
        if (mStore == null) {
            return;
        }
        mStore.purchase(mActivity, sku, PURCHASE_REQUEST_CODE,
                new StoreBilling.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(String sku, boolean paid) {
                        if (paid) {
                            SubscriptionManager.setSubscription(mActivity, true, sku);
                            notifyListener();
                        }
                    }
                });
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.updateSubscriptionsState();
        }
    }
}
