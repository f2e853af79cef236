/*
 * Gives views a frosted-glass background. The static apply methods first save the view's padding.
 * They then install a LayerDrawable of a GlassDrawable plus a state-list press face, or the press
 * face alone, or a glyph shadow for buttons, and then restore the padding. On hardware-accelerated
 * API 31+ canvases with a sampling source, each draw records the source's background and render
 * node into a private RenderNode. That recording is shifted by the host's offset from the source,
 * and the node carries a saturation-and-blur effect clipped to the rounded shape. A tint, a rim
 * and, in the liquid style, noise are painted over it, and a pre-draw listener invalidates the
 * drawable whenever that offset or the source's sampling flag changes.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * The frosted-glass face for buttons, cards and pages: a blurred, saturation-lifted sample
 * of the {@link GlassSource} behind the host, covered by a translucent tint, with optional
 * noise grain and rim. A separate state-list layer adds the press feedback.
 */
public final class GlassDrawable extends Drawable {
    // Blur radius in dp for plain, tinted and page glass.
    private static final float BLUR_DP = 12f;
    /**
     * Used for any nonzero tint, which includes light-theme page glass, so page glass blurs at
     * 28dp in the light theme and 24dp in the dark one; at density 2 that is 56px against 48px.
     */
    private static final float PILL_BLUR_DP = 28f;
    private static final float PAGE_BLUR_DP = 24f;
    /**
     * Saturation factor for the ColorMatrix applied before the blur; above 1 it strengthens colors
     * in the sample.
     */
    private static final float SATURATION = 1.5f;
    // Alpha of the tiled noise grain.
    private static final int NOISE_ALPHA = 10;
    // Tint over the blurred sample; the fallback tint is used when no blur is recorded.
    private static final int TINT = 0x47000000;
    /**
     * Denser than TINT so content stays legible when no blurred sample sits under the tint.
     */
    private static final int FALLBACK_TINT = 0x8C000000;
    // Light-theme page tint.
    public static final int LIGHT_TINT = 0xD9F2F2F4;
    /**
     * Used for page glass when no explicit tint is given, which is the dark-theme path of
     * applyPage.
     */
    private static final int PAGE_TINT = 0x66000000;

    /**
     * May be null; then no RenderNode exists and the drawable only paints its tint.
     */
    private final GlassSource mSource;
    /**
     * Null unless hardware glass is available and a source exists; its presence gates recording in
     * draw.
     */
    private final RenderNode mNode;
    private final View mHost;
    private final Paint mTint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNoise = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mShape = new RectF();
    /**
     * Shrinks the drawn shape on every side; apply passes its radius argument here, and press
     * insets its face by the same amount so both line up.
     */
    private final int mInset;
    private final float mDensity;
    // Noise and gradient rim are only drawn in the liquid style.
    private final boolean mLiquid;
    private final int mTintColor;

    private final boolean mPage;
    /**
     * Scratch arrays reused by moved(); after a call, mLoc holds the shape's window position and
     * mSourceLoc the source's.
     */
    private final int[] mLoc = new int[2];
    private final int[] mSourceLoc = new int[2];
    /**
     * Host-to-source offset used in the last recording; MIN_VALUE marks no valid recording, so the
     * next moved() check reports a change.
     */
    private int mRecordedX = Integer.MIN_VALUE;
    private int mRecordedY = Integer.MIN_VALUE;
    /**
     * Set by setLive; while true no sample is recorded and the plain tint is used.
     */
    private boolean mPaused;
    /**
     * Sampling state seen at the last draw, compared by the pre-draw listener to catch the source
     * switching sampling on or off.
     */
    private boolean mSampled = true;

    /** Corner radius in px, or negative for a fully rounded pill. */
    private float mCorner = -1f;

