/*
 * Draws a rounded card background whose layers depend on a style number and on the accent and
 * light or dark theme captured when the card is built. The constructor sets flat fill and rim
 * colors per style from small tables indexed by style. onBoundsChange replaces some of them with
 * gradients sized to the new bounds, and draw paints up to five rounded rectangles, plus a line
 * for LIT_RIM. The chosen style is cached statically and loaded lazily from the same preferences
 * file that Accent uses. A card does not follow later accent or theme changes; a new instance has
 * to be built.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.ColorUtils;

/**
 * Accent card background, drawn in code. Eight styles:
 *
 * <ul>
 *   <li>{@link #MINIMAL} (0) - accent glow at the top-right, diagonal rim fading into the accent.</li>
 *   <li>{@link #CORNER_EMBER} (1) - accent glow low on the right and an accent-lit corner rim.</li>
 *   <li>{@link #FROSTED_GLASS} (2) - accent glow plus a frosted sheen along the top.</li>
 *   <li>{@link #ACCENT_MIST} (3) - accent mist across the top fading down.</li>
 *   <li>{@link #LIT_RIM} (4) - accent glow and a bright accent line at the top edge.</li>
 *   <li>{@link #DUAL_LIGHT} (5) - accent glow low-left, ink glow top-right.</li>
 *   <li>{@link #PLAIN} (6, default) - faint fill with a diagonal ink rim.</li>
 *   <li>{@link #YOU_GLASS} (7) - vertically fading accent fill and rim.</li>
 * </ul>
 *
 * <p>The radial glows are scaled gradients ({@link RadialGradient} + {@link Shader#setLocalMatrix}):
 * Android radials are circular, the glows are elliptical. The accent is read from {@link Accent}
 * at construction.</p>
 */
public final class AccentCard extends Drawable {
    /**
     * These values double as indexes into the per-style color tables in the constructor, so only
     * 0..7 are valid.
     */
    public static final int MINIMAL = 0, CORNER_EMBER = 1, FROSTED_GLASS = 2, ACCENT_MIST = 3,
        LIT_RIM = 4, DUAL_LIGHT = 5, PLAIN = 6, YOU_GLASS = 7;

    private static final String KEY = "card_style";
    /**
     * -1 marks the cached style as not yet read from preferences.
     */
    private static int sStyle = -1;

    /** The user's chosen accent card style; defaults to {@link #PLAIN}. */
    public static int style(Context c) {
        if (sStyle < 0) sStyle = c.getSharedPreferences("meetube_app", Context.MODE_PRIVATE).getInt(KEY, PLAIN);
        return sStyle;
    }
    public static void setStyle(Context c, int style) {
        sStyle = style;
        c.getSharedPreferences("meetube_app", Context.MODE_PRIVATE).edit().putInt(KEY, style).apply();
    }

