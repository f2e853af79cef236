/*
 * Auto-hides one bar in step with a RecyclerView's vertical scroll, and can also be pinned, held
 * or restyled by its host. Scroll events sum the distance moved in the current direction in
 * mTravel, and hide or show the bar once that sum passes mSlopPx either way. mHidden makes
 * repeated hide and show calls do nothing, and mHeld blocks show, so a held bar stays hidden
 * whatever the list does. Both moves cancel any running animation, then let the Morph hook animate
 * or fall back to a slide and fade, and finally report the slide to the onSlide callback.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.Consumer;

/**
 * Hides a bar while the list scrolls down and shows it again on a scroll up. Travel is summed
 * per direction and reset on a reversal, so the bar only moves once the scroll passes a small slop.
 */
public final class NavHider extends RecyclerView.OnScrollListener {
    private static final long DURATION_MS = 220;
    private static final String PREFS = "meetube_fixed_bars";

    /**
     * Optional hook that lets a host animate its bar's hidden and shown states itself instead of
     * the default slide and fade.
     */
    public interface Morph {
        /** Collapse toward {@code slidePx}. Returns false to fall back to the plain fade. */
        boolean hide(float slidePx);

        /** Expand back to the visible state. Returns false to fall back to the plain fade. */
        boolean show();
    }

    private final View mBar;
    private final int mSlopPx;
    private final boolean mTop;

    private boolean mHidden;
    private boolean mHeld;
    private int mTravel;

    private Consumer<Float> mOnSlide;
    private Morph mMorph;

    public NavHider(View bar) {
        this(bar, false);
    }

    /**
     * @param top true when the bar sits at the top of the window and must slide up to hide;
     *            otherwise it slides down.
     */
    public NavHider(View bar, boolean top) {
        mBar = bar;
        mTop = top;
        // A 24 dp slop in pixels. At density 2.75 this is round(66.0) = 66.
        mSlopPx = Math.round(24 * bar.getResources().getDisplayMetrics().density);
    }

    /** Whether to keep the given fixed bar always visible instead of auto-hiding it. Per bar. */
    public static boolean isFixed(Context context, boolean top) {
        // Stored per bar under a separate key for top and bottom, and read again on every scroll
        // event, so a change applies on the next scroll without re-attaching the listener.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(top ? "top" : "nav", false);
    }

    public static void setFixed(Context context, boolean top, boolean fixed) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(top ? "top" : "nav", fixed).apply();
    }

    /** Called with the bar's slide position (px, 0 = shown) after every show/hide. */
    public void setOnSlide(Consumer<Float> onSlide) {
        mOnSlide = onSlide;
    }

    /** Lets the host override the fade with its own collapse animation. */
    public void setMorph(Morph morph) {
        mMorph = morph;
    }

    /**
     * Holds the bar hidden, or releases the hold and shows it again.
     */
    public void hold(boolean held) {
        // Set before calling show, because show returns early while mHeld is true. Releasing the
        // hold would otherwise leave the bar hidden.
        mHeld = held;
        if (held) {
            hide();
        } else {
            show();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // A pinned bar is forced visible even if it was hidden before it was pinned.
        if (isFixed(mBar.getContext(), mTop)) {
            show();
            return;
        }
        // Keep the bar visible while already at the list top.
        if (!recyclerView.canScrollVertically(-1)) {
            show();
            return;
        }
        if (dy == 0) {
            return;
        }

        // New direction: discard any partial travel from the old one.
        if (Integer.signum(dy) == Integer.signum(mTravel)) {
            mTravel += dy;
        } else {
            mTravel = dy;
        }

        // Example with a 66 px slop: dy 30, 30, 10 gives 30, 60, 70, so the third event hides the
        // bar. A later dy of -5 resets travel to -5 and nothing moves until the upward total
        // passes -66.
        if (mTravel > mSlopPx) {
            hide();
        } else if (mTravel < -mSlopPx) {
            show();
        }
    }

    public void show() {
        // Cleared on every call, including the early returns, so the top-of-list and pinned
        // branches also drop any partial travel.
        mTravel = 0;
        if (mHeld || !mHidden) {
            return;
        }
        mHidden = false;
        mBar.animate().cancel();
        if (mMorph == null || !mMorph.show()) {
            mBar.animate().translationY(0f).alpha(1f).setDuration(DURATION_MS)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        if (mOnSlide != null) {
            mOnSlide.accept(0f);
        }
    }

    private void hide() {
        // Unlike show, hide ignores mHeld, so hold(true) always hides the bar.
        if (mHidden) {
            return;
        }
        mHidden = true;

        int bottomMargin = mBar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) mBar.getLayoutParams()).bottomMargin : 0;
        // Top bar: slide up past its bottom edge; others: slide down by height plus bottom margin.
        float slide = mTop ? (float) -mBar.getBottom() : (float) (mBar.getHeight() + bottomMargin);
        mBar.animate().cancel();
        if (mMorph == null || !mMorph.hide(slide)) {
            mBar.animate().translationY(slide).alpha(0f).setDuration(DURATION_MS)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
        if (mOnSlide != null) {
            mOnSlide.accept(slide);
        }
    }
}