    /**
     * Every entry point builds through here; tint and page choose the blur radius here and the
     * tint used in draw.
     */
    private GlassDrawable(View host, GlassSource source, int inset, int tintColor, boolean page) {
        mTintColor = tintColor;
        mPage = page;
        mHost = host;
        mSource = source;
        mInset = inset;
        mDensity = host.getResources().getDisplayMetrics().density;
        mLiquid = Glass.isLiquid(host.getContext());
        boolean effect = GlassSource.HARDWARE && source != null;
        mNode = effect ? new RenderNode("MeeTube glass button") : null;

        mNoise.setShader(new BitmapShader(GlassView.noise(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        mNoise.setAlpha(NOISE_ALPHA);
        mRim.setStyle(Paint.Style.STROKE);
        // Rim stroke is one density-scaled pixel, that is 1dp.
        mRim.setStrokeWidth(mDensity);

        if (effect) {
            ColorMatrix lift = new ColorMatrix();
            lift.setSaturation(SATURATION);
            // A nonzero tint takes precedence over page: it picks PILL_BLUR_DP, otherwise page or
            // plain radius; at density 3 plain glass blurs by 36px.
            float radius = (tintColor != 0 ? PILL_BLUR_DP : page ? PAGE_BLUR_DP : BLUR_DP) * mDensity;
            // The color filter is the blur's input, so saturation is lifted before blurring; CLAMP
            // repeats edge pixels instead of fading the sample toward transparent at the border.
            mNode.setRenderEffect(RenderEffect.createBlurEffect(radius, radius,
                    RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(lift)),
                    Shader.TileMode.CLAMP));
            // Clips the blurred node to the rounded outline set in draw, so the blur does not
            // spill past the shape.
            mNode.setClipToOutline(true);
            // Re-record when the host moves against its source or the sampling state changes.
            host.getViewTreeObserver().addOnPreDrawListener(() -> {
                // mSource is non-null here because the listener is only added when it is; hidden
                // hosts are never invalidated, and the short-circuit skips moved() for them.
                if (host.isShown() && (mSampled != mSource.sampling || moved())) {
                    invalidateSelf();
                }
                return true;
            });
        }
    }

    /** Pauses or resumes live sampling for the glass background of the view. */
    public static void setLive(View view, boolean live) {
        // Only backgrounds built by apply or applyPage match: a LayerDrawable whose first layer is
        // the glass. applyCard and press-only buttons are left alone.
        Drawable bg = view.getBackground();
        if (!(bg instanceof LayerDrawable)) {
            return;
        }
        LayerDrawable layers = (LayerDrawable) bg;
        if (!(layers.getDrawable(0) instanceof GlassDrawable)) {
            return;
        }
        GlassDrawable glass = (GlassDrawable) layers.getDrawable(0);
        // Acts only on a change: live=true unpauses a paused glass, live=false pauses a running
        // one; repeated calls with the same value do nothing.
        if (glass.mPaused == live) {
            glass.mPaused = !live;
            glass.invalidateSelf();
        }
    }

    public static void apply(View view, GlassSource source, int radius) {
        apply(view, source, radius, 0);
    }

    public static void applyButton(View view, GlassSource source, int radius, boolean glow) {
        // The press-only flag is the inverse of Glass.playerBubbles for the host's context.
        applyButton(view, source, radius, glow, !Glass.playerBubbles(view.getContext()));
    }

    /** Button with only the press face, optionally with a shadow of the icon itself. */
    public static void applyButton(View view, GlassSource source, int radius, boolean glow,
                                   boolean pressOnly) {
        // With the flag false the view gets the full glass background with a press layer, and glow
        // is not used.
        if (!pressOnly) {
            // Clear any render effect an earlier glow pass left on the view.
            if (Build.VERSION.SDK_INT >= 31) {
                view.setRenderEffect(null);
            }
            apply(view, source, radius);
            return;
        }
        // Padding is captured before the background swap and restored after it, because
        // setBackground can replace it with the new drawable's padding.
        int sl = view.getPaddingStart();
        int st = view.getPaddingTop();
        int se = view.getPaddingEnd();
        int sb = view.getPaddingBottom();
        if (Build.VERSION.SDK_INT >= 31) {
            view.setRenderEffect(null);
        }
        // For an ImageView the shadow is a Halo layer under the press face, built from the glyph
        // itself rather than as a render effect.
        if (glow && view instanceof ImageView) {
            view.setBackground(new LayerDrawable(
                    new Drawable[]{new Halo((ImageView) view), press(view, radius)}));
            view.setPaddingRelative(sl, st, se, sb);
            return;
        }
        view.setBackground(press(view, radius));
        view.setPaddingRelative(sl, st, se, sb);
        if (glow && Build.VERSION.SDK_INT >= 31) {
            // Non-ImageView fallback: a blurred, darkened copy of the view drawn under it.
            float blur = view.getResources().getDisplayMetrics().density * 3f;
            // createBlendModeEffect draws the second effect, the untouched view, over the first, a
            // blurred copy whose pixels SRC_IN recolors to the dark color while keeping their
            // alpha; at density 2 the blur is 6px.
            view.setRenderEffect(RenderEffect.createBlendModeEffect(
                    RenderEffect.createBlurEffect(blur, blur,
                            RenderEffect.createColorFilterEffect(
                                    new PorterDuffColorFilter(
                                            0x99000000, PorterDuff.Mode.SRC_IN)),
                            Shader.TileMode.DECAL),
                    RenderEffect.createOffsetEffect(0f, 0f), BlendMode.SRC_OVER));
        }
    }

    private static Drawable press(View view, int radius) {
        float density = view.getResources().getDisplayMetrics().density;
        // Top-to-bottom white gradient that fades downward, used as the pressed face.
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0x3DFFFFFF, 0x14FFFFFF});
        // A radius far larger than any view makes the corners as round as the shape allows, giving
        // a pill.
        face.setCornerRadius(1.7014117E38f);
        // Stroke is half a dp, rounded and at least 1px: density 1 gives round(0.5)=1, density 3
        // gives round(1.5)=2.
        face.setStroke(Math.max(1, Math.round(density * 0.5f)), 0x47FFFFFF);
        StateListDrawable press = new StateListDrawable();
        // A slow fade-out lets the pressed face linger briefly after release.
        press.setEnterFadeDuration(90);
        press.setExitFadeDuration(380);
        // Inset by the same value the glass uses as its inset, so the pressed face covers the
        // glass shape exactly.
        press.addState(new int[]{android.R.attr.state_pressed}, new InsetDrawable(face, radius));
        // The empty state set matches every state, so it must come after the pressed entry.
        press.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return press;
    }

