/*
 * Drives the game's tweet flow against the API started once for the class, with twitter4j pointed
 * at its port. tweetFromGame launches the game, asks the bridge to tweet, and builds
 * BFSTweetActivity from the intent the game started. Without a saved session, the activity loads
 * an authorization page whose PIN comes back through the page's JavaScript prompt; with a session,
 * the tweet sheet shows at once. Network work runs on other threads, so waitFor polls while
 * running the main looper.
 */
package com.eltanix.android.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.eltanix.android.ninjumpdeluxe.AppLauncher;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;
import com.eltanix.android.twitter.stub.BFSTwitterApiStandIn;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BFSTweetActivityTest {
    /**
     * Shared by every test in the class. Statuses it received persist between tests, so each test
     * compares counts taken before it posts.
     */
    private static BFSTwitterApiStandIn s_api;

    /** twitter4j reads its configuration once, so the stand-in keeps one port for the class. */
    @BeforeClass
    public static void startApi() throws Exception {
        s_api = BFSTwitterApiStandIn.start(0);
        BFSTwitterApiStandIn.pointTwitter4jAt(s_api.getPort());
    }

    @AfterClass
    public static void stopApi() {
        s_api.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until work from another thread has done what it should, 5 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s limit. A timeout returns quietly, so each call is
        // followed by its own assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // The sleep lets the other thread progress; idle then runs what it posted to the main
            // looper.
            Thread.sleep(10);
            idle();
        }
    }

    /** Starts the game, optionally with a saved session the API never gave out, and asks it to tweet. */
    private static BFSTweetActivity tweetFromGame(boolean savedSession) throws Exception {
        NinJumpActivity game = AppLauncher.launch();
        if (savedSession) {
            // Puts a token into the session preferences, so the activity skips authorization and
            // shows the sheet.
            game.getSharedPreferences("twitter-session", Context.MODE_PRIVATE).edit()
                    .putString("access_token", "7-revoked").putString("token_secret", "s").commit();
        }
        // The tweet text reaches the bridge as UTF-32LE bytes, with placeholders still in it.
        BridgeDelegate.postToTwitter("Playing {PRODUCT} on {PLATFORM} {URL}".getBytes("UTF-32LE"));
        idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(BFSTweetActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BFSTweetActivity.class, intent).setup().get();
    }

    private static void tweet(BFSTweetActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.twitter_text)).setText(text);
        // doTweet is called with a null view after the text field is set, standing in for the
        // button press.
        activity.doTweet(null);
    }

    @Test
    public void pinFromAuthorizationPageLeadsToTweetSheetAndPosts() throws Exception {
        BFSTweetActivity activity = tweetFromGame(false);
        WebView web = activity.findViewById(R.id.twitter_webview);
        // The request token is fetched off the main thread; the page follows on it.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The loaded URL is opened over HTTP to read the page the activity would show.
        String url = shadowOf(web).getLastLoadedUrl();
        String page;
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the whole stream one token.
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The PIN is the text of the code element after the element with id oauth_pin; DOTALL lets
        // .*? span line breaks.
        Matcher pin = Pattern.compile("id=\"oauth_pin\".*?<code>(.*?)</code>", Pattern.DOTALL).matcher(page);
        assertTrue(page, pin.find());

        // Plays the page handing back the PIN through a prompt whose message is bfstweet and whose
        // default value is the PIN.
        shadowOf(web).getWebChromeClient().onJsPrompt(web, url, "bfstweet", pin.group(1),
                ShadowJsPromptResult.newInstance());
        // The PIN is exchanged for the token off the main thread; the sheet follows on it.
        View sheet = activity.findViewById(R.id.twitter_tweetsheet);
        waitFor(() -> sheet.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        // The PIN exchange saved a non-empty access token.
        assertTrue(activity.getSharedPreferences("twitter-session", Context.MODE_PRIVATE)
                .getString("access_token", "").length() > 0);
        // The placeholders are filled with the product name, the platform and the Google store
        // page.
        String text = "Playing NinJump Deluxe on Android "
                + "https://play.google.com/store/apps/details?id=com.eltanix.android.ninjumpdeluxe";
        assertEquals(text, ((TextView) activity.findViewById(R.id.twitter_text)).getText().toString());

        // Taking the count first keeps the check independent of posts from earlier tests.
        int posted = s_api.getStatuses().size();
        activity.doTweet(null);
        // A successful post finishes the activity and shows a toast.
        waitFor(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals("Tweet posted.", ShadowToast.getTextOfLatestToast());
        assertEquals(text, s_api.getStatuses().get(posted));
    }

    @Test
    public void savedSessionShowsSheetWhichRefusesEmptyLongAndRejectedTweets() throws Exception {
        BFSTweetActivity activity = tweetFromGame(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.twitter_tweetsheet).getVisibility());
        int posted = s_api.getStatuses().size();

        // The empty text is refused without waitFor, so that check is done on the main thread.
        tweet(activity, "");
        assertEquals("Unable to post empty tweet.", ShadowToast.getTextOfLatestToast());
        // 141 x characters, one over the limit: new char[n] is filled with zeros, and replace
        // turns each zero into x.
        tweet(activity, new String(new char[141]).replace('\0', 'x'));
        assertEquals("Tweet cannot exceed 140 characters.", ShadowToast.getTextOfLatestToast());

        // 140 characters pass the length rule; the API refuses the saved token, the sheet stays.
        tweet(activity, new String(new char[140]).replace('\0', 'x'));
        // The API's refusal comes back from another thread. showedToast searches every toast, not
        // only the latest.
        waitFor(() -> ShadowToast.showedToast("Unable to post new tweet."));
        assertTrue(ShadowToast.showedToast("Unable to post new tweet."));
        assertFalse(activity.isFinishing());
        // None of the three attempts stored a status.
        assertEquals(posted, s_api.getStatuses().size());
    }
}
