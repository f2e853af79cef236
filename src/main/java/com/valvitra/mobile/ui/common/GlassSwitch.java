/*
 * Draws a toggle switch itself and animates it with four springs: knob position, lens lift on
 * press, track colour fade, and a stretch driven by the position spring's speed. onTouchEvent
 * lifts the lens on down, follows the finger once it passes a small slop, and on up either settles
 * the knob back or clicks the nearest clickable view, leaving any state change to that click.
 * setChecked then animates the knob, or snaps it when nothing changes or the view is not attached
 * and laid out. onDraw reads only the spring values, and every spring frame invalidates the view.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.dortevo.smartyoutubetv2.tv.R;

/**
 * A switch drawn as a rounded track with a lens-shaped knob, all motion driven by springs.
 * A tap toggles; a drag moves the knob with the finger and decides on/off at release.
 * On low-end devices the knob is a flat filled capsule without lift, shadow or highlight.
 */
public class GlassSwitch extends SwitchMaterial {
    // Geometry in dp.
    private static final float TRACK_W = 64f;
    private static final float TRACK_H = 28f;
    /**
     * One unit of mPosition equals this many dp, so a 22dp drag carries the knob from one end to
     * the other.
     */
    private static final float TRAVEL = 22f;
    /**
     * The knob centre sits 21dp from the track's left edge when off and 21 + 22 = 43dp when on,
     * which is also 21dp from the right edge of the 64dp track.
     */
    private static final float CENTRE_INSET = 21f;
    /**
     * Measured on each side of the track so a fully lifted 58dp lens, centred 21dp inside the
     * track, can overhang it by 29 - 21 = 8dp.
     */
    private static final float SIDE_ROOM = 22f;
    static final float LENS_W = 58f;
    static final float LENS_H = 38f;
    /**
     * At rest the lens is 58 x 0.655 = 38dp wide and about 24.9dp tall, inside the 28dp track; a
     * lift of 1 brings it to the full 58 by 38dp.
     */
    static final float REST_SCALE = 0.655f;
    /**
     * Stretch is tanh(|velocity| / JELLY_SPEED) x JELLY_MAX: a speed of 5 position units per
     * second gives tanh(1) x 0.14 ≈ 0.107, and faster motion approaches 0.14.
     */
    static final float JELLY_MAX = 0.14f;
    static final float JELLY_SPEED = 5f;

    // Spring presets {period in seconds, damping ratio}; stiffness = (2*PI/period)^2.
    static final float[] SNAP = {0.36f, 0.72f};    // thumb glide
    static final float[] DRAG = {0.12f, 0.92f};    // follow the finger
    static final float[] PRESS = {0.26f, 0.78f};   // lens lifts on press
    static final float[] SETTLE = {0.36f, 0.68f};  // lens settles back
    static final float[] JELLY = {0.30f, 0.50f};
    private static final float[] FADE = {0.25f, 1f};

    private static final float SNAP_SLOP_DP = 3f;
    private static final float DROP_MS = 200f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private final FloatValueHolder mPosition = new FloatValueHolder(0); // 0 off .. 1 on
    private final FloatValueHolder mLift = new FloatValueHolder(0);     // lens rise
    /**
     * Track colour mix, 0 for mOff to 1 for mOn; during a drag it follows the side the knob would
     * land on, not the knob position.
     */
    private final FloatValueHolder mColor = new FloatValueHolder(0);
    private final FloatValueHolder mStretch = new FloatValueHolder(0);   // knob stretch from velocity
    private final SpringAnimation mPositionSpring;
    private final SpringAnimation mLiftSpring;
    private final SpringAnimation mColorSpring;
    private final SpringAnimation mJellySpring;

    private final float mDp;
    /**
     * When set, onDraw ignores lift and stretch, and the position spring no longer drives the
     * stretch spring.
     */
    private final boolean mSimple;
    private final int mSlop;
    private final int mOn, mOff;

    private float mDownX;
    private long mDownAt;
    /**
     * Checked state at the press; drag positions and the flip threshold are measured from it.
     */
    private boolean mFrom;
    /**
     * mGesture is true between our own down and up or cancel, so setPressed and setChecked leave
     * the lift alone; mMoved marks a drag rather than a tap.
     */
    private boolean mGesture, mMoved;
    private boolean mLastOn;

