/*
 * Holds the fixed names and values of the billing protocol that BFSBillingService uses to build
 * request Bundles, read reply Bundles and broadcasts, and parse signed purchase JSON. The two
 * enums turn the protocol's integers into values by position, so their constant order must match
 * the protocol's numbering.
 */
package com.eltanix.android.androidiab;

/**
 * Names and codes of the Market's in-app billing protocol, version 2: the service action, the
 * request and response Bundle keys, the broadcasts the Market sends back and their extras, and
 * the keys of the signed purchase data.
 */
public class BFSIABConsts {

	/**
	 * Response codes, in the order of their protocol values (RESULT_OK is 0).
	 */
	public enum ResponseCode {
		/**
		 * Positions are the wire values, from 0 for OK to 6 for ERROR. Inserting or reordering a
		 * constant changes what every code from the Market decodes to.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Returns the code for a protocol value; unknown values give RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			// Overloads the generated valueOf(String). Indexing values() means a code of 3 gives
			// RESULT_BILLING_UNAVAILABLE, while -1 or 7 give RESULT_ERROR.
			ResponseCode[] values = ResponseCode.values();
			return (index >= 0 && index < values.length) ? values[index] : RESULT_ERROR;
		}
	}

	/**
	 * Purchase states, in the order of their protocol values (PURCHASED is 0).
	 */
	public enum PurchaseState {
		/**
		 * By position: PURCHASED is 0, CANCELED is 1 and REFUNDED is 2.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Returns the state for a protocol value; unknown values give CANCELED.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			// Because unknown values map to CANCELED, an unrecognised state is never reported as
			// PURCHASED; for example, 5 gives CANCELED.
			return (index >= 0 && index < values.length) ? values[index] : CANCELED;
		}
	}

	/** Intent action of the Market billing service, and the package that serves it. */
	public static final String MARKET_BILLING_SERVICE_ACTION	= "com.android.vending.billing.MarketBillingService.BIND";
	/**
	 * Set as the package of the bind intent so that only this app's service matches.
	 */
	public static final String MARKET_PACKAGE					= "com.android.vending";

	/** Broadcasts the Market sends to the app. */
	public static final String ACTION_RESPONSE_CODE				= "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY					= "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED	= "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/** Extras of those broadcasts. */
	public static final String NOTIFICATION_ID					= "notification_id";
	public static final String INAPP_SIGNED_DATA				= "inapp_signed_data";
	public static final String INAPP_SIGNATURE					= "inapp_signature";
	public static final String INAPP_REQUEST_ID					= "request_id";
	public static final String INAPP_RESPONSE_CODE				= "response_code";

	/** Request methods (the value of BILLING_REQUEST_METHOD). */
	public static final String CHECK_BILLING_SUPPORTED			= "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE					= "REQUEST_PURCHASE";
	public static final String GET_PURCHASE_INFORMATION			= "GET_PURCHASE_INFORMATION";
	public static final String CONFIRM_NOTIFICATIONS			= "CONFIRM_NOTIFICATIONS";
	public static final String RESTORE_TRANSACTIONS				= "RESTORE_TRANSACTIONS";

	/** Keys of a request Bundle. */
	public static final String BILLING_REQUEST_METHOD			= "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION		= "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME		= "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID			= "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD	= "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS		= "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE			= "NONCE";

	/** Keys of a response Bundle. */
	public static final String BILLING_RESPONSE_RESPONSE_CODE	= "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT	= "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID		= "REQUEST_ID";
	/**
	 * Default used when a reply or broadcast lacks a request id. A request with this id is never
	 * stored in m_sent, so it can never be matched.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID	= -1;

	/** Keys of the signed purchase data (JSON). */
	public static final String JSON_NONCE						= "nonce";
	public static final String JSON_ORDERS						= "orders";
	public static final String JSON_NOTIFICATION_ID				= "notificationId";
	public static final String JSON_ORDER_ID					= "orderId";
	public static final String JSON_PACKAGE_NAME				= "packageName";
	public static final String JSON_PRODUCT_ID					= "productId";
	public static final String JSON_PURCHASE_TIME				= "purchaseTime";
	public static final String JSON_PURCHASE_STATE				= "purchaseState";
	public static final String JSON_DEVELOPER_PAYLOAD			= "developerPayload";

	/** Protocol version these names belong to. */
	public static final int API_VERSION							= 2;
}
