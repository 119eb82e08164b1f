package com.syrabex.eyescan.subscriptions;

/**
 * Told when the subscription state may have changed, so the screen can show it again.
 */
public interface OnSubscriptionsInfoUpdatedListener {
    void updateSubscriptionsState();
}
