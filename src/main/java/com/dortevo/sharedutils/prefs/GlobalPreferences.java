/*
 * App-wide settings shared by the service stack and the app, in their own preferences file. One
 * instance per process (sInstance) over the application context; reads and writes go straight to
 * SharedPreferences, so every holder sees the same values.
 */
package com.dortevo.sharedutils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class GlobalPreferences {
    private static final String PREFS = "global_preferences";
    private static final String PREFERRED_LANGUAGE = "preferred_language";
    private static GlobalPreferences sInstance;
    private final SharedPreferences mPrefs;

    private GlobalPreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized GlobalPreferences instance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new GlobalPreferences(app != null ? app : context);
        }
        return sInstance;
    }

    /** The UI language as a tag like "fr" or "pt_BR"; null while none was ever chosen. */
    public String getPreferredLanguage() {
        return mPrefs.getString(PREFERRED_LANGUAGE, null);
    }

    public void setPreferredLanguage(String language) {
        mPrefs.edit().putString(PREFERRED_LANGUAGE, language).apply();
    }
}
