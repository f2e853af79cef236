/*
 * Draws a rounded stroke around the focused view as a drawable in the decor view's overlay.
 * install attaches one instance per window and keeps it as a tag on the decor view. The
 * constructor registers focus, touch-mode and pre-draw callbacks that all lead to place, which
 * re-reads focus, computes bounds relative to the decor and then adds, moves or removes the ring.
 * On TV-like devices a layout listener also keeps clickable views focusable. focusFirstRow retries
 * on a short delay until some leaf focusable takes focus.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.tv.R;
import com.valvitra.mobile.joytube.JoytubeGlow;

/**
 * Focus ring for D-pad / keyboard navigation: strokes a ring around whatever view
 * has real focus, drawn in the decor view's overlay. Touch mode hides it.
 */
public final class FocusRing {
    private static final float STROKE_DP = 3f;
    private static final float GAP_DP = 3f;
    private static final float RADIUS_DP = 8f;

    /**
     * Only the decor view's overlay is drawn into. The scratch objects below are reused on every
     * placement pass instead of being allocated per frame.
     */
    private final ViewGroup mDecor;
    private final float mDensity;
    private final GradientDrawable mRing = new GradientDrawable();
    private final Outline mOutline = new Outline();
    private final Rect mBounds = new Rect();
    private final int[] mAt = new int[2];
    private final int[] mDecorAt = new int[2];
    /**
     * mFocused is the view place last chose, or null. mShown tells whether mRing is currently in
     * the overlay, so adds and removes stay paired.
     */
    private View mFocused;
    private boolean mShown;

    private FocusRing(ViewGroup decor) {
        mDecor = decor;
        mDensity = decor.getResources().getDisplayMetrics().density;
        // The stroke width is in pixels, so at density 2 this is round(3 * 2) = 6 px.
        mRing.setStroke(Math.round(STROKE_DP * mDensity),
                ContextCompat.getColor(decor.getContext(), R.color.mobile_color_on_surface));
        ViewTreeObserver observer = decor.getViewTreeObserver();
        // Both lambdas ignore their arguments, because place reads focus and touch mode from the
        // decor itself.
        observer.addOnGlobalFocusChangeListener((from, to) -> place());
        observer.addOnTouchModeChangeListener(touch -> place());
        // Position changes don't fire focus events — follow them explicitly.
        observer.addOnPreDrawListener(() -> {
            // Runs before every frame, so scrolling or animation moves the ring. It does nothing
            // while no ring is shown and nothing was focused. Returning true lets the frame draw.
            if (mShown || mFocused != null) place();
            return true;
        });
        // On TV, make every clickable view in the tree focusable whenever the layout changes,
        // so the D-pad can reach it.
        if (isTv(decor.getContext()))
            observer.addOnGlobalLayoutListener(() -> makeClickablesFocusable(decor));
    }

    /**
     * null means not yet computed. Once set, the value is shared by every window for the life of
     * the process.
     */
    private static Boolean sTv;

