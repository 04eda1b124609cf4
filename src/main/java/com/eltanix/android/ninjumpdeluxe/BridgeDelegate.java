/*
 * Static bridge through which the game engine reaches Android platform services: ads, in-app
 * purchases, leaderboards, social posting, email, dialogs and activity lifecycle. Most entry
 * points fetch the main activity from BFSRuntimeStore, pick an addon by type or by name, and hand
 * the platform call to runOnMainThread. That call runs inline when already on the stored main
 * thread and is posted otherwise. Engine-side names such as product or leaderboard names are
 * turned into platform ids through BFSThirdPartyRegistry. Asynchronous outcomes return to the
 * engine through sendEngineCallback, keyed by the caller's callbackId. Text from the engine
 * arrives as UTF-32LE byte arrays and has placeholders filled by processSocialString. The only
 * persistent state is a ratings-request counter in the application preferences.
 */
package com.eltanix.android.ninjumpdeluxe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.email.BFSEmailActivityAddon;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSEngine;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSAdBuyoutActivityAddon;
import com.eltanix.android.engine.app.addons.BFSBannerAdActivityAddon;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;
import com.eltanix.android.engine.app.addons.BFSInterstitialAdActivityAddon;
import com.eltanix.android.engine.app.dialog.BFSRatingsDialog;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.engine.platform.BFSDeviceInfo;
import com.eltanix.android.facebook.BFSFacebookAddon;
import com.eltanix.android.legal.BFSBackflipLegalActivity;
import com.eltanix.android.papaya.BFSPapayaAddon;
import com.eltanix.android.twitter.BFSTwitterAddon;
import com.eltanix.android.util.BFSStringUtilities;

import java.util.ArrayList;

/**
 * All members are static and the class keeps no fields of its own besides a constant. Every object
 * it uses (activity, application, engine, main thread, handler) is read fresh from BFSRuntimeStore
 * on each call.
 */
public class BridgeDelegate {

    /**
     * Preferences key for the number of showRatingsDialog calls so far. The value is read and
     * incremented on every call and survives restarts.
     */
    private final static String PREFS_RATINGS_REQUEST_COUNT = "prefs_ratings_request_count";

    /**
     * Runs synchronously on the caller's thread. With no activity it answers false, so ads count
     * as enabled. The cast to NinJumpActivity requires the stored main activity to be that
     * subclass, or a ClassCastException is thrown.
     */
    public static boolean areAdsDisabled() {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.areAdsDisabled(): Activity is null!");
            return false;
        }

