/*
 * Static relay between BFSBillingService and the app. The service calls these methods as the
 * Market answers, and each one forwards to the current observer's post methods, which move the
 * call to the main thread. Only the lookup of the shared field is synchronized; forwarding runs
 * outside the lock, so an observer unregistered in between can still receive one last answer.
 */
package com.eltanix.android.androidiab;

import android.app.PendingIntent;
import android.content.Intent;

import com.eltanix.android.androidiab.BFSIABConsts.PurchaseState;
import com.eltanix.android.androidiab.BFSIABConsts.ResponseCode;
import com.eltanix.android.debug.BFSDebug;

/**
 * Hands the billing service's answers to the one registered BFSPurchaseObserver. Answers that
 * arrive while no observer is registered are dropped, and the service is told so.
 */
public class BFSResponseHandler {

	/**
	 * Only the latest registered observer is kept.
	 */
	private static BFSPurchaseObserver m_observer = null;

	/**
	 * Makes observer the one that gets the answers, in place of any earlier one.
	 */
	public static synchronized void register(BFSPurchaseObserver observer) {
		m_observer = observer;
	}

	/**
	 * Removes observer if it is the registered one.
	 */
	public static synchronized void unregister(BFSPurchaseObserver observer) {
		// The identity check stops a stale observer from clearing a newer one, for example an old
		// activity unregistering after a new one has registered.
		if(m_observer == observer) {
			m_observer = null;
		}
	}

	/**
	 * Logs every time an answer finds no observer, so dropped answers show up in the log.
	 */
	private static synchronized BFSPurchaseObserver observer() {
		if(m_observer == null) {
			BFSDebug.w("android_iab", "BFSResponseHandler: No purchase observer registered.");
		}
		return m_observer;
	}

	/**
	 * The Market answered a billing supported check.
	 */
	public static void checkBillingSupportedResponse(boolean supported) {
		BFSPurchaseObserver observer = observer();
		if(observer != null) {
			observer.postBillingSupported(supported);
		}
	}

	/**
	 * The Market accepted a purchase request and gave the checkout page to start.
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		BFSPurchaseObserver observer = observer();
		if(observer != null) {
			observer.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * A verified purchase changed state. Returns false when there was no observer to tell, so the
	 * service leaves the Market's notification unconfirmed and the Market sends it again.
	 */
	public static boolean purchaseResponse(PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload) {
		BFSPurchaseObserver observer = observer();
		// This false return is what keeps BFSBillingService from confirming the order.
		if(observer == null) {
			return false;
		}
		observer.postPurchaseStateChange(purchaseState, productId, orderId, purchaseTime, developerPayload);
		return true;
	}

	/**
	 * The Market's response code for a purchase request.
	 */
	public static void responseCodeReceived(BFSBillingService.RequestPurchase request, ResponseCode responseCode) {
		BFSPurchaseObserver observer = observer();
		if(observer != null) {
			observer.postRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * The Market's response code for a restore transactions request.
	 */
	public static void responseCodeReceived(BFSBillingService.RestoreTransactions request, ResponseCode responseCode) {
		BFSPurchaseObserver observer = observer();
		if(observer != null) {
			observer.postRestoreTransactionsResponse(request, responseCode);
		}
	}
}
