/*
 * Lays out the visible children as a sideways deck, posed entirely from one fractional deck
 * position, mPosition. Interception watches for a horizontal drag past the touch slop.
 * onTouchEvent then maps finger travel to position, one view width per page, with resistance past
 * either end. On release, fling velocity or rounding picks a target page, and a ValueAnimator
 * settles there. reset, onLayout, dragging and settling all write mPosition and then call place,
 * which sets each page's translation, pivot, scale and alpha; dispatchDraw draws the indicator
 * from the same value.
 */
package com.valvitra.mobile.ui.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A paged container swiped sideways like a stack of cards. Passed pages slide
 * half a width to the left and fade out, upcoming pages wait to the right, and
 * a row of dots near the top shows the position.
 *
 * <p>Pages are its visible child views, in order.
 */
public final class SwipeCards extends FrameLayout {

    // Fraction of the width a passed page moves left per page.
    private static final float RISE = 0.5f;

    // Extra gap, in dp, between a page and the one to its right.
    private static final float FAN = 12f;

    /**
     * Scaled by the display density at release, so at a density of 2 a fling needs more than 800
     * px/s.
     */
    private static final float MIN_FLING = 400f;           // dp/s : a real swipe
    private static final long SETTLE_MS = 340;

    /**
     * Pixels the finger must travel before a drag is claimed from the children.
     */
    private final int mSlop;
    /**
     * Display density, used by dpToPx and to scale the fling threshold.
     */
    private final float mDp;
    /**
     * The paint and rect are reused for every dot on every frame rather than allocated in
     * dispatchDraw.
     */
    private final Paint mDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mPill = new RectF();

    /** The page the deck last settled on. */
    private int mPage;

    /** The current deck position : [mPage] when settled, fractional while dragging. */
    private float mPosition;

    /**
     * startDrag resets this to the point where the drag was claimed, so the deck does not jump by
     * the slop distance.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Set only by startDrag; cleared on each watched down and at the end of a gesture.
     */
    private boolean mDragging;

    /** The deck position at the start of the current drag. */
    private float mDownPosition;

    /**
     * Created by track and released by recycle; null between gestures.
     */
    private VelocityTracker mVelocity;
    /**
     * The latest settle animation, cancelled by reset and startDrag so its updates stop
     * overwriting mPosition.
     */
    private ValueAnimator mSettle;

    public SwipeCards(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDp = context.getResources().getDisplayMetrics().density;
        // The page dots are drawn by this view itself.
        setWillNotDraw(false);
    }