    private final int mStyle, mAccent, mAccentEnd;
    private final float mDp, mRadius, mRim;
    // Layers, bottom-to-top: fill, light, light2, edge, edge2 - drawIfPainted skips the unused ones.
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG), mLight = new Paint(Paint.ANTI_ALIAS_FLAG),
        mLight2 = new Paint(Paint.ANTI_ALIAS_FLAG), mEdge = new Paint(Paint.ANTI_ALIAS_FLAG),
        mEdge2 = new Paint(Paint.ANTI_ALIAS_FLAG), mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBox = new RectF();
    private final boolean mLightTheme;

    public AccentCard(Context c, int style) {
        mStyle = style;
        mLightTheme = ThemeMode.isLight(c);
        int i = Accent.index(c); // read fresh so the card always matches the saved palette
        // A zero end stop falls back to the start color, so accent(alpha, true) never produces
        // transparent black.
        mAccent = Accent.START[i]; mAccentEnd = Accent.END[i] != 0 ? Accent.END[i] : mAccent;
        mDp = c.getResources().getDisplayMetrics().density;
        // Corner radius and rim width are given in dp and converted to pixels here through the
        // display density.
        mRadius = 26 * mDp;
        mRim = style == MINIMAL ? .8f * mDp : mDp;
        // Flat fill per style. A 0 entry leaves the fill transparent, so drawIfPainted skips it
        // unless onBoundsChange gives it a shader. A style outside 0..7 throws
        // ArrayIndexOutOfBoundsException here.
        mFill.setColor(new int[] {ink(10), 0, ink(15), 0, ink(5), ink(9), ink(12), 0}[style]);
        for (Paint p : new Paint[] {mEdge, mEdge2}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(mRim);
        }
        // Flat rim colors only for the styles that never get an edge shader (FROSTED_GLASS,
        // ACCENT_MIST, DUAL_LIGHT); the other styles get 0 here and a gradient in onBoundsChange.
        mEdge.setColor(new int[] {0, 0, ink(31), ink(18), 0, ink(23), 0, 0}[mStyle]);
        // drawLine uses this width whatever the paint style is, so mLine needs no STROKE style.
        mLine.setStrokeWidth(mRim);
        // Zero alpha keeps these layers out of drawIfPainted until a style gives them a shader.
        mLight.setColor(0);
        mLight2.setColor(0);
        mEdge2.setColor(0);
    }

    public AccentCard(Context c) { this(c, style(c)); }

    /** Ink at the given alpha: white in the dark theme, black in the light one. */
    private int ink(int alpha) {
        // The alpha goes in the top byte, e.g. ink(26) in the dark theme is 0x1AFFFFFF.
        return (mLightTheme ? 0x000000 : 0xFFFFFF) | (alpha << 24);
    }

    private int accent(int alpha, boolean end) {
        return ColorUtils.setAlphaComponent(end ? mAccentEnd : mAccent, alpha);
    }

    /** An elliptical glow - see the class doc. */
    private static RadialGradient light(float cx, float cy, float rx, float ry, int center, int mid, float midStop) {
        // rx is clamped to at least 1 because RadialGradient rejects a radius that is not
        // positive, which a zero-width bound would otherwise produce.
        rx = Math.max(1, rx);
        RadialGradient g = new RadialGradient(0, 0, rx, new int[] {center, mid, 0},
            new float[] {0, midStop, 1}, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // The circle of radius rx is squashed vertically by ry/rx and then moved to (cx, cy); e.g.
        // rx 200 and ry 100 give a 0.5 y-scale, a glow 400 wide and 200 tall.
        m.setScale(1, Math.max(1, ry) / rx);
        m.postTranslate(cx, cy);
        g.setLocalMatrix(m);
        return g;
    }

    @Override protected void onBoundsChange(Rect b) {
        // Inset by half the stroke width so the stroked rim is drawn fully inside the bounds
        // instead of being cut off at the edges.
        mBox.set(b.left + mRim / 2, b.top + mRim / 2, b.right - mRim / 2, b.bottom - mRim / 2);
        float w = b.width(), dp = mDp;
        switch (mStyle) {
            case MINIMAL:
                // The glow is centred on the top-right corner with a radius of three quarters of
                // the width, so only one quadrant of it falls inside the card.
                mLight.setShader(light(b.right, b.top, w * .75f, w * .75f, accent(34, false), accent(10, false), .5f));
                mEdge.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom,
                    new int[] {ink(26), ink(15), accent(38, false), accent(115, false)},
                    new float[] {0, .6f, .88f, 1}, Shader.TileMode.CLAMP));
                break;
            case CORNER_EMBER:
                mFill.setShader(new LinearGradient(0, b.top, 0, b.bottom, ink(9), ink(4), Shader.TileMode.CLAMP));
                mLight.setShader(light(b.right - 70 * dp, b.bottom - 30 * dp, 190 * dp, 160 * dp,
                    accent(56, false), accent(20, false), .4f));
                mEdge.setShader(new LinearGradient(0, b.top, 0, b.bottom, ink(23), ink(13), Shader.TileMode.CLAMP));
                // A second rim layer lit radially from the bottom-right corner; it is drawn over
                // the flat vertical rim, so only that corner glows with the accent.
                mEdge2.setShader(light(b.right, b.bottom, w * .54f, b.height() * .4f,
                    accent(217, false), accent(64, false), .5f));
                break;
            case FROSTED_GLASS:
                mLight.setShader(light(b.left + .65f * w, b.top + 50 * dp, w * .35f + 48 * dp, 138 * dp,
                    accent(71, false), accent(36, true), .45f));
                // The sheen covers 38% of the height, capped at 90dp and at least 1 pixel so the
                // gradient is never zero-length.
                mLight2.setShader(new LinearGradient(0, b.top, 0, b.top + Math.max(1, Math.min(b.height() * .38f, 90 * dp)),
                    ink(26), 0, Shader.TileMode.CLAMP));
                break;
            case ACCENT_MIST:
                mFill.setShader(new LinearGradient(b.left, b.top, b.right, b.top + w * .36f,
                    new int[] {accent(28, false), accent(8, false), ink(6)}, new float[] {0, .45f, 1}, Shader.TileMode.CLAMP));
                break;
            case LIT_RIM:
                mLight.setShader(light(b.exactCenterX(), b.top, w * .35f + 30 * dp, 60 * dp,
                    accent(46, false), accent(16, false), .4f));
                mEdge.setShader(new LinearGradient(0, b.top, 0, b.bottom, ink(20), ink(10), Shader.TileMode.CLAMP));
                // The line is transparent over the first and last 8% of the width and peaks in the
                // accent at the middle.
                mLine.setShader(new LinearGradient(b.left, 0, b.right, 0,
                    new int[] {0, 0, accent(230, false), 0, 0}, new float[] {0, .08f, .5f, .92f, 1}, Shader.TileMode.CLAMP));
                break;
            case DUAL_LIGHT:
                mLight.setShader(light(b.left + 80 * dp, b.bottom - 20 * dp, 185 * dp, 155 * dp,
                    accent(56, true), accent(28, false), .45f));
                mLight2.setShader(light(b.right - 60 * dp, b.top + 10 * dp, 140 * dp, 110 * dp,
                    ink(15), ink(7), .45f));
                break;
            case PLAIN:
                mEdge.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom,
                    new int[] {ink(46), ink(10), ink(10), ink(31)},
                    new float[] {0, .3f, .7f, 1}, Shader.TileMode.CLAMP));
                break;
            case YOU_GLASS:
                mFill.setShader(new LinearGradient(0, b.top, 0, b.bottom, accent(12, false), accent(3, true), Shader.TileMode.CLAMP));
                mEdge.setShader(new LinearGradient(0, b.top, 0, b.bottom, accent(48, false), accent(13, true), Shader.TileMode.CLAMP));
                break;
        }
        // With a shader set, the paint's alpha still scales the drawing, and the constructor left
        // these paints at color 0; resetting alpha to 255 lets the gradient's own alphas show
        // through.
        for (Paint p : new Paint[] {mFill, mLight, mLight2, mEdge, mEdge2})
            if (p.getShader() != null) p.setAlpha(255);
    }

    @Override public void draw(Canvas canvas) {
        drawIfPainted(canvas, mFill);
        drawIfPainted(canvas, mLight);
        drawIfPainted(canvas, mLight2);
        drawIfPainted(canvas, mEdge);
        drawIfPainted(canvas, mEdge2);
        // The line is inset by the corner radius so it stays on the straight part of the top edge.
        if (mStyle == LIT_RIM) canvas.drawLine(mBox.left + mRadius, mBox.top, mBox.right - mRadius, mBox.top, mLine);
    }

    private void drawIfPainted(Canvas canvas, Paint p) {
        // A layer is drawn when it has a gradient or a flat color that is not fully transparent.
        if (p.getShader() != null || p.getAlpha() != 0) canvas.drawRoundRect(mBox, mRadius, mRadius, p);
    }

    @Override public void setAlpha(int a) {} // per-layer alphas are baked into the colors
    @Override public void setColorFilter(ColorFilter f) {}
    /**
     * Reported as translucent because every layer uses partial alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
