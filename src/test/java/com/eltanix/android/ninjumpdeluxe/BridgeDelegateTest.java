/*
 * Checks the engine-facing BridgeDelegate calls against a running app. Each test launches through
 * AppLauncher, calls a static BridgeDelegate method, then inspects what Robolectric recorded:
 * started intents, shown dialogs and the log. Text from the engine arrives as UTF-32LE bytes, so
 * utf32 encodes test input that way. sentEmail and rateYes pull the intent out of the last started
 * activity and fail the test when its action or flags differ from the expected ones.
 */
package com.eltanix.android.ninjumpdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eltanix.android.amazoniap.BFSAmazonIAPActivityAddon;
import com.eltanix.android.androidiab.BFSAndroidIABActivityAddon;
import com.eltanix.android.data.BFSSimpleSecureDataStore;
import com.eltanix.android.email.BFSEmailActivityAddon;
import com.eltanix.android.legal.BFSBackflipLegalActivity;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The engine's bridge calls for game ready, email, legal page, ratings, exit and the purchase
 * user id, through the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeDelegateTest {

    /**
     * The expected store pages for this package. {URL} becomes the Google page by default and the
     * Amazon page with the amazon storefront.
     */
    private static final String GOOGLE_URL = "https://play.google.com/store/apps/details?id=com.eltanix.android.ninjumpdeluxe";
    private static final String AMAZON_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.eltanix.android.ninjumpdeluxe";

    private static byte[] utf32(String s) {
        // Little-endian UTF-32 with no byte order mark gives four bytes per code point; for
        // example, "A" becomes 41 00 00 00.
        return s.getBytes(Charset.forName("UTF-32LE"));
    }

    /** The ACTION_SEND intent inside the chooser the activity started last. */
    private static Intent sentEmail(NinJumpActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        // If nothing was started, the next line fails with NullPointerException.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email itself travels as the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Clicks the ratings dialog's yes button and returns the store page it opened. */
    private static Intent rateYes(NinJumpActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Walks the dialog's own layout: the first child of the content frame holds the buttons,
        // and its child at index 1 is clicked as yes. Reordering the dialog's views breaks this
        // lookup.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page must be opened in a new task.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return store;
    }

    @Test
    public void gameReadyRegistersAddonsAndGoogleStoreWithPrices() {
        NinJumpActivity activity = AppLauncher.launch();

        // Each name is looked up as a string; a missing addon fails with that name as the message.
        for (String name : new String[] {"BFSEmailApplicationAddon", "BFSFacebookAddon", "BFSTwitterAddon", "BFSPapayaAddon"}) {
            assertTrue(name, activity.getAddonByName(name) != null);
        }
        // With the default storefront, the Google billing addon is present and the Amazon one is
        // absent.
        assertTrue(activity.getAddonByName(BFSAndroidIABActivityAddon.NAME) instanceof BFSAndroidIABActivityAddon);
        assertNull(activity.getAddonByName(BFSAmazonIAPActivityAddon.NAME));

        // A known product gives its price, and an unknown one gives the empty string, not null.
        assertEquals("$1.99", BridgeDelegate.getPriceForProduct("coins"));
        assertEquals("", BridgeDelegate.getPriceForProduct("no_such_product"));
    }

    @Test
    public void amazonStorefrontUsesAmazonStoreAddonAndPages() throws Exception {
        // Set before launch, so the app starts as an amazon build.
        AppLauncher.useStorefront("amazon");
        NinJumpActivity activity = AppLauncher.launch();

        assertTrue(activity.getAddonByName(BFSAmazonIAPActivityAddon.NAME) instanceof BFSAmazonIAPActivityAddon);
        assertNull(activity.getAddonByName(BFSAndroidIABActivityAddon.NAME));

        // A subject that is not sent becomes empty; the body's URL is the Amazon page.
        BridgeDelegate.sendEmail(null, utf32("{URL}"));
        Intent email = sentEmail(activity);
        assertEquals("", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Compared after trim, so whitespace around the URL in the sent body does not matter.
        assertEquals(AMAZON_URL, email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

        // The 21st request is the first to prompt, as the ratings test shows, so rateYes has a
        // dialog to click.
        for (int i = 0; i < 21; i++) {
            BridgeDelegate.showRatingsDialog();
        }
        // For Amazon, the rating page is built from the runtime package name.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName(), rateYes(activity).getDataString());
    }

    @Test
    public void sendEmailDecodesAndSubstitutesIntoHtmlChooser() {
        NinJumpActivity activity = AppLauncher.launch();

        // {PRODUCT}, {PLATFORM} and {URL} must all be replaced, and the star outside ASCII checks
        // the UTF-32 decoding.
        BridgeDelegate.sendEmail(utf32("Play {PRODUCT} on {PLATFORM} \u2605"), utf32("<b>Get it</b> at {URL}"));

        Intent email = sentEmail(activity);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // Bridge email goes out as HTML, while EXTRA_TEXT holds the rendered text: "<b>Get it</b>"
        // reads "Get it".
        assertEquals("text/html", email.getType());
        assertEquals("Play NinJump Deluxe on Android \u2605", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Get it at " + GOOGLE_URL, email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }

    @Test
    public void plainTextEmailKeepsItsBodyAsWritten() {
        NinJumpActivity activity = AppLauncher.launch();
        // Built directly and sent through the addon, not the bridge, to reach the plain text path.
        BFSEmailActivityAddon.Email email = new BFSEmailActivityAddon.Email();
        email.setPlainTextBody("Score: 12 <best>\nTry again");

        // The addon's sendEmail must report true.
        assertTrue(((BFSEmailActivityAddon) activity.getAddonByName(BFSEmailActivityAddon.NAME)).sendEmail(email));
        Intent sent = sentEmail(activity);
        assertEquals("text/plain", sent.getType());
        // Unlike the HTML body, the angle brackets and the newline are kept exactly as written,
        // and no trim is needed.
        assertEquals("Score: 12 <best>\nTry again", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void legalPageOpensWithProductListAndRawHtml() throws Exception {
        NinJumpActivity activity = AppLauncher.launch();

        BridgeDelegate.showLegalInformation();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BFSBackflipLegalActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<String> products = intent.getStringArrayListExtra(BFSBackflipLegalActivity.EXTRA_PRODUCT_LIST);
        // The list is ordered, and its last entry decides which section is revealed below.
        assertEquals(Arrays.asList("fmod", "twitter4j", "httpclient"), products);

        // The legal activity is built from the very intent the game started, as Android would.
        BFSBackflipLegalActivity legal = Robolectric.buildActivity(BFSBackflipLegalActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) legal.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView.LoadData loaded = shadowOf(web).getLastLoadData();
        // The page data must equal the raw resource decoded as UTF-8, read from the source tree
        // relative to the working directory.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/legal.html")), "UTF-8"), loaded.data);
        assertEquals("text/html", loaded.mimeType);

        // Once loaded, the last listed product's section is revealed.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        // The reveal is a second load whose URL carries script naming the httpclient element.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("getElementById('httpclient')"));
    }

    @Test
    public void ratingsPromptEvery20thRequestAtMostThreeTimes() {
        NinJumpActivity activity = AppLauncher.launch();

        List<Integer> prompts = new ArrayList<>();
        for (int request = 1; request <= 100; request++) {
            // Comparing the count of shown dialogs before and after each call tells which request
            // opened a prompt.
            int shown = ShadowDialog.getShownDialogs().size();
            BridgeDelegate.showRatingsDialog();
            if (ShadowDialog.getShownDialogs().size() > shown) {
                prompts.add(request);
            }
        }
        // Prompts come at 21, 41 and 61: after every further 20 requests, and none after the
        // third, although the loop runs to 100.
        assertEquals(Arrays.asList(21, 41, 61), prompts);

        // The third prompt is still the latest dialog, so yes is clicked on it. The default store
        // link uses the market scheme.
        assertEquals("market://details?id=" + activity.getPackageName(), rateYes(activity).getDataString());
    }

    @Test
    public void exitFinishesAndMoreGamesOnlyLogs() {
        NinJumpActivity activity = AppLauncher.launch();

        BridgeDelegate.showMoreGames();
        // showMoreGames starts no activity and only logs under the njdx tag.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("njdx").stream().anyMatch(l -> l.msg.contains("showMoreGames -- UNSUPPORTED")));

        BridgeDelegate.shouldExit();
        // shouldExit finishes the game activity, but nothing here pauses or destroys it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseUserIdDialogShowsStoredKey() {
        // The purchase addon's store, with the user key a server answer left there.
        BFSSimpleSecureDataStore store = new BFSSimpleSecureDataStore(RuntimeEnvironment.getApplication(), "__a13");
        store.writeString("__k34", "USER-KEY-42");
        // The key is written and closed before launch, so it is already in the store when the app
        // starts.
        store.close();
        AppLauncher.launch();

        BridgeDelegate.showPurchaseUserId();

        // The message is a fixed prefix, a blank line, then the stored key.
        assertEquals("This is your unique identifier: \n\nUSER-KEY-42", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
