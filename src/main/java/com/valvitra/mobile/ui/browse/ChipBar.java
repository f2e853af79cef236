/*
 * Tracks signed vertical scroll travel and uses it to move the filter chip row between three
 * states: shown, collapsed, and collapsed with a re-expand arrow. Each transition is a short
 * ViewPropertyAnimator animation sharing one duration. mActive starts false, so setActive(true)
 * must be called before scrolls or taps have any effect. Every state change goes through show(),
 * hide() or showArrow().
 */
package com.valvitra.mobile.ui.browse;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * The filter chip bar's scroll behavior: hide the chips on scroll down, reveal a
 * re-expand arrow on scroll up. Runs only while active (see {@link #setActive}).
 *
 * <p>The row collapses on downscroll (translates up, fades); on upscroll past the slop the
 * arrow appears; tapping the arrow restores the row. All motion is alpha + transform.</p>
 */
public final class ChipBar {

    private static final long DURATION_MS = 220;

    private static final int SHOWN = 0;   // full row on screen
    private static final int HIDDEN = 1;  // row collapsed, no arrow
    private static final int ARROW = 2;   // row collapsed, arrow revealed

    private final View mRow;
    private final View mArrow;
    /** Scroll travel (px) before the bar reacts. */
    private final int mSlopPx;
    /** Whether the behavior may run at all — see {@link #setActive}. */
    private boolean mActive;

    private int mState = SHOWN;
    /** Signed travel accumulated since the last direction flip. */
    private int mTravel;

    public ChipBar(View row, View arrow) {
        mRow = row;
        mArrow = arrow;
        // The 24dp slop becomes round(24 * density) px. For example, at density 3 that is 72 px.
        mSlopPx = Math.round(24 * row.getResources().getDisplayMetrics().density);
        // The tap handler calls show(), which does nothing while inactive or already shown.
        arrow.setOnClickListener(v -> show());
    }

    /**
     * Enable or disable the behavior. Any change resets to a clean SHOWN state with no
     * accumulated travel; the row is visible when enabled and gone when disabled, and
     * {@link #onScrolled} ignores scrolls while disabled.
     */
    public void setActive(boolean active) {
        // On the first call, setActive(false) returns here, leaving the row's visibility as the
        // layout set it.
        if (active == mActive) return;
        mActive = active;
        // Cancelling drops any pending fade end action, which would otherwise set the row or arrow
        // invisible after this reset.
        mRow.animate().cancel();
        mArrow.animate().cancel();
        mState = SHOWN;
        mTravel = 0;
        mRow.setAlpha(1f);
        mRow.setTranslationY(0f);
        mRow.setVisibility(active ? View.VISIBLE : View.GONE);
        // The arrow is always hidden after a state reset.
        mArrow.setVisibility(View.GONE);
    }

    /** Whether the behavior is currently enabled. */
    boolean isActive() {
        return mActive;
    }

    /**
     * Feed scrolled travel. {@code back} re-expands the bar instead of accumulating travel.
     */
    public void onScrolled(int dy, boolean back) {
        if (!mActive) return;
        if (back) {
            show();
            return;
        }
        if (dy == 0) return;

        // Accumulate only while the direction holds; a flip restarts the travel count.
        if (Integer.signum(dy) == Integer.signum(mTravel)) {
            mTravel += dy;
        } else {
            mTravel = dy;
        }

        // The state check stops repeated hides as travel keeps growing. From ARROW, continued
        // downward travel removes the arrow.
        if (mTravel > mSlopPx && mState != HIDDEN) {
            hide();
        } else if (mTravel < -mSlopPx && mState == HIDDEN) {
            showArrow();
        }
    }

    /** Re-expand the bar. */
    void show() {
        if (!mActive || mState == SHOWN) return;
        mState = SHOWN;
        // From HIDDEN the arrow is not visible, so fadeOut() only cancels its animation.
        fadeOut(mArrow, View.GONE, 0f);
        // Translate back in while fading up.
        mRow.setVisibility(View.VISIBLE);
        // Cancelling first keeps a running collapse's end action from setting the row INVISIBLE
        // after it has expanded again.
        mRow.animate().cancel();
        mRow.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(DURATION_MS)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private void hide() {
        // From the arrow state only the arrow needs to go; the row is already collapsed.
        boolean arrowShowing = mState == ARROW;
        mState = HIDDEN;
        if (arrowShowing) {
            fadeOut(mArrow, View.GONE, 0f);
        } else {
            // INVISIBLE keeps the row's height in the layout.
            fadeOut(mRow, View.INVISIBLE, -mRow.getHeight() / 2f);
        }
    }

    private void showArrow() {
        mState = ARROW;
        mArrow.animate().cancel();
        mArrow.setVisibility(View.VISIBLE);
        // The reveal always starts from transparent and 60% scale, even if an earlier reveal was
        // cut short.
        mArrow.setAlpha(0f);
        mArrow.setScaleX(0.6f);
        mArrow.setScaleY(0.6f);
        mArrow.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(DURATION_MS)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Animate a visible view out and set its visibility to {@code removed} at the end.
     * A view that is not visible is left as is.
     */
    private static void fadeOut(View view, int removed, float toTranslationY) {
        view.animate().cancel();
        // The cancel runs before the visibility check, so any earlier fade's end action is dropped
        // even when the view is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        view.animate()
                .alpha(0f)
                .translationY(toTranslationY)
                .setDuration(DURATION_MS)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> view.setVisibility(removed))
                .start();
    }
}
