package com.eltanix.android.engine.app.addons;

import android.app.Activity;

import com.eltanix.android.data.BFSSimpleSecureDataStore;
import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivity;
import com.eltanix.android.engine.app.BFSActivityAddon;

/**
 * This class uses the BFSInAppPurchaseActivityAddon to handle disabling of the ads in the
 * application.
 */
public class BFSAdBuyoutActivityAddon extends BFSActivityAddon {
    /**
     * This is the data store key.
     */
    private static final String ADS_DISABLED_KEY = "__c178";

    /**
     * Name of the class used to register this application addon.
     */
    public static final String NAME = "BFSAdBuyoutActivityAddon";

    /**
     * This addon uses a secure data store to remember whether the ads have been bought out.
     */
    private BFSSimpleSecureDataStore m_dataStore = null;

    /**
     * The listener interface for receiving the result of an ad buyout started with
     * doAdBuyout().
     */
    public interface AdBuyoutListener {
        /**
         * This method will be called if the ad buyout is not successful for any reason.
         */
        void adBuyoutFailed();

        /**
         * This method will be called if the ad buyout is successful.
         */
        void adBuyoutSuccessful();
    }

    /**
     * This method will tell the data store that we have bought out the ads, so no more will be
     * shown.
     */
    private void disableAds() {
        /**
         * Unregister any addons that handle ads in the activity so they are no longer available.
         */
        BFSActivity activity = (BFSActivity)m_activity;

        // The ad add-ons are removed from the running activity first, and then the purchase is
        // persisted so later launches also treat the ads as disabled.
        activity.unregisterAddonsWithType(AddonType.BannerAds);
        activity.unregisterAddonsWithType(AddonType.InterstitialAds);

        /**
         * Tell the secure data store to remember the purchase.
         */
        m_dataStore.writeInt(ADS_DISABLED_KEY, 1);
        // Flushed right away so the purchase is kept even if the process ends soon after.
        m_dataStore.flush();
    }

    /**
     * This method will return a value describing if the ads have been disabled for this
     * application.
     *
     * @return "true" if the ads have been disabled, otherwise "false".
     */
    public boolean areAdsDisabled() {
        // A null result means the flag was never written. Only the exact value 1 counts as
        // disabled.
        Integer value = m_dataStore.readInt(ADS_DISABLED_KEY);

        return (null != value) && (1 == value);
    }

    /**
     * This method will call the appropriate logic to start the ad buyout process. The listener
     * will be notified when the ad buyout has succeeded or failed.
     *
     * @param productIdentifier This must be a string that identifies the in-app purchase product.
     * @param listener This must be the object who will be notified if the ad buyout has succeeded
     * or failed.
     *
     * @return a Boolean value indicating if the attempt to buy out the ads was started.
     */
    public boolean doAdBuyout(String productIdentifier, final AdBuyoutListener listener) {
        BFSDebug.i("jengine", "BFSAdBuyoutActivityAddon: Ad buyout");

        boolean buyoutStarted;
        BFSInAppPurchaseActivityAddon addonInAppPurchase;
        BFSActivity activity = (BFSActivity)m_activity;

        // The cast assumes the first add-on of type InAppPurchase is a
        // BFSInAppPurchaseActivityAddon.
        addonInAppPurchase = (BFSInAppPurchaseActivityAddon)activity.getFirstAddonWithType(AddonType.InAppPurchase);

        if (null == addonInAppPurchase) {
            // The listener is not called on this path; the caller learns of the failure only from
            // the false return value.
            BFSDebug.w("jengine", "BFSAdBuyoutActivityAddon.doAdBuyout(): Unable to find In-App purchase addon to complete ad buyout.");

            buyoutStarted = false;
        } else {
            BFSInAppPurchaseActivityAddon.PurchaseListener purchaseListener = new BFSInAppPurchaseActivityAddon.PurchaseListener() {
                public void purchaseFailed(String productIdentifier) {
                    BFSDebug.i("jengine", "BFSAdBuyoutActivityAddon: Ad buyout failed");

                    listener.adBuyoutFailed();
                }

                public void purchaseSuccessful(String productIdentifier) {
                    BFSDebug.i("jengine", "BFSAdBuyoutActivityAddon: Ad buyout successful");

                    // The ads are disabled before the listener is told, so areAdsDisabled()
                    // already returns true inside adBuyoutSuccessful().
                    disableAds();

                    listener.adBuyoutSuccessful();
                }

                public void purchaseUnavailable(String productIdentifier) {
                    BFSDebug.i("jengine", "BFSAdBuyoutActivityAddon: Ad buyout failed");

                    // An unavailable product is reported to the listener as a plain failure.
                    listener.adBuyoutFailed();
                }
            };

            buyoutStarted = addonInAppPurchase.purchaseProductWithId(productIdentifier, true, purchaseListener);
        }

        return buyoutStarted;
    }

    /**
     * Constructor.
     *
     * @param activity Instance of the activity.
     */
    public BFSAdBuyoutActivityAddon(Activity activity) {
        super(activity);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public AddonType getType() {
        return AddonType.Other;
    }

    @Override
    public void onCreate() {
        // The store is opened only here. areAdsDisabled(), doAdBuyout() callbacks and
        // restoreAdBuyout() need onCreate() to have run first.
        m_dataStore = new BFSSimpleSecureDataStore(m_activity, "__a14");
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * This method restores the ads disabled state.
     */
    public void restoreAdBuyout() {
        // This reuses disableAds(), so it also unregisters the ad add-ons and rewrites and flushes
        // the stored flag.
        disableAds();
    }
}
