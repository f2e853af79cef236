/*
 * Wraps a context in a configuration with the given locale, so resources read through it come in
 * that language. Stateless; each call builds a new configuration context.
 */
package com.dortevo.sharedutils.locale;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

public final class LocaleContextWrapper extends ContextWrapper {
    private LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        if (locale == null) {
            return new LocaleContextWrapper(context);
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return new LocaleContextWrapper(context.createConfigurationContext(config));
    }
}
