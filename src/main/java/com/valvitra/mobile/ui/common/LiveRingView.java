/*
 * Draws a spinning two-colour ring with a pulsing glow around an avatar, and keeps a process-wide
 * set of channel ids flagged live. onSizeChanged derives the ring radius, stroke and both shaders
 * from the view size. onDraw rotates the sweep and sets the glow alpha from mPhase. syncLoop runs
 * one infinite animator only while the view is visible and its window has focus. The static bind()
 * uses the same size formulas to pad the avatar photo inward, so the photo clears the ring
 * exactly.
 */
package com.valvitra.mobile.ui.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

/**
 * A red/pink ring spinning around an avatar, with a pulsing radial glow behind it.
 *
 * One animator drives the spin and the glow pulse, and it runs <em>only</em> while the ring is
 * shown and its window has focus.
 */
public final class LiveRingView extends View {

    /**
     * One full rotation per loop, during which the glow pulses twice.
     */
    private static final long LOOP_MS = 2400;
    private static final int RED = 0xFFFF0033;
    private static final int PINK = 0xFFFF2D8A;

    /** Channels marked as live during this process. */
    private static final Set<String> sLiveChannels = new HashSet<>();

    /**
     * Static, unsynchronised state that lasts for the life of the process; nothing here removes an
     * id.
     */
    public static boolean markLive(String channelId) {
        // True only the first time a channel is marked.
        return channelId != null && sLiveChannels.add(channelId);
    }

    public static boolean isLive(String channelId) {
        return channelId != null && sLiveChannels.contains(channelId);
    }

    /**
     * Stroke paint; its width and shader are set only in onSizeChanged.
     */
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused every frame to rotate the sweep shader about the centre, instead of allocating a new
     * matrix.
     */
    private final Matrix mSpin = new Matrix();
    private final float mDensity;
    private SweepGradient mSweep;
    private float mRingRadius;
    /**
     * Loop progress from 0 to 1, written by the animator and read by onDraw.
     */
    private float mPhase;
    /**
     * Last aggregated visibility; combined with window focus, it decides whether the loop runs.
     */
    private boolean mShown;
    /**
     * Non-null exactly while the loop runs; syncLoop uses null as the stopped state.
     */
    private ValueAnimator mLoop;

