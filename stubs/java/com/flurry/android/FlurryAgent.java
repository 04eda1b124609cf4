/*
 * Stand-in for Flurry's analytics agent. No analytics server is reached: each session and event
 * it gets is reported to the log (tag "flurry").
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i("flurry", "onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i("flurry", "onEndSession");
    }

    public static void onEvent(String eventId) {
        Log.i("flurry", "onEvent " + eventId);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.i("flurry", "onEvent " + eventId + " " + new TreeMap<String, String>(parameters));
    }
}
