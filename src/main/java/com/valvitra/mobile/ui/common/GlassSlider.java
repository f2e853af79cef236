/*
 * Draws a SeekBar's rail, fill and thumb in onDraw while SeekBar still owns touch handling and
 * progress. Three springs feed the drawing: position follows the progress fraction, lift follows
 * press and release from onTouchEvent, and stretch follows the position spring's speed. Each draw
 * retargets the position spring when progress has changed; every spring frame invalidates, so
 * onDraw keeps running until all three springs settle.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.dortevo.smartyoutubetv2.tv.R;

/**
 * A {@link SeekBar} drawn as a thin rail with an accent fill and a rounded glass thumb. The
 * thumb follows the progress on a spring, grows and brightens into a glass outline while pressed,
 * and stretches with the position spring's velocity. On low-end devices the thumb is a plain
 * white pill.
 */
public class GlassSlider extends SeekBar {
    /**
     * Pixels per dp; every size constant below is in dp and multiplied by this before use.
     */
    private final float mDp;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private final int mRail;
    private final int mFill;
    /** Low-end devices skip the lift, the jelly and the shadow. */
    private final boolean mSimple;

    /**
     * Sizes in dp; END_INSET lets the rail run past the padding, so each rail end sits at 29 − 19
     * = 10 dp from the view edge.
     */
    private static final float HEIGHT = 52f;
    private static final float RAIL_H = 6f;
    private static final float THUMB_W = 58f;
    private static final float THUMB_H = 38f;
    private static final float END_INSET = 19f;

    /** Horizontal padding: half a full-size thumb, so the thumb's centre travels inside it. */
    private static final float SIDE_ROOM = 29f;

    /** Drawn position, spring-driven towards the progress fraction. */
    private final FloatValueHolder mPosition = new FloatValueHolder(0f);
    private final FloatValueHolder mLift = new FloatValueHolder(0f); // 0 rest → 1 pressed
    private final FloatValueHolder mStretch = new FloatValueHolder(0f); // the jelly
    private final SpringAnimation mPositionSpring, mLiftSpring, mJellySpring;
    /**
     * The drawn progress fraction the position spring last aimed at; -1 can never match a fraction
     * clamped to 0..1.
     */
    private float mTarget = -1f;
    /**
     * False until the first draw, which places the thumb without animation.
     */
    private boolean mPlaced;

    public GlassSlider(Context ctx) {
        this(ctx, null);
    }

    public GlassSlider(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mDp = getResources().getDisplayMetrics().density;
        // Read once, so a change of the low-end decision only affects sliders created afterwards.
        mSimple = NavLens.lowEnd(ctx);
        mRail = ContextCompat.getColor(ctx, R.color.meetube_switch_off);
        mFill = ContextCompat.getColor(ctx, R.color.meetube_accent);

        // Everything is drawn in onDraw.
        setBackground(null);
        // Transparent drawables keep SeekBar's own thumb and track invisible underneath the custom
        // drawing.
        setThumb(new ColorDrawable(0));
        setProgressDrawable(new ColorDrawable(0));
        // SeekBar maps touch X to progress inside this padding, so the drawn thumb centre and the
        // finger stay aligned; at density 3 each side gets 87 px.
        setPadding(Math.round(SIDE_ROOM * mDp), 0, Math.round(SIDE_ROOM * mDp), 0);

        // The position spring also drives the jelly from its velocity.
        mPositionSpring = newSpring(mPosition, true);
        mLiftSpring = newSpring(mLift, false);
        mJellySpring = newSpring(mStretch, false);
    }

    private SpringAnimation newSpring(FloatValueHolder value, boolean bound) {
        SpringAnimation spring = new SpringAnimation(value);
        // The spring rests at the holder's current value until something retargets it.
        spring.setSpring(new SpringForce(value.getValue()));
        // The springs move fractions of about 0..1, so the threshold is set far below the
        // pixel-sized default to stop them from settling early.
        spring.setMinimumVisibleChange(0.001f);
        spring.addUpdateListener((a, v, velocity) -> {
            // Stretch follows the position's speed; tanh keeps it within 0.14.
            if (bound && !mSimple) {
                // Example: speed 10 fractions per second gives 0.14 × tanh(1) ≈ 0.107; once the
                // position spring slows to zero the target is 0 and the thumb springs back to
                // shape.
                GlassSwitch.spring(mJellySpring, (float) (0.14f
                        * Math.tanh(Math.abs(velocity) / 10)), GlassSwitch.JELLY);
            }
            invalidate();
        });
        return spring;
    }