    /** True on Android TV or on devices without a touchscreen. Cached after the first call. */
    public static boolean isTv(Context context) {
        // The answer comes from whichever Context is passed first.
        if (sTv == null)
            sTv = Helpers.isAndroidTV(context) ||
                    !context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN);
        return sTv;
    }

    /** On TV, moves focus to the first pickable view on screen unless one already has it. */
    public static void focusFirstRow(Window window) {
        // peekDecorView does not create a decor, so a window not yet laid out is skipped.
        View decor = window != null ? window.peekDecorView() : null;
        if (decor == null || !isTv(decor.getContext())) return;
        // Up to 10 attempts, 50 ms apart, which gives content about half a second to appear.
        focusFirstRow(decor, 10);
    }

    private static void makeClickablesFocusable(View v) {
        // A GONE subtree is skipped along with all of its children.
        if (v.getVisibility() == View.GONE) return;
        // The bottom-sheet scrim stays out of D-pad focus.
        if (v.isClickable() && !v.isFocusable()
                && v.getId() != com.google.android.material.R.id.touch_outside)
            v.setFocusable(true);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                makeClickablesFocusable(group.getChildAt(i));
        }
    }

    private static void focusFirstRow(View decor, int retries) {
        decor.postDelayed(() -> {
            View existing = decor.findFocus();
            // Existing focus counts as settled only on a sized leaf. A focused container that
            // holds focusables still gets focus pushed into one of them.
            if (existing != null && existing.getWidth() > 0 && !hasFocusableInside(existing))
                return; // the user already sits on a real pickable
            // Scan focusables top-down, skipping hidden or zero-width views and containers
            // that hold focusables of their own.
            for (View candidate : decor.getFocusables(View.FOCUS_DOWN)) {
                if (!candidate.isShown() || candidate.getWidth() <= 0) continue;
                if (hasFocusableInside(candidate)) continue;
                // requestFocus can refuse and return false; the scan then tries the next
                // candidate.
                if (candidate.requestFocus()) return;
            }
            // With 10 retries, attempts run at 50, 100 … 500 ms. A call with retries of 1 posts
            // nothing further.
            if (retries > 1) focusFirstRow(decor, retries - 1);
        }, 50);
    }

    private static boolean hasFocusableInside(View v) {
        if (!(v instanceof ViewGroup)) return false;
        java.util.ArrayList<View> inner = ((ViewGroup) v).getFocusables(View.FOCUS_DOWN);
        // A focusable group with no focusable children returns only itself, which gives false. A
        // group with one focusable child returns that child, which gives true.
        return inner.size() > 1 || (inner.size() == 1 && inner.get(0) != v);
    }

    /** Call once per window shown. Idempotent. */
    public static void install(Window window) {
        View decor = window != null ? window.peekDecorView() : null;
        // The tag marks a decor as done, so a second install does nothing.
        if (!(decor instanceof ViewGroup) || decor.getTag(R.id.focus_ring) != null)
            return;
        decor.setTag(R.id.focus_ring, new FocusRing((ViewGroup) decor));
    }

    private void place() {
        // In touch mode the ring treats nothing as focused and hides.
        View focused = mDecor.isInTouchMode() ? null : mDecor.findFocus();
        // Views owned by the Joytube glow get no ring.
        if (JoytubeGlow.owns(focused)) focused = null;
        mFocused = focused;
        if (focused == null || !focused.isShown() || focused.getWidth() == 0
                || focused.getHeight() == 0) {
            hide();
            return;
        }
        // The gap includes the stroke width because GradientDrawable draws its stroke inside its
        // bounds. At density 2 the gap is round(6 * 2) = 12 px, leaving 3 dp of clear space.
        int gap = Math.round((GAP_DP + STROKE_DP) * mDensity);
        focused.getLocationOnScreen(mAt);
        mDecor.getLocationOnScreen(mDecorAt);
        // Subtracting the decor's screen position gives overlay coordinates. A 200x50 view at
        // screen (100, 300) with the decor at (0, 0) and a 12 px gap gives bounds (88, 288, 312,
        // 362).
        int left = mAt[0] - mDecorAt[0] - gap;
        int top = mAt[1] - mDecorAt[1] - gap;
        int right = left + focused.getWidth() + gap * 2;
        int bottom = top + focused.getHeight() + gap * 2;
        if (!mShown) {
            mDecor.getOverlay().add(mRing);
            mShown = true;
        }
        mBounds.set(left, top, right, bottom);
        // The bounds check skips work on the many pre-draw passes where nothing moved. The corner
        // radius grows by the gap so the ring's curve follows the view's corners.
        if (!mRing.getBounds().equals(mBounds)) {
            mRing.setCornerRadius(radius(focused) + gap);
            mRing.setBounds(mBounds);
            mRing.invalidateSelf();
        }
    }

    /** Follows the focused view's outline radius; falls back to RADIUS_DP when it has none. */
    private float radius(View view) {
        ViewOutlineProvider provider = view.getOutlineProvider();
        if (provider != null) {
            // The shared outline is cleared first so a previous view's radius cannot carry over.
            mOutline.setEmpty();
            provider.getOutline(view, mOutline);
            float own = mOutline.getRadius();
            if (own > 0) return own;
        }
        // This is used when the view has no positive outline radius. At density 2 it is 16 px, and
        // place adds the gap to make a 28 px corner.
        return RADIUS_DP * mDensity;
    }

    private void hide() {
        // The guard keeps remove paired with the one add made in place.
        if (mShown) {
            mDecor.getOverlay().remove(mRing);
            mShown = false;
        }
    }
}
