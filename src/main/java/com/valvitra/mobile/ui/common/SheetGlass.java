/*
 * Frosts dialogs and popups: a rounded, tinted glass panel over a blurred window behind it (the
 * window blur needs API 31; below that the tint alone carries the look), and a small in-place
 * bitmap blur for code that frosts its own pictures. Stateless.
 */
package com.valvitra.mobile.ui.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dortevo.smartyoutubetv2.tv.R;

/** Glass for dialogs, sheets and popups. */
public final class SheetGlass {
    /** Blur behind a frosted window, in px. */
    private static final int WINDOW_BLUR_PX = 48;
    private static final float DIALOG_CORNER_DP = 28f;

    private SheetGlass() {}

    /**
     * Frosts an alert dialog whatever the glass setting: its window gets a rounded glass panel
     * and, on API 31+, a blur of what lies behind it. Call before show().
     */
    public static void alwaysGlass(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        float corner = DIALOG_CORNER_DP * dialog.getContext().getResources().getDisplayMetrics().density;
        window.setBackgroundDrawable(panel(dialog.getContext(), corner));
        blurBehind(window);
    }

    /**
     * Frosts a laid-out panel inside a window: the panel takes the glass background clipped to
     * the given corner (px), the window turns see-through around it and blurs what is behind.
     */
    public static void frost(View panel, Window window, float corner) {
        panel.setBackground(panel(panel.getContext(), corner));
        panel.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), corner);
            }
        });
        panel.setClipToOutline(true);
        if (window != null && window.getDecorView() != panel.getRootView()) {
            // The panel lives in its own dialog or popup window; only that window turns clear.
            return;
        }
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            blurBehind(window);
        }
    }

    /** Blurs a mutable bitmap in place: three box passes of the radius (px) approach a gaussian. */
    public static void blur(Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1 || !bitmap.isMutable()) return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h], tmp = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            box(px, tmp, w, h, radius, true);
            box(tmp, px, w, h, radius, false);
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
    }

    /** One box pass along rows (horizontal) or columns, edges clamped. */
    private static void box(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, len = horizontal ? w : h;
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[index(line, Math.max(0, Math.min(len - 1, i)), w, horizontal)];
                a += c >>> 24; red += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                out[index(line, i, w, horizontal)] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | (b / div);
                int add = in[index(line, Math.min(len - 1, i + r + 1), w, horizontal)];
                int drop = in[index(line, Math.max(0, i - r), w, horizontal)];
                a += (add >>> 24) - (drop >>> 24);
                red += ((add >> 16) & 0xFF) - ((drop >> 16) & 0xFF);
                g += ((add >> 8) & 0xFF) - ((drop >> 8) & 0xFF);
                b += (add & 0xFF) - (drop & 0xFF);
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }

    private static GradientDrawable panel(android.content.Context context, float corner) {
        GradientDrawable glass = new GradientDrawable();
        glass.setCornerRadius(corner);
        glass.setColor(ContextCompat.getColor(context, R.color.meetube_dialog_glass_tint));
        glass.setStroke(Math.max(1, Math.round(context.getResources().getDisplayMetrics().density)),
                ContextCompat.getColor(context, R.color.meetube_toast_rim));
        return glass;
    }

    private static void blurBehind(Window window) {
        if (Build.VERSION.SDK_INT >= 31) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            window.getAttributes().setBlurBehindRadius(WINDOW_BLUR_PX);
            window.setAttributes(window.getAttributes());
        }
    }
}
