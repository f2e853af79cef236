/*
 * The stored look of the main screens (SharedPreferences "main_ui_data"): the UI scale. One
 * instance per process; writes are applied at once and told to the listeners.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;

public class MainUIData extends DataChangeBase {
    private static final String PREFS = "main_ui_data";
    private static final String UI_SCALE = "ui_scale";
    private static MainUIData sInstance;
    private final SharedPreferences mPrefs;

    private MainUIData(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized MainUIData instance(Context context) {
        if (sInstance == null) {
            sInstance = new MainUIData(context);
        }
        return sInstance;
    }

    public float getUIScale() {
        return mPrefs.getFloat(UI_SCALE, 1.0f);
    }

    public void setUIScale(float scale) {
        mPrefs.edit().putFloat(UI_SCALE, scale).apply();
        onDataChange();
    }
}
