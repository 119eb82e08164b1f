package com.syrabex.eyescan.subscriptions.util;

/**
 * A screen that can buy a subscription by its sku.
 */
public interface IabHelperContainer {
    void buy(String sku);
}
