package com.eltanix.android.engine.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.android.vending.billing.MarketBillingHost;
import com.eltanix.android.ninjumpdeluxe.AppLauncher;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BFSEngineTest {

    static List<String> game() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void surfaceChangesCreateResizeAndResumeTheEngine() {
        NinJumpActivity activity = AppLauncher.launch();
        BFSEngine engine = AppLauncher.engine();
        engine.onSurfaceChanged(null, 480, 800);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        engine.onSurfaceChanged(null, 800, 480);
        engine.onSurfaceChanged(null, 640, 480);

        assertEquals(asList("nativeCreate 800 480", "nativeSurfaceChanged 480 800", "nativeSuspend",
                "nativeResume", "nativeSurfaceChanged 640 480"), game());
    }

    @Test
    public void aPauseBeforeTheFirstSurfaceLeavesTheCreatedEngineRunning() {
        MarketBillingHost.bindServices(RuntimeEnvironment.getApplication());
        ActivityController<NinJumpActivity> game = Robolectric.buildActivity(NinJumpActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        game.pause().resume();
        AppLauncher.engine().onSurfaceChanged(null, 800, 480);
        AppLauncher.drawFrame();

        assertEquals(asList("nativeSuspend", "nativeCreate 800 480", "nativeUpdate"), game().subList(0, 3));
    }

    @Test
    public void queuedEventsFollowTheUpdateInArrivalOrderAndWaitOutASuspend() {
        AppLauncher.launch();
        AppLauncher.drawFrame();
        BFSEngine engine = AppLauncher.engine();
        engine.suspend();
        ShadowLog.clear();
        engine.onTouchEvent(BFSEngine.TouchEventTypeMove, 2, 1.5f, 2.5f, 7);
        engine.onKeyEvent(BFSEngine.KeyEventTypeDown, BFSEngine.KeyEventCodeMenu, 8);
        engine.platformEvent("pause", "a", null);
        engine.onAsyncCallbackEvent("buy", "coins", "ok");
        AppLauncher.drawFrame();
        assertEquals(asList(), game());

        engine.onSurfaceChanged(null, 800, 480);
        AppLauncher.drawFrame();
        AppLauncher.drawFrame();
        assertEquals(asList("nativeResume", "nativeUpdate", "nativeOnTouchEvent 1 2 1.5 2.5 7",
                "nativeOnKeyEvent 0 1 8", "nativeOnPlatformEvent pause a (null)",
                "nativeOnAsyncCallback buy coins ok", "nativeUpdate"), game());
    }

    @Test
    public void backAndMenuGoToTheEngineOtherKeysToTheAddons() {
        NinJumpActivity activity = AppLauncher.launch();
        AppLauncher.drawFrame();
        final List<Integer> addonKeys = new ArrayList<>();
        activity.registerAddon(new BFSActivityAddon(activity) {
            public String getName() { return "keys"; }
            public AddonType getType() { return AddonType.Other; }
            public void onCreate() {}
            public void onDestroy() {}
            public void onPause() {}
            public void onResume() {}
            public void onStart() {}
            public void onStop() {}
            public boolean onKeyDown(int code, KeyEvent event) { return addonKeys.add(code); }
        });
        ShadowLog.clear();

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 3)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 4)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 5)));
        AppLauncher.drawFrame();

        assertEquals(asList(KeyEvent.KEYCODE_A), addonKeys);
        assertEquals(asList("nativeUpdate", "nativeOnKeyEvent 0 0 3", "nativeOnKeyEvent 1 1 4"), game());
    }

    private static KeyEvent key(int action, int code, long time) {
        return new KeyEvent(time, time, action, code, 0);
    }
}
