/*
 * Keeps which home sections are switched on (SharedPreferences "browse_sections", on by default)
 * and tells the attached home screen to rebuild its sections. One instance per process; used on
 * the main thread.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.smartyoutubetv2.common.app.views.BrowseView;

public class BrowsePresenter {
    private static final String PREFS = "browse_sections";
    private static BrowsePresenter sInstance;
    private final SharedPreferences mPrefs;
    private BrowseView mView;

    private BrowsePresenter(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized BrowsePresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new BrowsePresenter(context);
        }
        return sInstance;
    }

    public void setView(BrowseView view) {
        mView = view;
    }

    public boolean isSectionEnabled(int sectionId) {
        return mPrefs.getBoolean(key(sectionId), true);
    }

    /**
     * Stores the switch and rebuilds the home sections when it changed.
     */
    public void enableSection(int sectionId, boolean enable) {
        if (isSectionEnabled(sectionId) == enable) {
            return;
        }
        mPrefs.edit().putBoolean(key(sectionId), enable).apply();
        updateSections();
    }

    public void updateSections() {
        if (mView != null) {
            mView.updateSections();
        }
    }

    private static String key(int sectionId) {
        return "enabled_" + sectionId;
    }
}
