package com.eltanix.android.engine.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.ninjumpdeluxe.NinJumpApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BFSEngineApplicationTest {

    private static BFSEngineApplication app() {
        return (BFSEngineApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void applicationReadsItsConfigurationAndCountsLaunches() {
        BFSEngineApplication app = app();
        assertEquals(BFSEngineApplication.Configuration.Debug, app.getBuildConfiguration());
        assertEquals("google", app.getBuildConfigurationParameter("target-storefront"));
        assertEquals("", app.getBuildConfigurationParameter("missing"));
        assertTrue(app.checkBuildConfigurationParameter("target-storefront", "google"));
        assertFalse(app.checkBuildConfigurationParameter("target-storefront", "amazon"));
        assertFalse(app.checkBuildConfigurationParameter("target-storefront", null));
        assertEquals(app.getPackageName(), app.getApplicationPackageName());
        assertEquals("1.0", app.getApplicationVersion());
        assertEquals(1, app.getApplicationVersionCode());

        assertEquals(1, app.getRunCount());
        app.onCreate();
        assertEquals(2, app.getRunCount());
    }

    @Test
    public void runtimeStoreIgnoresIllegalKeysAndNullRemoves() {
        BFSRuntimeStore.set("test.key", "value");
        assertEquals("value", BFSRuntimeStore.get("test.key"));
        BFSRuntimeStore.set("test.key", null);
        assertNull(BFSRuntimeStore.get("test.key"));

        BFSRuntimeStore.set("", "value");
        BFSRuntimeStore.set(null, "value");
        assertNull(BFSRuntimeStore.get(""));
        assertNull(BFSRuntimeStore.get(null));
    }

    @Test
    public void postedRunnablesRunOnTheMainThread() throws Exception {
        final List<String> ran = new ArrayList<>();
        Thread worker = new Thread(() -> {
            app().post(() -> ran.add("now " + (Thread.currentThread() == BFSRuntimeStore.getMainThreadInstance())));
            app().postDelayed(() -> ran.add("later"), 1000);
        });
        worker.start();
        worker.join();
        assertEquals(asList(), ran);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("now true"), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(asList("now true", "later"), ran);
    }

    @Test
    public void debugConfigurationLogsUntilSilenced() {
        BFSDebug.w("gate", "on");
        BFSDebug.setEnabled(false);
        BFSDebug.e("gate", "off");

        assertEquals(1, ShadowLog.getLogsForTag("gate").size());
    }

    public static class AddonApplication extends NinJumpApplication {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void registerAddons() {
            registerAddon(new BFSApplicationAddon(this) {
                public String getName() { return "recorder"; }
                public void onCreate() { calls.add("create " + (getAddonByName("recorder") == this)); }
                public void onLowMemory() { calls.add("lowMemory"); }
            });
        }
    }

    @Test
    @Config(application = AddonApplication.class)
    public void applicationAddonsAreCreatedAndToldOfLowMemory() {
        AddonApplication app = (AddonApplication) app();
        app.onLowMemory();

        assertEquals(asList("create true", "lowMemory"), app.calls);
    }
}
