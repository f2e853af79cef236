/*
 * Reads the app's own package info. Stateless.
 */
package com.dortevo.sharedutils.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfoHelpers {
    private AppInfoHelpers() {
    }

    /** The manifest's versionName, or an empty string when the package can't be read. */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
