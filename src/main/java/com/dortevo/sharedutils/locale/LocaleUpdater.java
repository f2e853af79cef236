/*
 * Turns the preferred language of GlobalPreferences into a Locale. The answer is cached in a
 * static (sSaved) for the whole process; clearCache drops it after the preference changes.
 */
package com.dortevo.sharedutils.locale;

import android.content.Context;

import com.dortevo.sharedutils.prefs.GlobalPreferences;

import java.util.Locale;

public final class LocaleUpdater {
    private static Locale sSaved;

    private LocaleUpdater() {
    }

    /** The chosen language ("pt_BR" and "pt-BR" alike), or the device's default when none is set. */
    public static synchronized Locale getSavedLocale(Context context) {
        if (sSaved == null) {
            String language = GlobalPreferences.instance(context).getPreferredLanguage();
            sSaved = language == null || language.isEmpty()
                    ? Locale.getDefault() : Locale.forLanguageTag(language.replace('_', '-'));
        }
        return sSaved;
    }

    public static synchronized void clearCache() {
        sSaved = null;
    }
}
