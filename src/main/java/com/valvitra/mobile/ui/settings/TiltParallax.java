/*
 * Tilts a card in 3D and shifts companion views in response to the gravity sensor, giving a depth
 * effect. attach does nothing without a gravity sensor or with animations off; otherwise it
 * registers an instance as the card's attach-state listener. While attached, layout and
 * window-focus changes call sync, which keeps the sensor registered only while the card is shown
 * in a focused window and otherwise unregisters it and resets the pose. Each sensor event updates
 * a slowly drifting baseline and a smoothed offset, and apply turns that offset into rotation and
 * translation.
 */
package com.valvitra.mobile.ui.settings;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.valvitra.mobile.ui.common.BatterySaver;

/** Phone-tilt parallax for a card and the floating elements around it. The card rotates with
 *  the phone, and the surrounding elements translate at the same time, so the card visibly
 *  floats above the scene instead of gliding over it flat.
 *
 *  Sensor cost is paid only while the card is on screen (shown + focused); with animations
 *  disabled the whole effect is off. */
public final class TiltParallax implements SensorEventListener, View.OnAttachStateChangeListener {

    /**
     * Rotation in degrees at full tilt, when the normalized offset reaches ±1.
     */
    private static final float MAX_DEGREES = 7f;
    /**
     * Example: a 1.75 m/s² change past the baseline is an offset of 0.5, which becomes 3.5 degrees
     * at strength 1.
     */
    private static final float FULL_TILT = 3.5f;   // m/s² beyond the rest pose that hits max
    private static final float FLOAT_DP = 10f;    // floating elements get extra translation

    private final View mCard;
    private final float mStrength;
    private final View[] mFloating;
    private final SensorManager mSensors;
    private final Sensor mGravity;

    /**
     * mX and mY are smoothed offsets in -1..1; mBaseX and mBaseY are the drifting rest pose in
     * m/s².
     */
    private float mX, mY, mBaseX, mBaseY;
    private boolean mHasBase, mListening;

    /** @param floating elements shifted with the tilt for the pop-out depth. */
    public static void attach(ViewGroup card, View... floating) {
        attach(card, 1f, floating);
    }

    /** @param strength scales both the rotation and the translation. */
    public static void attach(ViewGroup card, float strength, View... floating) {
        SensorManager sm = (SensorManager) card.getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm != null ? sm.getDefaultSensor(Sensor.TYPE_GRAVITY) : null;
        if (s == null || !BatterySaver.animationsEnabled(card.getContext()))
            return;
        // The floating icons deliberately extend past the card's edges during the transform.
        card.setClipToPadding(false);
        card.setClipChildren(false);
        // The card holds the only reference to the new instance, through its attach-state listener
        // list.
        card.addOnAttachStateChangeListener(new TiltParallax(card, strength, floating, sm, s));
    }

    private TiltParallax(ViewGroup card, float strength, View[] floating,
                         SensorManager sm, Sensor s) {
        mCard = card;
        mStrength = strength;
        mFloating = floating;
        mSensors = sm;
        mGravity = s;
        // Deeper perspective: keeps the rotate-Y/X from looking like an arcade flip.
        card.setCameraDistance(card.getResources().getDisplayMetrics().density * 8000f);
    }

    /**
     * Kept in fields so the same listener instances can be removed from the ViewTreeObserver on
     * detach.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mSyncOnLayout = this::sync;
    private final ViewTreeObserver.OnWindowFocusChangeListener mSyncOnFocus = hf -> sync();

    /**
     * sync also runs right away, since the card may already be shown and focused at attach time.
     */
    @Override public void onViewAttachedToWindow(View v) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(mSyncOnLayout);
        v.getViewTreeObserver().addOnWindowFocusChangeListener(mSyncOnFocus);
        sync();
    }

    @Override public void onViewDetachedFromWindow(View v) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(mSyncOnLayout);
        v.getViewTreeObserver().removeOnWindowFocusChangeListener(mSyncOnFocus);
        // Detaching always stops the sensor and returns the card to rest.
        listen(false);
    }

    /** Listen while the card is on screen in a focused window, stop the moment it isn't.
     *  Turning on recalibrates, so the first sample is always "level" rather than inheriting
     *  the hand position from wherever the phone was last held. */
    private void sync() {
        listen(mCard.isShown() && mCard.hasWindowFocus());
    }

    private void listen(boolean on) {
        // Calls with the current state do nothing, so sync can run on every layout pass without
        // re-registering.
        if (on == mListening) return;
        mListening = on;
        if (on) {
            // Clearing the base makes the next sample the new level.
            mHasBase = false;
            mSensors.registerListener(this, mGravity, SensorManager.SENSOR_DELAY_GAME);
        } else {
            mSensors.unregisterListener(this);
            // Unregistering alone would leave the card frozen at its last tilt; zeroing the
            // offsets and applying puts it back at rest.
            mX = 0;
            mY = 0;
            apply();
        }
    }

    @Override public void onSensorChanged(SensorEvent e) {
        // Gravity components along the device's x and y axes.
        float rawX = e.values[0], rawY = e.values[1];
        if (!mHasBase) {
            // First sample = the phone's everyday holding angle, so the card settles perfectly
            // level. Tilting changes past that point shift it.
            mHasBase = true;
            mBaseX = rawX;
            mBaseY = rawY;
        } else {
            // Creep slowly toward where you actually hold the phone: once you settle into a new
            // position it becomes the new "level".
            mBaseX += (rawX - mBaseX) * 0.01f;
            mBaseY += (rawY - mBaseY) * 0.01f;
        }
        // Example: raw x 2.0 above the baseline gives 2.0 / 3.5 ≈ 0.57; anything past 3.5 clamps
        // to 1.
        float tx = clamp((rawX - mBaseX) / FULL_TILT);
        float ty = clamp((rawY - mBaseY) / FULL_TILT);
        // Smooth to the target instead of jumping on every sensor tick. We use a distinct
        // smoothing factor (0.2) so it follows the phone quickly but has a soft trailing edge.
        mX += (tx - mX) * 0.2f;
        mY += (ty - mY) * 0.2f;
        apply();
    }

    @Override public void onAccuracyChanged(Sensor s, int a) { /* unused */ }

    private void apply() {
        // Holding the phone level = the card at rest; tilt left/right rotates it about Y (and
        // pushes the floating elements apart, which is what sells the depth).
        mCard.setRotationY(-mX * MAX_DEGREES * mStrength);
        mCard.setRotationX(-mY * MAX_DEGREES * mStrength);
        float density = mCard.getResources().getDisplayMetrics().density;
        // Example: strength 1 at density 3 gives a 30 px shift at full tilt.
        float shift = FLOAT_DP * mStrength * density;
        for (View f : mFloating) {
            // Translation opposite to the card's rotation: each icon slides toward the side the
            // card leans away from, so the tilted (near) edge and the receding far edge part
            // visibly — the icons read as floating above a tilted sheet.
            f.setTranslationX(-mX * shift);
            f.setTranslationY(mY * shift);
        }
    }

    /**
     * Keeps the normalized offset within -1..1 so rotation never exceeds MAX_DEGREES times
     * strength.
     */
    private static float clamp(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }
}
