/*
 * Connects a BottomNavigationView's item callbacks to a Listener, adding haptics and either a lens
 * animation or a bar nudge on each new selection. Touch events handed to onTouch are tracked from
 * a down on the bar, become a drag once past the touch slop, follow the nearest visible tab, and
 * on release select that tab through setSelectedItemId, so the same selection listener handles
 * both taps and drags. The two paths share state: a drag sets mDragFromX only around that
 * setSelectedItemId call, so playLens starts the lens at the finger, and mPill holds the item
 * background while a lens draws the selection.
 */
package com.valvitra.mobile.ui.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.joytube.JoytubeNavLabels;
import com.valvitra.mobile.ui.browse.NavBloom;
import com.valvitra.mobile.ui.browse.NavTabs;

/**
 * The translucent navigation bar. Tapping a destination jiggles the bar towards it and, with the
 * lens on, a {@link NavLens} carries the selection across; with the lens off the bar is nudged
 * instead. Dragging across the bar scales it up, pops the tab under the finger and selects that
 * tab on release.
 *
 * <p>Built on {@link BottomNavigationView}; its item background is hidden while a lens draws the
 * selection and restored when the lens is done.
 */
public final class GlassNavBar {
    /**
     * Receives the id of a newly chosen item or of a reselected current one; select never triggers
     * either call.
     */
    public interface Listener {
        void onChosen(int itemId);

        void onReselected(int itemId);
    }

    private final Activity mActivity;
    private final GlassView mBar;
    private final BottomNavigationView mNav;
    private final NavLens mLens;
    private final Listener mListener;

    /**
     * True only while select runs, so both item listeners return early with no haptics, lens or
     * callbacks.
     */
    private boolean mSuppress;

    /** Raw X of the down that may start a drag; NaN when none is tracked. */
    private float mDownX = Float.NaN;

    /** Where a released drag starts the lens, in bar coordinates; NaN for taps. */
    private float mDragFromX = Float.NaN;

    /**
     * Set once a tracked gesture passes the touch slop; cleared on the next down and when the drag
     * ends.
     */
    private boolean mDragging;

    /** The item the drag is over; -1 right after a drag starts. */
    private int mDragOver;

    /** Stashed item background (removed while a lens draws the selection). */
    private Drawable mPill;

    /** Whether this drag moves the lens. */
    private boolean mDragLens;

    public GlassNavBar(
            Activity activity, GlassView bar, BottomNavigationView nav, NavLens lens, Listener listener) {
        mActivity = activity;
        mBar = bar;
        mNav = nav;
        mLens = lens;
        mListener = listener;

        // The listener replaces the view's own inset handling and passes the insets on unchanged,
        // so the navigation view applies none of them itself.
        ViewCompat.setOnApplyWindowInsetsListener(nav, (v, insets) -> insets);

        // Docked, the bar's height (and its margin under it) keeps the home feed's last row clear of it.
        if (YouTubeMode.isOn(activity)) YouTubeMode.dockBar(bar, height -> YouTubeMode.padBottom(
                activity.findViewById(R.id.mobile_browse_grid),
                height + ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin));
        else capWidth();

        // Installed before the touch path runs; onTouch only feeds drag positions to the bloom
        // when the nav background really is a NavBloom.
        NavBloom.attach(nav);

        nav.setOnItemSelectedListener(
                item -> {
                    // Returning true while suppressed still lets select change the checked item;
                    // only the side effects are skipped.
                    if (mSuppress) return true;
                    // Selections reached through a lens drag (mDragFromX set) pass 30 instead of
                    // 40; taps and drags without the lens pass 40.
                    Haptics.nav(
                            nav,
                            Float.isNaN(mDragFromX) ? 40 : 30,
                            255);
                    int id = item.getItemId();
                    // playLens returns true whenever it took the lens path, even if only the
                    // jiggle played, so the bar is never both jiggled and nudged.
                    if (playLens(id)) {
                        // Report the choice on the next animation frame, after the lens has started.
                        nav.postOnAnimation(() -> mListener.onChosen(id));
                    } else {
                        // No lens: nudge the bar instead, unless it is scaled or docked in YouTube Mode.
                        if (bar.getScaleX() == 1f && !YouTubeMode.isOn(activity)) Motion.nudge(bar);
                        mListener.onChosen(id);
                    }
                    // Returning true accepts the selection, so the view marks the item checked.
                    return true;
                });
        nav.setOnItemReselectedListener(
                item -> {
                    // A suppressed reselect is ignored exactly like a suppressed selection.
                    if (mSuppress) return;
                    Haptics.nav(nav, 40, 255);
                    mListener.onReselected(item.getItemId());
                });

        syncLabels();
        JoytubeNavLabels.follow(nav);
    }

