/*
 * Keeps a persisted ledger of in-app purchases and syncs it with a backend. recordPurchase raises
 * a product's count in two lists in a BFSSimpleSecureDataStore: a lifetime list and a
 * pending-report list. reportPurchases then sends each pending entry to "/purchases/record" on a
 * background thread, and each success subtracts the reported count. restoreProducts fetches server
 * totals from "/purchases/restore", sets the local counts to match, and passes the gained units to
 * a one-shot RestoreListener. Subclasses do the platform billing and report outcomes through the
 * protected ...ForProduct methods, which post per-product listener callbacks to the main handler.
 * onCreate must run before any store access.
 */
package com.eltanix.android.engine.app.addons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.eltanix.android.data.BFSSimpleSecureDataStore;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.platform.BFSDeviceInfo;
import com.eltanix.android.overmind.BFSOvermindNetworkException;
import com.eltanix.android.overmind.BFSOvermindSecurityException;
import com.eltanix.android.overmind.BFSOvermindServerException;
import com.eltanix.android.overmind.BFSOvermindSimpleRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BFSInAppPurchaseActivityAddon extends BFSActivityAddon {
	/**
	 * Serializable so that lists of products can be written to the store with writeObject. equals
	 * compares only m_id, so two entries for the same product with different counts are equal.
	 */
	private static class Product implements Serializable {
		private static final long serialVersionUID = 6760317483737861076L;

		public String m_id = null;
		public int m_count = 0;

		public Product(String id, int count) {
			m_id = id;
			m_count = count;
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof Product) {
				return ((Product)o).m_id.equals(m_id);
			}
			
			return false;
		}
	}
	
	/**
	 * Each of these is called on the main handler's thread, and the listener is removed from
	 * m_purchaseListeners right after the call.
	 */
	public static interface PurchaseListener {
		public void purchaseSuccessful(String productid);
		public void purchaseFailed(String productid);
		public void purchaseUnavailable(String productid);
	}
	
	/**
	 * Only one is held at a time in m_restoreListener; either callback clears it.
	 */
	public static interface RestoreListener {
		public void restoredProducts(ArrayList<String> ids);
		public void restoreFailed();
	}
	
	/**
	 * Ids passed to the activity's showDialog and removeDialog; onCreateDialog maps each one to
	 * the dialog it builds.
	 */
	private final static int RESTORING_DIALOG       = 9000500;
	private final static int USER_ID_DIALOG         = 9000501;
	private final static int RESTORE_SUCCESS        = 9000502;
	private final static int RESTORE_FAILED         = 9000503;
	private final static int PURCHASE_UNAVAILABLE   = 9000504;
	private final static int PURCHASE_FAILED        = 9000505;
	
	/**
	 * PURCHASES_KEY holds lifetime counts, PURCHASES_TO_REPORT_KEY holds counts the record
	 * endpoint has not yet acknowledged, and USER_KEY_KEY holds the server's "userkey" string.
	 */
	private final static String PURCHASES_KEY = "__d12";
	private final static String PURCHASES_TO_REPORT_KEY = "__b06";
	private final static String USER_KEY_KEY = "__k34";
	
	/**
	 * Keyed by product id, with at most one listener per product because
	 * setPurchaseListenerForProduct refuses a second one.
	 */
	private HashMap<String,PurchaseListener> m_purchaseListeners = null;
	private RestoreListener m_restoreListener = null;
	
	/**
	 * Set by RecordOperation when any request fails; onResume checks it and retries
	 * reportPurchases.
	 */
	private boolean m_lastReportFailed = false;

	/**
	 * Overwritten in the constructor with the device identifier and sent to the server as
	 * "userid".
	 */
	private String m_userid = "";
	private String m_gameid = "";
	private BFSSimpleSecureDataStore m_store = null;
	
	/**
	 * Written by productsRestored before the success dialog is shown; the RESTORE_SUCCESS dialog
	 * reads it.
	 */
	private int m_lastRestoreCount = 0;
	
	public abstract boolean canPurchase();
	public abstract void registerProductIds(String[] ids);
	public abstract boolean purchaseProductWithId(String id, boolean consume, PurchaseListener callback);
	public abstract String getPriceForProduct(String id);
	
	public BFSInAppPurchaseActivityAddon(Activity a, String gameid) {
		super(a);

		m_userid = BFSDeviceInfo.getDeviceUniqueIdentifier();
		m_gameid = gameid;
		
		m_purchaseListeners = new HashMap<String,BFSInAppPurchaseActivityAddon.PurchaseListener>();
	}
	
	@Override
	public AddonType getType() {
		return AddonType.InAppPurchase;
	}
	
	@Override
	public void onCreate() {
		// The store is created here rather than in the constructor, so any method that uses
		// m_store before onCreate throws NullPointerException, including the synchronized blocks.
		m_store = new BFSSimpleSecureDataStore(m_activity, "__a13");
	}
	
	@Override
	public void onResume() {
		if(m_lastReportFailed) {
			// The flag is cleared before the retry, so a failure during the retry sets it again
			// for the next resume.
			m_lastReportFailed = false;
			this.reportPurchases();
		}
	}
	
	@Override
	public void onStart() {
		// Resends any entries left pending from earlier sessions or failed uploads.
		this.reportPurchases();
	}
	
	/**
	 * Returns false and keeps the existing listener if one is still waiting for this product; a
	 * new one can be set only after that product's callback has run.
	 */
	protected boolean setPurchaseListenerForProduct(String id, PurchaseListener listener) {
		if(m_purchaseListeners.containsKey(id)) {
			return false;
		}
		else {
			m_purchaseListeners.put(id, listener);
			return true;
		}
	}
	
	protected void purchaseSuccessfulForProduct(final String id) {
		if(m_purchaseListeners.containsKey(id)) {
			// Posted so that the callback runs on the main handler's thread; the listener is
			// looked up only when the runnable runs.
			BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
				@Override
				public void run() {
					m_purchaseListeners.get(id).purchaseSuccessful(id);
					m_purchaseListeners.remove(id);
				}
			});
		}
	}
	
	protected void purchaseFailedForProduct(final String id) {
		if(m_purchaseListeners.containsKey(id)) {
			BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
				@Override
				public void run() {
					m_purchaseListeners.get(id).purchaseFailed(id);
					m_purchaseListeners.remove(id);
				}
			});
		}
	}
	
	/**
	 * Reports failure to every waiting listener in one posted runnable, then empties the map.
	 */
	protected void allPurchasesFailed() {
		if(m_purchaseListeners.size() > 0) {
			BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
				@Override
				public void run() {
					for(String pid : m_purchaseListeners.keySet()) {
						m_purchaseListeners.get(pid).purchaseFailed(pid);
					}
					
					// Cleared after the loop, because removing keys inside the keySet iteration
					// would throw ConcurrentModificationException.
					m_purchaseListeners.clear();
				}
			});
		}
	}
	
	protected void purchaseUnavailableForProduct(final String id) {
		if(m_purchaseListeners.containsKey(id)) {
			BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
				@Override
				public void run() {
					m_purchaseListeners.get(id).purchaseUnavailable(id);
					m_purchaseListeners.remove(id);
				}
			});
		}
	}
	
	/**
	 * Stores a new purchase in the data store. Thereafter, the item gets queue'd
	 * to be reported to the backend service and can be restored later if necessary.
	 */
	protected void recordPurchase(String productid) {
		// The lock keeps this read-increment-write from interleaving with RecordOperation's
		// decrement or RestoreOperation's overwrite, either of which could otherwise lose a
		// change.
		synchronized (m_store) {
			ArrayList<Product> purchases = (ArrayList<BFSInAppPurchaseActivityAddon.Product>)m_store.readObject(PURCHASES_KEY);
			
			if(purchases == null) {
				purchases = new ArrayList<BFSInAppPurchaseActivityAddon.Product>();
			}
			
			{
				boolean found = false;
				// Example: a stored list of [gems:2] becomes [gems:3] when "gems" is recorded, and
				// an unseen id is appended with a count of 1.
				for(Product prod : purchases) {
					if(prod.m_id.equals(productid)) {
						prod.m_count++;
						found = true;
						break;
					}
				}
				
				if(!found) {
					purchases.add(new Product(productid, 1));
				}
			}
			
			m_store.writeObject(PURCHASES_KEY, purchases);
			
			
			
			// The same increment is applied to the pending list, so the amount queued for
			// reporting grows by one with each recorded purchase.
			purchases = (ArrayList<BFSInAppPurchaseActivityAddon.Product>)m_store.readObject(PURCHASES_TO_REPORT_KEY);
			
			if(purchases == null) {
				purchases = new ArrayList<BFSInAppPurchaseActivityAddon.Product>();
			}
			
			{
				boolean found = false;
				for(Product prod : purchases) {
					if(prod.m_id.equals(productid)) {
						prod.m_count++;
						found = true;
						break;
					}
				}
				
				if(!found) {
					purchases.add(new Product(productid, 1));
				}
			}
			
			m_store.writeObject(PURCHASES_TO_REPORT_KEY, purchases);
			
			// One flush after both writes persists the two lists together.
			m_store.flush();
		}
		
		// Called outside the lock; it starts the upload right away from the pending list just
		// written.
		this.reportPurchases();
	}
	
	protected void productRestoreFailed() {
		
		// Posted because the dialogs and the listener are handled on the main handler's thread,
		// while this is called from the RestoreOperation thread.
		BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
			
			@Override
			public void run() {
				if(m_restoreListener != null) {
					m_restoreListener.restoreFailed();
					m_restoreListener = null;
				}

				m_activity.removeDialog(RESTORING_DIALOG);
				m_activity.showDialog(RESTORE_FAILED);
			}
		});
	}
	
	protected void productsRestored(final ArrayList<String> ids) {
		// Assigned before the post, so the success dialog built inside the runnable shows this
		// restore's count.
		m_lastRestoreCount = ids.size();
		
		BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
			
			@Override
			public void run() {
				if(m_restoreListener != null) {
					m_restoreListener.restoredProducts(ids);
					m_restoreListener = null;
				}

				// removeDialog discards the cached progress dialog so that it is built again on
				// the next restore.
				m_activity.removeDialog(RESTORING_DIALOG);
				m_activity.showDialog(RESTORE_SUCCESS);
			}
		});
	}
	
	protected int getPurchaseCountForProduct(String productid) {
		// Reads without taking the store lock. Returns 0 when nothing is stored or the id is
		// absent.
		ArrayList<Product> purchases = (ArrayList<BFSInAppPurchaseActivityAddon.Product>)m_store.readObject(PURCHASES_KEY);
		
		if(purchases != null && purchases.size() > 0) {
			for(Product prod : purchases) {
				if(prod.m_id.equals(productid)) {
					return prod.m_count;
				}
			}
		}
		
		return 0;
	}
	
	protected Integer getIntProperty(String key) {
		synchronized (m_store) {
			Integer intval = m_store.readInt(key);
			return intval;
		}
	}
	
	protected void setIntProperty(String key, Integer value) {
		synchronized (m_store) {
			m_store.writeInt(key, value);
			m_store.flush();
		}
	}
	
	/**
	 * Allows only one restore at a time; both restore callbacks reset the listener to null.
	 */
	protected boolean setRestoreListener(RestoreListener listener) {
		if(m_restoreListener != null) {
			return false;
		}
		else {
			m_restoreListener = listener;
			return true;
		}
	}
	
	protected void reportPurchases() {
		/*
		 * Create a list of parameter maps. We will report/record each product 
		 * one at a time.
		 */
		ArrayList<Map<String,String>> params = new ArrayList<Map<String,String>>();
		
		{
			// Builds parameter maps from the pending list. Each map carries that entry's count as
			// a string, and RecordOperation later subtracts exactly that amount.
			ArrayList<Product> purchases = (ArrayList<BFSInAppPurchaseActivityAddon.Product>)m_store.readObject(PURCHASES_TO_REPORT_KEY);
			
			if(purchases != null) {
				for(Product prod : purchases) {
					Map<String,String> queryParams = new HashMap<String,String>();
					queryParams.put("productid", prod.m_id);
					queryParams.put("productcount", Integer.toString(prod.m_count));
					queryParams.put("userid", m_userid);
					queryParams.put("gameid", m_gameid);
					
					params.add(queryParams);
				}
			}
		}
		
		/*
		 * As long as we have purchases to report, run a task.
		 */
		if(params.size() > 0) {
			RecordOperation op = new RecordOperation(params);
			// A single thread sends the whole batch one request at a time.
			Thread t = new Thread(op);
			t.start();
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			case RESTORING_DIALOG:
				// Indeterminate progress dialog; productsRestored or productRestoreFailed removes
				// it.
				dialog = ProgressDialog.show(m_activity, "", "Restoring purchases...", true);
				break;
				
			case USER_ID_DIALOG:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
					// Shows the stored server userkey, which RecordOperation or RestoreOperation
					// saves from a response.
					builder.setTitle("Purchase Identifer")
							.setMessage(String.format("This is your unique identifier: \n\n%s", m_store.readString(USER_KEY_KEY)))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									m_activity.removeDialog(USER_ID_DIALOG);
								}
							});
					dialog = builder.create();
				}
				break;

			case RESTORE_SUCCESS:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);

					builder.setTitle("Purchases Restored")
							.setMessage(String.format("Restored %d purchases.\n\nID: %s", m_lastRestoreCount, m_store.readString(USER_KEY_KEY)))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									m_activity.removeDialog(RESTORE_SUCCESS);
								}
							});
					dialog = builder.create();
				}
				break;
				
			case RESTORE_FAILED:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
						builder.setTitle("Restore Error")
						.setMessage("Unable to restore purchases. Please try again later.")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m_activity.removeDialog(RESTORE_FAILED);
							}
						});
					dialog = builder.create();			
				}
				break;
				
			case PURCHASE_UNAVAILABLE:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
					builder.setTitle("Purchasing Unavailable")
							.setMessage("Purchasing is currently unavailable. Please try again later.")
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									m_activity.removeDialog(RESTORE_FAILED);
								}
							});
					dialog = builder.create();
				}
				break;
				
			case PURCHASE_FAILED:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
					builder.setTitle("Purchase Error")
							.setMessage("Purchase failed. Please try again later.")
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									m_activity.removeDialog(RESTORE_FAILED);
								}
							});
					dialog = builder.create();
				}
				break;
		}
		
		return dialog;
	}

	public void showUserIdentifier() {
		m_activity.showDialog(USER_ID_DIALOG);
	}
	
	public void showPurchaseFailedErrorDialog() {
		m_activity.showDialog(PURCHASE_FAILED);
	}

	public void showPurchasingUnavailableErrorDialog() {
		m_activity.showDialog(PURCHASE_UNAVAILABLE);
	}
	
	public boolean restoreProducts(RestoreListener listener) {
		BFSDebug.d("jengine", "BFSInAppPurchaseActivityAddon: Restoring prodcuts.");
		
		// When a restore is already pending, this returns false without showing a dialog or
		// sending a request.
		if(setRestoreListener(listener)) {
			m_activity.showDialog(RESTORING_DIALOG);
	
			Map<String,String> params = new HashMap<String,String>();
			params.put("gameid", m_gameid);
			params.put("userid", m_userid);
			
			// The request runs off the calling thread. Results come back through productsRestored
			// or productRestoreFailed, which post to the main handler.
			new Thread(new RestoreOperation(params)).start();
			
			return true;
		}
		else {
			return false;
		}
	}
	
	
	private class RestoreOperation implements Runnable {
		private Map<String,String> m_params = null;
		
		public RestoreOperation(Map<String,String> params) {
			m_params = params;
		}

		@Override
		public void run() {
			BFSOvermindSimpleRequest request = new BFSOvermindSimpleRequest("/purchases/restore");
			request.setParameters(m_params);
			
			try {
				BFSDebug.i("jengine", "BFSInAppPurchaseActivityAddon: Restoring purchases");
				
				JSONObject response = request.synchronousRequest();
				
				// Only a non-null response leads to productsRestored; each exception path below
				// leads to productRestoreFailed.
				if(response != null) {
					ArrayList<String> successfullyRestored = new ArrayList<String>();
					
					synchronized (m_store) {
						ArrayList<Product> purchases = (ArrayList<BFSInAppPurchaseActivityAddon.Product>)m_store.readObject(PURCHASES_KEY);
						
						if(purchases == null) {
							purchases = new ArrayList<BFSInAppPurchaseActivityAddon.Product>();
						}
						
						JSONArray products = response.optJSONArray("products");
						
						if(products != null) {
							int count = products.length();
							
							for(int i=0; i < count; i++) {
								JSONObject product = products.optJSONObject(i);
								if(product != null) {
									String id = product.optString("product");
									// The count arrives as a string. An empty one counts as 0, and
									// a non-numeric one throws NumberFormatException, which the
									// final catch turns into a failed restore.
									String countString = product.optString("count");
									int totalCount = 0;
									int restoreCount = 0;
									
									if(countString.length() > 0) {
										totalCount = Integer.parseInt(countString);
									}
									
									{
										boolean found = false;
										for(Product prod : purchases) {
											if(prod.m_id.equals(id)) {
												// Example: local 2 and server 5 gives restoreCount 3
												// and a local count of 5. Local 2 and server 1 gives
												// restoreCount 0, and the local count is still set
												// to 1.
												restoreCount = Math.max(0, totalCount - prod.m_count);
												prod.m_count = totalCount;
												found = true;
												break;
											}
										}
										
										if(!found) {
											// A product with no local entry is added with the
											// server total, and the whole total counts as
											// restored.
											purchases.add(new Product(id, totalCount));
											restoreCount = totalCount;
										}
									}
									
									// Adds one id per restored unit, so three restored "gems"
									// become three list entries, and the list size becomes the
									// number shown in the dialog.
									for(int j=0; j<restoreCount; j++) {
										successfullyRestored.add(id);
									}
								}
							}
						}
						
						m_store.writeObject(PURCHASES_KEY, purchases);
						
						// optString returns an empty string when the key is absent, so the length
						// check leaves the stored key unchanged in that case.
						String userkey = response.optString("userkey");
						if(userkey != null && userkey.length() > 0) {
							m_store.writeString(USER_KEY_KEY, userkey);
						}
						
						m_store.flush();
					}
					
					// Called after the lock is released; it only posts work to the main handler.
					productsRestored(successfullyRestored);

				}
			}
			catch(BFSOvermindNetworkException e) {
				BFSDebug.e("jengine", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
				productRestoreFailed();
			}
			catch(BFSOvermindServerException e) {
				BFSDebug.e("jengine", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
				productRestoreFailed();
			}
			catch(BFSOvermindSecurityException e) {
				BFSDebug.e("jengine", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
				productRestoreFailed();
			}
			catch(Exception e) {
				BFSDebug.e("jengine", "BFSInAppBillingActivityAddon$RestoreOperation.run()", e);
				productRestoreFailed();
			}
		}
	}
	
	private class RecordOperation implements Runnable {
		private ArrayList<Map<String,String>> m_paramList = null;
		
		public RecordOperation(ArrayList<Map<String,String>> params) {
			m_paramList = params;
		}

		@Override
		public void run() {
			// Each map gets its own request and try block, so one failure does not stop the
			// remaining products from being sent.
			for(Map<String,String> params : m_paramList) {
				BFSOvermindSimpleRequest request = new BFSOvermindSimpleRequest("/purchases/record");
				request.setParameters(params);
				
				try {
					String productid = params.get("productid");
					// The count that was sent is the one subtracted later. If a purchase is
					// recorded while the request is in flight, the pending count goes from 2 to 3
					// and then back down to 1.
					int productcount = Integer.parseInt(params.get("productcount"));
					
					BFSDebug.i("jengine", String.format("BFSInAppPurchaseActivityAddon: Recording purchase: %s (%d)", productid, productcount));
					JSONObject response = request.synchronousRequest();
					
					if(response != null) {
						BFSDebug.i("jengine", String.format("BFSInAppPurchaseActivityAddon: Successfully recorded purchase (%s)", productid));
						
						synchronized (m_store) {
							ArrayList<Product> purchases = (ArrayList<BFSInAppPurchaseActivityAddon.Product>)m_store.readObject(PURCHASES_TO_REPORT_KEY);
							
							if(purchases != null) {
								for(Product prod : purchases) {
									if(prod.m_id.equals(productid)) {
										// Math.max keeps the count at zero or above. The entry is
										// kept in the list even when its count reaches 0.
										prod.m_count = Math.max(0, prod.m_count - productcount);
										break;
									}
								}
								
								m_store.writeObject(PURCHASES_TO_REPORT_KEY, purchases);
							}
							
							String userkey = response.optString("userkey");
							if(userkey != null && userkey.length() > 0) {
								m_store.writeString(USER_KEY_KEY, userkey);
							}
							
							m_store.flush();
						}
					}				
				}
				catch (BFSOvermindNetworkException e) {
					BFSDebug.e("jengine", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
					// The pending count is left unchanged, so the next reportPurchases sends it
					// again. onResume uses this flag to trigger that retry.
					m_lastReportFailed = true;
				}
				catch(BFSOvermindServerException e) {
					BFSDebug.e("jengine", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
					m_lastReportFailed = true;
				}
				catch(BFSOvermindSecurityException e) {
					BFSDebug.e("jengine", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
					m_lastReportFailed = true;
				}
				catch(Exception e) {
					BFSDebug.e("jengine", "BFSINAppBillingActivityAddon$RecordOperation.run()", e);
					m_lastReportFailed = true;
				}
			}
		}

	}
}