    public LiveRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mRing.setStyle(Paint.Style.STROKE);
    }

    /**
     * Both live-ring metrics scale with the avatar — one formula, shared by the ring's own draw
     * and by {@link #bind}.
     */
    private static float glow(float diameter, float density) {
        // Glow band width: 5% of the diameter, but at least 1.5dp. For a 120 px avatar at density
        // 2 this is max(3, 6) = 6 px.
        return Math.max(1.5f * density, diameter * 0.05f);
    }

    private static float stroke(float diameter, float density) {
        // Ring stroke: 3.2% of the diameter, at least 1.5dp; for 120 px at density 2 this is
        // max(3, 3.84) = 3.84 px.
        return Math.max(1.5f * density, diameter * 0.032f);
    }

    /** Photo inset that pairs with {@link #glow}: the ring's band plus breathing room. */
    private static int inset(float diameter, float density) {
        // Sum of glow, stroke and a gap of at least 1dp; for 120 px at density 2 this is round(6 +
        // 3.84 + 3.6) = 13 px of padding.
        return Math.round(glow(diameter, density) + stroke(diameter, density)
                + Math.max(density, diameter * 0.03f));
    }

    /**
     * Turns avatar size into ring pixels: while live, the photo is padded inward so it sits clear
     * of the ring; otherwise it gets the given padding. The ring is shown only while live.
     */
    public static void bind(LiveRingView ring, ImageView photo, boolean live, int profile) {
        // A missing ring is a no-op, and the photo's padding is left untouched.
        if (ring == null) {
            return;
        }
        // A fixed layout width is preferred, so padding is right before the first layout; for wrap
        // or match sizes the measured width is used, which is 0 until laid out.
        int width = photo.getLayoutParams().width > 0 ? photo.getLayoutParams().width : photo.getWidth();
        int pad = live ? inset(width, ring.mDensity) : profile;
        // Padding is only set when the left value differs, which avoids a relayout when binding
        // the same state again; uniform padding is assumed.
        if (photo.getPaddingLeft() != pad) {
            photo.setPadding(pad, pad, pad, pad);
        }
        // Hiding the ring also stops its animator through onVisibilityAggregated.
        ring.setVisibility(live ? VISIBLE : GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f;
        float cy = h / 2f;
        float half = Math.min(w, h) / 2f;
        // The ring sits just inside the glow band, with its stroke centred on the radius. For
        // 120×120 at density 2: 60 - 6 - 1.92 = 58.08 − 6 = 52.08 px.
        mRingRadius = half - glow(half * 2, mDensity) - stroke(half * 2, mDensity) / 2f;
        mRing.setStrokeWidth(stroke(half * 2, mDensity));

        // Closed loop: the first and last colours match, so the seam does not show.
        int[] colors = {RED, PINK, RED, PINK, RED};
        // The list repeats red and pink, giving two red-to-pink cycles around the circle.
        mSweep = new SweepGradient(cx, cy, colors, null);
        mRing.setShader(mSweep);

        // Glow stops are fractions of half. The glow fades in from two glow widths inside the
        // ring, peaks at the ring radius and fades out by the edge; for the example above the
        // stops are 40.08/60 ≈ 0.67, about 0.87, and 1. Values below 0 are clamped to 0.
        float inner = Math.max(0f, (mRingRadius - glow(half * 2, mDensity) * 2) / half);
        mGlow.setShader(new RadialGradient(cx, cy, half,
                new int[]{0x00FF0033, 0xAAFF0033, 0x00FF0033},
                new float[]{inner, mRingRadius / half, 1f}, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shaders do not exist until the first size pass, so nothing is drawn before then.
        if (mSweep == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        // sin(mPhase·4π) completes two cycles per loop, so the alpha swings between 255·0.35 ≈ 89
        // and 255.
        int glowAlpha = Math.round(255 * (0.675f + 0.325f * (float) Math.sin(mPhase * 4 * Math.PI)));
        mGlow.setAlpha(glowAlpha);
        canvas.drawCircle(cx, cy, Math.min(getWidth(), getHeight()) / 2f, mGlow);

        // Rotating the shader's local matrix, not the canvas, spins the colours while the circle
        // geometry stays fixed.
        mSpin.setRotate(mPhase * 360f, cx, cy);
        mSweep.setLocalMatrix(mSpin);
        canvas.drawCircle(cx, cy, mRingRadius, mRing);
    }

    @Override
    public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        // Aggregated visibility also reflects hidden ancestors, so the loop stops when any parent
        // is hidden.
        mShown = visible;
        syncLoop();
    }

    /** The spin must stop when the window loses focus, not just when the view is hidden. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus is read inside syncLoop through hasWindowFocus(), so the parameter itself is not
        // stored.
        super.onWindowFocusChanged(hasFocus);
        syncLoop();
    }

    private void syncLoop() {
        // The loop needs both conditions; losing either one cancels it.
        boolean run = mShown && hasWindowFocus();
        // A fresh animator is built on every restart, so the spin and pulse resume from phase 0.
        if (run && mLoop == null) {
            mLoop = ValueAnimator.ofFloat(0f, 1f);
            mLoop.setDuration(LOOP_MS);
            mLoop.setRepeatCount(ValueAnimator.INFINITE);
            mLoop.setInterpolator(new LinearInterpolator());
            mLoop.addUpdateListener(anim -> {
                mPhase = (float) anim.getAnimatedValue();
                invalidate();
            });
            mLoop.start();
        } else if (!run && mLoop != null) {
            mLoop.cancel();
            mLoop = null;
        }
    }
}
