/*
 * Stand-in for the Amazon in-app purchasing SDK's BasePurchasingObserver: the observer that
 * PurchasingManager answers requests to. Its answers do nothing unless a subclass overrides them.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Unlike the SDK's observer, this one lacks onSdkAvailable and other callbacks.
 */
public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }
}