    /** The page views, in order — {@link View#GONE} ones are skipped. */
    private List<View> pages() {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) out.add(getChildAt(i));
        }
        return out;
    }

    /** Back to the first page, stopping any settle animation. */
    public void reset() {
        if (mSettle != null) mSettle.cancel();
        mPage = 0;
        mPosition = 0;
        place();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With no pages, last stays 0 rather than -1.
        int last = Math.max(0, pages().size() - 1);
        if (mPage > last) {
            mPage = last;
            mPosition = last;
        }
        place();
    }

    /** Poses every page for the current deck position. */
    private void place() {
        float width = getWidth();
        List<View> pages = pages();
        for (int i = 0; i < pages.size(); i++) {
            View page = pages.get(i);
            // For example, with mPosition 1.5, page 1 has t = -0.5 and page 2 has t = 0.5.
            float t = i - mPosition;                        // 0 = current, < 0 = passed, > 0 = upcoming
            float mag = Math.min(1f, Math.abs(t));          // distance from the current slot, capped at 1

            // Passed pages shrink toward their right edge, upcoming ones toward their left.
            page.setPivotX(t < 0 ? width : 0f);
            page.setPivotY(page.getHeight() / 2f);

            // Passed pages move left by half a width each; upcoming ones a full width plus a gap.
            page.setTranslationX(t * (t < 0 ? RISE * width : width + dpToPx(FAN)));
            // At one or more pages away the scale bottoms out at 0.92. At t = 0.5 a passed page
            // has alpha 0.5, while an upcoming one has 1 - 0.75 * 0.25 = 0.8125.
            float inFront = 1f - 0.08f * mag;               // a hair smaller away from the current slot
            page.setScaleX(inFront);
            page.setScaleY(inFront);
            // Passed pages fade out linearly, upcoming ones more gently.
            page.setAlpha(t < 0 ? 1f - mag : 1f - 0.75f * mag * mag);
        }
        // The dots depend on mPosition too, so the view must redraw even when only child
        // properties changed.
        invalidate();
    }

    private float dpToPx(float dp) {
        return dp * mDp;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // With fewer than two pages there is nothing to swipe, so every touch goes to the
        // children.
        if (pages().size() < 2) return false;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                mDragging = false;
                // A fresh tracker per gesture keeps velocity from earlier gestures out of the
                // fling test.
                track(e, true);
                return false;       // just watch : plain taps belong to the page
            case MotionEvent.ACTION_MOVE:
                track(e, false);
                float dx = e.getX() - mDownX, dy = e.getY() - mDownY;
                // The move must be mostly horizontal, so vertical scrolling still reaches the
                // children or the parent.
                if (Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(dy)) {
                    // A horizontal drag past the slop : take over the gesture.
                    startDrag(e);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture ended without a drag, so the tracker is released here.
                recycle();
                return false;
            default:
                return false;
        }
    }

    /**
     * Starting from the current mPosition, not mPage, lets a drag that catches a deck mid-settle
     * continue from where it visibly is. Disallowing parent interception keeps ancestors from
     * taking the gesture over.
     */
    private void startDrag(MotionEvent e) {
        mDragging = true;
        mDownX = e.getX();
        if (mSettle != null) mSettle.cancel();
        mDownPosition = mPosition;
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (pages().size() < 2) return super.onTouchEvent(e);
        track(e, false);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down arriving here was not consumed by any child; returning true keeps the
                // following moves coming to this view.
                mDownX = e.getX();
                mDownY = e.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!mDragging) {
                    // Unlike interception, only horizontal travel is tested here.
                    if (Math.abs(e.getX() - mDownX) > mSlop) startDrag(e);
                    else return true;
                }
                int last = pages().size() - 1;
                // For example, with width 1000, mDownPosition 1 and the finger 300 px to the left,
                // page = 1.3. Math.max guards against a zero width before layout.
                float page = mDownPosition - (e.getX() - mDownX) / Math.max(1, getWidth());
                // Resist pulling past the ends of the deck.
                if (page < 0) page /= 3f;
                else if (page > last) page = last + (page - last) / 3f;
                // Past the ends only a third of the overshoot applies: with last = 2, a raw 2.6
                // becomes 2.2 and -0.3 becomes -0.1.
                mPosition = page;
                place();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    float velocity;
                    if (mVelocity != null) {
                        // An argument of 1000 gives pixels per second.
                        mVelocity.computeCurrentVelocity(1000);
                        velocity = mVelocity.getXVelocity();
                    } else {
                        velocity = 0;
                    }
                    int target = Math.round(mPosition);              // otherwise the nearest page
                    boolean hard = Math.abs(velocity) > mDp * MIN_FLING;
                    // A fling moves exactly one page from where the drag began, whatever the
                    // distance. Leftward (negative) velocity advances. From mDownPosition 1.4,
                    // caught mid-settle, a left fling targets floor(1.4) + 1 = 2 and a right fling
                    // targets ceil(1.4) - 1 = 1.
                    if (hard) target = velocity < 0
                            ? (int) Math.floor(mDownPosition) + 1
                            : (int) Math.ceil(mDownPosition) - 1;
                    // Flinging past either end lands on the end page.
                    target = Math.max(0, Math.min(pages().size() - 1, target));
                    settle(target);
                }
                mDragging = false;
                recycle();
                return true;
            default:
                return true;
        }
    }

    /** Animates the deck to {@code page}. */
    private void settle(int page) {
        // mPage takes the target at once, so a layout during the animation clamps against where
        // the deck is heading.
        mPage = page;
        // Starts from the current position, which may lie past an end after resistance.
        mSettle = ValueAnimator.ofFloat(mPosition, page);
        mSettle.setDuration(SETTLE_MS);
        // A quick start that eases slowly into the page.
        mSettle.setInterpolator(new PathInterpolator(0.2f, 0.9f, 0.25f, 1f));
        mSettle.addUpdateListener(a -> {
            mPosition = (float) a.getAnimatedValue();
            place();
        });
        mSettle.start();
    }

    private void track(MotionEvent e, boolean first) {
        // Also creates a tracker when a gesture reaches onTouchEvent without a watched down.
        if (first || mVelocity == null) {
            recycle();
            mVelocity = VelocityTracker.obtain();
        }
        mVelocity.addMovement(e);
    }

    private void recycle() {
        if (mVelocity != null) {
            mVelocity.recycle();
            mVelocity = null;
        }
    }

    /** Draws the page dots above the pages. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the dots sit on top of the pages.
        super.dispatchDraw(canvas);
        int count = pages().size();
        if (count < 2) return;

        float dot = dpToPx(5), gap = dpToPx(4), pill = dpToPx(14);
        float cy = dpToPx(21);
        float width = getWidth() - dpToPx(44);
        // The row's right end is 44 dp from the right edge. Its length is constant: the two dots
        // around the position share one pill's extra width, since their t values sum to 1.
        float x = width - (dot + gap) * (count - 1) - pill;

        // Clamped so that resisting past an end keeps the end dot a full pill.
        float position = Math.max(0, Math.min(count - 1, mPosition));
        for (int i = 0; i < count; i++) {
            // The dot nearest the deck position widens into a pill as it passes.
            float t = Math.max(0, 1f - Math.abs(i - position));
            // At position 1.25, dot 1 has t = 0.75 and is 5 + 9 * 0.75 = 11.75 dp wide, and dot 2
            // has t = 0.25 and is 7.25 dp wide.
            float w = dot + (pill - dot) * t;
            // Alpha runs from 0x4D at t = 0 to 0x4D + 0xB2 = 0xFF at t = 1, on white.
            mDot.setColor(Color.argb((int) Math.round(0x4D + 0xB2 * t), 255, 255, 255));
            mPill.set(x, cy - dot / 2, x + w, cy + dot / 2);
            canvas.drawRoundRect(mPill, dot / 2, dot / 2, mDot);
            x += w + gap;
        }
    }
}
