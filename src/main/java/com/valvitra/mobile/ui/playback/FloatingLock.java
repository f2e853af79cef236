/*
 * Places a group of views inside their parent from a saved fractional position (x, y) in [0,1],
 * mapped to pixels within the parent's inset area minus a margin. placeAll runs on setInsets and
 * whenever a view or its parent is laid out. It calls resolve, which moves the position vertically
 * off visible obstacles, then applies the result as translations. Drag moves the views by changing
 * mX and mY, and saves them to preferences on release; a touch that never passes the slop becomes
 * a click.
 */
package com.valvitra.mobile.ui.playback;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Places a set of views at a draggable, saved fraction of the parent's inset area, moving them vertically in
 * steps of {@code STEP} whenever they would overlap a visible view of {@code mObstacles}.
 */
final class FloatingLock {

    private static final String KEY_X = "lock_x";
    private static final String KEY_Y = "lock_y";
    private static final float DEFAULT_X = 0f;
    private static final float DEFAULT_Y = 0.5f;
    /**
     * resolve tries vertical offsets of ±0.05, ±0.10 and so on, as fractions of the movable range,
     * up to ±1.
     */
    private static final float STEP = 0.05f;

    private final SharedPreferences mPrefs;
    /**
     * 16 dp kept between the views and the inset edges.
     */
    private final int mMargin;
    /**
     * 4 dp added around the view on every side when testing for overlap.
     */
    private final int mGap;
    private final View[] mViews;
    private final View[] mObstacles;
    private final Rect mInsets = new Rect();
    private final Rect mLockRect = new Rect();
    private final Rect mOtherRect = new Rect();
    /**
     * Reused scratch objects, so layout and move events allocate nothing.
     */
    private final int[] mLoc = new int[2];
    private final int mSlop;

    /**
     * Chosen position as fractions of the movable range, where 0 is the left or top end and 1 the
     * right or bottom end.
     */
    private float mX;
    private float mY;
    // Where the views actually sit after avoiding obstacles.
    private float mPlaceX;
    private float mPlaceY;

    /**
     * views must be non-empty and already have a View parent, since views[0] supplies the metrics
     * and every getParent is cast. Every view is placed at the same fractions, but overlap is
     * tested only with views[0]'s size.
     */
    FloatingLock(SharedPreferences prefs, View[] obstacles, View... views) {
        mPrefs = prefs;
        mObstacles = obstacles;
        mViews = views;
        float density = views[0].getResources().getDisplayMetrics().density;
        mMargin = Math.round(16 * density);
        mGap = Math.round(4 * density);
        mSlop = ViewConfiguration.get(views[0].getContext()).getScaledTouchSlop();
        mX = prefs.getFloat(KEY_X, DEFAULT_X);
        mY = prefs.getFloat(KEY_Y, DEFAULT_Y);
        View.OnLayoutChangeListener layout = (v, l, t, r, b, ol, ot, orr, ob) -> placeAll();
        for (View view : views) {
            view.setOnTouchListener(new Drag());
            // Re-place whenever the view or its parent is laid out again
            view.addOnLayoutChangeListener(layout);
            ((View) view.getParent()).addOnLayoutChangeListener(layout);
        }
    }

    void setInsets(int left, int top, int right, int bottom) {
        mInsets.set(left, top, right, bottom);
        placeAll();
    }

    private void placeAll() {
        resolve();
        for (View view : mViews) {
            View parent = (View) view.getParent();
            // left/top return offsets from the parent's edge, while translation starts at its
            // padded origin, so the padding is subtracted.
            view.setTranslationX(left(view, mPlaceX) - parent.getPaddingLeft());
            view.setTranslationY(top(view, mPlaceY) - parent.getPaddingTop());
        }
    }

    /**
     * Uses the saved position, or else the nearest free vertical position, and falls back to the default
     * position when none is free.
     */
    private void resolve() {
        mPlaceX = mX;
        mPlaceY = mY;
        if (!blocked(mPlaceX, mPlaceY)) return;
        // At each distance it tries up before down, so the nearest free row wins and ties go up; x
        // stays at mX.
        for (int i = 1; i <= Math.round(1f / STEP); i++) {
            float step = i * STEP;
            for (float y : new float[]{mY - step, mY + step}) {
                if (y < 0 || y > 1 || blocked(mX, y)) continue;
                mPlaceY = y;
                return;
            }
        }
        // The default is used even if it is blocked too.
        mPlaceX = DEFAULT_X;
        mPlaceY = DEFAULT_Y;
    }