    /** A blurred dark shadow of the icon's own glyph, drawn behind it. The shadow bitmap is
     *  cached and rebuilt only when the glyph, its level or the view size changes. */
    private static final class Halo extends Drawable {
        private final ImageView mIcon;
        private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Filled by extractAlpha; it places the blurred bitmap, which is larger than the mask,
         * back over the glyph.
         */
        private final int[] mOffset = new int[2];
        private Bitmap mShadow;
        /**
         * Key of the cached shadow: the glyph instance, its level and the view size it was built
         * for.
         */
        private Drawable mFor;
        private int mForLevel;
        private int mForW;
        private int mForH;

        Halo(ImageView icon) {
            mIcon = icon;
            mPaint.setColor(0x99000000);
        }

        @Override
        public void draw(Canvas canvas) {
            Drawable glyph = mIcon.getDrawable();
            int w = mIcon.getWidth();
            int h = mIcon.getHeight();
            // Nothing is drawn before layout or without a glyph, and the cache is left untouched.
            if (glyph == null || w <= 0 || h <= 0) {
                return;
            }
            // A running animation changes the glyph every frame, so the shadow is rebuilt.
            boolean animated = glyph instanceof Animatable
                    && ((Animatable) glyph).isRunning();
            // A null mShadow also forces a build, so after a failed allocation every later draw
            // tries again.
            if (mShadow == null || animated || glyph != mFor || glyph.getLevel() != mForLevel
                    || w != mForW || h != mForH) {
                build(glyph, w, h);
            }
            if (mShadow != null) {
                canvas.drawBitmap(mShadow, mOffset[0], mOffset[1], mPaint);
            }
        }

