/*
 * Runs in-app purchases through a bound billing service whose class is supplied at construction.
 * onStart registers the observer with BFSResponseHandler and binds the service, and onStop
 * unregisters the observer. onServiceConnected stores the service, gives it the public key and
 * restores transactions until a successful restore has been recorded in an int property. Purchase
 * outcomes come back through the observer, which records purchases and reports results through the
 * base class. Prices come only from registerProductPrices.
 */
package com.eltanix.android.androidiab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.KeyEvent;

import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.analytics.BFSAnalyticsEvent;
import com.eltanix.android.androidiab.BFSIABConsts.PurchaseState;
import com.eltanix.android.androidiab.BFSIABConsts.ResponseCode;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;

import java.util.HashMap;

public class BFSAndroidIABActivityAddon extends BFSInAppPurchaseActivityAddon implements ServiceConnection {

	public static final String NAME							= "BFSAndroidIABActivityAddon";
	/**
	 * Key of the int property that is set to 1 after a successful restore; a missing value or 0
	 * means a restore is still needed on the next connection.
	 */
	private static final String RESTORE_KEY 				= "__cx42";
	
	/**
	 * Created in onCreate and then used by onStart and onStop to register and unregister with
	 * BFSResponseHandler.
	 */
	private BFSPurchaseObserver mPurchaseObserver 			= null;
	/**
	 * Null until the service connects, and null again after a disconnect or onDestroy; while it is
	 * null, canPurchase returns false and purchases fail.
	 */
	private BFSBillingService mService 						= null;
	private String m_iabPublicKey							= null;
	private HashMap<String, String> m_productPrices;
	
	private Class m_serviceClass							= null;		// The billing service to bind to. It must
																		// be a subclass of BFSBillingService
	
	public BFSAndroidIABActivityAddon(Activity activity, String gameId, String publicKey, Class serviceClass) {
		super(activity, gameId);
		
		m_serviceClass = serviceClass;
		m_iabPublicKey = publicKey;
	}

	@Override
	public boolean canPurchase() {
		// False while no service is bound, even if billing is available on the device.
		return (mService != null && mService.checkBillingSupported());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignore
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	    mPurchaseObserver = new PurchaseObserver(m_activity);
	}

	@Override
	public void onDestroy() {
		// Unbinding happens only when a connection was stored, so repeat calls do nothing.
		if(mService!=null) {
    		mService.unbind();
    		m_activity.unbindService(this);
    		mService = null;
        }
	}

	@Override
	public void onPause() {
		// Ignore
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: Connected to billing service.");
		
		// The cast assumes the binder is a BFSBillingService.LocalBinder, which follows from the
		// service class being a BFSBillingService subclass.
		mService = ((BFSBillingService.LocalBinder)service).getService();
		mService.setPublicKey(m_iabPublicKey);
		
        if(canPurchase()) {
			BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: Purchasing is available.");
		}
        
        if(mService!=null) {
	        // A restore runs on every connection until one succeeds: a null or 0 value triggers
	        // it, and 1 skips it.
	        Integer out = this.getIntProperty(RESTORE_KEY);
	        if(out==null || out==0) {
	        	BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: Attempting to restore managed purchases.");
				mService.restoreTransactions();	
	        }
        }
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		BFSDebug.w("android_iab", "BFSAndroidIABActivityAddon: Disconnected billing service.");
		// Cleared before the failure callbacks, so any canPurchase call made from a listener
		// already returns false.
		mService = null;
		
		// Every pending purchase and restore is reported as failed through the base class.
		allPurchasesFailed();
		productRestoreFailed();
	}

	@Override
	public void onStart() {
		super.onStart();
		BFSResponseHandler.register(mPurchaseObserver);
        Intent serviceIntent = new Intent(m_activity, m_serviceClass);
        // BIND_AUTO_CREATE creates the service if needed; the service reference arrives later, in
        // onServiceConnected.
        m_activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		BFSResponseHandler.unregister(mPurchaseObserver);
	}