    /**
     * Compares in window coordinates: the parent's window location plus left/top gives the
     * candidate, grown by mGap. Hidden obstacles and those not yet measured (width 0) are ignored.
     */
    private boolean blocked(float fx, float fy) {
        View view = mViews[0];
        ((View) view.getParent()).getLocationInWindow(mLoc);
        int x = mLoc[0] + left(view, fx);
        int y = mLoc[1] + top(view, fy);
        mLockRect.set(x - mGap, y - mGap, x + view.getWidth() + mGap, y + view.getHeight() + mGap);
        for (View other : mObstacles) {
            if (other.getVisibility() != View.VISIBLE || other.getWidth() == 0) continue;
            other.getLocationInWindow(mLoc);
            mOtherRect.set(mLoc[0], mLoc[1], mLoc[0] + other.getWidth(), mLoc[1] + other.getHeight());
            if (Rect.intersects(mLockRect, mOtherRect)) return true;
        }
        return false;
    }

    private int left(View view, float fraction) {
        int usable = ((View) view.getParent()).getWidth() - mInsets.left - mInsets.right;
        // Inset plus margin plus a fraction of the space left after both margins and the view
        // width. With parent 1000, no insets, margin 40 and view 120, the range is 800 and 0.5
        // gives 440. A view too wide gets range 0, so every fraction maps to the margin.
        return Math.round(mInsets.left + mMargin + fraction * Math.max(0, usable - 2 * mMargin - view.getWidth()));
    }

    private int top(View view, float fraction) {
        int usable = ((View) view.getParent()).getHeight() - mInsets.top - mInsets.bottom;
        // The same mapping vertically, using the top and bottom insets.
        return Math.round(mInsets.top + mMargin + fraction * Math.max(0, usable - 2 * mMargin - view.getHeight()));
    }

    private static float clamp(float f) {
        return Math.max(0f, Math.min(1f, f));
    }

    /**
     * Deltas come from raw screen coordinates, so the view's own translation during the drag does
     * not feed back into them.
     */
    private final class Drag implements View.OnTouchListener {
        private float mDownX;
        private float mDownY;
        private float mStartX;
        private float mStartY;
        private boolean mDragging;

        @Override
        public boolean onTouch(View view, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = e.getRawX();
                    mDownY = e.getRawY();
                    mStartX = mPlaceX;
                    mStartY = mPlaceY;
                    mDragging = false;
                    // Keeps the parent from intercepting the rest of this gesture.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    view.setPressed(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - mDownX;
                    float dy = e.getRawY() - mDownY;
                    if (!mDragging && Math.hypot(dx, dy) > mSlop) {
                        mDragging = true;
                        view.setPressed(false);
                    }
                    if (mDragging) {
                        // Pixels per unit fraction, floored at 1 so there is no division by zero
                        // when there is no room to move. With a span of 800, a 200 px drag from
                        // 0.25 gives 0.5.
                        float spanX = Math.max(1, left(view, 1) - left(view, 0));
                        float spanY = Math.max(1, top(view, 1) - top(view, 0));
                        float x = clamp(mStartX + dx / spanX);
                        float y = clamp(mStartY + dy / spanY);
                        // If the target overlaps an obstacle, it tries moving only along x, then
                        // only along y, from the current placement; if all three are blocked, this
                        // move is ignored.
                        if (!blocked(x, y)) {
                            mX = x;
                            mY = y;
                        } else if (!blocked(x, mPlaceY)) {
                            mX = x;
                            mY = mPlaceY;
                        } else if (!blocked(mPlaceX, y)) {
                            mX = mPlaceX;
                            mY = y;
                        } else break;
                        placeAll();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    view.setPressed(false);
                    if (mDragging) {
                        // Only a drag saves the position; a touch that stayed within the slop is
                        // handled as a click.
                        mPrefs.edit().putFloat(KEY_X, mX).putFloat(KEY_Y, mY).apply();
                    } else {
                        view.performClick();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    view.setPressed(false);
                    break;
                default:
                    break;
            }
            // Every event is consumed, so the view receives the whole gesture.
            return true;
        }
    }
}
