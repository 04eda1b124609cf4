/*
 * Runs the app side of the Market's in-app billing. Each public call builds a BillingRequest
 * subclass whose send() either calls the Market's binder at once or queues the request and binds;
 * onServiceConnected then drains that queue in order. A request the Market accepts is kept in
 * m_sent under its request id until the RESPONSE_CODE broadcast routes the code back to the same
 * object. An IN_APP_NOTIFY broadcast starts a GetPurchaseInformation with a fresh nonce. The
 * PURCHASE_STATE_CHANGED data that follows must verify and consume a known nonce before its orders
 * go to BFSResponseHandler, and orders the handler delivered are then confirmed back to the
 * Market.
 */
package com.eltanix.android.androidiab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.eltanix.android.androidiab.BFSIABConsts.PurchaseState;
import com.eltanix.android.androidiab.BFSIABConsts.ResponseCode;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the Market's billing service (in-app billing protocol version 2) for the activity that
 * binds to it. Requests go to the Market as Bundles; the Market answers each later through
 * broadcasts: a response code per request id, purchase notifications, and purchase states as
 * signed data. Purchase states reach BFSResponseHandler only when their data verifies against the
 * public key (SHA1withRSA) and carries a nonce this service issued; anything else is dropped.
 */
public class BFSBillingService extends Service implements ServiceConnection {

