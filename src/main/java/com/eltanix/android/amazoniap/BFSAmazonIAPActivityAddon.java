/*
 * Connects the engine's in-app purchase add-on to the Amazon in-app purchasing SDK, and both
 * prices and purchases travel through the observer that onCreate registers. registerProductIds
 * stores the product ids to look up, and each onStart sends an item data request for them while
 * that set is pending. A successful item data response fills the price table and clears the
 * pending set. purchaseProductWithId records a listener through the base class, starts a purchase
 * and maps the returned request id to the product. The purchase response finds the product by that
 * request id, removes the entry and reports success or failure through the base class.
 */
package com.eltanix.android.amazoniap;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.eltanix.android.analytics.BFSAnalytics;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;
import com.eltanix.android.util.BFSApplicationUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BFSAmazonIAPActivityAddon extends BFSInAppPurchaseActivityAddon {

	public static final String NAME 				= "AmazonIAPActivityAddon";
	public static final String LOG_TAG 				= "bfamazoniap";
	
	/**
	 * Null when nothing needs fetching. A successful item data response clears it so later onStart
	 * calls send no request, while a failed one leaves it set so the next onStart retries.
	 */
	private Set<String> m_productInfoRequest		= null;	// List of Product ids to request information about
	/**
	 * Null until the first successful item data response, then replaced as a whole by each later
	 * successful response.
	 */
	private HashMap<String, Item> m_products		= null;	// Product information
	/**
	 * Entries are added when a purchase request starts and removed when its response arrives; a
	 * response whose request id is missing here is only logged.
	 */
	private HashMap<String, String> m_requestMap	= null;	// A map of request ids to product ids
	
	public BFSAmazonIAPActivityAddon(Activity activity, String gameId) {
		super(activity, gameId);
		
		m_requestMap = new HashMap< String, String >();
	}

	@Override
	public boolean canPurchase() {
		// True when either of the two Amazon packages is installed; no account or network check is
		// made.
		return BFSApplicationUtilities.isApplicationInstalled(m_activity, "com.amazon.venezia") ||
			   BFSApplicationUtilities.isApplicationInstalled(m_activity, "com.amazon.mas.test");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignore this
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
	public void onCreate() {
		super.onCreate();
		
		// The observer has to be registered before any item data or purchase request, because
		// every response from the SDK reaches this add-on through it.
		PurchasingManager.registerObserver(new AmazonObserver(m_activity));
	}

	@Override
	public void onDestroy() {
		// Ignore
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
	public void onStart() {
		super.onStart();
		
		// Refetches prices on every start for as long as the registered ids are still pending.
		this.requestProductInformation();
	}

	@Override
	public void onStop() {
		// Ignore
	}

	@Override
	public boolean purchaseProductWithId(final String productId, boolean managed, final PurchaseListener listener) {
		BFSDebug.d(LOG_TAG, "BFSAmazonIAPActivityAddon: Attempting to purchase product: " + productId);
		
		BFSAnalytics.newEvent("PURCHASE_REQUEST").addParameter("PRODUCT_ID", productId).send();
		
		// A false result is treated as a purchase already pending for this product, so the method
		// returns false and starts no request.
		if(this.setPurchaseListenerForProduct(productId, listener)) {			

			String requestId = PurchasingManager.initiatePurchaseRequest(productId);
			// A null or empty request id means no purchase was started; the failure is posted to
			// the main handler, so the listener hears of it after this method has returned true.
			if(null != requestId && requestId.length() > 0) {
				m_requestMap.put(requestId, productId);
			} else {
				BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
					@Override
					public void run() {
						BFSAmazonIAPActivityAddon.this.purchaseFailedForProduct(productId);
					}	
				});
			}
		} else {
			BFSDebug.w(LOG_TAG, "BFSAmazonIAPActivityAddon: Purchase for product already pending");
			return false;
		}
		
		return true;
	}

	@Override
	public void registerProductIds(String[] productIds) {
		// A null or empty array leaves any earlier registration in place.
		if(null != productIds && 0 != productIds.length) {
			// Drops duplicate ids and keeps the first order, so {"a","b","a"} becomes {"a","b"}.
			LinkedHashSet<String> set = new LinkedHashSet<String>();
			for(String productId : productIds) {
				set.add(productId);
			}
			m_productInfoRequest = set;
		} else {
			BFSDebug.w(LOG_TAG, "BFSAmazonIAPActivityAddon: Products ID Registration with null or empty array");
		}
	}

	@Override
	public String getPriceForProduct(String productId) {
		if(null != m_products) {
			Item item = m_products.get(productId);
			if(null != item) {
				return item.getPrice();
			}
		}
		
		// Returned when prices have not been fetched yet or when the product was not among the
		// available items.
		return "";
	}
	
	private class AmazonObserver extends BasePurchasingObserver {
		public AmazonObserver(Activity activity) {
			super(activity);
		}

		@Override
		public void onItemDataResponse(ItemDataResponse response) {
			BFSDebug.d(LOG_TAG, "BFSAmazonIAPActivityAddon: Item data response for " + response.getRequestId() );
			
			// A partial success still counts, so the available items are stored and the
			// unavailable ids are only logged.
			if(response.getItemDataRequestStatus() == ItemDataRequestStatus.SUCCESSFUL || 
			   response.getItemDataRequestStatus() == ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {
				Map<String, Item> data = response.getItemData();				
				m_products = new HashMap< String, Item >(data);
				
				Iterator<String> itr = response.getUnavailableSkus().iterator();
				while(itr.hasNext()) {
					BFSDebug.w(LOG_TAG, "BFSAmazonIAPActivityAddon: Unable to fetch item data for " + itr.next());
				}
				
				m_productInfoRequest = null;
			} else {
				BFSDebug.w(LOG_TAG, "BFSAmazonIAPActivityAddon: Unable to fetch item data" );
			}
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			final String productId = m_requestMap.get(response.getRequestId());
			if(null != productId && 0 != productId.length()) {
				// Removing the entry first means a repeated response for the same request id falls
				// into the lookup-failure branch.
				m_requestMap.remove(response.getRequestId());
				
				// ALREADY_ENTITLED counts as success, so a user who already owns the product gets
				// a success callback.
				if(response.getPurchaseRequestStatus() == PurchaseRequestStatus.SUCCESSFUL || 
				   response.getPurchaseRequestStatus() == PurchaseRequestStatus.ALREADY_ENTITLED) {
					
					BFSDebug.i(LOG_TAG, "BFSAmazonIAPActivityAddon: Successfully purchased product: " + productId);
					
					purchaseSuccessfulForProduct(productId);
			    
				} else {				
					// These checks only pick the log message; every status other than the two
					// success statuses ends in purchaseFailedForProduct.
					if(response.getPurchaseRequestStatus() == PurchaseRequestStatus.FAILED) {
						BFSDebug.i(LOG_TAG, "BFSAmazonIAPActivityAddon: Failed to purchase product: " + productId);
					} else if(response.getPurchaseRequestStatus() == PurchaseRequestStatus.INVALID_SKU) {
						BFSDebug.i(LOG_TAG, "BFSAmazonIAPActivityAddon: Purchase failed. Invalid product id : " + productId);
					}
					
					purchaseFailedForProduct(productId);
				}
			} else {
				BFSDebug.d(LOG_TAG, "BFSAmazonIAPActivityAddon: Failed to look up product id for purchase response.");
			}
		}
	}

	private void requestProductInformation() {
		if(null != m_productInfoRequest) {
			PurchasingManager.initiateItemDataRequest(m_productInfoRequest);
		}
	}
}