    @Override
    protected synchronized void onMeasure(int widthSpec, int heightSpec) {
        // Width follows the parent's spec; height is always 52 dp whatever heightSpec asks for.
        setMeasuredDimension(getDefaultSize(0, widthSpec), Math.round(HEIGHT * mDp));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // SeekBar still updates progress; the lift spring and haptic are added on top, and its
        // return value is passed through.
        boolean held = super.onTouchEvent(ev);
        // Disabled sliders get neither lift nor haptic.
        if (isEnabled()) switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                GlassSwitch.spring(mLiftSpring, 1f, GlassSwitch.PRESS);
                Haptics.tick(this);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                GlassSwitch.spring(mLiftSpring, 0f, GlassSwitch.SETTLE);
                break;
        }
        return held;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops the springs from invalidating a view that is no longer attached.
        mPositionSpring.cancel();
        mLiftSpring.cancel();
        mJellySpring.cancel();
        // Values are left at the resting state so a reattached slider draws settled.
        mPosition.setValue(mTarget);
        mLift.setValue(0f);
        mStretch.setValue(0f);
        super.onDetachedFromWindow();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float w = getWidth();
        float mid = getHeight() / 2f;
        // Example at density 2: left = 58 − 38 = 20 px, and right mirrors it from the far edge.
        float left = SIDE_ROOM * mDp - END_INSET * mDp;
        float right = w - left;
        float railHeight = RAIL_H * mDp;
        // getMin exists only from API 26; earlier versions count progress from 0.
        int min = Build.VERSION.SDK_INT >= 26 ? getMin() : 0;
        // At least 1, so a max equal to min cannot divide by zero.
        float span = Math.max(1, getMax() - min);
        // Example: min 0, max 200, progress 50 gives 0.25.
        float progress = Math.max(0f, Math.min(1f, (getProgress() - min) / span));

        // The first draw places the thumb directly; later progress changes go through the spring.
        if (!mPlaced) {
            mPlaced = true;
            mPosition.setValue(progress);
            mTarget = progress;
        } else if (progress != mTarget) {
            mTarget = progress;
            GlassSwitch.spring(mPositionSpring, progress, GlassSwitch.DRAG);
        }
        float drawn = mPosition.getValue();

        // Thumb centre travels between the paddings: width 1000 px at density 2 gives 58 + 884 ×
        // 0.25 = 279 px for 0.25.
        float thumbX = SIDE_ROOM * mDp + (w - 2 * SIDE_ROOM * mDp) * drawn;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRail);
        mRect.set(left, mid - railHeight / 2, right, mid + railHeight / 2);
        canvas.drawRoundRect(mRect, railHeight / 2, railHeight / 2, mPaint);

        // The fill is dimmed when disabled.
        mPaint.setColor(isEnabled() ? mFill : Color.argb(110,
                Color.red(mFill), Color.green(mFill), Color.blue(mFill)));
        mRect.set(left, mid - railHeight / 2, thumbX, mid + railHeight / 2);
        canvas.drawRoundRect(mRect, railHeight / 2, railHeight / 2, mPaint);

        // The thumb grows with the unclamped lift; its look uses the clamped one.
        float rawLift = mSimple ? 0f : mLift.getValue();
        float lift = Math.max(0f, Math.min(1f, rawLift));
        float stretch = mSimple ? 0f : mStretch.getValue();
        // At rest the thumb is 0.655 of full size (38 dp tall becomes about 24.9 dp); a lift of 1
        // gives full size, and lift beyond 0..1 shrinks or grows it further.
        float grow = 0.655f + (1f - 0.655f) * rawLift;
        // Half sizes: stretch widens the thumb and flattens it by half as much, so stretch 0.1
        // gives width × 1.1 and height × 0.95.
        float tw = THUMB_W * mDp * grow * (1f + stretch) / 2f;
        float th = THUMB_H * mDp * grow * (1f - stretch * 0.5f) / 2f;
        mRect.set(thumbX - tw, mid - th, thumbX + tw, mid + th);
        if (mSimple) {
            mPaint.setColor(Color.WHITE);
            // A corner radius equal to the half height gives the thumb fully rounded ends.
            canvas.drawRoundRect(mRect, th, th, mPaint);
            return;
        }
        mShadow.setStyle(Paint.Style.FILL);
        // A transparent fill with a shadow layer draws only the shadow: blur 3 to 8 dp, drop 1 to
        // 3 dp and alpha 0.14 to 0.22 as lift goes from 0 to 1.
        mShadow.setColor(Color.TRANSPARENT);
        mShadow.setShadowLayer((3f + 5f * lift) * mDp, 0, (1f + 2f * lift) * mDp,
                Color.argb(Math.round(255 * (0.14f + 0.08f * lift)), 0, 0, 0));
        canvas.drawRoundRect(mRect, th, th, mShadow);
        // Opaque white at rest, mostly transparent while pressed.
        mPaint.setColor(Color.argb(Math.round(255f - 215f * lift), 255, 255, 255));
        canvas.drawRoundRect(mRect, th, th, mPaint);

        // While pressed: a rim stroke and a highlight arc along the upper left.
        if (lift > 0f) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(0.9f * mDp);
            mPaint.setColor(Color.argb(Math.round(235 * lift), 255, 255, 255));
            canvas.drawRoundRect(mRect, th, th, mPaint);
            mPaint.setStrokeWidth(1.6f * mDp);
            mPaint.setColor(Color.argb(Math.round(110 * lift), 255, 255, 255));
            // The arc is drawn on a rectangle inset 3 dp inside the rim; mRect is reset at the
            // start of the next draw.
            mRect.inset(3f * mDp, 3f * mDp);
            canvas.drawArc(mRect, 200f, 80f, false, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }
    }
}
