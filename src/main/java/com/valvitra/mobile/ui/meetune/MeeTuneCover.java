/*
 * Draws a deterministic gradient cover made of a dark ground, three radial light pools and a
 * diagonal white sheen. The constructors compute all colours and pool positions from a Random
 * seeded by the trimmed seed string. As a result, null and blank seeds give the same art, and so
 * do seeds that differ only in surrounding spaces. onBoundsChange turns the stored fractions into
 * shaders for the current bounds, and draw layers them in that order.
 */
package com.valvitra.mobile.ui.meetune;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import java.util.Random;

/**
 * Procedural cover art for tracks that carry none. The ground colour, three radial light
 * pools and a sheen are all derived from the seed string, so the same seed always yields
 * the same art. {@link #MeeTuneCover(String, int)} centres the palette on the hue of a
 * given colour instead of a random one.
 */
final class MeeTuneCover extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mGround;
    private final int[] mColors = new int[3];
    private final float[] mSpots = new float[9];   // x, y, radius (fraction of the long side)
    private final RadialGradient[] mLights = new RadialGradient[3];
    private LinearGradient mSheen;

    MeeTuneCover(@Nullable String seed) {
        // -1 forces the seeded-hue branch, since hue() never returns a negative value for a real
        // colour.
        this(seed, -1f);
    }

    /** A palette around the hue of {@code baseHue}, a colour. */
    MeeTuneCover(@Nullable String seed, int baseHue) {
        this(seed, hue(baseHue));
    }

    private static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    private MeeTuneCover(@Nullable String seed, float baseHue) {
        Random r = new Random((seed == null ? "" : seed.trim()).hashCode());
        // A negative hue means: pick one from the seed.
        final boolean derived = baseHue < 0;
        if (derived) {
            // Consumes one value from r only in this case, so the same seed gives different pool
            // colours and positions with and without a base hue.
            baseHue = r.nextInt(360);
        }
        // The ground stays dark so the light pools read on top of it.
        mGround = Color.HSVToColor(new float[] { baseHue, .7f, derived ? .22f : .3f });
        // Example: a seeded hue of 100 steps the pools by 40 to 99 degrees each, giving e.g. 100,
        // 150, 200. A given hue of 200 places them 14 to 35 degrees either side, giving e.g. 180,
        // 200, 220. Adding 360 keeps pool 0's negative offset above zero before the modulo.
        for (int i = 0; i < 3; i++) {
            // Derived palettes spread the pools widely around the wheel; a given hue keeps
            // them in a narrow band around it.
            float h = (baseHue + 360
                    + (derived ? (40 + r.nextInt(60)) * i
                               : (i - 1) * (14 + r.nextInt(22)))) % 360;
            float s = .55f + r.nextFloat() * .3f;
            float v = .8f + r.nextFloat() * .2f;
            mColors[i] = Color.HSVToColor(new float[] { h, s, v });
            // Centres fall between 10% and 90% of each side, and radii span 55% to 90% of the long
            // side.
            mSpots[i * 3] = .1f + r.nextFloat() * .8f;
            mSpots[i * 3 + 1] = .1f + r.nextFloat() * .8f;
            mSpots[i * 3 + 2] = .55f + r.nextFloat() * .35f;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Using the long side with a floor of 1 keeps every radius positive, which RadialGradient
        // requires, even for empty bounds.
        final float side = Math.max(1, Math.max(bounds.width(), bounds.height()));
        for (int i = 0; i < 3; i++) {
            // Each pool fades from its opaque colour to half alpha at 45% of the radius and to
            // fully transparent at the edge. CLAMP holds that transparent edge beyond the radius.
            mLights[i] = new RadialGradient(bounds.left + mSpots[i * 3] * bounds.width(),
                    bounds.top + mSpots[i * 3 + 1] * bounds.height(),
                    mSpots[i * 3 + 2] * side,
                    new int[] {
                            mColors[i],
                            mColors[i] & 0x80FFFFFF,
                            mColors[i] & 0x00FFFFFF
                    },
                    new float[] { 0f, .45f, 1f },
                    Shader.TileMode.CLAMP);
        }
        // White at alpha 0x38 fades to transparent from the top-left corner towards 60% of the way
        // along the bottom edge.
        mSheen = new LinearGradient(bounds.left, bounds.top,
                bounds.left + bounds.width() * .6f, bounds.bottom,
                0x38FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(@androidx.annotation.NonNull Canvas canvas) {
        Rect b = getBounds();
        // The previous draw leaves the sheen shader set on the paint, and it would override the
        // ground colour.
        mPaint.setShader(null);
        final int alpha = mPaint.getAlpha();
        mPaint.setColor(mGround);
        mPaint.setAlpha(alpha);
        canvas.drawRect(b, mPaint);
        for (RadialGradient light : mLights) {
            if (light != null) {
                mPaint.setShader(light);
                canvas.drawRect(b, mPaint);
            }
        }
        LinearGradient sheen = mSheen;
        if (sheen != null) {
            mPaint.setShader(sheen);
            canvas.drawRect(b, mPaint);
        }
    }

    @Override public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
