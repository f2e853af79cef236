/*
 * The home sections the app knows and the order the user gave them (SharedPreferences
 * "sidebar_data", a comma-separated list of section ids). Whether a section is shown is the
 * switch BrowsePresenter keeps, so pinning reads it from there. One instance per process over the
 * application context; writes are applied at once and told to the listeners.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;
import com.dortevo.smartyoutubetv2.common.prefs.common.DataChangeBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SidebarService extends DataChangeBase {
    private static final String PREFS = "sidebar_data";
    private static final String SECTION_ORDER = "section_order";
    /**
     * Every section id the app's screens use (the nav slots, the Library tiles and the Explore
     * list), in their default order. A section is titled by its own id, so the title key equals
     * the section id.
     */
    private static final int[] SECTIONS = {0, 3, 4, 8, 11, 12, 14, 15, 16, 20, 21, 22, 200};
    private static SidebarService sInstance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private SidebarService(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized SidebarService instance(Context context) {
        if (sInstance == null) {
            sInstance = new SidebarService(context);
        }
        return sInstance;
    }

    /**
     * Title key to section id for every known section, in the default order.
     */
    public Map<Integer, Integer> getDefaultSections() {
        Map<Integer, Integer> sections = new LinkedHashMap<>();
        for (int section : SECTIONS) {
            sections.put(section, section);
        }
        return Collections.unmodifiableMap(sections);
    }

    /**
     * The given sections in the stored order. A section that was never placed is left out, so the
     * caller decides where the new ones go.
     */
    public List<Integer> getSectionOrder(List<Integer> sectionIds) {
        List<Integer> order = new ArrayList<>();
        for (int section : storedOrder()) {
            if (sectionIds.contains(section)) {
                order.add(section);
            }
        }
        return order;
    }

    /**
     * Stores the order of the given sections; unknown ids and repeats are dropped.
     */
    public void setSectionOrder(List<Integer> sectionIds) {
        List<String> order = new ArrayList<>();
        for (Integer section : sectionIds) {
            if (section != null && isKnown(section) && !order.contains(String.valueOf(section))) {
                order.add(String.valueOf(section));
            }
        }
        mPrefs.edit().putString(SECTION_ORDER, TextUtils.join(",", order)).apply();
        onDataChange();
    }

    /**
     * Whether the section is a known one that is switched on.
     */
    public boolean isSectionPinned(int sectionId) {
        return isKnown(sectionId) && BrowsePresenter.instance(mContext).isSectionEnabled(sectionId);
    }

    private List<Integer> storedOrder() {
        List<Integer> order = new ArrayList<>();
        for (String token : mPrefs.getString(SECTION_ORDER, "").split(",")) {
            try {
                int section = Integer.parseInt(token.trim());
                if (isKnown(section) && !order.contains(section)) {
                    order.add(section);
                }
            } catch (NumberFormatException e) {
                // an empty or damaged entry places nothing
            }
        }
        return order;
    }

    private static boolean isKnown(int sectionId) {
        for (int section : SECTIONS) {
            if (section == sectionId) {
                return true;
            }
        }
        return false;
    }
}
