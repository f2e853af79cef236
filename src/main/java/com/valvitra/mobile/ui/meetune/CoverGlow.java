/*
 * Draws a blurred, accent-coloured halo under each cover image in a RecyclerView, on the list's
 * canvas before the children are drawn. onDraw recursively walks the visible children for
 * ImageViews with id meetune_art. glow picks a colour and a rectangle in list coordinates. mask
 * supplies a pre-blurred ALPHA_8 rounded rectangle, which the paint tints. Accents are shared
 * across all lists in a static weak map keyed by drawable; masks are cached per decoration by size
 * and radius.
 */
package com.valvitra.mobile.ui.meetune;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.ui.common.ThemeMode;
import com.valvitra.mobile.ui.playback.MeeTunePlayerSkin;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** A soft accent halo behind every track cover. Nothing inflates it: the
 *  cover's own accent is drawn onto each RecyclerView's Canvas.
 *
 *  One decoration per list: each frame it walks the visible children to find
 *  the covers. */
final class CoverGlow extends RecyclerView.ItemDecoration {
    /**
     * Weak keys let an accent go once its drawable is no longer referenced elsewhere; the shown
     * code reads and writes this map only in glow.
     */
    private static final Map<Drawable, Integer> ACCENTS = new WeakHashMap<>();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mRect = new Rect();
    private final RectF mGlow = new RectF();
    private final Map<Long, Bitmap> mMasks = new HashMap<>();
    private final float mDp, mBlur;
    private final int mPad;

    private CoverGlow(float dp) {
        mDp = dp;
        // The blur must fit the padding or the glow is clipped early as a hard
        // square edge instead of fading out.
        mBlur = 14f * dp;
        // At density 2 the blur is 28 px and the pad 56 px on each side of every mask.
        mPad = (int) Math.ceil(mBlur * 2);
    }

    /** Attached from Pie on only, and at most once per list. */
    static void attach(RecyclerView list) {
        // Below API 28 no decoration is added; the loop stops a second CoverGlow from being added,
        // which would draw every halo twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof CoverGlow) return;
        list.addItemDecoration(new CoverGlow(list.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // With the setting off this draws nothing.
        if (!MeeTune.coverGlow(parent.getContext()))
            return;
        for (int i = 0; i < parent.getChildCount(); i++)
            draw(c, parent, parent.getChildAt(i));
    }

    private void draw(Canvas c, RecyclerView parent, View v) {
        // Views that are hidden or below 0.05 alpha get no halo, and their children are not
        // searched.
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() < 0.05f)
            return;
        if (v instanceof RecyclerView)
            return; // nested strips belong to their own canvas
        if (v.getId() == R.id.meetune_art && v instanceof ImageView) {
            glow(c, parent, (ImageView) v);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                draw(c, parent, group.getChildAt(i));
        }
    }

    private void glow(Canvas c, RecyclerView parent, ImageView art) {
        Drawable drawable = art.getDrawable();
        // Thumbnails and the glyph placeholder both get a halo; an empty image
        // does not.
        boolean glyph = drawable instanceof MeeTuneGlyphCard;
        if (drawable == null || (!glyph && drawable.getIntrinsicWidth() <= 0))
            return;
        int accent;
        // Glyph cards glow in the theme's foreground: black on light, near-white
        // on dark.
        if (glyph)
            accent = ThemeMode.isLight(art.getContext()) ? 0xFF000000 : 0xFFF2F2F2;
        else {
            // The accent is computed once per drawable instance; a new drawable for the same cover
            // computes it again.
            Integer cached = ACCENTS.get(drawable);
            if (cached == null) {
                cached = MeeTunePlayerSkin.accent(drawable);
                ACCENTS.put(drawable, cached);
            }
            accent = cached;
        }
        // A glyph or a near-white accent counts as light.
        boolean light = glyph || accent == 0xFFF2F2F2;
        // When the cover sits in a MaterialCardView, the halo follows the card
        // and its rounded corners.
        View shape = art.getParent() instanceof MaterialCardView
                ? (View) art.getParent() : art;
        if (shape.getVisibility() != View.VISIBLE)
            return;
        // Where the square sits inside the parent's space, relative to the list,
        // so it can be drawn on the list's canvas.
        mRect.set(0, 0, shape.getWidth(), shape.getHeight());
        try {
            parent.offsetDescendantRectToMyCoords(shape, mRect);
        } catch (IllegalArgumentException e) {
            return; // detached between passes
        }
        // Example: a 100 px square gives an inset of 6, so the glow spans 6 to 94 across and 9.6
        // down to the full bottom, pushing the light downward.
        float inset = Math.min(mRect.width(), mRect.height()) * 0.06f;
        // The light is behind the art: slightly inset, sitting lower than the
        // square.
        mGlow.set(mRect.left + inset, mRect.top + inset * 1.6f,
                mRect.right - inset, mRect.bottom);
        // A card supplies its own corner radius; a bare image uses 8 dp.
        float roundTl = shape instanceof MaterialCardView
                ? ((MaterialCardView) shape).getRadius() : 8f * mDp;
        // Light covers glow fainter than coloured ones.
        int alpha = light ? 92 : 140;
        mPaint.setColor(accent);
        // The alpha scales with the shape's own alpha, so a card at half alpha gives 70 instead of
        // 140.
        mPaint.setAlpha(Math.round(alpha * shape.getAlpha()));
        Bitmap mask = mask(Math.round(mGlow.width()), Math.round(mGlow.height()),
                roundTl);
        // The mask carries mPad on every side, so it is drawn mPad up and left of mGlow to line
        // the blurred rectangle up with it.
        if (mask != null)
            c.drawBitmap(mask, mGlow.left - mPad, mGlow.top - mPad, mPaint);
    }

    /** The blurred shadow of one rounded rect at this size, shared by every
     *  surface that shows the same cover size. */
    private Bitmap mask(int width, int height, float radius) {
        if (width <= 0 || height <= 0)
            return null;
        // Width, height and rounded radius are packed 20 bits apart into one long; for example,
        // 100 by 120 at radius 16 gives (100<<40)|(120<<20)|16.
        long key = ((long) width << 40) | ((long) height << 20)
                | Math.round(radius);
        Bitmap mask = mMasks.get(key);
        if (mask == null) {
            // Once more than 24 masks are held, the whole cache is emptied at once instead of
            // evicting entries one by one.
            if (mMasks.size() > 24)
                mMasks.clear();
            mask = Bitmap.createBitmap(width + 2 * mPad, height + 2 * mPad,
                    Bitmap.Config.ALPHA_8);
            Paint blur = new Paint(Paint.ANTI_ALIAS_FLAG);
            blur.setMaskFilter(new BlurMaskFilter(mBlur, BlurMaskFilter.Blur.NORMAL));
            new Canvas(mask).drawRoundRect(mPad, mPad, width + mPad, height + mPad,
                    radius, radius, blur);
            mMasks.put(key, mask);
        }
        return mask;
    }
}