        private void build(Drawable glyph, int w, int h) {
            // The key is stored before allocation, so a failed build is still keyed; only the null
            // shadow triggers the retry.
            mFor = glyph;
            mForLevel = glyph.getLevel();
            mForW = w;
            mForH = h;
            Bitmap mask;
            try {
                // Mask at the full view size, so the glyph is drawn in view coordinates.
                mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (RuntimeException | OutOfMemoryError oom) {
                mShadow = null;
                return;
            }
            Canvas canvas = new Canvas(mask);
            // Applies the same padding offset and image matrix the ImageView uses, so the shadow
            // lines up with the glyph on screen.
            canvas.translate(mIcon.getPaddingLeft(), mIcon.getPaddingTop());
            if (mIcon.getImageMatrix() != null) {
                canvas.concat(mIcon.getImageMatrix());
            }
            glyph.draw(canvas);
            float density = mIcon.getResources().getDisplayMetrics().density;
            Paint blur = new Paint();
            blur.setMaskFilter(new BlurMaskFilter(3f * density, BlurMaskFilter.Blur.NORMAL));
            // extractAlpha keeps only the alpha channel, blurred by 3dp, and writes into mOffset
            // how far the larger result extends up and left; the paint's dark color fills it when
            // drawn.
            mShadow = mask.extractAlpha(blur, mOffset);
            // The mask is no longer needed once its alpha is extracted.
            mask.recycle();
        }

        @Override
        public void setAlpha(int alpha) {
            // Scales the host alpha into the 0x99 base alpha: 255 gives 153, 128 gives 76.
            mPaint.setAlpha(alpha * 0x99 / 255);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Page glass: light-tinted in the light theme, the page tint otherwise. */
    public static void applyPage(View view, GlassSource source, int radius) {
        // In the dark theme the tint is 0, so draw falls back to PAGE_TINT with the page blur; in
        // the light theme LIGHT_TINT also selects the stronger pill blur and the flat dark rim.
        int tint = ThemeMode.isLight(view.getContext()) ? LIGHT_TINT : 0;
        apply(view, source, radius, tint, true);
    }

    /** The text color for page glass: dark on the light pane, white otherwise. */
    public static int pageInk(Context context) {
        return ThemeMode.isLight(context) ? 0xFF1C1C1E : 0xFFFFFFFF;
    }

    /** The fill of a picked tab: dark in the light theme, white in the dark one. */
    public static int pickedPill(Context context) {
        return ThemeMode.isLight(context) ? 0xF21C1C1E : 0xF2FFFFFF;
    }

    /** The ink that lives on {@link #pickedPill}: white on the dark pill, black on the white one. */
    public static int pickedInk(Context context) {
        return ThemeMode.isLight(context) ? 0xFFFFFFFF : 0xFF000000;
    }

    public static void apply(View view, GlassSource source, int radius, int tint) {
        apply(view, source, radius, tint, false);
    }

    /** Card glass with the given tint and corner radius, without the press layer. */
    public static void applyCard(View view, GlassSource source, int tint, float corner) {
        int sl = view.getPaddingStart();
        int st = view.getPaddingTop();
        int se = view.getPaddingEnd();
        int sb = view.getPaddingBottom();
        // Inset 0, so the glass fills the bounds and matches the outline below.
        GlassDrawable glass = new GlassDrawable(view, source, 0, tint, false);
        // A nonnegative corner overrides the pill radius computed in draw.
        glass.mCorner = corner;
        view.setBackground(glass);
        // Clip the view to the same rounded corners as the glass.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), corner);
            }
        });
        // Children are clipped to the outline too, not just the background.
        view.setClipToOutline(true);
        view.setPaddingRelative(sl, st, se, sb);
    }

