/*
 * Hides a FAB while another view is being scrolled. install adds one scroll listener to the
 * scroller's whole view tree. Each real change of scrollY shrinks the FAB and moves the pending
 * regrow later, so only the last change in a burst leads to the regrow.
 */
package com.valvitra.mobile.joytube;

import android.view.View;

/**
 * Shrinks a FAB out while its scroller scrolls and grows it back 900ms after the
 * scrolling stops. Only the FAB's scale animates; its visibility is left alone.
 */
public final class JoytubeFabFade {
    private static final long BACK_MS = 900;

    private JoytubeFabFade() {}

    public static void install(View scroller, View fab) {
        if (scroller == null || fab == null) return;
        // A one-element array lets the listener lambda update the last seen scrollY, so tree-wide
        // scroll events that leave this view's scrollY unchanged are ignored.
        int[] last = {scroller.getScrollY()};
        Runnable grow = () -> fab.animate().scaleX(1f).scaleY(1f).setDuration(180).start();
        scroller.getViewTreeObserver().addOnScrollChangedListener(() -> {
            int y = scroller.getScrollY();
            if (y == last[0]) return;
            last[0] = y;
            if (fab.getScaleX() > 0.99f) {
                fab.animate().scaleX(0f).scaleY(0f).setDuration(140).start();
            }
            fab.removeCallbacks(grow);
            fab.postDelayed(grow, BACK_MS);
        });
    }
}
