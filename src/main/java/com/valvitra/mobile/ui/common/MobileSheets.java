/*
 * Sizes and caps Material bottom-sheet dialogs, toggles system-bar visibility, and holds
 * process-wide flags about the player, open pickers and a one-shot covering-sheet action.
 * capHeight sets the sheet's max height once, then attaches a PeekFit. After each layout change,
 * before the next draw, PeekFit finds the first visible scrolling list and asks peekingCap for a
 * height that cuts that list's last visible row between 40% and 60%. It then relayouts until that
 * value stops changing. peekingListHeight runs the same calculation for callers that size the list
 * themselves.
 */
package com.valvitra.mobile.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ScrollingView;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public final class MobileSheets {

    public static final int LANDSCAPE_TOP_GAP_DP = 48;

    /**
     * Length in dp of the vertical fading edge that fadeCutEdge puts on a list, so the partly
     * visible row fades instead of ending at a hard line.
     */
    private static final int FADE_DP = 40;

    /**
     * Accepted range for the visible share of the cut row: peekingCap leaves the height alone when
     * the row straddling the list's bottom shows between 40% and 60% of itself.
     */
    private static final float PEEK_MIN = 0.4f;
    private static final float PEEK_MAX = 0.6f;

    /**
     * These fields are static, so they outlive any one dialog, and they have no synchronization.
     */
    private static boolean sPlayerShown;
    private static boolean sPlayerFullscreen;
    private static int sPickersResumed;
    private static Runnable sCoveringSheetListener;

    private MobileSheets() {
    }

    public static void setPlayerShown(boolean shown, boolean fullscreen) {
        sPlayerShown = shown;
        // Fullscreen is forced false when the player is hidden, so isFullscreenPlayerShown never
        // reports true while isPlayerShown is false.
        sPlayerFullscreen = shown && fullscreen;
    }

    public static boolean isPlayerShown() {
        return sPlayerShown;
    }

    public static boolean isFullscreenPlayerShown() {
        return sPlayerFullscreen;
    }

    public static void setPickerResumed(boolean resumed) {
        // Counts resumes minus pauses, clamped at zero so an extra pause cannot make the count
        // negative; two resumes and one pause leave 1, so isPickerShown stays true.
        sPickersResumed = Math.max(0, sPickersResumed + (resumed ? 1 : -1));
    }

    public static boolean isPickerShown() {
        return sPickersResumed > 0;
    }

    /**
     * Registers a one-shot action that {@link #notifyCoveringSheetShown} runs the next
     * time a covering sheet is shown.
     */
    public static void setCoveringSheetListener(@Nullable Runnable action) {
        sCoveringSheetListener = action;
    }

    /**
     * Runs the registered covering-sheet action, if any, and clears it.
     */
    public static void notifyCoveringSheetShown() {
        // The field is cleared before the action runs, so it fires at most once and can register a
        // new listener from inside run without that listener being wiped.
        Runnable action = sCoveringSheetListener;
        sCoveringSheetListener = null;
        if (action != null) {
            action.run();
        }
    }

    /**
     * Sizes the dialog's bottom sheet to the given fraction of the real screen height,
     * uses that as the peek height and expands the sheet.
     */
    public static void expandTo(@Nullable Dialog dialog, float fraction) {
        if (dialog == null) {
            return;
        }
        View sheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (sheet == null) {
            return;
        }
        // Uses the real display height, bar areas included, so 0.5 on a screen 2400 px tall gives
        // 1200 px; the same value becomes both layout height and peek height.
        int height = Math.round(screenHeightPx(dialog.getContext()) * fraction);
        sheet.getLayoutParams().height = height;
        sheet.requestLayout();
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        behavior.setPeekHeight(height);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Hide the status and navigation bars, letting content draw into the display cutout
     * (always on API 30+, short edges on API 28–29). The bars can be revealed transiently
     * by a swipe.
     *
     * <p>On Android 11 (API 30) the legacy immersive-sticky fullscreen flags are set as well.
     */
    public static void keepSystemBarsHidden(@Nullable Window window) {
        if (window == null) {
            return;
        }
        // Cutout modes exist from API 28, and the attributes are written back only when the mode
        // differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            int mode = Build.VERSION.SDK_INT >= 30
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            if (lp.layoutInDisplayCutoutMode != mode) {
                lp.layoutInDisplayCutoutMode = mode;
                window.setAttributes(lp);
            }
        }
        View decor = window.getDecorView();
        // On API 30 exactly, the deprecated flags are added alongside the insets controller; other
        // levels rely on the controller alone.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(window, decor);
        // The swipe behavior is set before hiding, so a swipe brings the bars back only
        // transiently.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Show the status and navigation bars again, and clear the Android-11 system UI
     * visibility flags {@link #keepSystemBarsHidden} sets.
     */
    public static void showSystemBars(@Nullable Window window) {
        if (window == null) {
            return;
        }
        View decor = window.getDecorView();
        // Clears exactly the three flags that keepSystemBarsHidden adds on API 30 and keeps any
        // other visibility flags; the cutout mode is left as it is.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        }
        WindowCompat.getInsetsController(window, decor).show(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Cap a content-wrapping bottom sheet at {@code maxHeightPx}, or at its existing max
     * height if that is smaller, and keep refitting the max height so the sheet's
     * scrolling list ends with a partly visible row.
     */
    public static void capHeight(BottomSheetDialog dialog, int maxHeightPx) {
        BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
        // A positive existing max height wins when it is smaller: existing 900 and requested 1200
        // give 900. A value that is not positive counts as unset, and the request is used.
        int limit = maxHeightPx;
        if (behavior.getMaxHeight() > 0) {
            limit = Math.min(behavior.getMaxHeight(), maxHeightPx);
        }
        behavior.setMaxHeight(limit);

        View sheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            // PeekFit is not stored; the layout and pre-draw listeners it registers on the sheet
            // keep it reachable until it unregisters itself.
            new PeekFit(sheet, behavior, limit);
        }
    }

    /**
     * Returns the height for {@code listContent} so that {@code panelRoot} fits within
     * {@code unpeekedHeightPx} with the list's last visible row partly cut off.
     */
    public static int peekingListHeight(View panelRoot, View listContent, int unpeekedHeightPx) {
        // peekingCap returns a total panel height, and subtracting the panel's non-list height
        // turns that into a list height: a panel 800 tall with a list 600 tall and a result of 550
        // gives 550 - 200 = 350.
        fadeCutEdge(listContent);
        return peekingCap(panelRoot, listContent, unpeekedHeightPx)
                - (panelRoot.getHeight() - listContent.getHeight());
    }

    private static void fadeCutEdge(View listContent) {
        if (listContent instanceof ViewGroup) {
            ((ViewGroup) listContent).setClipToPadding(true);
        }
        listContent.setVerticalFadingEdgeEnabled(true);
        listContent.setFadingEdgeLength(
                Math.round(FADE_DP * listContent.getResources().getDisplayMetrics().density));
    }

    static int peekingCap(View panelRoot, View scrollingList, int unpeekedHeightPx) {
        // cap is where the list's bottom would land, in panel coordinates, if the panel were
        // unpeekedHeightPx tall and everything below the list kept its size; viewport is the
        // list's visible height at that size.
        Rect listInFrame = inFrame(panelRoot, scrollingList);
        int cap = unpeekedHeightPx - (panelRoot.getHeight() - listInFrame.bottom);
        int viewport = cap - listInFrame.top;
        // No peeking row is needed, so the height comes back unchanged, when the list is not a
        // ScrollingView (a plain ScrollView, for example), has no room, or already fits its
        // content.
        if (!(scrollingList instanceof ScrollingView)
                || viewport <= 0
                || ((ScrollingView) scrollingList).computeVerticalScrollRange() <= viewport) {
            return unpeekedHeightPx;
        }

        // Rows are the clickable descendants in panel coordinates, so their positions include the
        // list's current scroll offset.
        List<Rect> rows = new ArrayList<>();
        collectRows(panelRoot, scrollingList, rows);
        Rect cutRow = null;
        float cutFraction = 0f;
        int lastFullBottom = -1;
        for (Rect row : rows) {
            if (row.height() <= 0) {
                continue;
            }
            // The row straddling cap is the one that would be cut, and cutFraction is how much of
            // it stays visible.
            if (row.top < cap && row.bottom > cap) {
                cutFraction = (float) (cap - row.top) / row.height();
                cutRow = row;
            }
            // lastFullBottom tracks the lowest row midpoint at or above cap, a line to cut at so
            // that this row shows half.
            int rowMidY = row.top + row.height() / 2;
            if (rowMidY <= cap && rowMidY > lastFullBottom) {
                lastFullBottom = rowMidY;
            }
        }
        if (cutRow != null && cutFraction >= PEEK_MIN && cutFraction <= PEEK_MAX) {
            return unpeekedHeightPx;
        }
        // Example: a panel 800 tall, a list from 100 to 700, rows 100 tall starting at 100 and
        // unpeekedHeightPx 600 give cap 500 and viewport 400. No row straddles 500 and the lowest
        // midpoint is 450, so the gap of 50, under 200, returns 550. At 550 the cap is 450, the
        // row from 400 to 500 is half cut and 550 comes back, so repeated calls settle.
        int gap = cap - lastFullBottom;
        return (lastFullBottom >= 0 && gap < viewport / 2) ? unpeekedHeightPx - gap : unpeekedHeightPx;
    }

    /**
     * Refits the sheet's max height after each layout until the user scrolls the list. mDirty
     * starts true so the first pre-draw computes a value, and mFrozen ends the refitting.
     */
    private static final class PeekFit
            implements View.OnLayoutChangeListener, ViewTreeObserver.OnPreDrawListener {
        private final View mFrame;
        private final BottomSheetBehavior<?> mBehavior;
        private final int mCap;
        private View mWatchedList;
        private boolean mDirty = true;
        private boolean mFrozen;

        PeekFit(View frame, BottomSheetBehavior<?> behavior, int cap) {
            mFrame = frame;
            mBehavior = behavior;
            mCap = cap;
            mFrame.addOnLayoutChangeListener(this);
            mFrame.getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only marks the state; the work waits for the pre-draw, so several layout passes in
            // one frame cost one calculation.
            mDirty = true;
        }

        @Override
        public boolean onPreDraw() {
            // Once frozen, both listeners are removed at the next pre-draw, so the height stops
            // changing under a list being scrolled; isAlive is checked because a dead observer
            // throws on removal.
            if (mFrozen) {
                ViewTreeObserver vto = mFrame.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.removeOnPreDrawListener(this);
                }
                mFrame.removeOnLayoutChangeListener(this);
                return true;
            }
            if (!mDirty) {
                return true;
            }
            mDirty = false;

            View scrollingList = findScrollingList(mFrame);
            watchForScroll(scrollingList);
            // Without a visible scrolling list, the requested cap is used as it is.
            int cap = scrollingList != null ? peekingCap(mFrame, scrollingList, mCap) : mCap;
            // Matching values end the loop, because setting a new max height causes another
            // layout, which marks the state dirty again.
            if (cap == mBehavior.getMaxHeight()) {
                return true;
            }
            mBehavior.setMaxHeight(cap);
            mFrame.requestLayout();
            // Returning false cancels this draw, so the sheet is not drawn once at the old height
            // before the relayout.
            return false;
        }

        private void watchForScroll(@Nullable View scrollingList) {
            // Each list is set up once per instance; a different list found later gets its own
            // fading edge and scroll hook.
            if (scrollingList == null || scrollingList == mWatchedList) {
                return;
            }
            mWatchedList = scrollingList;
            fadeCutEdge(scrollingList);
            // Any scroll change freezes a NestedScrollView, but a RecyclerView freezes only on the
            // dragging state, so scrolls without a drag leave refitting on.
            if (scrollingList instanceof NestedScrollView) {
                ((NestedScrollView) scrollingList).setOnScrollChangeListener(
                        (NestedScrollView.OnScrollChangeListener) (v, sX, sY, oX, oY) -> mFrozen = true);
            } else if (scrollingList instanceof RecyclerView) {
                ((RecyclerView) scrollingList).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            mFrozen = true;
                        }
                    }
                });
            }
        }
    }

    @Nullable
    private static View findScrollingList(View root) {
        // Searches depth-first in child order and skips subtrees that are not visible; the first
        // match wins, even one that is not a ScrollingView, and its children are not searched.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof NestedScrollView
                || root instanceof ScrollView
                || root instanceof RecyclerView) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollingList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Rect inFrame(View frame, View descendant) {
        // frame must be a ViewGroup that contains descendant, or offsetDescendantRectToMyCoords
        // throws IllegalArgumentException; the conversion applies the scroll offsets of ancestors.
        Rect rect = new Rect(0, 0, descendant.getWidth(), descendant.getHeight());
        ((ViewGroup) frame).offsetDescendantRectToMyCoords(descendant, rect);
        return rect;
    }

    private static void collectRows(View frame, View node, List<Rect> rows) {
        if (node.getVisibility() != View.VISIBLE) {
            return;
        }
        // A clickable view counts as one row and its children are not visited; RecyclerView is
        // excluded so that a clickable list is searched for its item views instead.
        if (node.isClickable() && !(node instanceof RecyclerView)) {
            rows.add(inFrame(frame, node));
            return;
        }
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectRows(frame, group.getChildAt(i), rows);
            }
        }
    }

    private static int screenHeightPx(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            // Without a window manager the resource metrics are used, which can leave out
            // system-bar areas and so be smaller than the real display.
            return context.getResources().getDisplayMetrics().heightPixels;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }
}
