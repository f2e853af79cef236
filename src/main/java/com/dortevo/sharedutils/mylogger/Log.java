/*
 * The app's logger: the same calls as android.util.Log, each tag prefixed with the app's name so
 * one logcat filter shows them all. Stateless; safe from any thread.
 */
package com.dortevo.sharedutils.mylogger;

public final class Log {
    private static final String PREFIX = "Joytube.";

    private Log() {
    }

    public static void d(String tag, Object msg) {
        android.util.Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void i(String tag, Object msg) {
        android.util.Log.i(PREFIX + tag, String.valueOf(msg));
    }

    public static void w(String tag, Object msg) {
        android.util.Log.w(PREFIX + tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable error) {
        android.util.Log.w(PREFIX + tag, msg, error);
    }

    public static void e(String tag, Object msg) {
        android.util.Log.e(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable error) {
        android.util.Log.e(PREFIX + tag, msg, error);
    }
}
