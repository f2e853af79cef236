/*
 * Draws placeholder artwork: the bounds are filled with the theme's surface ink at a low alpha,
 * dark themes add a white gradient from the top left, and a tinted glyph sits centred over a soft
 * disc. onBoundsChange precomputes the gradient and the glyph's square bounds, which draw() then
 * reuses, so bounds must be set before drawing.
 */
package com.valvitra.mobile.ui.meetune;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.ThemeMode;

/**
 * Placeholder artwork: a translucent fill in the surface ink, a faint sheen on dark themes, and a
 * centred glyph on a soft disc.
 */
final class MeeTuneGlyphCard extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable mGlyph;
    private final int mInk;
    private final float mMaxGlyph;
    private final boolean mLight;
    private LinearGradient mSheen;
    private int mAlpha = 255;

    MeeTuneGlyphCard(Context context, int glyph) {
        // Masks off the alpha byte so each use below can OR in its own alpha.
        mInk = ContextCompat.getColor(context, R.color.mobile_color_on_surface) & 0xFFFFFF;
        mLight = ThemeMode.isLight(context);
        // mutate() gives this card its own drawable state, so the tint does not reach other
        // drawables loaded from the same resource.
        mGlyph = context.getDrawable(glyph).mutate();
        mGlyph.setTint(mInk | 0xE6000000);
        mMaxGlyph = 34 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // dark themes get a faint white sheen fading out from the top left corner
        mSheen = mLight ? null : new LinearGradient(bounds.left, bounds.top, bounds.left + bounds.width() * 0.7f, bounds.bottom, 0x14FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        // The glyph side is 24% of the shorter side, capped at 34 dp: at density 2 a 100 × 80 px
        // card gets 19 px and a 400 × 400 card is capped at 68 px.
        int glyph = Math.round(Math.min(mMaxGlyph, Math.min(bounds.width(), bounds.height()) * 0.24f));
        int cx = bounds.centerX();
        int cy = bounds.centerY();
        mGlyph.setBounds(cx - glyph / 2, cy - glyph / 2, cx - glyph / 2 + glyph, cy - glyph / 2 + glyph);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The paint is shared, so the shader left by the sheen pass is cleared before the plain
        // fill.
        mPaint.setShader(null);
        mPaint.setColor(mInk | (mLight ? 0x0A000000 : 0x0F000000));
        mPaint.setAlpha(mPaint.getAlpha() * mAlpha / 255);
        canvas.drawRect(bounds, mPaint);

        if (mSheen != null) {
            mPaint.setAlpha(mAlpha);
            mPaint.setShader(mSheen);
            canvas.drawRect(bounds, mPaint);
            mPaint.setShader(null);
        }

        Rect g = mGlyph.getBounds();

        // a soft disc in the ink colour behind the glyph
        mPaint.setColor(mInk | (mLight ? 0x0F000000 : 0x14000000));
        mPaint.setAlpha(mPaint.getAlpha() * mAlpha / 255);
        // The radius is 0.95 of the glyph width, so the disc is nearly twice the glyph's size.
        canvas.drawCircle(g.exactCenterX(), g.exactCenterY(), g.width() * 0.95f, mPaint);
        mGlyph.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mGlyph.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }
}
