/*
 * Posts twice to Facebook through the bridge with a caption template, then checks the calls logged
 * under "facebook". The first post authorizes once with the publish_stream permission and then
 * opens the feed dialog; the second goes straight to the dialog. FEED shows the {PRODUCT},
 * {PLATFORM} and {URL} placeholders filled in, alongside the other dialog fields.
 */
package com.eltanix.android.facebook;

import static org.junit.Assert.assertEquals;

import com.eltanix.android.ninjumpdeluxe.AppLauncher;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookPostTest {

    private static final String FEED = "dialog feed caption=I jumped in NinJump Deluxe on Android:"
            + " https://play.google.com/store/apps/details?id=com.eltanix.android.ninjumpdeluxe description="
            + " link=http://www.example.com/ninjump message= name=NinJump Deluxe"
            + " picture=http://www.example.com/ninjump/icon.png";

    @Test
    public void postLogsInOnceThenPostsTheFeed() {
        AppLauncher.launch();
        // The bridge takes the caption as UTF-32LE bytes, four per character.
        byte[] caption = "I jumped in {PRODUCT} on {PLATFORM}: {URL}".getBytes(Charset.forName("UTF-32LE"));
        BridgeDelegate.postToFacebook(caption);
        AppLauncher.drawFrame();
        BridgeDelegate.postToFacebook(caption);
        AppLauncher.drawFrame();

        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("facebook")) {
            calls.add(item.msg);
        }
        assertEquals("[authorize 100000000000001 publish_stream, " + FEED + ", " + FEED + "]", calls.toString());
    }
}