        NinJumpActivity njActivity = (NinJumpActivity) activity;
        return njActivity.areAdsDisabled();
    }

    /**
     * Callback convention here is (callbackId, status, ""), with status "success" or "failed". A
     * rejected request reports "failed" at once. An accepted one leaves reporting to the listener
     * built in prv_doAdBuyout.
     */
    public static void doAdBuyout( final String callbackId ) {
        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                boolean adBuyoutRequested = prv_doAdBuyout( callbackId );
                if (!adBuyoutRequested) {
                    sendEngineCallback( callbackId, "failed", "" );
                }
            }
        } );
    }

    /**
     * Synchronous, so it runs on whatever thread calls it. It returns "" in three cases: the name
     * has no id under products.value/standard, there is no activity, or there is no in-app
     * purchase addon. Otherwise it returns whatever the addon reports for the mapped id.
     */
    public static String getPriceForProduct( String productName ) {
        BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();
        String productId = registry.query( "products.value", "standard", productName );

        if( productId == null || productId.length() == 0 ) {
            BFSDebug.w("njdx", String.format("BridgeDelegate.getPriceForProduct(): Product id not found for product name: %s", productName));
            return "";
        }

        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();
        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.purchaseProduct(): Activity is null!");
            return "";
        }

        BFSInAppPurchaseActivityAddon purchaseAddon = ( BFSInAppPurchaseActivityAddon )activity.getFirstAddonWithType( BFSActivityAddon.AddonType.InAppPurchase );
        if( purchaseAddon == null ) {
            return "";
        }
        return purchaseAddon.getPriceForProduct(productId);
    }

    /**
     * The activity and addon lookups happen on the caller's thread. Only the addon call is moved
     * to the main thread. A missing banner addon is ignored without logging.
     */
    public static void hideAdForTag( final String tag ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.hideAdForTag(): Activity is null!");
            return;
        }

        final BFSBannerAdActivityAddon bannerAdAddon = ( BFSBannerAdActivityAddon )activity.getFirstAddonWithType( BFSActivityAddon.AddonType.BannerAds );
        if( bannerAdAddon == null ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                bannerAdAddon.hideAdWithTag( tag );
            }
        } );
    }

    /**
     * Same lookup pattern as hideAdForTag, but it hides every banner instead of one tag.
     */
    public static void hideBannerAds( ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.hideBannerAds(): Activity is null!");
            return;
        }

        final BFSBannerAdActivityAddon bannerAdAddon = ( BFSBannerAdActivityAddon )activity.getFirstAddonWithType( BFSActivityAddon.AddonType.BannerAds );
        if( bannerAdAddon == null ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                bannerAdAddon.hideBannerAds();
            }
        } );
    }

    /**
     * Unlike most entry points, it returns without logging when there is no activity.
     */
    public static void onGameReady( ) {
        final BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                activity.onGameReady();
            }
        } );

    }

    /**
     * Pauses a single tagged banner. resumeAdWithTag is its counterpart and uses the same addon
     * lookup.
     */
    public static void pauseAdWithTag( final String tag ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.pauseAdWithTag(): Activity is null!");
            return;
        }

        final BFSBannerAdActivityAddon bannerAdAddon = ( BFSBannerAdActivityAddon )activity.getFirstAddonWithType( BFSActivityAddon.AddonType.BannerAds );
        if( bannerAdAddon == null ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                bannerAdAddon.pauseAdWithTag( tag );
            }
        } );
    }

    /**
     * The registry lookup and score parsing both happen inside the main-thread runnable. A bad
     * name or a bad score is only logged, and nothing is reported back to the engine.
     */
    public static void postScoreToLeaderboard( final String leaderboardName, final String score ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.postScoreToLeaderboard(): Activity is null!");
            return;
        }

        final BFSPapayaAddon papayaAddon = ( BFSPapayaAddon )activity.getAddonByName( BFSPapayaAddon.NAME );
        if( papayaAddon == null ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();
                String leaderboardIdentifier = registry.query( "leaderboards.value", "standard", leaderboardName );

                // Empty identifiers are rejected as well as null ones, so a blank registry entry
                // never reaches the addon.
                if( leaderboardIdentifier == null || leaderboardIdentifier.length() <= 0 ) {
                    BFSDebug.w( "njdx", "BridgeDelegate.postScoreToLeaderboard: Unknown leaderboard name: " + leaderboardName );
                    return;
                }

                try {
                    // The score is parsed as a float and truncated toward zero by the int cast:
                    // "42.9" posts 42 and "-3.7" posts -3. Text such as "abc" throws
                    // NumberFormatException and is logged.
                    float fval = Float.parseFloat( score );
                    papayaAddon.postScore( leaderboardIdentifier, (int)fval );
                } catch (NumberFormatException e) {
                    BFSDebug.e( "njdx", "BridgeDelegate.postScoreToLeaderboard", e );
                }
            }
        } );
    }

    /**
     * The caption is decoded on the caller's thread. The network check, registry lookups and the
     * post happen later on the main thread. With no connection, a dialog is shown instead of
     * posting.
     */
    public static void postToFacebook( byte[] captionBytes ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.postToFacebook(): Activity is null!");
            return;
        }

        final BFSFacebookAddon facebookAddon = ( BFSFacebookAddon )activity.getAddonByName( BFSFacebookAddon.NAME );
        if( facebookAddon == null ) { return; }

        final String caption = BFSStringUtilities.stringFromUTF32LEBytes(captionBytes);

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                if (BFSDeviceInfo.isConnectedToNetwork()) {
                    String name = "";
                    String desc = "";
                    String link = "";
                    String message = "";
                    String pictureUrl = "";

                    BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();
                    // Feed name, link and picture URL come from registry keys under
                    // social.value/facebook. The description and the first argument stay empty
                    // strings.
                    name = registry.query("social.value", "facebook", "feed_name");
                    link = registry.query("social.value", "facebook", "feed_link");
                    pictureUrl = registry.query("social.value", "facebook", "feed_picture_url");

                    // A caption that failed to decode becomes an empty message rather than
                    // aborting, which differs from postToTwitter.
                    message = caption != null ? processSocialString(caption) : "";

                    facebookAddon.postToFacebook("", message, name, link, desc, pictureUrl);
                }
                else {
                    showErrorMessage("Network Error", "No network connection. Try again later.");
                }
            }
        } );

    }

    /**
     * Same flow as postToFacebook, but the decoded text goes straight to the addon's tweet call
     * after placeholder substitution.
     */
    public static void postToTwitter( byte[] tweetBytes ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.postToTwitter(): Activity is null!");
            return;
        }

        final BFSTwitterAddon twitterAddon = ( BFSTwitterAddon )activity.getAddonByName( BFSTwitterAddon.NAME );
        if( twitterAddon == null ) { return; }

        final String tweetString = BFSStringUtilities.stringFromUTF32LEBytes(tweetBytes);

        // A null decoded tweet stops here with a log, before any main-thread work is queued.
        if( tweetString == null ) {
            BFSDebug.e( "njdx", "BridgeDelegate.postToTwitter(): tweetString is null" );
            return;
        }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                if (BFSDeviceInfo.isConnectedToNetwork()) {
                    twitterAddon.tweet(processSocialString(tweetString));
                } else {
                    showErrorMessage("Network Error", "No network connection. Try again later.");
                }
            }
        } );
    }

    /**
     * Each occurrence of {PRODUCT}, {PLATFORM} and {URL} is replaced with a registry value under
     * platform.value. For example, "Play {PRODUCT} on {PLATFORM}" has both tokens replaced. Text
     * without tokens comes back unchanged. The caller must pass a non-null string, because
     * str.replace is called on it directly.
     */
    private static String processSocialString( String str ) {
        BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();

        String productName = registry.query( "platform.value", "application_name" );
        String applicationType = registry.query( "platform.value", "application_type" );
        str = str.replace( "{PRODUCT}", productName );
        str = str.replace( "{PLATFORM}", applicationType );

        // The cast requires the main application to be a NinJumpApplication, because its
        // build-configuration check selects the store URL.
        NinJumpApplication njapp = (NinJumpApplication) BFSRuntimeStore.getMainApplicationInstance();

        // When target-storefront is "amazon", the Amazon URL is used; any other value uses the
        // Google URL. showRatingsDialog makes the same choice for its store.
        if( njapp.checkBuildConfigurationParameter( "target-storefront", "amazon" ) ) {
            String url = registry.query( "platform.value", "application_url_amazon" );
            str = str.replace("{URL}", url);
        }
        else {
            String url = registry.query( "platform.value", "application_url_google" );
            str = str.replace("{URL}", url);
        }

        return str;
    }

    /**
     * Returns true only when the addon accepts the request, which means a later listener call will
     * send the callback. Every false path (no activity, no addon, no id for the fixed name
     * "ad_buyout") leaves the caller responsible for reporting failure.
     */
    private static boolean prv_doAdBuyout( final String callbackId ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.prv_doAdBuyout(): Activity is null!");
            return false;
        }

        BFSAdBuyoutActivityAddon adBuyoutAddon = (BFSAdBuyoutActivityAddon) activity.getAddonByName( BFSAdBuyoutActivityAddon.NAME );
        if( adBuyoutAddon == null ) { return false; }

        BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();
        String productId = registry.query( "products.value", "standard", "ad_buyout" );
        if( productId == null || productId.length() == 0 ) {
            BFSDebug.e("njdx", "BridgeDelegate.prv_doAdBuyout(): Unable to find ad buyout product id");
            return false;
        }

        // The listener captures callbackId, so the eventual "success" or "failed" callback reaches
        // the same engine request that started the buyout.
        return adBuyoutAddon.doAdBuyout( productId, new BFSAdBuyoutActivityAddon.AdBuyoutListener() {

            @Override
            public void adBuyoutSuccessful() {
                BFSDebug.i("njdx", "BridgeDelegate: ad buyout successful");
                sendEngineCallback( callbackId, "success", "" );
            }

            @Override
            public void adBuyoutFailed() {
                BFSDebug.i( "njdx", "BridgeDelegate: ad buyout failed" );
                sendEngineCallback( callbackId, "failed", "" );
            }
        });
    }

    /**
     * Mirrors prv_doAdBuyout for restores. True means restoredProducts or restoreFailed will
     * answer later. False means restorePurchases must answer itself.
     */
    private static boolean prv_restorePurchases( final String callbackId ) {
        final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.prv_restorePurchases(): Activity is null!");
            return false;
        }

        final BFSInAppPurchaseActivityAddon purchaseAddon = (BFSInAppPurchaseActivityAddon) activity.getFirstAddonWithType( BFSActivityAddon.AddonType.InAppPurchase );
        if( purchaseAddon == null ) {
            return false;
        }

        return purchaseAddon.restoreProducts( new BFSInAppPurchaseActivityAddon.RestoreListener() {

            @Override
            public void restoredProducts(ArrayList<String> productIdList) {
                BFSDebug.i("njdx", "BridgeDelegate: product restore successful");

                // Builds a ';'-separated list of friendly product names; the ad buyout is restored directly
                StringBuilder builder = new StringBuilder();
                BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();

                int completedProductCount = 0;

                for( String id : productIdList ) {
                    BFSDebug.i("njdx", "BridgeDelegate: restored product id: " + id);
                    String friendlyName = registry.query( "products.name", "standard", id );
                    // Ids with no registered name are skipped and do not appear in the payload.
                    if( friendlyName == null || friendlyName.length() == 0 ) {
                        BFSDebug.w("njdx", "BridgeDelegate: Unknown product id: " + id);
                        continue;
                    }
                    else if( "ad_buyout".equals(friendlyName) ) {
                        BFSDebug.i("njdx", "BridgeDelegate: Attempting to restore ad buyout");
                        // The buyout addon is looked up again here because the listener can run
                        // after the outer method returned. A missing addon silently skips the
                        // restore.
                        BFSAdBuyoutActivityAddon addon = (BFSAdBuyoutActivityAddon)activity.getAddonByName(BFSAdBuyoutActivityAddon.NAME);
                        if( addon != null ) {
                            addon.restoreAdBuyout();
                        }
                        continue;
                    }

                    // Counting only appended names keeps the separator strictly between entries,
                    // even when skipped ids come first.
                    if( completedProductCount > 0 ) {
                        builder.append(";");
                    }

                    builder.append( friendlyName );
                    completedProductCount += 1;
                }

                sendEngineCallback( callbackId, "success", builder.toString() );
            }

            @Override
            public void restoreFailed() {
                BFSDebug.i("njdx", "BridgeDelegate: product restore failed");
                sendEngineCallback( callbackId, "failed", "" );
            }
        } );
    }

    /**
     * Callback convention here is (callbackId, productName, status). It differs from the buyout
     * and restore callbacks, which put the status in the action slot. The mapping and the purchase
     * start both happen on the main thread.
     */
    public static void purchaseProduct( final String callbackId, final String productName ) {
        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                BFSDebug.i("njdx", "BridgeDelegate: Attempting to purchase product: " + productName);

                BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();
                String productId = registry.query("products.value", "standard", productName);

                // Stays false unless the private overload reports that the addon accepted the
                // purchase. Both failure paths then send "unavailable" once.
                boolean purchasing = true;

                if( productId == null || productId.length() == 0 ) {
                    BFSDebug.w("njdx", String.format("BridgeDelegate.purchaseProduct(): Product id not found for product name: %s", productName));
                    purchasing = false;
                }
                else {
                    purchasing = purchaseProduct( callbackId, productName, productId );
                }

                if( purchasing ) {
                    BFSDebug.i( "njdx", "BridgeDelegate: purchasing product..." );
                }
                else {
                    BFSDebug.i( "njdx", "BridgeDelegate: Not purchasing product, sending callback" );
                    sendEngineCallback( callbackId, productName, "unavailable" );
                }

            }
        } );
    }

    /**
     * Returns false without any listener having been registered when there is no activity, no
     * purchase addon, or the addon reports it cannot purchase. In the last case a dialog is also
     * shown. Otherwise it returns the addon's acceptance flag.
     */
    private static boolean purchaseProduct( final String callbackId, final String productName, final String productId ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.purchaseProduct(): Activity is null!");
            return false;
        }

        final BFSInAppPurchaseActivityAddon purchaseAddon = ( BFSInAppPurchaseActivityAddon )activity.getFirstAddonWithType( BFSActivityAddon.AddonType.InAppPurchase );
        if( purchaseAddon == null ) { return false; }

        if( !purchaseAddon.canPurchase() ) {
            purchaseAddon.showPurchasingUnavailableErrorDialog();
            return false;
        }

        // True only when the engine-side name is exactly "ad_buyout". The flag is passed through
        // as the second argument of purchaseProductWithId.
        boolean simulatePurchase = "ad_buyout".equals( productName );

        boolean purchaseAccepted = purchaseAddon.purchaseProductWithId( productId, simulatePurchase, new BFSInAppPurchaseActivityAddon.PurchaseListener() {

            @Override
            public void purchaseSuccessful( String transactionId ) {
                BFSDebug.i( "njdx", "BridgeDelegate: Purchase successful: " + productId );
                sendEngineCallback( callbackId, productName, "success" );
            }


            @Override
            public void purchaseFailed( String transactionId ) {
                // The failure dialog is shown before the engine is told, and both happen inside
                // the listener callback.
                purchaseAddon.showPurchaseFailedErrorDialog();
                BFSDebug.i( "njdx", "BridgeDelegate: Purchase failed: " + productId );
                sendEngineCallback( callbackId, productName, "failed" );
            }


            @Override
            public void purchaseUnavailable( String transactionId ) {
                BFSDebug.i( "njdx", "BridgeDelegate: Product unavailable: " + productId );
                sendEngineCallback( callbackId, productName, "unavailable" );
            }


        });

        return purchaseAccepted;
    }

    /**
     * Callback convention matches doAdBuyout, but a restore that cannot start reports
     * "unavailable" rather than "failed".
     */
    public static void restorePurchases( final String callbackId ) {
        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                boolean restoringProducts = prv_restorePurchases( callbackId );
                if( restoringProducts ) {
                    BFSDebug.i("njdx", "BridgeDelegate: restoring products...");
                    // We will be alerted by listener
                }
                else {
                    BFSDebug.i( "njdx", "BridgeDelegate: restore failed, sending callback" );
                    sendEngineCallback(callbackId, "unavailable", "");
                }
            }
        } );
    }

    /**
     * Resumes one tagged banner after pauseAdWithTag. A missing addon is ignored.
     */
    public static void resumeAdWithTag( final String tag ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.resumneAdWithTag(): Activity is null!");
            return;
        }

        final BFSBannerAdActivityAddon bannerAdAddon = ( BFSBannerAdActivityAddon )activity.getFirstAddonWithType( BFSActivityAddon.AddonType.BannerAds );
        if( bannerAdAddon == null ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                bannerAdAddon.resumeAdWithTag( tag );
            }
        } );
    }

    /**
     * The thread test compares the current thread with the stored main thread, and Thread does not
     * override equals, so this is an identity check. Inline runs finish before the caller returns.
     * Posted runs happen later, so an entry point returns before its work is done whenever it is
     * called off the main thread.
     */
    private static void runOnMainThread( Runnable runnable ) {
        if( Thread.currentThread().equals( BFSRuntimeStore.getMainThreadInstance() ) ) {
            runnable.run();
        }
        else {
            BFSRuntimeStore.getMainHandlerInstance().post( runnable );
        }
    }

    /**
     * Both strings are decoded on the caller's thread. A null subject or body is sent as an empty
     * string after placeholder substitution is skipped. The email is built and handed to the addon
     * on the main thread.
     */
    public static void sendEmail( byte[] subjectBytes, byte[] bodyBytes ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.sendEmail(): Activity is null!");
            return;
        }

        final BFSEmailActivityAddon emailAddon = ( BFSEmailActivityAddon )activity.getAddonByName( BFSEmailActivityAddon.NAME );
        if( emailAddon == null) { return; }

        final String subject = BFSStringUtilities.stringFromUTF32LEBytes(subjectBytes);
        final String body = BFSStringUtilities.stringFromUTF32LEBytes(bodyBytes);

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                // The body goes in through setHTMLBody, so any markup in the engine text is passed
                // through as HTML.
                BFSEmailActivityAddon.Email email = new BFSEmailActivityAddon.Email();
                email.setSubject( subject != null ? processSocialString( subject ) : "" );
                email.setHTMLBody( body != null ? processSocialString( body ) : "" );
                emailAddon.sendEmail( email );
            }
        } );
    }

    /**
     * This is the single path back to the engine. The three strings go to onAsyncCallbackEvent
     * unchanged. With no engine instance the result is dropped after a warning, and the engine
     * never hears back for that callbackId.
     */
    private static void sendEngineCallback( String callbackId, String action, String result ) {
        BFSEngine engine = BFSRuntimeStore.getEngineInstance();

        if( engine == null ) {
            BFSDebug.w( "njdx", "BridgeDelegate: Unable to send engine callback, engine is null!" );
            return;
        }

        engine.onAsyncCallbackEvent( callbackId, action, result );
    }

    /**
     * Finishing happens on the main thread. Nothing is logged or done when there is no activity.
     */
    public static void shouldExit() {
        final BFSEngineActivity activity = (BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance();
        if( activity != null ) {
            runOnMainThread( new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            } );
        }
    }

    /**
     * The addon is looked up on the caller's thread and only the UI call is deferred.
     */
    public static void showAchievementUI() {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.showAchievementUI(): Activity is null!");
            return;
        }

        final BFSPapayaAddon papayaAddon = ( BFSPapayaAddon )activity.getAddonByName( BFSPapayaAddon.NAME );
        if( papayaAddon == null ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                papayaAddon.showAchievementUI();
            }
        } );
    }

    /**
     * Counterpart of hideAdForTag, following the same lookup and deferral pattern.
     */
    public static void showAdForTag( final String tag ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.showAdForTag(): Activity is null!");
            return;
        }

        final BFSBannerAdActivityAddon bannerAdAddon = ( BFSBannerAdActivityAddon )activity.getFirstAddonWithType( BFSActivityAddon.AddonType.BannerAds );
        if( bannerAdAddon == null ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                bannerAdAddon.showAdWithTag( tag );
            }
        } );
    }

    /**
     * Only called from main-thread runnables, which is where the dialog is built and shown. It is
     * not cancelable, so only the OK button dismisses it.
     */
    private static void showErrorMessage( String title, String message ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setTitle( title );
        builder.setMessage( message );
        builder.setCancelable( false );
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int id ) {
                dialog.cancel();
            }
        } );

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Either path gives the engine one callback shaped (callbackId, tag, ""). It comes directly
     * when no show was requested, or from the listener in showNormalInterstitial when one was.
     */
    public static void showInterstitialAdForTag( final String callbackId, final String tag ) {
        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                boolean adPurchaseRequested = showNormalInterstitial( callbackId, tag );
                if (!adPurchaseRequested) {
                    sendEngineCallback(callbackId, tag, "");
                }
            }
        } );
    }

    /**
     * The registry lookup runs on the main thread. A null lookup is logged and then passed to the
     * addon unchanged.
     */
    public static void showLeaderboardUI( final String leaderboardName ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.showLeaderboardUI(): Activity is null!");
            return;
        }

        final BFSPapayaAddon papayaAddon = ( BFSPapayaAddon )activity.getAddonByName( BFSPapayaAddon.NAME );
        if( papayaAddon == null ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();
                String leaderboardIdentifier = registry.query( "leaderboards.value", "standard", leaderboardName );

                if( leaderboardIdentifier == null ) {
                    BFSDebug.w("njdx", "BridgeDelegate.showLeaderboardUI: Unknown leaderboard name: " + leaderboardName);
                }
                papayaAddon.showLeaderboardUI( leaderboardIdentifier );
            }
        } );
    }

    /**
     * Every license_attribution entry under platform.name is collected and passed in an ArrayList
     * under EXTRA_PRODUCT_LIST to the legal activity. When the query returns null, nothing is
     * started.
     */
    public static void showLegalInformation() {
        final BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.showLegalInformation(): Activity is null!");
            return;
        }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                BFSThirdPartyRegistry registry = BFSThirdPartyRegistry.getInstance();
                String[] productIds = registry.queryAll( "platform.name", "license_attribution" );

                if( productIds != null ) {

                    Intent intent = new Intent( activity, BFSBackflipLegalActivity.class );
                    ArrayList< String > productIdList = new ArrayList<String>();

                    for ( int i = 0; i < productIds.length; i++ ) {
                        productIdList.add(productIds[i]);
                    }

                    intent.putExtra( BFSBackflipLegalActivity.EXTRA_PRODUCT_LIST, productIdList );
                    activity.startActivity( intent );

                }
            }
        } );
    }

    /**
     * Only logs a warning. No callback or UI follows.
     */
    public static void showMoreGames() {
        BFSDebug.w( "njdx", "BridgeDelegate.showMoreGames -- UNSUPPORTED" );
    }

    /**
     * Returns true only after showAdWithTag has been called for a precached tag. The attached
     * listener then owns the callback. False means no listener remains attached and no callback
     * will come from here.
     */
    private static boolean showNormalInterstitial( final String callbackId, final String tag ) {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.showNormalInterstitial(): Activity is null!");
            return false;
        }

        final BFSInterstitialAdActivityAddon interstitialAdAddon = (BFSInterstitialAdActivityAddon) activity.getFirstAddonWithType(BFSActivityAddon.AddonType.InterstitialAds);
        if (interstitialAdAddon == null) {
            return false;
        }

        // Whichever of adDidShow or adWillNotShow arrives first detaches the listener, so at most
        // one callback is sent per request. adWillShow is ignored.
        BFSInterstitialAdActivityAddon.ActivityListener listener = new BFSInterstitialAdActivityAddon.ActivityListener() {
            @Override
            public void adDidShow( String interstitialTag ) {
                interstitialAdAddon.removeActivityListener( this );
                sendEngineCallback( callbackId, interstitialTag, "" );
            }

            @Override
            public void adWillNotShow( String interstitialTag ) {
                interstitialAdAddon.removeActivityListener( this );
                sendEngineCallback( callbackId, interstitialTag, "" );
            }

            @Override
            public void adWillShow(String interstitialTag) {
            }
        };
        // Registering before showAdWithTag means any event the addon raises during the show call
        // reaches this listener.
        interstitialAdAddon.addActivityListener( listener );

        // Only a precached ad is shown. Otherwise the listener goes, and false makes the caller
        // send the callback itself.
        if( interstitialAdAddon.isAdWithTagPrecached( tag ) ) {
            interstitialAdAddon.showAdWithTag( tag );
        } else {
            interstitialAdAddon.removeActivityListener( listener );
            return false;
        }

        return true;
    }

    /**
     * The user identifier is shown by the purchase addon on the main thread. Nothing is reported
     * back to the engine.
     */
    public static void showPurchaseUserId() {
        BFSEngineActivity activity = ( BFSEngineActivity )BFSRuntimeStore.getMainActivityInstance();

        if( activity == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.showPurchaseUserId(): Activity is null!");
            return;
        }

        final BFSInAppPurchaseActivityAddon purchaseAddon = ( BFSInAppPurchaseActivityAddon )activity.getFirstAddonWithType( BFSActivityAddon.AddonType.InAppPurchase );
        if( purchaseAddon == null ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                purchaseAddon.showUserIdentifier();
            }
        } );
    }

    /**
     * Uses the application rather than the activity, so the counter still advances when no
     * activity is stored. The dialog itself is shown only through BFSRatingsDialog on the main
     * thread.
     */
    public static void showRatingsDialog() {
        final BFSEngineApplication app = (BFSEngineApplication)BFSRuntimeStore.getMainApplicationInstance();
        if( app == null ) {
            BFSDebug.e("njdx", "BridgeDelegate.showRatingsDialog(): Application is null!");
            return;
        }

        SharedPreferences prefs = app.getApplicationPreferences();
        int requestCount = prefs.getInt( PREFS_RATINGS_REQUEST_COUNT, 0 );

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The incremented count is committed synchronously on every call, before the threshold
        // test. Skipped calls are therefore still counted.
        prefsEditor.putInt(PREFS_RATINGS_REQUEST_COUNT, requestCount + 1);
        prefsEditor.commit();

        // Only prompt on every 20th request, never the first
        if( requestCount == 0 || (requestCount % 20) != 0 ) { return; }

        runOnMainThread( new Runnable() {
            @Override
            public void run() {
                // The storefront parameter picks the store the rating dialog targets, matching the
                // URL choice in processSocialString.
                if (app.checkBuildConfigurationParameter("target-storefront", "amazon")) {
                    BFSRatingsDialog.showRateDialog( BFSRatingsDialog.StoreFront.Amazon );
                }
                else {
                    BFSRatingsDialog.showRateDialog( BFSRatingsDialog.StoreFront.Google );
                }
            }
        } );
    }

}