	/**
	 * Binder for clients in this process; it gives the service itself.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the service this binder belongs to.
		 */
		public BFSBillingService getService() {
			return BFSBillingService.this;
		}
	}

	/**
	 * Handed to every local client by onBind; it is the same binder each time.
	 */
	private final IBinder m_binder						= new LocalBinder();
	/**
	 * Null until onServiceConnected. It goes back to null when the Market disconnects, when a call
	 * throws RemoteException, or when unbind() runs; send() uses it to choose between sending now
	 * and queueing.
	 */
	private IMarketBillingService m_market				= null;
	private boolean m_bound								= false;	// bindService to the Market succeeded
	/**
	 * Null until setPublicKey is called; while it is null, verify() rejects every purchase state,
	 * so no purchase reaches the observer.
	 */
	private String m_publicKey							= null;
	private final SecureRandom m_random					= new SecureRandom();
	/**
	 * Nonces issued and not yet used. A nonce leaves the set when purchase data carrying it is
	 * accepted, or when its request gets a non-OK reply, so each nonce admits purchase data only
	 * once.
	 */
	private final HashSet<Long> m_nonces				= new HashSet<Long>();
	private final LinkedList<BillingRequest> m_pending	= new LinkedList<BillingRequest>();	// waiting for the Market's binding
	private final HashMap<Long, BillingRequest> m_sent	= new HashMap<Long, BillingRequest>();	// waiting for their response code

	/**
	 * Forwards the three Market broadcasts registered in onCreate to onMarketBroadcast.
	 */
	private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onMarketBroadcast(intent);
		}
	};

	/**
	 * One request to the Market. send() returns whether it was sent, or queued until the Market's
	 * service is connected.
	 */
	public abstract class BillingRequest {
		private final String m_method;

		BillingRequest(String method) {
			m_method = method;
		}

		/**
		 * A queued request returns true before anything reaches the Market; only the bind has to
		 * succeed. bindToMarket returns true at once while a binding exists, so every request made
		 * before the connection arrives joins the same queue.
		 */
		boolean send() {
			if(m_market != null) {
				return sendNow(false);
			}
			if(bindToMarket()) {
				m_pending.add(this);
				return true;
			}
			return false;
		}

		/**
		 * A request that was queued has already been reported as sent, so its failure goes to
		 * the observer as a response code instead.
		 */
		boolean sendNow(boolean queued) {
			// Every request carries the method name, API_VERSION and this app's package;
			// subclasses add their own keys through addParameters.
			Bundle request = new Bundle();
			request.putString(BFSIABConsts.BILLING_REQUEST_METHOD, m_method);
			request.putInt(BFSIABConsts.BILLING_REQUEST_API_VERSION, BFSIABConsts.API_VERSION);
			request.putString(BFSIABConsts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			addParameters(request);

			// Starts as SERVICE_UNAVAILABLE so that a RemoteException takes the failure branch
			// below before response, which is still null, is ever read.
			ResponseCode code = ResponseCode.RESULT_SERVICE_UNAVAILABLE;
			Bundle response = null;
			try {
				response = m_market.sendBillingRequest(request);
				// A reply without a code reads as RESULT_ERROR, and ResponseCode.valueOf also
				// turns out-of-range values into RESULT_ERROR.
				code = ResponseCode.valueOf(response.getInt(BFSIABConsts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal()));
			} catch(RemoteException e) {
				BFSDebug.e("android_iab", "BFSBillingService: The billing service failed.", e);
				// m_bound stays true, so the next send() does not bind again; it queues its
				// request until onServiceConnected delivers a new binder.
				m_market = null;
			}
			BFSDebug.d("android_iab", "BFSBillingService: " + m_method + " answered " + code);

			// The subclass cleans up through requestFailed: CheckBillingSupported reports false,
			// and the nonce requests withdraw their nonce. A queued request already returned true
			// from send(), so its caller also gets this code through responseCodeReceived.
			if(code != ResponseCode.RESULT_OK) {
				requestFailed();
				if(queued) {
					responseCodeReceived(code);
				}
				return false;
			}
			// A reply without a usable id is not tracked, so no RESPONSE_CODE broadcast can reach
			// this request later.
			long requestId = response.getLong(BFSIABConsts.BILLING_RESPONSE_REQUEST_ID, BFSIABConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			if(requestId != BFSIABConsts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
				m_sent.put(requestId, this);
			}
			// Runs only for RESULT_OK, before the asynchronous response code arrives; for a
			// purchase, this is the point where the checkout page is started.
			accepted(response);
			return true;
		}

		/**
		 * Hooks whose defaults do nothing, so each subclass overrides only what its method needs.
		 */
		void addParameters(Bundle request) {}

		void accepted(Bundle response) {}

		void requestFailed() {}

		void responseCodeReceived(ResponseCode responseCode) {}
	}

	/**
	 * Its outcome comes from the immediate reply alone: OK means supported and any other code
	 * means not supported. It does not override responseCodeReceived, so a later code for it is
	 * ignored.
	 */
	private class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super(BFSIABConsts.CHECK_BILLING_SUPPORTED);
		}

		@Override
		void accepted(Bundle response) {
			BFSResponseHandler.checkBillingSupportedResponse(true);
		}

		@Override
		void requestFailed() {
			BFSResponseHandler.checkBillingSupportedResponse(false);
		}
	}

	/**
	 * A purchase request for one product.
	 */
	public class RequestPurchase extends BillingRequest {
		/** The product asked for. */
		public final String mProductId;
		/** The developer payload sent with the request, or null. */
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super(BFSIABConsts.REQUEST_PURCHASE);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParameters(Bundle request) {
			request.putString(BFSIABConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			if(mDeveloperPayload != null) {
				request.putString(BFSIABConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
		}

		@Override
		void accepted(Bundle response) {
			// Only a reply that carries the checkout PendingIntent is passed on, together with an
			// empty fill-in Intent.
			PendingIntent checkout = response.getParcelable(BFSIABConsts.BILLING_RESPONSE_PURCHASE_INTENT);
			if(checkout != null) {
				BFSResponseHandler.buyPageIntentResponse(checkout, new Intent());
			}
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			// Receives both the asynchronous code and, for a queued request that failed, the
			// immediate code.
			BFSResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * A request for the purchase states of every managed product bought with this account.
	 */
	public class RestoreTransactions extends BillingRequest {
		/**
		 * Issued while the object is built, so it is already in m_nonces before addParameters puts
		 * it into the request; purchase data for this restore must carry it.
		 */
		private final long m_nonce = newNonce();

		RestoreTransactions() {
			super(BFSIABConsts.RESTORE_TRANSACTIONS);
		}

		@Override
		void addParameters(Bundle request) {
			request.putLong(BFSIABConsts.BILLING_REQUEST_NONCE, m_nonce);
		}

		@Override
		void requestFailed() {
			// A rejected request brings no purchase data, so its nonce is withdrawn rather than
			// left able to admit data later.
			m_nonces.remove(m_nonce);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			BFSResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * Sent for each IN_APP_NOTIFY to fetch the signed purchase data behind the given notification
	 * ids; its nonce is what lets that data pass purchaseStateChanged.
	 */
	private class GetPurchaseInformation extends BillingRequest {
		private final long m_nonce = newNonce();
		private final String[] m_notifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			super(BFSIABConsts.GET_PURCHASE_INFORMATION);
			m_notifyIds = notifyIds;
		}

		@Override
		void addParameters(Bundle request) {
			request.putLong(BFSIABConsts.BILLING_REQUEST_NONCE, m_nonce);
			request.putStringArray(BFSIABConsts.BILLING_REQUEST_NOTIFY_IDS, m_notifyIds);
		}

		@Override
		void requestFailed() {
			m_nonces.remove(m_nonce);
		}
	}

	/**
	 * Tells the Market that the listed notifications were handled. It is built only from orders
	 * that BFSResponseHandler delivered, so undelivered ones stay unconfirmed.
	 */
	private class ConfirmNotifications extends BillingRequest {
		private final String[] m_notifyIds;

		ConfirmNotifications(String[] notifyIds) {
			super(BFSIABConsts.CONFIRM_NOTIFICATIONS);
			m_notifyIds = notifyIds;
		}

		@Override
		void addParameters(Bundle request) {
			request.putStringArray(BFSIABConsts.BILLING_REQUEST_NOTIFY_IDS, m_notifyIds);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Listens for response codes, purchase notifications and purchase state changes for the
		// whole life of the service; onDestroy removes the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BFSIABConsts.ACTION_RESPONSE_CODE);
		filter.addAction(BFSIABConsts.ACTION_NOTIFY);
		filter.addAction(BFSIABConsts.ACTION_PURCHASE_STATE_CHANGED);
		// The Market is another app, so the receiver is exported where the platform asks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(m_receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(m_receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Releases the receiver registered in onCreate and any Market binding made by
		// bindToMarket.
		unregisterReceiver(m_receiver);
		unbind();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	/**
	 * Sets the Base64 X.509 RSA public key that signed purchase data must verify against.
	 */
	public void setPublicKey(String publicKey) {
		m_publicKey = publicKey;
	}

	/**
	 * Asks the Market whether in-app billing is supported. Returns false when the request could
	 * not be sent or the Market answered at once that billing is unsupported.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().send();
	}

	/**
	 * Asks the Market to purchase productId; developerPayload may be null. Returns whether the
	 * request was sent.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).send();
	}

	/**
	 * Asks the Market for the purchase states of every managed product. Returns whether the
	 * request was sent.
	 */
	public boolean restoreTransactions() {
		return new RestoreTransactions().send();
	}

	/**
	 * Unbinds from the Market's billing service.
	 */
	public void unbind() {
		// m_bound and m_market are cleared before unbindService, so the next send() binds anew
		// even if the unbind throws.
		if(m_bound) {
			m_bound = false;
			m_market = null;
			try {
				unbindService(this);
			} catch(IllegalArgumentException e) {
				BFSDebug.w("android_iab", "BFSBillingService: Billing service was not bound.");
			}
		}
	}

	/**
	 * Returns true while a binding exists or has just been requested; the Market's binder arrives
	 * later, in onServiceConnected. A SecurityException is treated like a refused bind.
	 */
	private boolean bindToMarket() {
		if(!m_bound) {
			Intent intent = new Intent(BFSIABConsts.MARKET_BILLING_SERVICE_ACTION);
			// Setting the package makes the intent explicit, which bindService requires on newer
			// Android versions, and it limits the match to the Market app.
			intent.setPackage(BFSIABConsts.MARKET_PACKAGE);
			try {
				m_bound = bindService(intent, this, Context.BIND_AUTO_CREATE);
			} catch(SecurityException e) {
				BFSDebug.e("android_iab", "BFSBillingService: Not allowed to bind the billing service.", e);
			}
			if(!m_bound) {
				BFSDebug.w("android_iab", "BFSBillingService: Could not bind to the billing service.");
			}
		}
		return m_bound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		BFSDebug.i("android_iab", "BFSBillingService: Billing service connected.");
		m_market = IMarketBillingService.Stub.asInterface(service);
		// Queued requests go out in the order they were made. If one send throws RemoteException
		// and clears m_market, the loop stops and the rest stay queued for the next connection.
		while(m_market != null && !m_pending.isEmpty()) {
			m_pending.removeFirst().sendNow(true);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		BFSDebug.w("android_iab", "BFSBillingService: Billing service disconnected.");
		// m_bound stays true, so later requests queue until onServiceConnected runs again.
		m_market = null;
	}

	private long newNonce() {
		// Each nonce is a random long from SecureRandom. It is recorded so that purchase data can
		// be matched to a request from this service.
		long nonce = m_random.nextLong();
		m_nonces.add(nonce);
		return nonce;
	}

	private void onMarketBroadcast(Intent intent) {
		String action = intent.getAction();
		if(BFSIABConsts.ACTION_RESPONSE_CODE.equals(action)) {
			// An id of BILLING_RESPONSE_INVALID_REQUEST_ID, or any id not in m_sent, finds no
			// request and the broadcast is ignored. A found request is removed, so a repeated
			// broadcast for the same id does nothing.
			long requestId = intent.getLongExtra(BFSIABConsts.INAPP_REQUEST_ID, BFSIABConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			int code = intent.getIntExtra(BFSIABConsts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
			BillingRequest request = m_sent.remove(requestId);
			if(request != null) {
				request.responseCodeReceived(ResponseCode.valueOf(code));
			}
		} else if(BFSIABConsts.ACTION_NOTIFY.equals(action)) {
			String notifyId = intent.getStringExtra(BFSIABConsts.NOTIFICATION_ID);
			// Each notification is fetched by its own request with its own nonce.
			new GetPurchaseInformation(new String[] { notifyId }).send();
		} else if(BFSIABConsts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(BFSIABConsts.INAPP_SIGNED_DATA), intent.getStringExtra(BFSIABConsts.INAPP_SIGNATURE));
		}
	}

	private void purchaseStateChanged(String signedData, String signature) {
		// Verification comes before parsing, so data that fails the check never touches the nonce
		// set or the observer.
		if(!verify(signedData, signature)) {
			BFSDebug.w("android_iab", "BFSBillingService: Purchase data failed verification; dropped.");
			return;
		}

		ArrayList<String> confirm = new ArrayList<String>();
		try {
			JSONObject data = new JSONObject(signedData);
			// remove returns false for a nonce this service never issued or has already used, so
			// the same signed data delivered twice is processed only once.
			if(!m_nonces.remove(data.optLong(BFSIABConsts.JSON_NONCE))) {
				BFSDebug.w("android_iab", "BFSBillingService: Purchase data has an unknown nonce; dropped.");
				return;
			}

			JSONArray orders = data.optJSONArray(BFSIABConsts.JSON_ORDERS);
			// Without an orders array there is nothing to deliver or confirm.
			for(int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// A missing productId or purchaseState throws and ends the loop in the catch
				// below; orders handled before that are still confirmed. Unknown purchaseState
				// values become CANCELED.
				boolean delivered = BFSResponseHandler.purchaseResponse(PurchaseState.valueOf(order.getInt(BFSIABConsts.JSON_PURCHASE_STATE)),
						order.getString(BFSIABConsts.JSON_PRODUCT_ID), order.optString(BFSIABConsts.JSON_ORDER_ID, ""),
						order.optLong(BFSIABConsts.JSON_PURCHASE_TIME), order.optString(BFSIABConsts.JSON_DEVELOPER_PAYLOAD, null));
				// Only delivered orders are confirmed. When no observer was registered,
				// purchaseResponse returns false and the notification stays unconfirmed.
				if(delivered && order.has(BFSIABConsts.JSON_NOTIFICATION_ID)) {
					confirm.add(order.getString(BFSIABConsts.JSON_NOTIFICATION_ID));
				}
			}
		} catch(Exception e) {
			BFSDebug.e("android_iab", "BFSBillingService: Unreadable purchase data.", e);
		}

		// Confirmation goes out after the loop, as one request for all delivered orders, even if a
		// later order threw.
		if(!confirm.isEmpty()) {
			new ConfirmNotifications(confirm.toArray(new String[confirm.size()])).send();
		}
	}

	private boolean verify(String signedData, String signature) {
		// With no key, no data or no signature there is nothing to verify against, so the data is
		// rejected.
		if(m_publicKey == null || signedData == null || signature == null || signature.length() == 0) {
			return false;
		}
		try {
			// The key is decoded and built on every call, so setPublicKey can change it between
			// broadcasts; a malformed key throws and counts as a failed check.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the JSON exactly as received, which is why
			// the raw string is verified and not the parsed object.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature));
		} catch(Exception e) {
			BFSDebug.e("android_iab", "BFSBillingService: Signature check failed.", e);
			return false;
		}
	}
}
