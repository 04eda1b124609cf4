package com.eltanix.android.debug;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
