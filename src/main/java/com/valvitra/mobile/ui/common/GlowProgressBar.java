/*
 * Adds a soft glow beneath, and a round cap on top of, the fill edge of a horizontal progress bar,
 * and of a seek bar through the nested Seek class. Both views delegate to their own Head: before
 * the platform draws the bar, drawOn finds the fill edge, colour and radius and paints the glow;
 * afterwards capOn paints the cap at that spot. Whether the glow is drawn comes from a preference
 * cached in a static field, so setEnabled reaches every bar at its next draw.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * Horizontal progress bar with a soft radial glow and a round cap at the fill edge.
 * <p>
 * The glow can be switched off through {@link #enabled}/{@link #setEnabled}; the same setting
 * applies to {@link Seek}.
 */
public class GlowProgressBar extends ProgressBar {
    private final Head mHead = new Head();
    
    private static final String PREFS = "meetube_app";
    private static final String KEY_ON = "progress_glow";
    /**
     * Peak glow alpha for an opaque colour; it is scaled by the colour's own alpha, so a
     * half-transparent fill peaks at about 89.
     */
    private static final int HEART_ALPHA = 179;

    // Cached preference: -1 not read yet, 0 off, 1 on.
    private static int sOn = -1;

    /** Whether the progress glow is drawn at all (default {@code true}). */
    public static boolean enabled(Context context) {
        if (sOn < 0) {
            // Read once per process; every bar then uses the cached value until setEnabled changes
            // it.
            sOn = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, true) ? 1 : 0;
        }
        return sOn == 1;
    }

    /** Applies the setting at once and stores it. */
    public static void setEnabled(Context context, boolean on) {
        // The cache changes before the stored value, so readers see the new setting at once.
        sOn = on ? 1 : 0;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply();
    }

    public GlowProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /** The parent must not clip, so the glow can reach past the bar's bounds. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).setClipChildren(false);
    }

    /** Glow under the bar, cap on top of it. */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        mHead.drawOn(this, canvas);
        super.onDraw(canvas);
        mHead.capOn(canvas);
    }

    /** Draws the glow and the cap at a bar's fill edge. */
    public static final class Head {
        /** Gradient stops and alpha falloff from the centre to the edge. */
        private static final float[] STOPS = {0f, 0.20f, 0.40f, 0.60f, 0.80f, 1f};
        private static final float[] FALLOFF = {1f, 0.78f, 0.45f, 0.20f, 0.06f, 0f};
        
        /** Vertical scale of the glow. */
        private static final float FLATTEN = 0.60f;
        
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mCapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private float mRadius;
        private float mX, mCy, mTrack; // cap only exists while there is a head
        private int mColor;

        void drawOn(ProgressBar bar, Canvas canvas) {
            // Reset first so capOn draws nothing when this returns early.
            mTrack = 0;
            int max = bar.getMax(), progress = bar.getProgress();
            // No head when empty, full or indeterminate.
            if (max <= 0 || progress <= 0 || progress >= max || bar.isIndeterminate()) return;
            int left = bar.getPaddingLeft();
            float trackW = bar.getWidth() - left - bar.getPaddingRight();
            // E.g. 300px of usable width at progress 25 of 100 puts the edge 75px past the left
            // padding.
            mX = left + trackW * progress / max;
            mCy = bar.getHeight() / 2f;
            float dp = bar.getResources().getDisplayMetrics().density;
            // Fill thickness: 3dp on seek bars, the full height on plain bars.
            mTrack = bar instanceof SeekBar ? 3 * dp : bar.getHeight();
            mColor = colorOf(bar);

            // Glow radius: 2.7x the fill thickness, kept between 6dp and 10dp.
            draw(bar.getContext(), canvas, mX, mCy, Math.max(6 * dp, Math.min(10 * dp, mTrack * 2.7f)), mColor);
        }

        /** The round cap over the fill's end, while a head is shown. */
        void capOn(Canvas canvas) {
            if (mTrack > 0) cap(canvas, mX, mCy, mTrack, mColor);
        }

        /** Fill colour: the progress tint, else the progress drawable's colour, else the app default. */
        private static int colorOf(ProgressBar bar) {
            ColorStateList tint = bar.getProgressTintList();
            if (tint != null) return tint.getDefaultColor();
            Drawable d = bar.getProgressDrawable();
            if (d instanceof LayerDrawable) d = ((LayerDrawable) d).findDrawableByLayerId(android.R.id.progress);
            if (d instanceof ClipDrawable) d = ((ClipDrawable) d).getDrawable();
            if (d instanceof GradientDrawable && ((GradientDrawable) d).getColor() != null) {
                return ((GradientDrawable) d).getColor().getDefaultColor();
            }
            return ContextCompat.getColor(bar.getContext(), R.color.mobile_color_progress);
        }

        /** The glow, centred on (cx, cy) and squashed vertically; its alpha fades outwards.
         *  The shader is rebuilt only when colour or radius change. */
        public void draw(Context context, Canvas canvas, float cx, float cy, float radius, int color) {
            if (!enabled(context) || radius <= 0) return;
            // The paint colour together with mRadius is the cache key for the shader.
            if (color != mPaint.getColor() || radius != mRadius || mPaint.getShader() == null) {
                mPaint.setColor(color);
                mRadius = radius;
                int rgb = color & 0xffffff;
                int alpha = HEART_ALPHA * Color.alpha(color) / 255;
                int[] colors = new int[FALLOFF.length];
                for (int i = 0; i < colors.length; i++) {
                    // For an opaque colour the six stops get alphas 179, 140, 81, 36, 11 and 0
                    // over the colour's RGB.
                    colors[i] = (Math.round(alpha * FALLOFF[i]) << 24) | rgb;
                }
                // A radial is ALWAYS circular — the flatten is this scale transform's job.
                mPaint.setShader(new RadialGradient(0, 0, radius, colors, STOPS, Shader.TileMode.CLAMP));
            }
            int save = canvas.save();
            canvas.translate(cx, cy);
            // Only y shrinks, so the circle of radius r becomes an ellipse 2r wide and 1.2r tall
            // around (cx, cy).
            canvas.scale(1f, FLATTEN);
            canvas.drawCircle(0, 0, radius, mPaint);
            canvas.restoreToCount(save);
        }

        /** The solid round cap at the fill edge, in the given colour. */
        public void cap(Canvas canvas, float cx, float cy, float trackH, int color) {
            mCapPaint.setColor(color);
            // A radius of half the fill thickness makes the circle round off the fill end: 1.5dp
            // on seek bars.
            canvas.drawCircle(cx, cy, trackH / 2f, mCapPaint);
        }
    }

    /**
     * A {@link SeekBar} with the same glow and cap at its fill edge.
     */
    public static class Seek extends SeekBar {
        /**
         * Each bar needs its own Head, since it holds that bar's edge position and shader cache.
         */
        private final Head mHead = new Head();

        public Seek(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected synchronized void onDraw(Canvas canvas) {
            mHead.drawOn(this, canvas);
            super.onDraw(canvas);
            mHead.capOn(canvas);
        }
    }
}
