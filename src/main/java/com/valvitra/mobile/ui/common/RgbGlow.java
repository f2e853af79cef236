/*
 * Draws two translucent radial lights as a background, coloured by the stored accent pair or, in
 * RGB mode, by a hue that a ValueAnimator moves once around the wheel per lap. One drawLights
 * routine paints both this view and a Drawable installed as the root content view's background,
 * translated so the band's lights line up with the view's own. Visibility changes install and
 * remove that background, and attach, focus and visibility all pass through syncCycle so the
 * animator runs only when it should. The RGB flag is cached in a static field shared by every
 * instance and backed by shared preferences.
 */
package com.valvitra.mobile.ui.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * A background glow made of two soft {@link RadialGradient} lights. By default they use the chosen
 * {@link Accent}'s start/end colour pair; with RGB mode on ({@link #isRgb}) they slowly cycle through
 * the colour wheel instead, while the view is shown and the window has focus.
 *
 * <p>While visible, the same lights are also painted into the band above the content (the content view's
 * top padding), optionally covered by the background colour ({@link #setBandCover}).
 */
public final class RgbGlow extends View {
    /**
     * Process-wide cache of the RGB flag: null until first read, then kept in step by setRgb.
     */
    private static Boolean sRgb;

    private static final String PREFS = "meetube_app";
    private static final String RGB_KEY = "you_glow_rgb";

    private static final long CYCLE_MS = 14000; // one full lap around the wheel
    /**
     * Peak alpha of a light's centre as a fraction of full: 0.36 × 255 rounds to 92.
     */
    private static final float PEAK = 0.36f;

    /** Gradient stops and the alpha falloff from each light's centre to its edge. */
    private static final float[] STOPS = {0f, 0.25f, 0.5f, 0.75f, 1f};
    /**
     * Multiplied by PEAK for each stop's alpha; for example, the middle stop gets 0.25 × 255 ×
     * 0.36, which rounds to 23.
     */
    private static final float[] FALLOFF = {1f, 0.56f, 0.25f, 0.06f, 0f};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Saturation 0.85 and value 1 stay fixed; drawLights rewrites only the hue slot for each
     * light.
     */
    private final float[] mHsv = {0, 0.85f, 1f};
    /**
     * Scratch array, overwritten on every light() call.
     */
    private final int[] mColors = new int[STOPS.length];
    /**
     * Matches the animator's 220 offset, so a fresh cycle starts at the same hue the still lights
     * show.
     */
    private float mHue = 220; // hue of the first light; the second one is 120° ahead
    private ValueAnimator mCycle;
    /**
     * Non-null only while this view is visible and the band background is installed.
     */
    private View mBandHost;
    private boolean mShown;
    // Opacity of the background-coloured cover over the band.
    private float mBandCover;

    private final int[] mGlowAt = new int[2];
    private final int[] mHostAt = new int[2];

    /**
     * Background of the content view: draws the lights, offset to this view's position, into the content
     * view's top padding band, then the optional background-coloured cover.
     */
    private final Drawable mBand = new Drawable() {
        @Override public void draw(Canvas canvas) {
            View host = mBandHost;
            // The band's height is the host's top padding, so with no padding there is nothing to
            // draw.
            if (host == null || host.getPaddingTop() <= 0) return;

            // Window positions give the offset that lines the band's lights up with this view's;
            // for example, a glow at y 200 and a host at y 0 shift the drawing 200 px down.
            getLocationInWindow(mGlowAt);
            host.getLocationInWindow(mHostAt);
            canvas.save();
            canvas.clipRect(0, 0, host.getWidth(), host.getPaddingTop());
            canvas.translate(mGlowAt[0] - mHostAt[0], mGlowAt[1] - mHostAt[1]);
            drawLights(canvas);
            canvas.restore();

            // Background-coloured cover over the band.
            if (mBandCover > 0) {
                int bg = ContextCompat.getColor(getContext(), R.color.mobile_color_background);
                canvas.save();
                canvas.clipRect(0, 0, host.getWidth(), host.getPaddingTop());
                // The cover's alpha replaces the colour's own: a cover of 0.5 gives 128 in the top
                // byte over the background's RGB.
                canvas.drawColor(Math.round(mBandCover * 255) << 24 | (0x00FFFFFF & bg));
                canvas.restore();
            }
        }

        // Alpha and colour filters set on the band are ignored; its look comes only from the
        // lights and the cover.
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    };

    public RgbGlow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean isRgb(Context context) {
        if (sRgb == null) sRgb = prefs(context).getBoolean(RGB_KEY, false);
        return sRgb;
    }

    public static void setRgb(Context context, boolean on) {
        sRgb = on;
        // The cache is set before the asynchronous write, so later reads see the new value at
        // once.
        prefs(context).edit().putBoolean(RGB_KEY, on).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With animations off no animator exists, so syncCycle does nothing and RGB lights stay at
        // hues 220 and 340.
        if (!BatterySaver.animationsEnabled(getContext())) return;

        mCycle = ValueAnimator.ofFloat(0, 360);
        mCycle.setDuration(CYCLE_MS);
        mCycle.setRepeatCount(ValueAnimator.INFINITE);
        mCycle.setInterpolator(new LinearInterpolator());
        mCycle.addUpdateListener(animator -> {
            // The animated 0–360 is shifted by 220 and wrapped; for example, 200 gives 60.
            mHue = ((float) animator.getAnimatedValue() + 220) % 360;
            invalidate();
            // The band belongs to another view, so it needs its own invalidate to follow the hue.
            mBand.invalidateSelf();
        });
        mCycle.start();
        // Syncing right after start pauses at once when the view is not yet shown, focused or in
        // RGB mode.
        syncCycle();
    }

    /** Runs the hue cycle only while shown, focused and in RGB mode; otherwise pauses it at the current hue. */
    private void syncCycle() {
        if (mCycle == null) return;
        if (!mShown || !hasWindowFocus() || !isRgb(getContext())) mCycle.pause();
        else mCycle.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        syncCycle(); // a dialog over the app freezes the light; coming back resumes the cycle
        invalidate();
        mBand.invalidateSelf();
    }

    /** Sets how opaque the background-coloured cover over the band is. */
    public void setBandCover(float cover) {
        if (cover != mBandCover) {
            mBandCover = cover;
            mBand.invalidateSelf();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mCycle != null) {
            // Nulling lets a later attach build a fresh animator, which starts again from hue 220.
            mCycle.cancel();
            mCycle = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // While visible, the band is painted as the content view's background.
        if (isVisible && mBandHost == null) {
            mBandHost = getRootView().findViewById(android.R.id.content);
            if (mBandHost != null) mBandHost.setBackground(mBand);
        } else if (!isVisible && mBandHost != null) {
            mBandHost.setBackground(null);
            mBandHost = null;
        }
        mShown = isVisible;
        syncCycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawLights(canvas);
    }

    private void drawLights(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Both lights scale with the larger side, so they reach across wide and tall views alike.
        float r = Math.max(w, h);

        if (isRgb(getContext())) {
            // Two lights 120° apart on the colour wheel.
            mHsv[0] = mHue % 360;
            // The first light sits near the top-left; the second is centred above the top edge,
            // just past the middle of the width.
            light(canvas, w * 0.10f, h * 0.05f, r * 0.85f, Color.HSVToColor(mHsv));
            mHsv[0] = (mHue + 120) % 360;
            light(canvas, w * 0.55f, -h * 0.10f, r * 0.6f, Color.HSVToColor(mHsv));
            return;
        }

        // The user's chosen accent, in its own two-colour pair.
        int accent = Accent.index(getContext());
        light(canvas, w * 0.10f, h * 0.05f, r * 0.85f, Accent.START[accent]);
        light(canvas, w * 0.55f, -h * 0.10f, r * 0.6f, Accent.END[accent]);
    }

    private void light(Canvas canvas, float x, float y, float radius, int color) {
        // The colour's own alpha is dropped; each stop's alpha comes from FALLOFF times PEAK.
        int rgb = color & 0x00FFFFFF;
        for (int i = 0; i < STOPS.length; i++) {
            mColors[i] = Math.round(FALLOFF[i] * 255 * PEAK) << 24 | rgb;
        }
        // A new shader is needed for each light, because centre, radius and colours differ between
        // calls.
        mPaint.setShader(new RadialGradient(x, y, radius, mColors, STOPS, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, radius, mPaint);
    }
}
