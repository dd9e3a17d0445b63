/*
 * Blurs a bitmap by running a horizontal and then a vertical box blur three times over an ARGB int
 * array, treating all four channels alike. The sized form scales first and then hands over to the
 * in-place form. That form picks the bitmap to write into, copies its pixels out, runs boxBlur six
 * times between two arrays and writes the result back.
 */
package com.calbenor.base.util;

import android.graphics.Bitmap;

/**
 * Blurs bitmaps in plain Java (three box-blur passes, close to a gaussian), so no RenderScript is
 * needed.
 */
public class ImageBlurUtil {

    /**
     * Scales the bitmap to width x height first; a smaller size blurs faster and wider.
     */
    public static Bitmap blur(Bitmap source, int radius, int width, int height) {
        if (source == null) {
            return null;
        }
        // When the size already matches, createScaledBitmap may return source itself; scaled !=
        // source is then false, so the caller's bitmap is copied rather than overwritten.
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        return blur(scaled, radius, scaled != source);
    }

    /**
     * With canReuseInBitmap the source pixels are overwritten when the bitmap is mutable;
     * otherwise a blurred copy is returned.
     */
    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        if (source == null) {
            return null;
        }
        Bitmap bitmap = canReuseInBitmap && source.isMutable()
                ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass goes rows into buffer, then columns back into pixels, so after the loop the
        // result is in pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One running-sum box blur along rows (horizontal) or columns, edge pixels repeated.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        // E.g. r=1 on one channel of the row 0,30,60: the first window reads clamped indices 0,0,1
        // for a sum of 30, so out is 10. Sliding then gives 90 and 30, then 150 and 50.
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[start + clamp(i, length) * step];
                // >>> keeps alpha unsigned, because the top bit of an ARGB int is the sign bit.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // The window moves one step: the pixel at i-r leaves and the one at i+r+1 enters,
                // with clamping repeating the edge pixels.
                int pOut = in[start + clamp(i - r, length) * step];
                int pIn = in[start + clamp(i + r + 1, length) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
