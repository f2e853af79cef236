/*
 * Stores a default preferred language in the global preferences on a run where none is stored yet,
 * then clears the locale cache so the new setting is read afresh.
 */
package com.valvitra.mobile.joytube;

import android.content.Context;

import com.dortevo.sharedutils.locale.LocaleUpdater;
import com.dortevo.sharedutils.prefs.GlobalPreferences;

/**
 * Language default for the upstream stack: French, set only while the preference is still
 * unwritten.
 */
public final class JoytubeLanguage {
    private static final String DEFAULT_LANGUAGE = "fr";

    private JoytubeLanguage() {
    }

    public static void applyDefault(Context context) {
        GlobalPreferences prefs = GlobalPreferences.instance(context);
        // Only a null value counts as unset, so any stored choice is never overwritten.
        if (prefs.getPreferredLanguage() == null) {
            prefs.setPreferredLanguage(DEFAULT_LANGUAGE);
            LocaleUpdater.clearCache();
        }
    }
}
