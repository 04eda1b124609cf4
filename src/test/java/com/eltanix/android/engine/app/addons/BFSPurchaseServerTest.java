package com.eltanix.android.engine.app.addons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.MarketBillingHost;
import com.eltanix.android.data.BFSSimpleSecureDataStore;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;
import com.eltanix.android.overmind.BFSOvermindSimpleRequest;
import com.eltanix.android.overmind.stub.BFSOvermindStubServer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Purchases recorded to and restored from the purchase server (its stand-in on the port the build sets in overmind.url). */
@RunWith(RobolectricTestRunner.class)
public class BFSPurchaseServerTest {
    private static final String AD_BUYOUT = "com.eltanix.ninjump.adbuyout";
    private static final String COINS = "com.eltanix.ninjump.coins";
    private static HttpServer server;

    private ActivityController<NinJumpActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BFSOvermindStubServer.start(new java.net.URL(System.getProperty("overmind.url")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** The app joined as it runs, on a device whose id (the server's userid) is the given one. */
    private BFSInAppPurchaseActivityAddon startApp(String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        controller = Robolectric.buildActivity(NinJumpActivity.class).setup();
        MarketBillingHost.bindServices(RuntimeEnvironment.getApplication());
        BFSRuntimeStore.getEngineInstance().onSurfaceChanged(null, 800, 480);
        shadowOf(Looper.getMainLooper()).idle();
        return (BFSInAppPurchaseActivityAddon) controller.get().getFirstAddonWithType(BFSActivityAddon.AddonType.InAppPurchase);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static BFSSimpleSecureDataStore store(BFSInAppPurchaseActivityAddon addon) throws Exception {
        return (BFSSimpleSecureDataStore) field(addon, BFSInAppPurchaseActivityAddon.class, "m_store");
    }

    /** The count still to be reported to the server for the product. */
    private static int pending(BFSInAppPurchaseActivityAddon addon, String id) throws Exception {
        BFSSimpleSecureDataStore store = store(addon);
        synchronized (store) {
            for (Object p : (List<?>) store.readObject("__b06")) {
                if (id.equals(field(p, p.getClass(), "m_id"))) return (Integer) field(p, p.getClass(), "m_count");
            }
        }
        return -1;
    }

    /** Bounded wait for the addon's background request, then the main looper is idled. */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) Thread.sleep(20);
        assertTrue(done.call());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine callback with the given id, delivered by the frames drawn while waiting for it. */
    private static String callback(final String id) throws Exception {
        final String[] line = new String[1];
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            BFSRuntimeStore.getEngineInstance().onDrawFrame(null);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
                if (item.msg.startsWith("nativeOnAsyncCallback " + id + " ")) line[0] = item.msg;
            }
            return line[0] != null;
        });
        return line[0];
    }

    /** Replaces the server's answer at the path while the body runs. */
    private static void answering(String path, int status, String json, Callable<Void> body) throws Exception {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, ex -> {
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        try {
            body.call();
        } finally {
            server.removeContext(path);
        }
    }

    @Test
    public void recordedPurchaseIsAcknowledgedAndItsUserKeyShown() throws Exception {
        BFSInAppPurchaseActivityAddon addon = startApp("device-record");
        addon.recordPurchase(COINS);
        await(() -> pending(addon, COINS) == 0);

        assertEquals(1, addon.getPurchaseCountForProduct(COINS));
        String key = store(addon).readString("__k34");
        assertTrue(key.length() > 0);
        BridgeDelegate.showPurchaseUserId();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(key));
    }

    @Test
    public void failedReportIsRetriedOnNextResume() throws Exception {
        BFSInAppPurchaseActivityAddon addon = startApp("device-retry");
        answering("/purchases/record", 503, "", () -> {
            addon.recordPurchase(COINS);
            await(() -> (Boolean) field(addon, BFSInAppPurchaseActivityAddon.class, "m_lastReportFailed"));
            return null;
        });
        assertEquals(1, pending(addon, COINS));

        controller.pause().resume();
        await(() -> pending(addon, COINS) == 0);
        assertNotNull(store(addon).readString("__k34"));
    }

    @Test
    public void restoreSendsFriendlyNamesAndRestoresAdBuyout() throws Exception {
        // Purchases recorded earlier for this device (e.g. before a reinstall); none are held locally.
        String[][] recorded = { { AD_BUYOUT, "1" }, { COINS, "2" }, { "com.example.unknown", "1" }, { "com.eltanix.ninjump.levels", "1" } };
        for (String[] product : recorded) {
            Map<String, String> params = new HashMap<>();
            params.put("gameid", RuntimeEnvironment.getApplication().getClass().getPackage().getName());
            params.put("userid", "device-restore");
            params.put("productid", product[0]);
            params.put("productcount", product[1]);
            BFSOvermindSimpleRequest request = new BFSOvermindSimpleRequest("/purchases/record");
            request.setParameters(params);
            assertNotNull(request.synchronousRequest());
        }
        BFSInAppPurchaseActivityAddon addon = startApp("device-restore");
        assertFalse(BridgeDelegate.areAdsDisabled());

        BridgeDelegate.restorePurchases("7");
        assertEquals("nativeOnAsyncCallback 7 success coins;coins;levels", callback("7"));
        assertTrue(BridgeDelegate.areAdsDisabled());
        assertEquals(2, addon.getPurchaseCountForProduct(COINS));
    }

    @Test
    public void restoreWithTamperedAnswerFails() throws Exception {
        BFSInAppPurchaseActivityAddon addon = startApp("device-tamper");
        answering("/purchases/restore", 200, "{\"errorcode\":\"0\",\"userkey\":\"K\",\"sig\":\"AAAAAAAAAAAAAAAAAAAAAAAAAAA=\","
                + "\"products\":[{\"product\":\"" + COINS + "\",\"count\":\"3\"}]}", () -> {
            BridgeDelegate.restorePurchases("8");
            assertEquals("nativeOnAsyncCallback 8 failed ", callback("8"));
            return null;
        });
        assertEquals(0, addon.getPurchaseCountForProduct(COINS));
        assertNull(store(addon).readString("__k34"));
    }
}
