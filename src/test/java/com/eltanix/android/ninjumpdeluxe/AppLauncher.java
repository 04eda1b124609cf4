/*
 * Plays the Android host's part in starting the app under Robolectric, for both the start run and
 * the tests. launch binds the billing services, builds zzz from the package's launcher intent, and
 * turns the intent zzz started into a set-up NinJumpActivity. It then moves the main looper's
 * clock past the splash delay and plays the first surface change on the engine. The controller of
 * that activity is kept in s_game so closeFinishedGame can end the same activity later, which
 * means a launch must come first. drawFrame and engine reach the engine through BFSRuntimeStore.
 */
package com.eltanix.android.ninjumpdeluxe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingHost;
import com.eltanix.android.debug.zzz;
import com.eltanix.android.engine.app.BFSEngine;
import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part in starting the app, for the start and the tests: launches zzz as
 * Android would, follows the activity it starts, does Android's part for the bound billing
 * services, lets the splash delay pass and plays the GL thread's first surface change.
 */
public final class AppLauncher {

    /**
     * The size launch gives the engine's first surface change; LaunchTest expects the game's first
     * log line to carry these numbers.
     */
    public static final int WIDTH = 800;
    public static final int HEIGHT = 480;

    /**
     * Controller of the game activity from the most recent launch. Each launch replaces it, so
     * closeFinishedGame only ends the latest one; it is null until the first launch.
     */
    private static ActivityController<NinJumpActivity> s_game;

    /**
     * Returns the running game activity, with the engine created and the game ready.
     */
    public static NinJumpActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Done before any activity is built, so the billing services are already bound when zzz
        // and the game activity are created.
        MarketBillingHost.bindServices(app);

        // The intent the manifest's launcher entry gives, so the test starts whatever activity the
        // manifest marks as launcher, as the home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        zzz first = Robolectric.buildActivity(zzz.class, launcher).setup().get();
        // Robolectric records the activity zzz starts instead of starting it, so that intent is
        // taken here and built by hand; if zzz started nothing, next is null.
        Intent next = shadowOf(first).getNextStartedActivity();
        s_game = Robolectric.buildActivity(NinJumpActivity.class, next).setup();
        NinJumpActivity activity = s_game.get();

        // Advances the main looper's clock by 4 seconds and runs every delayed post due in that
        // time, including the splash delay's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The GL thread's part is played directly with a null GL object; the idle after it runs
        // whatever this call posted to the main thread.
        engine().onSurfaceChanged(null, WIDTH, HEIGHT);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Plays Android's part once the game activity of the last launch has finished: it is paused,
     * stopped and destroyed, while the process and its engine stay.
     */
    public static void closeFinishedGame() {
        // Runs what the finish posted before the lifecycle steps are played.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws NullPointerException if launch was never called.
        s_game.pause().stop().destroy();
    }

    /**
     * Plays one frame of the GL thread, so queued events reach the native engine.
     */
    public static void drawFrame() {
        // Main-thread work runs first, so the events it queued are in place for onDrawFrame.
        shadowOf(Looper.getMainLooper()).idle();
        engine().onDrawFrame(null);
    }

    /**
     * Makes the app a build for the given target-storefront, as configuration.json would.
     */
    @SuppressWarnings("unchecked")
    public static void useStorefront(String storefront) throws Exception {
        // Reaches the private configuration map by reflection, on the running Application. Tests
        // call this before launch, so the value is set before the app starts.
        Field parameters = BFSEngineApplication.class.getDeclaredField("m_configurationParameters");
        parameters.setAccessible(true);
        ((Map<String, String>) parameters.get(RuntimeEnvironment.getApplication())).put("target-storefront", storefront);
    }

    public static BFSEngine engine() {
        return BFSRuntimeStore.getEngineInstance();
    }
}
