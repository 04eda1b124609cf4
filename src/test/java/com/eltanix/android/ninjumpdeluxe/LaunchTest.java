/*
 * Checks that a launch ends at a running game, and that a second launch in the same test still
 * works after the game has exited itself. The first test looks at the application, the third-party
 * registry, the first native log line and the view tree. The second test closes the finished
 * activity with AppLauncher.closeFinishedGame, launches again, and expects nativeResume as the
 * game's last log line and the email bridge still answering.
 */
package com.eltanix.android.ninjumpdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eltanix.android.engine.app.BFSEngineApplication;
import com.eltanix.android.engine.app.BFSRuntimeStore;
import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.engine.opengl.BFSGLEngineView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchReachesTheRunningGame() {
        NinJumpActivity activity = AppLauncher.launch();

        BFSEngineApplication app = (BFSEngineApplication) BFSRuntimeStore.getMainApplicationInstance();
        assertTrue(app instanceof NinJumpApplication);
        // After a single launch, the run count is 1.
        assertEquals(1, app.getRunCount());
        assertEquals("NinJump Deluxe", BFSThirdPartyRegistry.getInstance().query("platform.value", "application_name"));
        assertNotNull(AppLauncher.engine());
        // The first game log line carries the size AppLauncher gave the surface, 800 by 480.
        assertEquals("nativeCreate 800 480", ShadowLog.getLogsForTag("game").get(0).msg);

        // The activity's root layout sits under the content frame. Its first child must be the GL
        // view, and no child may be an ImageView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof BFSGLEngineView);
        for (int i = 0; i < layout.getChildCount(); i++) {
            assertFalse(layout.getChildAt(i) instanceof ImageView);
        }
        assertNotNull(activity.getAddonByName("BFSTwitterAddon"));
    }

    @Test
    public void gameStartedAgainAfterItsOwnExitServesTheGameReadyAddons() {
        NinJumpActivity first = AppLauncher.launch();
        BridgeDelegate.shouldExit();
        assertTrue(first.isFinishing());
        // Only the activity ends here; the Application and the engine stay for the next launch.
        AppLauncher.closeFinishedGame();

        NinJumpActivity again = AppLauncher.launch();
        List<ShadowLog.LogItem> game = ShadowLog.getLogsForTag("game");
        assertEquals("nativeResume", game.get(game.size() - 1).msg);

        // A null subject and body are accepted. The chooser shows that the email addon serves the
        // new activity too.
        BridgeDelegate.sendEmail(null, null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(again).getNextStartedActivity().getAction());
    }
}
