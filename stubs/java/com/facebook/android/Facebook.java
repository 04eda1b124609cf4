/*
 * Stand-in for the old Facebook Android SDK's Facebook client. No sign-in service is reached:
 * a login completes with a session (access token and expiry) for the application id, and the
 * "feed" dialog completes and reports the fields it was given to the log (tag "facebook").
 * Dialogs complete later, on the main thread, as the real dialogs do.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.TreeSet;

public class Facebook {
    /** Lifetime of a session from a login, in milliseconds. */
    private static final long SESSION_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private final String m_appId;
    private String m_accessToken = null;
    private long m_accessExpires = 0;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    /**
     * A null or empty application id is accepted here and only reported when authorize runs,
     * later, as a DialogError through onError; the SDK's own constructor throws
     * IllegalArgumentException when the id is null.
     */
    public Facebook(String appId) {
        m_appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        if (m_appId == null || m_appId.length() == 0) {
            complete(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new DialogError("No application id"));
                }
            });
            return;
        }
        Log.i("facebook", "authorize " + m_appId + " " + String.join(",", permissions));
        complete(new Runnable() {
            @Override
            public void run() {
                m_accessToken = m_appId + "|" + Long.toHexString(System.nanoTime());
                m_accessExpires = System.currentTimeMillis() + SESSION_LIFETIME;
                Bundle values = new Bundle();
                values.putString("access_token", m_accessToken);
                values.putString("expires_in", Long.toString(SESSION_LIFETIME / 1000));
                listener.onComplete(values);
            }
        });
    }

    /** The login here starts no activity, so no activity result belongs to it. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Context context, final String action, Bundle parameters, final DialogListener listener) {
        // Only the "feed" dialog is answered here; any other action gets onFacebookError, whereas
        // the SDK opens a web dialog for whatever action it is given.
        if (!"feed".equals(action)) {
            complete(new Runnable() {
                @Override
                public void run() {
                    listener.onFacebookError(new FacebookError("Unknown dialog " + action));
                }
            });
            return;
        }
        StringBuilder line = new StringBuilder("dialog feed");
        for (String key : new TreeSet<String>(parameters.keySet())) {
            line.append(' ').append(key).append('=').append(parameters.getString(key));
        }
        Log.i("facebook", line.toString());
        final Bundle values = new Bundle();
        values.putString("post_id", m_appId + "_" + Long.toHexString(System.nanoTime()));
        complete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    public boolean isSessionValid() {
        return m_accessToken != null && (m_accessExpires == 0 || System.currentTimeMillis() < m_accessExpires);
    }

    public String getAccessToken() {
        return m_accessToken;
    }

    public void setAccessToken(String token) {
        m_accessToken = token;
    }

    public long getAccessExpires() {
        return m_accessExpires;
    }

    public void setAccessExpires(long time) {
        m_accessExpires = time;
    }

    private static void complete(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
