/*
 * The soft glow behind artwork: blur(bitmap) blurs a small bitmap in place with three box-blur
 * passes (close to a Gaussian), for the devices that have no RenderEffect. Stateless.
 */
package com.valvitra.mobile.ui.playback;

import android.graphics.Bitmap;

public final class AmbientGlow {
    /** Box radius in pixels of each pass; small bitmaps (about 48x27) blur smoothly with it. */
    private static final int RADIUS = 3;

    private AmbientGlow() {
    }

    /** Blurs a mutable bitmap in place; an immutable one is left as it is. */
    public static void blur(Bitmap bitmap) {
        if (bitmap == null || !bitmap.isMutable()) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] scratch = new int[pixels.length];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            box(pixels, scratch, width, height, 1, width);
            box(scratch, pixels, height, width, width, 1);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * One box pass along lines of the given length: step is the distance between neighbours of a
     * line, stride between the starts of two lines. Edges repeat the border pixel.
     */
    private static void box(int[] in, int[] out, int length, int lines, int step, int stride) {
        int span = RADIUS * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * stride;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                int c = in[start + clamp(i, length) * step];
                a += c >>> 24;
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (a / span) << 24 | (r / span) << 16 | (g / span) << 8 | (b / span);
                int gone = in[start + clamp(i - RADIUS, length) * step];
                int next = in[start + clamp(i + RADIUS + 1, length) * step];
                a += (next >>> 24) - (gone >>> 24);
                r += ((next >> 16) & 0xFF) - ((gone >> 16) & 0xFF);
                g += ((next >> 8) & 0xFF) - ((gone >> 8) & 0xFF);
                b += (next & 0xFF) - (gone & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }
}
