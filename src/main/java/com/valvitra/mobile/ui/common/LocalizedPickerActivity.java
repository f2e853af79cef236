/*
 * Wraps the base context in the saved locale before the activity attaches, so its resources and
 * strings resolve in that language.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.content.Context;

import com.dortevo.sharedutils.locale.LocaleContextWrapper;
import com.dortevo.sharedutils.locale.LocaleUpdater;

/**
 * Wraps the picker in the saved app locale.
 */
public abstract class LocalizedPickerActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        // Must happen here, before the superclass stores the base context; a later change would
        // not reach resources already created.
        super.attachBaseContext(LocaleContextWrapper.wrap(base, LocaleUpdater.getSavedLocale(base)));
    }
}
