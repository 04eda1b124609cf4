package com.eltanix.android.amazoniap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.eltanix.android.engine.app.BFSActivityAddon.AddonType;
import com.eltanix.android.ninjumpdeluxe.AppLauncher;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest {

    private ShadowPackageManager m_packages;

    /** An Amazon storefront build on a device with the Amazon store app. */
    @Before
    public void amazonStorefront() throws Exception {
        AppLauncher.useStorefront("amazon");
        m_packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.amazon.venezia";
        m_packages.installPackage(store);
    }

    @Test
    public void purchaseIsAnsweredUnpaid() {
        NinJumpActivity activity = AppLauncher.launch();
        assertTrue(activity.getFirstAddonWithType(AddonType.InAppPurchase) instanceof BFSAmazonIAPActivityAddon);

        BridgeDelegate.purchaseProduct("7", "coins");
        AppLauncher.drawFrame();
        assertTrue(sent("nativeOnAsyncCallback 7 coins failed"));
        assertEquals("", BridgeDelegate.getPriceForProduct("coins"));
    }

    @Test
    public void pendingPurchaseOrMissingStoreAppIsUnavailable() {
        AppLauncher.launch();
        BridgeDelegate.purchaseProduct("7", "coins");
        BridgeDelegate.purchaseProduct("8", "coins");
        m_packages.deletePackage("com.amazon.venezia");
        BridgeDelegate.purchaseProduct("9", "levels");
        AppLauncher.drawFrame();
        assertTrue(sent("nativeOnAsyncCallback 7 coins failed"));
        assertTrue(sent("nativeOnAsyncCallback 8 coins unavailable"));
        assertTrue(sent("nativeOnAsyncCallback 9 levels unavailable"));
    }

    private static boolean sent(String line) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            if (item.msg.equals(line)) {
                return true;
            }
        }
        return false;
    }
}
