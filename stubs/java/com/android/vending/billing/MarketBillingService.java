/*
 * Stand-in for the Market app's in-app billing service (protocol version 2), the service the app
 * binds with the action com.android.vending.billing.MarketBillingService.BIND. It answers as the
 * Market does, later and through broadcasts to the calling package, but always unpaid: billing
 * is supported, every purchase ends with RESULT_USER_CANCELED (the user leaving the checkout),
 * and a restore ends with RESULT_OK and nothing purchased. Only a test's own call to
 * answerNextPurchasePaidForTest makes it answer one purchase as paid, signed with the key the
 * test gives; no key is kept or shipped here.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Market's billing service, answering requests sent through IMarketBillingService.
 */
public class MarketBillingService extends Service {

    /** The intent action the app binds with, and the Market's package. */
    public static final String ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private static PrivateKey m_paidSigningKey = null;

    /**
     * For tests only: the next purchase request is answered as paid, and its purchase data is
     * signed (SHA1withRSA) with signingKey.
     */
    public static synchronized void answerNextPurchasePaidForTest(PrivateKey signingKey) {
        m_paidSigningKey = signingKey;
    }

    private static synchronized PrivateKey takePaidSigningKey() {
        PrivateKey key = m_paidSigningKey;
        m_paidSigningKey = null;
        return key;
    }

    /** A paid purchase waiting for the app to confirm it. */
    private static class Notification {
        final JSONObject m_order;
        final PrivateKey m_key;

        Notification(JSONObject order, PrivateKey key) {
            m_order = order;
            m_key = key;
        }
    }

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Notification> m_notifications = new HashMap<String, Notification>();
    private long m_lastId = 0;

    private final IMarketBillingService.Stub m_binder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return answer(request);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    private synchronized Bundle answer(Bundle request) {
        final String method = request.getString("BILLING_REQUEST");
        final String packageName = request.getString("PACKAGE_NAME");
        final long requestId = ++m_lastId;
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);

        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return response;
        } else if ("REQUEST_PURCHASE".equals(method)) {
            Intent checkout = new Intent(PACKAGE + ".billing.CHECKOUT").setPackage(PACKAGE);
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
            final String itemId = request.getString("ITEM_ID");
            final String payload = request.getString("DEVELOPER_PAYLOAD");
            final PrivateKey key = takePaidSigningKey();
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    checkoutFinished(packageName, requestId, itemId, payload, key);
                }
            });
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            final long nonce = request.getLong("NONCE");
            final String[] notifyIds = request.getStringArray("NOTIFY_IDS");
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    sendPurchaseStates(packageName, nonce, notifyIds);
                    sendResponseCode(packageName, requestId, RESULT_OK);
                }
            });
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                m_notifications.remove(id);
            }
            postResponseCode(packageName, requestId, RESULT_OK);
        } else if ("RESTORE_TRANSACTIONS".equals(method)) {
            // Nothing was purchased with this account, so no purchase states follow.
            postResponseCode(packageName, requestId, RESULT_OK);
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        response.putLong("REQUEST_ID", requestId);
        return response;
    }

    private void postResponseCode(final String packageName, final long requestId, final int code) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                sendResponseCode(packageName, requestId, code);
            }
        });
    }

    private synchronized void checkoutFinished(String packageName, long requestId, String itemId, String payload, PrivateKey key) {
        if (key == null) {
            sendResponseCode(packageName, requestId, RESULT_USER_CANCELED);
            return;
        }
        String notifyId = "notify-" + requestId;
        try {
            JSONObject order = new JSONObject();
            order.put("notificationId", notifyId);
            order.put("orderId", "order-" + requestId);
            order.put("packageName", packageName);
            order.put("productId", itemId);
            order.put("purchaseTime", System.currentTimeMillis());
            order.put("purchaseState", 0);
            if (payload != null) {
                order.put("developerPayload", payload);
            }
            m_notifications.put(notifyId, new Notification(order, key));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sendResponseCode(packageName, requestId, RESULT_OK);
        sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
                .putExtra("notification_id", notifyId));
    }

    private synchronized void sendPurchaseStates(String packageName, long nonce, String[] notifyIds) {
        // One message, signed with the key of the purchases asked for (one key per test).
        JSONArray orders = new JSONArray();
        PrivateKey key = null;
        for (String id : notifyIds) {
            Notification n = m_notifications.get(id);
            if (n != null) {
                orders.put(n.m_order);
                key = n.m_key;
            }
        }
        if (key == null) {
            return;
        }
        try {
            String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(data.getBytes("UTF-8"));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
                    .putExtra("inapp_signed_data", data).putExtra("inapp_signature", signature));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendResponseCode(String packageName, long requestId, int code) {
        sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", requestId).putExtra("response_code", code));
    }
}
