/*
 * A frame whose background is liquid glass: the part of its source view (usually the screen's
 * GlassSource) that lies behind it, redrawn into the glass's own render node and blurred (API 31+,
 * hardware canvas), under a tint, a faint grain and a light rim, clipped to a rounded shape.
 * Without a sampled backdrop a denser tint keeps text readable. Each view keeps its own look in
 * fields; the grain bitmap is one static shared by every glass surface (GlassDrawable tiles it
 * too).
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

import java.util.Random;

/** A FrameLayout drawn as frosted glass over a source view. */
public class GlassView extends FrameLayout {
    private static final int NOISE_SIZE = 64;
    private static final int NOISE_ALPHA = 12;
    /** Blur radius in dp when none is set. */
    private static final float DEFAULT_BLUR_DP = 24f;
    /** Corner in dp of the default shape. */
    private static final float DEFAULT_CORNER_DP = 28f;
    /** Tint without a sampled backdrop, dense enough for text to stay readable. */
    private static final int FALLBACK_TINT = 0x8C000000;
    private static Bitmap sNoise;
    /**
     * Set (on the main thread) while a source is drawn into a node, so glass inside that source
     * draws without a backdrop instead of sampling again.
     */
    private static boolean sSampling;

    private final float mDp;
    private final Paint mTintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNoisePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private final int[] mLoc = new int[2], mSourceLoc = new int[2];
    private final RenderNode mNode;
    private View mSource;
    private float mBlurDp = DEFAULT_BLUR_DP;
    private int mTint;
    /** Corner radius in px; NaN keeps the default corner. */
    private float mCorner = Float.NaN;
    private boolean mClip = true;
    private boolean mRim = true;
    private boolean mShown = true;

    public GlassView(Context context) {
        this(context, null);
    }

    public GlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDp = context.getResources().getDisplayMetrics().density;
        mNode = Build.VERSION.SDK_INT >= 31 ? new RenderNode("GlassView") : null;
        mTint = ContextCompat.getColor(context, R.color.meetube_glass_tint);
        mNoisePaint.setShader(new BitmapShader(noise(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        mNoisePaint.setAlpha(NOISE_ALPHA);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mDp);
        setWillNotDraw(false);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner());
            }
        });
        setClipToOutline(true);
    }

    /** The tiling grain laid over glass: grey specks, made once per process. */
    public static synchronized Bitmap noise() {
        if (sNoise == null) {
            Random random = new Random(7);
            int[] px = new int[NOISE_SIZE * NOISE_SIZE];
            for (int i = 0; i < px.length; i++) {
                int v = random.nextInt(256);
                px[i] = 0xFF000000 | v << 16 | v << 8 | v;
            }
            sNoise = Bitmap.createBitmap(px, NOISE_SIZE, NOISE_SIZE, Bitmap.Config.ARGB_8888);
        }
        return sNoise;
    }

    /** A stroke-only rounded rim of one density pixel, for glass built from drawables. */
    public static Drawable rim(float radius, float density) {
        GradientDrawable rim = new GradientDrawable();
        rim.setCornerRadius(radius);
        rim.setColor(0);
        rim.setStroke(Math.max(1, Math.round(density)), 0x33FFFFFF);
        return rim;
    }

    /** The content sampled behind the glass, usually the screen's GlassSource; null stops sampling. */
    public void setSource(View source) {
        mSource = source;
        invalidate();
    }

    /** Blur radius in dp. */
    public void setBlur(float dp) {
        mBlurDp = dp;
        invalidate();
    }

    public int getTint() {
        return mTint;
    }

    public void setTint(int color) {
        mTint = color;
        invalidate();
    }

    /**
     * The corner radius in px (NaN: the default corner) and whether children are clipped to it.
     */
    public void setShape(float corner, boolean clip) {
        mCorner = corner;
        mClip = clip;
        setClipToOutline(clip);
        invalidateOutline();
        invalidate();
    }

    public void setRim(boolean rim) {
        mRim = rim;
        invalidate();
    }

    /** Hides the glass itself while the children stay. */
    public void setGlassShown(boolean shown) {
        mShown = shown;
        invalidate();
    }

    private float corner() {
        float max = Math.min(getWidth(), getHeight()) / 2f;
        return Math.min(max, Float.isNaN(mCorner) ? DEFAULT_CORNER_DP * mDp : mCorner);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShown && getWidth() > 0 && getHeight() > 0) {
            mBounds.set(0, 0, getWidth(), getHeight());
            float radius = corner();
            boolean sampled = mSource != null && mNode != null && !sSampling && canvas.isHardwareAccelerated()
                    && mSource.isAttachedToWindow() && mSource.getWidth() > 0;
            if (sampled) drawBackdrop(canvas, radius);
            // Without a sampled backdrop a source still asks for a denser tint.
            mTintPaint.setColor(!sampled && mSource != null && Color.alpha(mTint) < Color.alpha(FALLBACK_TINT)
                    ? FALLBACK_TINT : mTint);
            canvas.drawRoundRect(mBounds, radius, radius, mTintPaint);
            canvas.drawRoundRect(mBounds, radius, radius, mNoisePaint);
            if (mRim) {
                mRimPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                        new int[]{0x66FFFFFF, 0x14FFFFFF, 0x2EFFFFFF}, new float[]{0f, 0.5f, 1f},
                        Shader.TileMode.CLAMP));
                float in = mDp / 2f;
                mBounds.inset(in, in);
                canvas.drawRoundRect(mBounds, radius, radius, mRimPaint);
            }
        }
        super.onDraw(canvas);
    }

    /** Records the part of the source behind this view, blurred, into the node and draws it. */
    private void drawBackdrop(Canvas canvas, float radius) {
        getLocationInWindow(mLoc);
        mSource.getLocationInWindow(mSourceLoc);
        int w = getWidth(), h = getHeight();
        mNode.setPosition(0, 0, w, h);
        Outline outline = new Outline();
        outline.setRoundRect(0, 0, w, h, radius);
        mNode.setOutline(outline);
        mNode.setClipToOutline(true);
        float blur = Math.max(0.5f, mBlurDp * mDp);
        mNode.setRenderEffect(RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP));
        Canvas nodeCanvas = mNode.beginRecording();
        nodeCanvas.translate(mSourceLoc[0] - mLoc[0], mSourceLoc[1] - mLoc[1]);
        // The source's background and content, as they stand now.
        sSampling = true;
        try {
            mSource.draw(nodeCanvas);
        } finally {
            sSampling = false;
            mNode.endRecording();
        }
        canvas.drawRenderNode(mNode);
        // The source moves under the glass (scrolling), so the next frame samples again.
        postInvalidateOnAnimation();
    }
}
