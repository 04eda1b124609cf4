/*
 * Drives ad features through BridgeDelegate's static entry points on a launched activity. Results
 * are observed as banner views found by their "Ad" text, as activities started for result, and as
 * engine callbacks logged under "game" as "nativeOnAsyncCallback id tag ". Interstitials open
 * BFSPlaceholderInterstitialActivity, and closeAd plays Android's part: it builds that activity,
 * clicks Close and passes the result back to the opener. A launch count stored in shared
 * preferences decides the startup interstitial, and a restored ad buyout removes the ad addons.
 */
package com.eltanix.android.ninjumpdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eltanix.android.ads.BFSPlaceholderInterstitialActivity;
import com.eltanix.android.ads.BFSPlaceholderInterstitialAdActivityAddon;
import com.eltanix.android.engine.app.BFSActivity;
import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.engine.app.BFSActivityAddon.AddonType;
import com.eltanix.android.engine.app.addons.BFSAdBuyoutActivityAddon;
import com.eltanix.android.engine.opengl.BFSGLEngineView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void bannerShowsPausesResumesAndHidesForATag() {
        NinJumpActivity activity = AppLauncher.launch();
        BridgeDelegate.showAdForTag("menu");
        // Each tag has its own banner. Pause takes its view out of the window and resume puts it
        // back.
        assertEquals(1, views(activity, "Ad").size());
        BridgeDelegate.pauseAdWithTag("menu");
        assertEquals(0, views(activity, "Ad").size());
        BridgeDelegate.resumeAdWithTag("menu");
        assertEquals(1, views(activity, "Ad").size());
        BridgeDelegate.hideAdForTag("menu");
        assertEquals(0, views(activity, "Ad").size());

        BridgeDelegate.showAdForTag("menu");
        BridgeDelegate.showAdForTag("game");
        // Two tags show two banners at once, and hideBannerAds removes every one of them.
        assertEquals(2, views(activity, "Ad").size());
        BridgeDelegate.hideBannerAds();
        assertEquals(0, views(activity, "Ad").size());
    }

    @Test
    public void interstitialForATagCallsTheEngineBackAfterItShowed() {
        NinJumpActivity activity = AppLauncher.launch();
        BridgeDelegate.showInterstitialAdForTag("7", "level_end");
        // The interstitial opens as an activity started for result.
        IntentForResult ad = shadowOf(activity).getNextStartedActivityForResult();
        AppLauncher.drawFrame();
        // A frame alone sends no callback; the callback waits until the ad is closed.
        assertFalse(callbackSent("nativeOnAsyncCallback 7 level_end "));

        closeAd(activity, ad);
        AppLauncher.drawFrame();
        assertTrue(callbackSent("nativeOnAsyncCallback 7 level_end "));
    }

    @Test
    public void anInterstitialNotPrecachedCallsBackAtOnceAndHearsNoLaterAd() throws Exception {
        NinJumpActivity activity = AppLauncher.launch();
        // level_end counts as not precached, and every other tag counts as precached.
        BFSPlaceholderInterstitialAdActivityAddon ads = new BFSPlaceholderInterstitialAdActivityAddon(activity) {
            @Override
            public boolean isAdWithTagPrecached(String tag) {
                return !tag.equals("level_end");
            }
        };
        // registerAddon is not public, so reflection adds this addon to the running activity. The
        // results below show that it answers the following requests.
        Method register = BFSActivity.class.getDeclaredMethod("registerAddon", BFSActivityAddon.class);
        register.setAccessible(true);
        register.invoke(activity, ads);
        BridgeDelegate.showInterstitialAdForTag("8", "level_end");
        AppLauncher.drawFrame();
        // The callback for id 8 arrives with the next frame, without any ad being closed.
        assertTrue(callbackSent("nativeOnAsyncCallback 8 level_end "));

        BridgeDelegate.showInterstitialAdForTag("9", "menu");
        closeAd(activity, shadowOf(activity).getNextStartedActivityForResult());
        AppLauncher.drawFrame();
        assertTrue(callbackSent("nativeOnAsyncCallback 9 menu "));
        // The later menu ad calls back with its own id 9, and nothing pairs the old id 8 with the
        // new tag.
        assertFalse(callbackSent("nativeOnAsyncCallback 8 menu "));
    }

    @Test
    public void startupInterstitialOnTheThirdLaunchThenTheGameStarts() {
        // With the stored launch count at 3, setup shows the placeholder interstitial at startup.
        setLaunchCount(3);
        ActivityController<NinJumpActivity> controller = Robolectric.buildActivity(NinJumpActivity.class).setup();
        NinJumpActivity activity = controller.get();
        IntentForResult ad = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BFSPlaceholderInterstitialActivity.class.getName(), ad.intent.getComponent().getClassName());
        // While the ad is up, the layout holds an ImageView rather than the engine view.
        assertTrue(layout(activity).getChildAt(0) instanceof ImageView);

        // Pausing before the result and resuming after follows what Android does around a
        // returning activity. Only then is the engine view the layout's single child.
        controller.pause();
        closeAd(activity, ad);
        controller.resume();
        assertTrue(layout(activity).getChildAt(0) instanceof BFSGLEngineView);
        assertEquals(1, layout(activity).getChildCount());
    }

    @Test
    public void noStartupInterstitialOnceAdsAreBoughtOut() {
        // The buyout restored on this first launch carries over to the launch built below.
        NinJumpActivity first = Robolectric.buildActivity(NinJumpActivity.class).setup().get();
        ((BFSAdBuyoutActivityAddon) first.getAddonByName(BFSAdBuyoutActivityAddon.NAME)).restoreAdBuyout();
        setLaunchCount(3);

        NinJumpActivity activity = Robolectric.buildActivity(NinJumpActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A bought-out launch registers no interstitial addon and no banner addon.
        assertNull(activity.getFirstAddonWithType(AddonType.InterstitialAds));
        assertNull(activity.getFirstAddonWithType(AddonType.BannerAds));
        // Idling the main looper for 4 seconds runs the delayed work after which the engine view
        // is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(layout(activity).getChildAt(0) instanceof BFSGLEngineView);
    }

    /** Shows the placeholder ad as Android would, closes it and hands its result back. */
    private static void closeAd(Activity opener, IntentForResult ad) {
        // Builds the placeholder activity from the intent that the opener started.
        Activity shown = Robolectric.buildActivity(BFSPlaceholderInterstitialActivity.class, ad.intent).setup().get();
        views(shown, "Close").get(0).performClick();
        assertTrue(shown.isFinishing());
        // Hands the shown activity's result code and intent back to the opener, as if the ad had
        // returned.
        shadowOf(opener).receiveResult(ad.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
    }

    private static ArrayList<View> views(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static ViewGroup layout(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Matches a whole logged line, trailing space included.
     */
    private static boolean callbackSent(String line) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
            if (item.msg.equals(line)) {
                return true;
            }
        }
        return false;
    }

    private static void setLaunchCount(int count) {
        // commit writes synchronously, so the count is stored before the next activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.eltanix.android.engine.BFSEngineApplication.PREFS", 0)
                .edit().putInt("pref_launch_count", count).commit();
    }
}
