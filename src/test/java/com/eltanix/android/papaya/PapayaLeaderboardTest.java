/*
 * Checks the Papaya leaderboard and achievement paths through the bridge. A score posted under a
 * board name is mapped to a Papaya board id and sent to the session, and its events reach the
 * engine once a frame is drawn. Results are read back from the log: logs gathers every message of
 * a tag in order, and setScores keeps the papaya lines that start with setScore.
 */
package com.eltanix.android.papaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltanix.android.ninjumpdeluxe.AppLauncher;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;
import com.papaya.social.PPYSession;
import com.papaya.social.PPYSocial;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PapayaLeaderboardTest {

    @Test
    public void postedScoreReachesTheBoardAndTheEngine() {
        AppLauncher.launch();
        BridgeDelegate.postScoreToLeaderboard("high_score", "12.9");
        // Events queued by the post reach the native engine only when a frame is drawn.
        AppLauncher.drawFrame();

        // The score text 12.9 is cut to 12, not rounded, and high_score maps to the phone board
        // id.
        assertEquals(12, PPYSession.getInstance().getScore("LB-HIGH-SCORE-PHONE"));
        List<String> events = logs("game");
        // The trailing space after 1 is part of the logged line.
        assertTrue(events.contains("nativeOnPlatformEvent papaya_change_account 1 "));
        assertTrue(events.contains("nativeOnPlatformEvent papaya_score_update LB-HIGH-SCORE-PHONE 12"));
    }

    @Test
    public void scoreTextIsTruncatedAndUnknownBoardOrTextIsIgnored() {
        AppLauncher.launch();
        // -3.7 is truncated toward zero to -3. The unknown board and the non-numeric text send
        // nothing, so exactly one setScore line is logged.
        BridgeDelegate.postScoreToLeaderboard("distance", "-3.7");
        BridgeDelegate.postScoreToLeaderboard("unknown", "5");
        BridgeDelegate.postScoreToLeaderboard("distance", "far");
        AppLauncher.drawFrame();

        assertEquals("[setScore LB-DISTANCE-PHONE -3]", setScores().toString());
    }

    @Test
    public void achievementCompletedIsReportedComplete() {
        // Called before launch, so achievement 42 is not complete when the addon starts.
        PPYSocial.holdAchievementForTest(42);
        BFSPapayaAddon papaya = (BFSPapayaAddon) AppLauncher.launch().getAddonByName(BFSPapayaAddon.NAME);
        assertFalse(papaya.isAchievementComplete(42));

        papaya.completeAchievement(42);
        // Completion is reported through the main looper, so the looper must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(papaya.isAchievementComplete(42));
    }

    private static List<String> setScores() {
        List<String> calls = new ArrayList<String>();
        for (String call : logs("papaya")) {
            if (call.startsWith("setScore")) {
                calls.add(call);
            }
        }
        return calls;
    }

    private static List<String> logs(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
