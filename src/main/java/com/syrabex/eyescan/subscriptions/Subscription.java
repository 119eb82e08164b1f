package com.syrabex.eyescan.subscriptions;

import com.syrabex.eyescan.R;

import java.util.Arrays;
import java.util.List;

/**
 * A subscription the app sells: its store sku, label, length and price. The saving is the share
 * of the price of the same months paid monthly that it spares, in percent.
 */
public class Subscription {

    private static final float MONTHLY_PRICE = 2.99f;

    private static final List<Subscription> SUBSCRIPTIONS = Arrays.asList(
            new Subscription("subscription_month", R.string.subscription_month, 1, MONTHLY_PRICE),
            new Subscription("subscription_half_year", R.string.subscription_half_year, 6, 14.99f),
            new Subscription("subscription_year", R.string.subscription_year, 12, 23.99f));

    private final String mSku;
    private final int mLabel;
    private final int mMonths;
    private final float mPrice;

    private Subscription(String sku, int label, int months, float price) {
        mSku = sku;
        mLabel = label;
        mMonths = months;
        mPrice = price;
    }

    /** The fixed catalogue, shortest first. */
    public static List<Subscription> getSubscriptionsList() {
        return SUBSCRIPTIONS;
    }

    public String getSku() {
        return mSku;
    }

    /** The string resource id of the label. */
    public int getLabel() {
        return mLabel;
    }

    public float getPrice() {
        return mPrice;
    }

    /** The percent this saves against paying monthly for as long; 0 for the monthly one. */
    public float getPriceSave() {
        return (1 - mPrice / (mMonths * MONTHLY_PRICE)) * 100;
    }
}