    /** Re-applies the bar style and the labels setting. */
    public void syncLabels() {
        // Clearing the stash makes the next hidePill save the background produced by the freshly
        // applied style, not one left over from the old style.
        mPill = null;
        NavStyle.apply(mBar, mNav);
        mNav.setLabelVisibilityMode(
                NavTabs.showLabels(mActivity)
                        ? BottomNavigationView.LABEL_VISIBILITY_LABELED
                        : BottomNavigationView.LABEL_VISIBILITY_UNLABELED);
    }

    /** Selects without haptics, lens or listener callbacks. */
    public void select(int id) {
        // The item listeners run inside setSelectedItemId, so the flag only has to be held across
        // this one call.
        mSuppress = true;
        mNav.setSelectedItemId(id);
        mSuppress = false;
    }

    /**
     * Caps the bar at {@code meetubeNavMaxWidth}: when the parent leaves less room than that, the
     * bar fills the parent instead.
     */
    private void capWidth() {
        TypedArray attr =
                mActivity.obtainStyledAttributes(new int[] {R.attr.meetubeNavMaxWidth});
        // With no value in the theme the cap is Integer.MAX_VALUE, so room <= cap always holds and
        // the bar fills its parent.
        int cap = attr.getDimensionPixelSize(0, Integer.MAX_VALUE);
        attr.recycle();

        ((View) mBar.getParent())
                .addOnLayoutChangeListener(
                        (v, l, t, r, b, ol, ot, orr, ob) -> {
                            ViewGroup.MarginLayoutParams lp =
                                    (ViewGroup.MarginLayoutParams) mBar.getLayoutParams();
                            // Example: parent 1080 px wide with 24 px margins gives room 1032; a
                            // cap of 600 yields width 600, a cap of 1200 yields MATCH_PARENT.
                            int room = r - l - lp.leftMargin - lp.rightMargin;
                            int want = room <= cap ? ViewGroup.LayoutParams.MATCH_PARENT : cap;
                            // Without this early return every layout would post new layout params,
                            // which request another layout, and the cycle would repeat.
                            if (lp.width == want) return;
                            lp.width = want;
                            // We are inside a layout pass; apply the new size on the next frame.
                            mBar.post(() -> mBar.setLayoutParams(lp));
                        });
    }

    /**
     * Jiggles the bar towards {@code to} and, where supported, plays the lens from the current
     * selection to it. Returns false when the lens is off or there is nothing to move between.
     */
    private boolean playLens(int to) {
        // The selection listener runs before the new item is checked, so the selected id is still
        // the tab being left.
        View from = mNav.findViewById(mNav.getSelectedItemId());
        View dest = mNav.findViewById(to);
        // Any false here sends the caller to the nudge path: lens off, YouTube Mode, a missing
        // view, the same tab, or a destination not yet laid out.
        if (!NavLens.enabled(mActivity) || YouTubeMode.isOn(mActivity)
                || from == null || dest == null || from == dest || dest.getWidth() == 0) return false;
        // A released drag starts the lens where the finger let go; a tap starts it at the old tab.
        boolean fromDrag = !Float.isNaN(mDragFromX);
        float fromX = fromDrag ? mDragFromX : NavLens.centreInBar(from, mBar);
        // The sign points from start to destination: start at 100 and destination centre at 300
        // gives +1.
        NavLens.jiggle(mBar, NavLens.centreInBar(dest, mBar) > fromX ? 1 : -1);
        // When the lens cannot be drawn only the jiggle plays, and the item background stays in
        // place.
        if (mLens != null && NavLens.supported(mActivity)) {
            hidePill();
            // When the lens finishes, the completion callback puts back the stashed background.
            mLens.play(mBar, fromX, dest, fromDrag, () -> mNav.setItemBackground(mPill));
        }
        return true;
    }

