/*
 * Base class that app code extends to receive billing results. BFSResponseHandler calls its
 * package-private post methods from whatever thread the service is running on. Each post method
 * wraps the call in a Runnable and posts it to a Handler on the activity's main looper, so the
 * abstract callbacks and the checkout start always run on that thread, in the order they were
 * posted.
 */
package com.eltanix.android.androidiab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.eltanix.android.androidiab.BFSIABConsts.PurchaseState;
import com.eltanix.android.androidiab.BFSIABConsts.ResponseCode;
import com.eltanix.android.debug.BFSDebug;

/**
 * Receives the Market's answers from BFSResponseHandler once registered there. Every callback
 * runs on the activity's main thread, posted after the answer arrives.
 */
public abstract class BFSPurchaseObserver {

	/**
	 * Kept for startIntentSender; the activity stays referenced for as long as this observer is.
	 */
	private final Activity m_activity;
	private final Handler m_handler;

	public BFSPurchaseObserver(Activity activity) {
		m_activity = activity;
		// Bound to the main looper so that posts reach the main thread even when the observer is
		// built on another thread.
		m_handler = new Handler(activity.getMainLooper());
	}

	/**
	 * The Market's answer to a billing supported check.
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * A purchase changed state. Only purchases whose signed data verified get here.
	 */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, String orderId, long purchaseTime, String developerPayload);

	/**
	 * The Market's response code for a purchase request.
	 */
	public abstract void onRequestPurchaseResponse(BFSBillingService.RequestPurchase request, ResponseCode responseCode);

	/**
	 * The Market's response code for a restore transactions request.
	 */
	public abstract void onRestoreTransactionsResponse(BFSBillingService.RestoreTransactions request, ResponseCode responseCode);

	/**
	 * Starts the Market's checkout page, in the activity's task.
	 */
	void startBuyPageActivity(final PendingIntent pendingIntent, final Intent intent) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Started through the activity so checkout opens in the activity's task; the
					// zero flag mask and values change none of the PendingIntent's flags.
					m_activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
				} catch(IntentSender.SendIntentException e) {
					// A failed start is only logged, and no callback tells the observer.
					BFSDebug.e("android_iab", "BFSPurchaseObserver: Unable to start the checkout page.", e);
				}
			}
		});
	}

	void postBillingSupported(final boolean supported) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final String orderId, final long purchaseTime, final String developerPayload) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, orderId, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BFSBillingService.RequestPurchase request, final ResponseCode responseCode) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BFSBillingService.RestoreTransactions request, final ResponseCode responseCode) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