    /**
     * Posted after taps and toggles, and removed on every new press, so a stale drop cannot cut a
     * fresh lift short.
     */
    private final Runnable mDrop = () -> spring(GlassSwitch.this.mLiftSpring, 0f, SETTLE);

    public GlassSwitch(Context context) {
        this(context, null);
    }

    public GlassSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDp = getResources().getDisplayMetrics().density;
        mSimple = NavLens.lowEnd(context);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mOn = ContextCompat.getColor(context, R.color.meetube_accent);
        mOff = ContextCompat.getColor(context, R.color.meetube_switch_off);

        setThumbDrawable(new ColorDrawable(0));  // thumb and track are drawn in onDraw
        setTrackDrawable(new ColorDrawable(0));
        setBackground(null);

        // Seeding every value at the current state makes a switch that starts checked appear on
        // without animating.
        float v = isChecked() ? 1f : 0f;
        mPosition.setValue(v);
        mColor.setValue(v);
        mPositionSpring = newSpring(mPosition, v, true);
        mLiftSpring = newSpring(mLift, 0f, false);
        mColorSpring = newSpring(mColor, v, false);
        mJellySpring = newSpring(mStretch, 0f, false);
    }

    /**
     * Every spring invalidates on each frame; only the position spring also retargets the stretch
     * spring from its own velocity, so the knob widens while gliding and relaxes as it stops.
     */
    private SpringAnimation newSpring(FloatValueHolder value, float start, boolean jellied) {
        SpringAnimation spring = new SpringAnimation(value);
        spring.setSpring(new SpringForce(start));
        spring.setMinimumVisibleChange(0.001f);
        spring.addUpdateListener((a, v, velocity) -> {
            if (jellied && !mSimple)
                spring(mJellySpring,
                        (float) (Math.tanh(Math.abs(velocity) / JELLY_SPEED) * JELLY_MAX), JELLY);
            invalidate();
        });
        return spring;
    }

    /** (Re)drive a spring toward {@code target}. Under battery saver it jumps to the end. */
    static void spring(SpringAnimation spring, float target, float[] physics) {
        double w = 2 * Math.PI / physics[0];
        SpringForce force = spring.getSpring();
        force.setStiffness((float) (w * w));
        force.setDampingRatio(physics[1]);
        force.setFinalPosition(target);
        // A running spring is not restarted; it continues from its current value toward the new
        // final position.
        if (!spring.isRunning()) spring.start();
        if (BatterySaver.lite()) spring.skipToEnd();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width 22 + 64 + 22 = 108dp and height 52dp plus padding, e.g. 216 x 104px at density 2;
        // the incoming measure specs are ignored.
        setMeasuredDimension(
                Math.round((SIDE_ROOM * 2 + TRACK_W) * mDp) + getPaddingLeft() + getPaddingRight(),
                Math.round(mDp * 52f) + getPaddingTop() + getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float pxPerUnit = TRAVEL * mDp;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mGesture = true;
                mMoved = false;
                mFrom = mLastOn = isChecked();
                mDownX = event.getX();
                mDownAt = event.getEventTime();
                removeCallbacks(mDrop);
                spring(mLiftSpring, 1f, PRESS);
                Haptics.tick(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The drag threshold is the smaller of the system touch slop and 3dp (6px at
                // density 2), so horizontal drags start early.
                if (!mMoved && Math.abs(event.getX() - mDownX)
                        > Math.min(mSlop, SNAP_SLOP_DP * mDp)) {
                    mMoved = true;
                    ViewParent parent = getParent();
                    // Once dragging, parents such as scrolling lists stop intercepting and cannot
                    // take over the gesture.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }
                if (mMoved) {
                    // From off, a 16dp drag right gives 16/22 ≈ 0.73; only the drawn position is
                    // rubberbanded, while flips sees the raw value.
                    float v = (mFrom ? 1f : 0f) + (event.getX() - mDownX) / pxPerUnit;
                    spring(mPositionSpring, rubberband(v), DRAG);
                    boolean on = flips(mFrom, v);
                    if (on != mLastOn) {  // tick on each crossing of the flip point
                        mLastOn = on;
                        Haptics.tick(this);
                    }
                    spring(mColorSpring, on ? 1f : 0f, FADE);
                }
                return true;
            case MotionEvent.ACTION_UP:
                finish(event.getX(), event.getEventTime());
                return true;
            case MotionEvent.ACTION_CANCEL:
                mGesture = false;
                // A cancelled gesture never clicks: knob and colour return to the current state
                // and the lens drops on the next frame.
                settleTo(isChecked());
                postDelayed(mDrop, 0);
                return true;
        }
        return true;
    }

    private void finish(float upX, long eventTime) {
        mGesture = false;
        boolean on;
        if (mMoved) {
            on = flips(mFrom, (mFrom ? 1f : 0f) + (upX - mDownX) / (TRAVEL * mDp));
        } else { // a tap toggles
            on = !isChecked();
        }
        // A drag ending on its starting side only settles; a tap, or a drag ending on the other
        // side, goes to clickOwner, and the new state is not set here.
        if (mMoved && on == isChecked()) settleTo(isChecked());
        else clickOwner();
        // Tap: keep the lens lifted until about 200 ms after the press. Drag: drop at once.
        postDelayed(mDrop, mMoved ? 0
                : Math.max(0, (long) DROP_MS - (eventTime - mDownAt)));
    }

    /** Past either end the knob resists: overshoot is compressed to at most 0.35 units. */
    private static float rubberband(float v) {
        if (v >= 0f && v <= 1f) return v;
        boolean over = v > 1f;
        // For v = 1.5: r = 0.3 and bent = 0.35 x (1 - 1/1.3) ≈ 0.081, giving 1.081; for v = -1: r
        // = -0.6, giving ≈ -0.131.
        float r = (over ? v - 1f : v) * 0.6f;
        float bent = Math.signum(r) * 0.35f * (1f - 1f / (Math.abs(r) + 1f));
        return over ? 1f + bent : bent;
    }

    /** Whether a drag ends on: from off the knob must pass 0.7, from on it stays on above 0.3. */
    private static boolean flips(boolean from, float v) {
        // Between 0.3 and 0.7 a drag keeps whichever state it began in: 16dp (0.73 units) flips
        // either way, 11dp (0.5) flips neither.
        return from ? v > 0.3f : v > 0.7f;
    }

    private void settleTo(boolean on) {
        spring(mPositionSpring, on ? 1f : 0f, SNAP);
        spring(mColorSpring, on ? 1f : 0f, FADE);
    }

    /** Clicks the nearest clickable view, this one or an ancestor such as a settings row. */
    private void clickOwner() {
        View v = this;
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Presses not coming from our own touch handling get the same lift as a tap.
        if (mDp == 0 || mGesture) return;
        removeCallbacks(mDrop);
        spring(mLiftSpring, pressed ? 1f : 0f, pressed ? PRESS : SETTLE);
    }

    @Override
    public void setChecked(boolean checked) {
        boolean flip = checked != isChecked();
        super.setChecked(checked);
        if (mDp == 0) return; // fields not born yet: the constructor seeds them
        float v = checked ? 1f : 0f;

        if (!flip || !isAttachedToWindow() || !isLaidOut()) { // init, programmatic sync: snap, quiet
            mPositionSpring.cancel();
            mColorSpring.cancel();
            mJellySpring.cancel();
            mPosition.setValue(v);
            mColor.setValue(v);
            mStretch.setValue(0f);
            invalidate();
            return;
        }

        settleTo(checked);
        // Toggles without a press still get a brief lift, as a tap would
        if (!mGesture && !isPressed()) {
            removeCallbacks(mDrop);
            spring(mLiftSpring, 1f, PRESS);
            postDelayed(mDrop, 220);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending drops and springs are stopped so nothing keeps invalidating the detached view.
        removeCallbacks(mDrop);
        mPositionSpring.cancel();
        mLiftSpring.cancel();
        mColorSpring.cancel();
        mJellySpring.cancel();
        // Values are left at the resting state so a reattached switch draws settled.
        float v = isChecked() ? 1f : 0f;
        mPosition.setValue(v);
        mColor.setValue(v);
        mLift.setValue(0f);
        mStretch.setValue(0f);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float trackW = TRACK_W * mDp, trackH = TRACK_H * mDp;
        float left = getPaddingLeft() + SIDE_ROOM * mDp;
        // Centred in the padded height, e.g. (52 - 28) / 2 = 12dp from the top with no padding.
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - trackH) / 2f;

        // Springs overshoot past 0..1, so colour and lift are clamped before becoming colours and
        // alphas.
        float color = Math.max(0f, Math.min(1f, mColor.getValue()));
        int track = blend(mOff, mOn, color);
        float rawLift = mSimple ? 0f : mLift.getValue();
        float lift = Math.max(0f, Math.min(1f, rawLift));
        float jelly = mSimple ? 0f : mStretch.getValue();
        // The lens size follows the unclamped lift, so spring overshoot shows
        float scale = REST_SCALE + rawLift * (1f - REST_SCALE);
        // Stretch widens the lens and flattens it by half as much: 0.1 makes it 10% wider and 5%
        // shorter.
        float lensW = LENS_W * mDp * scale * (1f + jelly);
        float lensH = LENS_H * mDp * scale * (1f - jelly * 0.5f);
        float cx = left + (CENTRE_INSET + mPosition.getValue() * TRAVEL) * mDp;
        float cy = top + trackH / 2f;

        if (mSimple) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(track);
            mRect.set(left, top, left + trackW, top + trackH);
            canvas.drawRoundRect(mRect, trackH / 2f, trackH / 2f, mPaint);
            mPaint.setColor(0xFFFFFFFF);
            mRect.set(cx - lensW / 2f, cy - lensH / 2f, cx + lensW / 2f, cy + lensH / 2f);
            canvas.drawRoundRect(mRect, lensH / 2f, lensH / 2f, mPaint);
            return;
        }

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(track);
        mRect.set(left, top, left + trackW, top + trackH);
        canvas.drawRoundRect(mRect, trackH / 2f, trackH / 2f, mPaint);

        mRect.set(cx - lensW / 2f, cy - lensH / 2f, cx + lensW / 2f, cy + lensH / 2f);

        // Shadowed capsule under the glass, to make it pop out
        mShadow.setStyle(Paint.Style.FILL);
        mShadow.setColor(0x00000000);
        // With lift the shadow grows: blur 3 to 8dp, offset 1 to 3dp, alpha about 36 to 56 of 255.
        mShadow.setShadowLayer(mDp * (3f + 5f * lift), 0, mDp * (1f + 2f * lift),
                Color.argb(Math.round((0.14f + 0.08f * lift) * 255), 0, 0, 0));
        canvas.drawRoundRect(mRect, lensH / 2f, lensH / 2f, mShadow);

        mPaint.setStyle(Paint.Style.FILL);
        // Opaque white at rest, alpha 40 at full lift, so the track colour shows through the
        // lifted lens.
        mPaint.setColor(Color.argb(
                Math.round(255f - 215f * lift), 255, 255, 255));
        canvas.drawRoundRect(mRect, lensH / 2f, lensH / 2f, mPaint);
        if (lift > 0f) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDp * 0.9f);
            mPaint.setColor(Color.argb(Math.round(235 * lift), 255, 255, 255));
            canvas.drawRoundRect(mRect, lensH / 2f, lensH / 2f, mPaint);
            mPaint.setStrokeWidth(mDp * 1.6f);
            mPaint.setColor(Color.argb(Math.round(110 * lift), 255, 255, 255));
            mRect.inset(3 * mDp, 3 * mDp);
            // Angles run clockwise from three o'clock, so 200° to 280° is a highlight along the
            // upper left, 3dp inside the rim.
            canvas.drawArc(mRect, 200, 80, false, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Linear per channel including alpha; f = 0.5 gives the midpoint of each channel.
     */
    private static int blend(int off, int on, float f) {
        return Color.argb(
                Math.round(Color.alpha(off) + (Color.alpha(on) - Color.alpha(off)) * f),
                Math.round(Color.red(off) + (Color.red(on) - Color.red(off)) * f),
                Math.round(Color.green(off) + (Color.green(on) - Color.green(off)) * f),
                Math.round(Color.blue(off) + (Color.blue(on) - Color.blue(off)) * f));
    }
}