    private void hidePill() {
        // Only an empty stash is filled, so a second hide while a lens is running cannot save the
        // null set by the first and lose the real background.
        if (mPill == null) mPill = mNav.getItemBackground();
        mNav.setItemBackground(null);
    }

    /**
     * Handles horizontal drags across the bar; taps are left to the BottomNavigationView. A drag
     * starts once the finger passes the touch slop, and from then on the events are consumed.
     * Returns true while a drag consumes the event.
     */
    public boolean onTouch(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A down resets the drag and decides whether this gesture is tracked; it is never
        // consumed, so taps still reach the tabs.
        if (action == MotionEvent.ACTION_DOWN) {
            mDragging = false;
            // Only track downs on a visible bar outside YouTube Mode.
            mDownX = mNav.isShown() && isOn(mNav, ev) && !YouTubeMode.isOn(mActivity)
                    ? ev.getRawX() : Float.NaN;
            return false;
        }
        if (Float.isNaN(mDownX)) return false;
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (!mDragging) {
            // A gesture that ends before reaching the slop stops being tracked and falls through
            // to the false below.
            if (end) mDownX = Float.NaN;
            // Example with a slop of 24 px and a down at 300: a move to 315 stays a possible tap,
            // a move to 330 starts the drag.
            if (action != MotionEvent.ACTION_MOVE
                    || Math.abs(ev.getRawX() - mDownX) < ViewConfiguration.get(mActivity).getScaledTouchSlop()) return false;
            mDragging = true;
            Haptics.nav(mNav, 26, 220);
            // -1 differs from any item id, so the first pass pops the tab under the finger and
            // fires a haptic; popTab ignores -1.
            mDragOver = -1;
            // Cancel the gesture the views below have been tracking, so the drag owns the touch.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            mActivity.getWindow().superDispatchTouchEvent(cancel);
            cancel.recycle();
            popBar(true);
            // Decided once when the drag starts, so the lens mode cannot change partway through a
            // drag.
            mDragLens = mLens != null && NavLens.enabled(mActivity) && NavLens.supported(mActivity);
            if (mDragLens) hidePill();
        }
        int[] barLoc = new int[2];
        mBar.getLocationOnScreen(barLoc);
        // Finger position in the bar's unscaled coordinates.
        float bx = (ev.getRawX() - barLoc[0]) / mBar.getScaleX();
        // Starts at the previous tab, which is kept if no visible tab is nearer.
        int over = mDragOver;
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE, best = Float.MAX_VALUE;
        for (int i = 0; i < mNav.getMenu().size(); i++) {
            MenuItem mi = mNav.getMenu().getItem(i);
            View v = mNav.findViewById(mi.getItemId());
            if (!mi.isVisible() || v == null) continue;
            float cx = NavLens.centreInBar(v, mBar);
            lo = Math.min(lo, cx);
            hi = Math.max(hi, cx);
            float d = cx - bx;
            // The nearest visible tab centre wins; with the strict comparison a tie keeps the
            // earlier menu item.
            if (Math.abs(d) < best) { best = Math.abs(d); over = mi.getItemId(); }
        }
        // The finger clamped between the first and last visible tab centres.
        float glide = Math.max(lo, Math.min(hi, bx));
        // Only a change of tab pops the tabs and fires a haptic, not every move.
        if (over != mDragOver) {
            popTab(mDragOver, false);
            popTab(over, true);
            mDragOver = over;
            Haptics.nav(mNav, 24, 220);
        }
        if (mNav.getBackground() instanceof NavBloom) {
            int[] navLoc = new int[2];
            mNav.getLocationOnScreen(navLoc);
            ((NavBloom) mNav.getBackground()).follow(
                    end
                            ? Float.NaN
                            : glide - (navLoc[0] - barLoc[0]) / mBar.getScaleX(),
                    over);
        }
        // Read before any selection change, so on release it is still the tab that was selected
        // when the drag began.
        View from = mNav.findViewById(mNav.getSelectedItemId());
        if (!end) {
            View under = mNav.findViewById(over);
            if (mDragLens && under != null) {
                mLens.drag(mBar, under, glide);
            }
            // Every event of an ongoing drag is consumed.
            return true;
        }
        // On release or cancel the popped tab and bar spring back and tracking ends.
        popTab(over, false);
        popBar(false);
        mDownX = Float.NaN;
        mDragging = false;
        // A cancelled drag goes back to the current selection.
        if (action != MotionEvent.ACTION_UP) over = mNav.getSelectedItemId();
        int from_id = mNav.getSelectedItemId();
        boolean homing = mDragLens;
        if (over != from_id) {
            // mDragFromX is set only around this call because the selection listener runs inside
            // it and reads it in playLens and for the haptic; resetting it afterwards keeps later
            // taps starting from the old tab.
            mDragFromX = homing ? glide : Float.NaN;
            mNav.setSelectedItemId(over);
            mDragFromX = Float.NaN;
        } else if (homing && from != null) {
            // Released over the tab already selected: no selection or callback, the lens just
            // glides back from the finger to that tab.
            mLens.play(mBar, glide, from, true, () -> mNav.setItemBackground(mPill));
        }
        return true;
    }