    private static void apply(View view, GlassSource source, int radius, int tint, boolean page) {
        int sl = view.getPaddingStart();
        int st = view.getPaddingTop();
        int se = view.getPaddingEnd();
        int sb = view.getPaddingBottom();
        // The glass sits in layer 0, which setLive relies on; the press face is drawn on top.
        view.setBackground(new LayerDrawable(
                new Drawable[]{new GlassDrawable(view, source, radius, tint, page), press(view, radius)}));
        // A drawable swap must not eat the insets the caller brought with the view.
        view.setPaddingRelative(sl, st, se, sb);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Example: bounds 0,0,100,40 with inset 8 give a shape of 8,8,92,32, whose pill radius in
        // draw is min(84,24)/2 = 12.
        mShape.set(bounds.left + mInset, bounds.top + mInset, bounds.right - mInset, bounds.bottom - mInset);
        // Tinted glass gets a flat rim color; plain glass gets a vertical gradient rim.
        if (mTintColor != 0) {
            // LIGHT_TINT gets a faint dark rim; any other tint uses the rim color resource.
            mRim.setColor(mTintColor == LIGHT_TINT ? 0x1A000000
                    : ContextCompat.getColor(mHost.getContext(), R.color.meetube_toast_rim));
            mRecordedX = Integer.MIN_VALUE; // fresh bounds, fresh sample
            return;
        }
        // The gradient spans the inset shape's height, so it is rebuilt whenever the bounds
        // change.
        mRim.setShader(new LinearGradient(0, mShape.top, 0, mShape.bottom,
                new int[]{0x66FFFFFF, 0x14FFFFFF, 0x0AFFFFFF, 0x2EFFFFFF},
                new float[]{0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        mRecordedX = Integer.MIN_VALUE; // fresh bounds, fresh sample
    }

    @Override
    public void draw(Canvas canvas) {
        if (mShape.isEmpty()) {
            return; // pre-layout pass; no geometry to sample
        }
        // A pill uses half the shorter side of the inset shape.
        float radius = mCorner >= 0 ? mCorner : Math.min(mShape.width(), mShape.height()) / 2f;
        // Sampling needs a source that is sampling and battery-saver lite mode off.
        mSampled = mSource != null && mSource.sampling && !BatterySaver.lite();
        // Recording also needs the node, no pause, a hardware canvas and API 31, where RenderNode
        // effects are available.
        boolean record = mNode != null && !mPaused && mSampled && canvas.isHardwareAccelerated()
                && android.os.Build.VERSION.SDK_INT >= 31;
        // Without a recorded blur behind it, a sampling host falls back to a denser tint.
        int tint = !record && mSource != null && !mPaused && mSampled
                ? FALLBACK_TINT
                : mTintColor != 0 ? mTintColor : mPage ? PAGE_TINT : TINT;
        if (record) {
            moved(); // refresh the measured offset as a side effect
            // Storing the offset makes the next pre-draw check compare against this recording.
            mRecordedX = mLoc[0] - mSourceLoc[0];
            mRecordedY = mLoc[1] - mSourceLoc[1];
            int width = Math.round(mShape.width());
            int height = Math.round(mShape.height());
            // The node is sized to the shape and drawn at its corner below, so its own coordinates
            // start at 0,0.
            mNode.setPosition(0, 0, width, height);
            Outline outline = new Outline();
            outline.setRoundRect(0, 0, width, height, radius);
            mNode.setOutline(outline);
            Canvas nodeCanvas = mNode.beginRecording();
            // Shifting by the negative offset places the part of the source that lies behind the
            // shape at the node's origin.
            nodeCanvas.translate(-mRecordedX, -mRecordedY);
            // The source's own background goes under its content in the sample.
            Drawable sourceBackground = mSource.getBackground();
            if (sourceBackground != null) {
                sourceBackground.draw(nodeCanvas);
            }
            // The source's render node supplies its content as last recorded, so the blur samples
            // it without the source drawing again.
            nodeCanvas.drawRenderNode(mSource.node);
            mNode.endRecording();
            int restore = canvas.save();
            // Moves to the shape's corner, since the node was recorded from 0,0 while the shape
            // may be inset.
            canvas.translate(mShape.left, mShape.top);
            canvas.drawRenderNode(mNode);
            canvas.restoreToCount(restore);
        }
        // Example: on a software canvas with a sampling, unpaused source the tint is
        // FALLBACK_TINT; otherwise a light page gets LIGHT_TINT, a dark page PAGE_TINT and plain
        // glass TINT.
        mTint.setColor(tint);
        canvas.drawRoundRect(mShape, radius, radius, mTint);
        // Tinted glass stops after its flat rim and never gets noise.
        if (mTintColor != 0) {
            canvas.drawRoundRect(mShape, radius, radius, mRim);
            return;
        }
        if (mLiquid) {
            canvas.drawRoundRect(mShape, radius, radius, mNoise);
            canvas.drawRoundRect(mShape, radius, radius, mRim);
        }
    }

    /** Whether the host's offset from its source differs from the last recorded one. */
    private boolean moved() {
        // Both positions are in window coordinates, so moving host and source together leaves the
        // difference unchanged.
        mHost.getLocationInWindow(mLoc);
        mSource.getLocationInWindow(mSourceLoc);
        // Adds the inset so the offset is measured from the shape's corner, matching the
        // translation used when recording.
        mLoc[0] += Math.round(mShape.left);
        mLoc[1] += Math.round(mShape.top);
        return mLoc[0] - mSourceLoc[0] != mRecordedX || mLoc[1] - mSourceLoc[1] != mRecordedY;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is ignored.
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Color filters are ignored.
    }

    @Override
    public int getOpacity() {
        // The tint is drawn translucently over the blurred sample.
        return PixelFormat.TRANSLUCENT;
    }
}
