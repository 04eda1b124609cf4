package com.eltanix.android.engine.app.addons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltanix.android.engine.app.BFSActivityAddon.AddonType;
import com.eltanix.android.ninjumpdeluxe.AppLauncher;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Ad buyout from the engine's call: the purchase addon's answer decides it, and a bought-out
 * app keeps its ads off.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBuyoutTest {

    private static boolean engineHeard(String line) {
        AppLauncher.drawFrame();
        return ShadowLog.getLogsForTag("game").stream().anyMatch(l -> l.msg.equals(line));
    }

    @Test
    public void unpaidStoreFailsAndRecordedPurchaseBuysOutAds() {
        NinJumpActivity activity = AppLauncher.launch();
        assertFalse(BridgeDelegate.areAdsDisabled());

        BridgeDelegate.doAdBuyout("buy1");
        assertTrue(engineHeard("nativeOnAsyncCallback buy1 failed "));
        assertFalse(BridgeDelegate.areAdsDisabled());
        assertNotNull(activity.getFirstAddonWithType(AddonType.BannerAds));

        // A managed product already recorded succeeds without asking the store.
        BFSInAppPurchaseActivityAddon purchases = (BFSInAppPurchaseActivityAddon) activity.getFirstAddonWithType(AddonType.InAppPurchase);
        purchases.recordPurchase("com.eltanix.ninjump.adbuyout");
        BridgeDelegate.doAdBuyout("buy2");
        assertTrue(engineHeard("nativeOnAsyncCallback buy2 success "));
        assertTrue(BridgeDelegate.areAdsDisabled());
        assertNull(activity.getFirstAddonWithType(AddonType.BannerAds));
        assertNull(activity.getFirstAddonWithType(AddonType.InterstitialAds));

        // The buyout is kept: the next game activity registers no ads.
        NinJumpActivity next = Robolectric.buildActivity(NinJumpActivity.class).create().get();
        assertNull(next.getFirstAddonWithType(AddonType.BannerAds));
    }
}
