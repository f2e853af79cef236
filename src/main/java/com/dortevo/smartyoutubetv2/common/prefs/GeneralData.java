/*
 * General stored settings (SharedPreferences "general_data"): whether watch history is kept. One
 * instance per process; writes are applied at once and told to the listeners.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;

public class GeneralData extends DataChangeBase {
    private static final String PREFS = "general_data";
    private static final String HISTORY_SAVED = "history_saved";
    private static GeneralData sInstance;
    private final SharedPreferences mPrefs;

    private GeneralData(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized GeneralData instance(Context context) {
        if (sInstance == null) {
            sInstance = new GeneralData(context);
        }
        return sInstance;
    }

    public boolean isHistorySaved() {
        return mPrefs.getBoolean(HISTORY_SAVED, true);
    }

    public void setHistorySaved(boolean saved) {
        mPrefs.edit().putBoolean(HISTORY_SAVED, saved).apply();
        onDataChange();
    }
}
