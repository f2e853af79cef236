/*
 * Picks how many columns a grid of video cards gets from the window's width: one on a phone held
 * upright, more as the screen widens. Stateless; read the width afresh on each call so a rotation
 * or a resized window gets its own count.
 */
package com.valvitra.mobile.ui.common;

import android.content.Context;

/** Column count of the card grids. */
public final class MobileGrid {
    /** Width in dp each column needs at least. */
    private static final int COLUMN_DP = 300;
    private static final int MAX_SPANS = 6;

    private MobileGrid() {}

    public static int computeSpanCount(Context context) {
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        return Math.max(1, Math.min(MAX_SPANS, widthDp / COLUMN_DP));
    }
}
