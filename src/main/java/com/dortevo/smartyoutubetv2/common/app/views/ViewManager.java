/*
 * Knows which activity shows which view and which activity a screen returns to, as each screen
 * registers itself, and starts the activity for a view when a presenter asks. One instance per
 * process; the maps are synchronized.
 */
package com.dortevo.smartyoutubetv2.common.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ViewManager {
    private static ViewManager sInstance;
    private final Context mContext;
    private final Map<Class<?>, Class<?>> mViewMapping = new HashMap<>();
    private final Map<Class<?>, Class<?>> mParentMapping = new HashMap<>();

    private ViewManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ViewManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new ViewManager(context);
        }
        return sInstance;
    }

    /**
     * The view is shown by the activity; back from that activity leads to the parent (null for none).
     */
    public synchronized void register(Class<?> viewClass, Class<?> activityClass, Class<?> parentActivityClass) {
        mViewMapping.put(viewClass, activityClass);
        if (parentActivityClass != null) {
            mParentMapping.put(activityClass, parentActivityClass);
        }
    }

    public synchronized Class<?> getActivity(Class<?> viewClass) {
        return mViewMapping.get(viewClass);
    }

    public synchronized Class<?> getParent(Class<?> activityClass) {
        return mParentMapping.get(activityClass);
    }

    /**
     * Starts the activity registered for the view, with the extras; false when none is registered.
     */
    public boolean startView(Context context, Class<?> viewClass, Bundle extras) {
        Class<?> activity = getActivity(viewClass);
        if (activity == null) {
            return false;
        }
        Context from = context != null ? context : mContext;
        Intent intent = new Intent(from, activity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        from.startActivity(intent);
        return true;
    }
}
