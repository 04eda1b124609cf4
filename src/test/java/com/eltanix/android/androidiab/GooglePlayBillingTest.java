package com.eltanix.android.androidiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.MarketBillingHost;
import com.android.vending.billing.MarketBillingService;
import com.eltanix.android.engine.app.BFSActivity;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.app.addons.BFSInAppPurchaseActivityAddon;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;
import com.eltanix.android.ninjumpdeluxe.NinJumpBillingService;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Google Play billing through the game, with the default storefront and the Market stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

    private static final String COINS = "com.eltanix.ninjump.coins";
    private ActivityController<NinJumpActivity> m_controller;
    private NinJumpActivity m_activity;

    @Before
    public void gameReady() {
        m_controller = Robolectric.buildActivity(NinJumpActivity.class).setup();
        m_activity = m_controller.get();
        MarketBillingHost.bindServices(RuntimeEnvironment.getApplication());
        BFSRuntimeStore.getEngineInstance().onSurfaceChanged(null, 800, 480);
        idle();
    }

    @Test
    public void unpaidPurchaseFailsWithDialog() {
        BridgeDelegate.purchaseProduct("7", "coins");
        idle();
        assertTrue(logged("game", "nativeOnAsyncCallback 7 coins failed"));
        assertEquals("Purchase Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void restoreAnsweredOkIsNotAskedAgain() {
        assertTrue(logged("android_iab", "BFSAndroidIABActivityAddon: (RESTORE) responseCode=RESULT_OK"));
        m_controller.pause().stop().restart().resume();
        idle();
        assertEquals(2, count("android_iab", "BFSAndroidIABActivityAddon: Connected to billing service."));
        assertEquals(1, count("android_iab", "BFSAndroidIABActivityAddon: Attempting to restore managed purchases."));
    }

    @Test
    public void paidPurchaseCountsOnlyWithVerifiedSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();

        // The game's addon checks against the registry's key, which did not sign this answer.
        MarketBillingService.answerNextPurchasePaidForTest(keys.getPrivate());
        BridgeDelegate.purchaseProduct("8", "coins");
        idle();
        assertFalse(logged("game", "nativeOnAsyncCallback 8 coins success"));
        assertEquals(0, purchases(COINS));

        replaceAddon(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        MarketBillingService.answerNextPurchasePaidForTest(keys.getPrivate());
        BridgeDelegate.purchaseProduct("9", "coins");
        idle();
        assertTrue(logged("game", "nativeOnAsyncCallback 9 coins success"));
        assertEquals(1, purchases(COINS));
    }

    @Test
    public void purchaseWithoutMarketIsUnavailable() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(MarketBillingService.ACTION);
        replaceAddon("");
        BridgeDelegate.purchaseProduct("6", "coins");
        idle();
        assertTrue(logged("game", "nativeOnAsyncCallback 6 coins unavailable"));
        assertEquals("Purchasing Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** The game's billing addon, rebuilt with publicKey and connected again. */
    private void replaceAddon(String publicKey) throws Exception {
        m_activity.unregisterAddonWithName(BFSAndroidIABActivityAddon.NAME);
        Method register = BFSActivity.class.getDeclaredMethod("registerAddon", BFSActivityAddon.class);
        register.setAccessible(true);
        register.invoke(m_activity, new BFSAndroidIABActivityAddon(m_activity, "test", publicKey, NinJumpBillingService.class));
        idle();
    }

    private int purchases(String productId) throws Exception {
        Method count = BFSInAppPurchaseActivityAddon.class.getDeclaredMethod("getPurchaseCountForProduct", String.class);
        count.setAccessible(true);
        return (Integer) count.invoke(m_activity.getAddonByName(BFSAndroidIABActivityAddon.NAME), productId);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        BFSRuntimeStore.getEngineInstance().onDrawFrame(null);
    }

    private static boolean logged(String tag, String line) {
        return count(tag, line) > 0;
    }

    private static int count(String tag, String line) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            n += item.msg.equals(line) ? 1 : 0;
        }
        return n;
    }
}
