/*
 * Persists a splash style choice and plays it once per process as a full-screen overlay on an
 * activity's decor view. play reads the style through prefs and maps it to an animated drawable
 * via drawable. It then adds an opaque ImageView above the content, starts the drawable and
 * schedules a fade that removes the view when done. The window's decor view must already exist
 * when play is called, since the overlay is added straight to it.
 */
package com.valvitra.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * The launch splash: an animated vector shown over the decor view, then faded out.
 */
public final class LaunchSplash {

    private static final String PREFS = "launch_splash";
    private static final String STYLE = "style";

    /** No splash. */
    public static final int OFF = 0;
    /** Default style. */
    public static final int GLASS_TILE = 1;
    public static final int GLASS_SHADOW = 2;
    public static final int TRACE = 3;
    public static final int PILL = 4;
    public static final int RIPPLE = 5;

    /**
     * The fade starts 480 ms after play and lasts 180 ms, so the overlay is gone about 660 ms
     * after the call.
     */
    private static final long PLAY_MS = 480;
    private static final long FADE_MS = 180;

    /** Per-process latch: the splash plays only on the first call. */
    private static boolean sPlayed;

    private LaunchSplash() {}

    public static int style(Context context) {
        return prefs(context).getInt(STYLE, GLASS_TILE);
    }

    public static void setStyle(Context context, int style) {
        prefs(context).edit().putInt(STYLE, style).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context makes every caller read the same file, whatever
        // context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Unknown stored values, including any outside 0 to 5, fall back to the glass drawable; OFF
     * never reaches here because play returns first.
     */
    private static int drawable(int style) {
        switch (style) {
            case GLASS_SHADOW: return R.drawable.avd_splash_shadow;
            case TRACE: return R.drawable.avd_splash_trace;
            case PILL: return R.drawable.avd_splash_pill;
            case RIPPLE: return R.drawable.avd_splash_ripple;
            default: return R.drawable.avd_splash_glass;
        }
    }

    /**
     * Plays the chosen splash once over {@code activity}'s decor view, then fades
     * it out. With the splash OFF (or on repeat calls) nothing is added.
     */
    public static void play(Activity activity) {
        if (sPlayed) return;
        // The latch is set before the OFF check, so choosing a style later in the same process
        // never triggers a replay.
        sPlayed = true;
        int style = style(activity);
        if (style == OFF) return;

        ImageView splash = new ImageView(activity);
        // The opaque background hides the content until the fade begins.
        splash.setBackgroundColor(ContextCompat.getColor(activity, R.color.mobile_color_background));
        splash.setScaleType(ImageView.ScaleType.CENTER);
        splash.setImageResource(drawable(style));
        // Being clickable, the overlay consumes taps, so the content underneath cannot be touched
        // while it is visible.
        splash.setClickable(true);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(splash,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ((Animatable) splash.getDrawable()).start();
        // Hold briefly, then fade the whole overlay out and remove it.
        splash.animate()
                .alpha(0f)
                .setStartDelay(PLAY_MS)
                .setDuration(FADE_MS)
                .setInterpolator(Motion.STANDARD)
                .withEndAction(() -> ((ViewGroup) splash.getParent()).removeView(splash));
    }
}
