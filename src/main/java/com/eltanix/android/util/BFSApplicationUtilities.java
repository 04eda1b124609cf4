package com.eltanix.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Questions about the applications installed on the device.
 */
public class BFSApplicationUtilities {

    /**
     * Returns true when the package manager knows the given package.
     */
    public static boolean isApplicationInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
