package com.syrabex.eyescan.subscriptions;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrabex.eyescan.server_requests.RestApi;

/**
 * Keeps the subscription state in the app's preferences: whether one is valid and its sku. The
 * server's answers and paid purchases set it.
 */
public class SubscriptionManager {

    private static final String SUBSCRIBE_VALID = "subscribe_valid";
    private static final String SUBSCRIPTION_TYPE = "subscription_type";

    /** Stores the server's answer. */
    public static void setSubscription(Context context, RestApi.RequestResult result) {
        setSubscription(context, result.subscribe_valid, result.subscribtion_type);
    }

    /** Stores whether a subscription is valid and which sku it is. */
    public static void setSubscription(Context context, boolean subscribeValid, String type) {
        getPreferences(context).edit()
                .putBoolean(SUBSCRIBE_VALID, subscribeValid)
                .putString(SUBSCRIPTION_TYPE, type)
                .apply();
    }

    public static boolean hasActiveSubscription(Context context) {
        return getPreferences(context).getBoolean(SUBSCRIBE_VALID, false);
    }

    /** The sku of the active subscription, or null when none is active. */
    public static String getActiveSubscription(Context context) {
        return hasActiveSubscription(context)
                ? getPreferences(context).getString(SUBSCRIPTION_TYPE, null) : null;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("EyeScan_prefs", Context.MODE_PRIVATE);
    }
}
