/*
 * Watches a bottom navigation view's layout passes. When the configuration orientation differs
 * from the last one seen, it asks NavTabs.showLabels whether labels belong and switches the label
 * visibility mode to match.
 */
package com.valvitra.mobile.joytube;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvitra.mobile.ui.browse.NavTabs;

/** Keeps the bottom nav's label mode in step with the device orientation. */
public final class JoytubeNavLabels {
    private JoytubeNavLabels() {
    }

    /**
     * Re-evaluate the label mode when a layout pass sees a new orientation. {@link NavTabs#showLabels}
     * decides whether labels are shown.
     */
    public static void follow(BottomNavigationView view) {
        if (view == null) {
            return;
        }

        // A one-element array lets the lambda update the last seen orientation; starting from the
        // current value means the first layout pass changes nothing.
        final int[] orientation = {view.getResources().getConfiguration().orientation};

        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int next = v.getResources().getConfiguration().orientation;
            if (next == orientation[0]) {
                return; // size changed but not orientation — nothing to re-decide
            }
            orientation[0] = next;

            boolean labeled = NavTabs.showLabels(v.getContext());
            int mode = labeled
                    ? BottomNavigationView.LABEL_VISIBILITY_LABELED
                    : BottomNavigationView.LABEL_VISIBILITY_UNLABELED;
            // Only a mode that differs is posted, so a rotation that keeps the same mode queues
            // nothing.
            if (view.getLabelVisibilityMode() != mode) {
                // Defer past the current layout pass.
                view.post(() -> view.setLabelVisibilityMode(mode));
            }
        });
    }
}
