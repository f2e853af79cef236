/*
 * Small stateless helpers shared by the app: device checks, text tests and the packing of a
 * preference blob, whose fields are joined by DELIM (a null field is stored as an empty one).
 */
package com.dortevo.sharedutils.helpers;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

public final class Helpers {
    /** Field separator of a preference blob. */
    private static final String DELIM = "|";

    private Helpers() {
    }

    /** True on a TV: the UI mode says so, or the device declares leanback. */
    public static boolean isAndroidTV(Context context) {
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isPictureInPictureSupported(Context context) {
        return Build.VERSION.SDK_INT >= 24
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /** A whole number that fits an int, with an optional minus sign. */
    public static boolean isInteger(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean endsWithAny(String text, String... suffixes) {
        if (text == null) {
            return false;
        }
        for (String suffix : suffixes) {
            if (suffix != null && text.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /** Splits a blob into its fields; an empty or null blob has none. */
    public static String[] splitData(String data) {
        if (data == null || data.isEmpty()) {
            return new String[0];
        }
        return data.split("\\" + DELIM, -1);
    }

    /** Joins fields into a blob; null fields become empty ones. */
    public static String mergeData(Object... fields) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                out.append(DELIM);
            }
            if (fields[i] != null) {
                out.append(fields[i]);
            }
        }
        return out.toString();
    }

    /** The field at index, or null when the array is null, too short or the field empty. */
    public static String parseStr(String[] fields, int index) {
        if (fields == null || index < 0 || index >= fields.length) {
            return null;
        }
        String field = fields[index];
        return field == null || field.isEmpty() ? null : field;
    }
}