    /** Scales a tab up with an overshoot, or back down to rest. */
    private void popTab(int itemId, boolean up) {
        // -1 is the no-tab marker left by the start of a drag.
        View tab = itemId == -1 ? null : mNav.findViewById(itemId);
        if (tab == null) return;
        float s = up ? 1.3f : 1f;
        tab.animate().scaleX(s).scaleY(s).setDuration(up ? 240 : 180)
                .setInterpolator(up ? new OvershootInterpolator(2f) : Motion.STANDARD)
                .start();
    }

    /** Springs the whole bar to 1.06 while dragging, and back to 1 afterwards. */
    private void popBar(boolean up) {
        Object old = mBar.getTag(R.id.mobile_jiggle_animator);
        // Cancels whatever animator is stored under this tag, so a grow and a shrink never run
        // against each other.
        if (old instanceof Animator) ((Animator) old).cancel();
        // Starting from the current scale lets an interrupted grow or shrink carry on from where
        // it stopped.
        ValueAnimator grow = ValueAnimator.ofFloat(mBar.getScaleX(), up ? 1.06f : 1f);
        // The spring shape is the interpolator; its settle time is the duration.
        final Motion.Spring spec0 = new Motion.Spring(0f, 1f, 0f, 420f, 0.38f, 0.002f);
        // The duration is kept at 1 ms or more so the animator always has a positive duration.
        grow.setDuration(Math.max(1L, spec0.durationMs));
        grow.setInterpolator(spec0);
        grow.addUpdateListener(a -> {
            mBar.setScaleX((float) a.getAnimatedValue());
            mBar.setScaleY((float) a.getAnimatedValue());
        });
        mBar.setTag(R.id.mobile_jiggle_animator, grow);
        grow.start();
    }

    /**
     * Hit test in screen coordinates against the raw event position; the left and top edges count
     * as inside, the right and bottom edges do not.
     */
    private static boolean isOn(View v, MotionEvent e) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return e.getRawX() >= loc[0] && e.getRawX() < loc[0] + v.getWidth()
                && e.getRawY() >= loc[1] && e.getRawY() < loc[1] + v.getHeight();
    }
}
