/*
 * Wraps android.util.Log at the debug, error, info, verbose and warning levels, each with and
 * without a Throwable. Each call logs only when both the compile-time BuildConfig.DEBUG and the
 * mutable LOG_ENABLED switch are true. When DEBUG is false, nothing is logged whatever setEnabled
 * is given.
 */
package com.eltanix.android.debug;

import android.util.Log;

public class BFSDebug {

    /**
     * Starts equal to BuildConfig.DEBUG. It is public and non-final, so setEnabled or direct
     * assignment can silence logging at runtime.
     */
    public static boolean LOG_ENABLED = BuildConfig.DEBUG;

    public static final void d(String tag, String msg) {

        if (BuildConfig.DEBUG && LOG_ENABLED) Log.d(tag, msg);

    }

    public static final void d(String tag, String msg, Throwable tr) {

        if (BuildConfig.DEBUG && LOG_ENABLED) Log.d(tag, msg, tr);

    }

    public static final void e(String tag, String msg) {

        if (BuildConfig.DEBUG && LOG_ENABLED) Log.e(tag, msg);

    }

    public static final void e(String tag, String msg, Throwable tr) {

        if (BuildConfig.DEBUG && LOG_ENABLED) Log.e(tag, msg, tr);

    }

    public static final void i(String tag, String msg) {

        if (BuildConfig.DEBUG && LOG_ENABLED) Log.i(tag, msg);

    }

    public static final void i(String tag, String msg, Throwable tr) {

        if (BuildConfig.DEBUG && LOG_ENABLED) Log.i(tag, msg, tr);

    }

    public static final void setEnabled(boolean enabled) {

        // Turning this on cannot enable logging while BuildConfig.DEBUG is false.
        LOG_ENABLED = enabled;

    }

    public static final void v(String tag, String msg) {

        if (BuildConfig.DEBUG && LOG_ENABLED) Log.v(tag, msg);

    }

    public static final void v(String tag, String msg, Throwable tr) {

        if (BuildConfig.DEBUG && LOG_ENABLED) Log.v(tag, msg, tr);

    }

    public static final void w(String tag, String msg) {

        if (BuildConfig.DEBUG && LOG_ENABLED) Log.w(tag, msg);

    }

    public static final void w(String tag, String msg, Throwable tr) {

        if (BuildConfig.DEBUG && LOG_ENABLED) Log.w(tag, msg, tr);

    }
}
