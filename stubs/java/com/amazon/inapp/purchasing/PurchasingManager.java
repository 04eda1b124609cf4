/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchasingManager, the client of the Amazon
 * store. No store is reached: every purchase is answered unpaid (FAILED) and the store holds no
 * items, so an item data request lists every sku as unavailable. Answers reach the registered
 * observer later, on the main thread, with the request's own id.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Unlike the SDK's PurchasingManager, it offers no user id or purchase updates requests.
 */
public final class PurchasingManager {
    private static BasePurchasingObserver s_observer = null;
    private static int s_lastRequestId = 0;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        s_observer = observer;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = newRequestId();
        final BasePurchasingObserver observer = s_observer;
        answer(observer, new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = newRequestId();
        final Set<String> unavailable = new LinkedHashSet<String>(skus);
        final BasePurchasingObserver observer = s_observer;
        answer(observer, new Runnable() {
            @Override
            public void run() {
                observer.onItemDataResponse(new ItemDataResponse(requestId, unavailable.isEmpty()
                        ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                        : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
                        new HashMap<String, Item>(), unavailable));
            }
        });
        return requestId;
    }

    private static synchronized String newRequestId() {
        return Integer.toString(++s_lastRequestId);
    }

    /** Answers later on the main thread, as the store's answers arrive; with no observer, no one hears. */
    private static void answer(BasePurchasingObserver observer, Runnable answer) {
        if (observer != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