	@Override
	public boolean purchaseProductWithId(final String productId, boolean managed, final PurchaseListener listener) {
		BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: Purchasing product: " + productId);
		
		BFSAnalytics.newEvent("PURCHASE_REQUEST").addParameter("PRODUCT_ID", productId).send();
		
		// A managed product whose recorded purchase count is above zero gets a posted success
		// without a new request and without registering the listener. The count grows through
		// recordPurchase on PURCHASED state changes.
		if(managed && this.getPurchaseCountForProduct(productId) > 0) {
			BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: Managed product already purchased");
			
			BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
	            @Override
				public void run() {
	            	listener.purchaseSuccessful(productId);
	            }
			});
		} else if(this.setPurchaseListenerForProduct(productId, listener)) {
			// A missing service or a rejected request posts the failure after the listener has
			// been recorded, so the listener hears of it after this method returns true.
			if(null == mService || !mService.requestPurchase(productId, null)) {
				BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
					@Override
		            public void run() {
		            	purchaseFailedForProduct(productId);
		            }
				});
			}
		} else {
			BFSDebug.w("android_iab", "BFSAndroidIABActivityAddon: Purchase for product already pending");
			return false;
		}
		
		return true;
	}

	/**
	 * Product ids are ignored here because prices come from registerProductPrices.
	 */
	@Override
	public void registerProductIds(String[] productIds) {
		// IGNORE
	}
	
	@Override
	public String getPriceForProduct(String productId) {
		// Returns an empty string when no prices were registered or the id has no entry.
		return (null != m_productPrices && m_productPrices.containsKey(productId) ? m_productPrices.get(productId) : "");
	}
	
	public void registerProductPrices(HashMap<String, String> productPrices) {
		// The map is copied, so later changes to the caller's map do not change the prices.
		m_productPrices = new HashMap<String, String>(productPrices);		
	}
	
	private class PurchaseObserver extends BFSPurchaseObserver {
        public PurchaseObserver(Activity activity) {
            super(activity);
        }

        @Override
        public void onBillingSupported(boolean supported) {
        	BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (SUPPORTED) supported=" + supported);
        }

        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, String orderId, long purchaseTime, String developerPayload) {
        	BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (PURCHASE STATE CHANGE) itemId=" + itemId + " purchaseState=" + purchaseState);
            
            // PURCHASED records the purchase and reports success, and CANCELED reports failure.
            // REFUNDED is only logged and leaves the recorded count and any listener untouched.
            if(purchaseState == PurchaseState.PURCHASED) {
               	BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: The item was purchased");
               	
                recordPurchase(itemId);
                purchaseSuccessfulForProduct(itemId);
            } else if(purchaseState == PurchaseState.CANCELED) {
            	BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: The item was cancelled.");
            	purchaseFailedForProduct(itemId);
            } else if(purchaseState == PurchaseState.REFUNDED) {
            	BFSDebug.i("android_iab", "BFSAndroidIABActivityAddon: The item was refunded.");
            }
        }

        @Override
        public void onRequestPurchaseResponse(BFSBillingService.RequestPurchase request, ResponseCode responseCode) {
        	BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (REQUEST PURCHASE RESPONSE) = " + "request=" + request.mProductId + " responseCode=" + responseCode);
            
            // RESULT_OK only sends the analytics event; the listener's success comes later from a
            // PURCHASED state change.
            if(responseCode == ResponseCode.RESULT_OK) {       	
            	BFSAnalytics.newEvent("PURCHASE_SUCCESS").addParameter("PRODUCT_ID", request.mProductId).send();
            } else {
            	BFSAnalyticsEvent ev = BFSAnalytics.newEvent("PURCHASE_FAILURE");
            	ev.addParameter("PRODUCT_ID", request.mProductId);
            	
            	// REASON holds the name of the response code; any other code sends the failure
            	// event without a REASON.
            	if(responseCode == ResponseCode.RESULT_USER_CANCELED) {
            		ev.addParameter("REASON", "RESULT_USER_CANCELED");
            	} else if(responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
            		ev.addParameter("REASON", "RESULT_SERVICE_UNAVAILABLE");
            	} else if(responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE) {
            		ev.addParameter("REASON", "RESULT_BILLING_UNAVAILABLE");
            	} else if(responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE) {
            		ev.addParameter("REASON", "RESULT_ITEM_UNAVAILABLE");
            	} else if(responseCode == ResponseCode.RESULT_DEVELOPER_ERROR) {
            		ev.addParameter("REASON", "RESULT_DEVELOPER_ERROR");
            	} else if(responseCode == ResponseCode.RESULT_ERROR) {
            		ev.addParameter("REASON", "RESULT_ERROR");
            	}
            	
            	ev.send();
            	purchaseFailedForProduct(request.mProductId);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BFSBillingService.RestoreTransactions request, ResponseCode responseCode) {
        	BFSDebug.d("android_iab", "BFSAndroidIABActivityAddon: (RESTORE) responseCode=" + responseCode);
            
            if(responseCode == ResponseCode.RESULT_OK) {
            	// Records the finished restore so later connections skip it; a failed restore
            	// leaves the property unset, so the next connection tries again.
            	setIntProperty(RESTORE_KEY, new Integer(1));
            }
        }
    }    
}
