/*
 * Christmas in the app: from 1 December to 6 January, while the user leaves it on, screens get
 * falling snow and a garland of lights along the top, bars get snow caps, and the notification
 * icon and the seek thumb get a festive look. The on/off choice is the "xmas" key of the
 * "meetube_app" preferences; the decorations hang on each window's decor view, tagged so a second
 * call never stacks another set. The date comes from sClock, the system clock unless replaced.
 */
package com.valvitra.mobile.joytube;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

import java.time.Clock;
import java.time.LocalDate;
import java.time.Month;
import java.util.function.BooleanSupplier;

/** The Christmas season's decorations. */
public final class JoytubeXmas {
    private static final String PREFS = "meetube_app";
    private static final String KEY = "xmas";
    /** Last day of the season in January (Epiphany). */
    private static final int LAST_JANUARY_DAY = 6;
    /** View tags that mark a window's decorations. */
    private static final String SNOW_TAG = "joytube_xmas_snow";
    private static final String GARLAND_TAG = "joytube_xmas_garland";
    /** Where today's date is read; replaceable so a season can be set. */
    static Clock sClock = Clock.systemDefaultZone();

    private JoytubeXmas() {}

    /** 1 December to 6 January, both included. */
    public static boolean isSeason() {
        LocalDate today = LocalDate.now(sClock);
        return today.getMonth() == Month.DECEMBER
                || (today.getMonth() == Month.JANUARY && today.getDayOfMonth() <= LAST_JANUARY_DAY);
    }

    /** In season and not turned off. */
    public static boolean isOn(Context context) {
        return isSeason() && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true);
    }

    public static void setOn(Context context, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply();
    }

    /**
     * Hangs the snow and the garland over the activity's window when Christmas is on, and takes
     * them down when it is not. While hidden reports true (e.g. a video plays full screen) they
     * fade out.
     */
    public static void decorate(Activity activity, BooleanSupplier hidden) {
        View decor = activity.getWindow().peekDecorView();
        if (!(decor instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) decor;
        View snow = root.findViewWithTag(SNOW_TAG);
        View garland = root.findViewWithTag(GARLAND_TAG);
        boolean on = isOn(activity);
        if (on && snow == null) {
            snow = new JoytubeSnowView(activity, hidden);
            snow.setTag(SNOW_TAG);
            root.addView(snow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (on && garland == null) {
            garland = new JoytubeGarlandView(activity, hidden);
            garland.setTag(GARLAND_TAG);
            root.addView(garland, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        if (!on) {
            if (snow != null) root.removeView(snow);
            if (garland != null) root.removeView(garland);
        }
    }

    /** Snow caps along the top edge of a bar, or none out of season. */
    public static void cap(View bar) {
        JoytubeSnowCap.attach(bar, isOn(bar.getContext()), null);
    }

    /** The small icon of the app's notifications. */
    public static int notificationIcon(Context context) {
        return isOn(context) ? R.drawable.joytube_xmas_notification : R.drawable.joytube_notification;
    }

    /** The default thumb of the seek bars. */
    public static Drawable seekThumb(Context context) {
        return ContextCompat.getDrawable(context,
                isOn(context) ? R.drawable.joytube_xmas_seek_thumb : R.drawable.joytube_seek_thumb);
    }
}
