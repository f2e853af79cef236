/*
 * Gives the language and country sent with API requests (hl and gl), taken from the device locale
 * at each call, so a locale change shows on the next request. Stateless singleton.
 */
package com.dortevo.googlecommon.common.locale;

import java.util.Locale;

public final class LocaleManager {
    private static final LocaleManager sInstance = new LocaleManager();

    private LocaleManager() {
    }

    public static LocaleManager instance() {
        return sInstance;
    }

    /**
     * Like "en" or "pt-BR"; null when the locale has no language.
     */
    public String getLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language.isEmpty()) {
            return null;
        }
        // YouTube knows regional variants only for a few languages; those carry the country.
        if (("pt".equals(language) || "zh".equals(language) || "fr".equals(language)) && !locale.getCountry().isEmpty()) {
            return language + "-" + locale.getCountry();
        }
        return language;
    }

    /**
     * The two-letter region code, or null when the locale has none.
     */
    public String getCountry() {
        String country = Locale.getDefault().getCountry();
        return country.isEmpty() ? null : country;
    }
}
