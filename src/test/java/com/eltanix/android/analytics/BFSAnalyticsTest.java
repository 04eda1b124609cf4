package com.eltanix.android.analytics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.eltanix.android.ninjumpdeluxe.AppLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BFSAnalyticsTest {

    private static class Recorder extends BFSAnalyticsProvider {
        final List<String> calls = new ArrayList<>();

        protected void doStartSession(Context context) { calls.add("start"); }
        protected void doEndSession(Context context) { calls.add("end"); }
        protected void doSendEvent(String name, Map<String, String> params) {
            calls.add(name + " " + (params == null ? null : new TreeMap<>(params)));
        }
    }

    @Test
    public void theGameActivityStartsTheSessionAndSendsSessionStart() {
        Recorder recorder = new Recorder();
        BFSAnalytics.setProvider(recorder);
        AppLauncher.launch();

        assertEquals("start", recorder.calls.get(0));
        assertTrue(recorder.calls.toString(), recorder.calls.contains("SESSION_START {BRAND=" + Build.BRAND
                + ", MODEL=" + Build.MODEL + ", OSVER=" + Build.VERSION.RELEASE + ", SOURCE=null}"));
    }

    @Test
    public void eventsWaitForTheSessionAndAreThenSentInOrder() {
        Recorder recorder = new Recorder();
        BFSAnalytics.setProvider(recorder);
        BFSAnalytics.newEvent("A").addParameter("k", "1").send();
        BFSAnalytics.newEvent("B").send();
        assertEquals(asList(), recorder.calls);

        BFSAnalytics.onSessionStart(RuntimeEnvironment.getApplication());
        BFSAnalytics.newEvent("C").send();
        assertEquals(asList("start", "A {k=1}", "B null", "C null"), recorder.calls);
    }

    @Test
    public void logCatProviderLogsNameAndParameters() {
        BFSAnalytics.setProvider(new BFSLogCatAnalyticsProvider());
        BFSAnalytics.onSessionStart(RuntimeEnvironment.getApplication());
        BFSAnalytics.newEvent("BUY").addParameter("PRODUCT_ID", "coins").send();
        BFSAnalytics.newEvent("QUIT").send();

        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("analytics");
        assertEquals("BUY {(PRODUCT_ID,coins)}", lines.get(0).msg);
        assertEquals("QUIT", lines.get(1).msg);
    }
}
