/*
 * Small working replacement, in Java, of the module's native library (libLFGlJni), which cannot
 * be had here. It keeps the two calls the encoders make: RGBA frames read back from GL, scaled to
 * the encoder size and converted to I420 or NV12 (BT.601 limited range), as the native code did.
 */
package com.garbeto.media.jni;

public class LFGlJni {

    /**
     * Planar Y, U, V of dstWidth x dstHeight.
     */
    public static byte[] convertRGBA2I420(byte[] src, int srcWidth, int srcHeight, int dstWidth,
                                          int dstHeight, boolean flip, int rotation) {
        return convert(src, srcWidth, srcHeight, dstWidth, dstHeight, flip, rotation, false);
    }

    /**
     * Y plane followed by interleaved U, V.
     */
    public static byte[] convertRGBA2NV12(byte[] src, int srcWidth, int srcHeight, int dstWidth,
                                          int dstHeight, boolean flip, int rotation) {
        return convert(src, srcWidth, srcHeight, dstWidth, dstHeight, flip, rotation, true);
    }

    /**
     * src holds 4 bytes a pixel in the order A, B, G, R (libyuv's "RGBA"), rows top first. flip
     * mirrors vertically; rotation is a Surface.ROTATION_* value (quarter turns clockwise) applied
     * before scaling to the destination.
     */
    private static byte[] convert(byte[] src, int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                  boolean flip, int rotation, boolean interleaved) {
        if (src == null || srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0
                || src.length < srcWidth * srcHeight * 4) {
            return null;
        }
        int quarterTurns = rotation & 3;
        // Size of the source once rotated, which is what gets scaled to the destination.
        int rotatedWidth = (quarterTurns % 2 == 0) ? srcWidth : srcHeight;
        int rotatedHeight = (quarterTurns % 2 == 0) ? srcHeight : srcWidth;
        int frameSize = dstWidth * dstHeight;
        int chromaWidth = (dstWidth + 1) / 2;
        int chromaHeight = (dstHeight + 1) / 2;
        byte[] out = new byte[frameSize + 2 * chromaWidth * chromaHeight];
        int[] r = new int[frameSize];
        int[] g = new int[frameSize];
        int[] b = new int[frameSize];
        float scaleX = (float) rotatedWidth / dstWidth;
        float scaleY = (float) rotatedHeight / dstHeight;
        int[] rgb = new int[3];
        for (int y = 0; y < dstHeight; y++) {
            int outY = flip ? dstHeight - 1 - y : y;
            float fy = (y + 0.5f) * scaleY - 0.5f;
            for (int x = 0; x < dstWidth; x++) {
                float fx = (x + 0.5f) * scaleX - 0.5f;
                sampleBilinear(src, srcWidth, srcHeight, quarterTurns, rotatedWidth, rotatedHeight, fx, fy, rgb);
                int index = outY * dstWidth + x;
                r[index] = rgb[0];
                g[index] = rgb[1];
                b[index] = rgb[2];
                out[index] = (byte) clamp(((66 * rgb[0] + 129 * rgb[1] + 25 * rgb[2] + 128) >> 8) + 16);
            }
        }
        int uOffset = frameSize;
        int vOffset = frameSize + chromaWidth * chromaHeight;
        for (int cy = 0; cy < chromaHeight; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                // Averages the 2x2 block of pixels that shares this chroma sample.
                int sumR = 0, sumG = 0, sumB = 0, count = 0;
                for (int dy = 0; dy < 2; dy++) {
                    int py = cy * 2 + dy;
                    if (py >= dstHeight) {
                        continue;
                    }
                    for (int dx = 0; dx < 2; dx++) {
                        int px = cx * 2 + dx;
                        if (px >= dstWidth) {
                            continue;
                        }
                        int index = py * dstWidth + px;
                        sumR += r[index];
                        sumG += g[index];
                        sumB += b[index];
                        count++;
                    }
                }
                int avgR = sumR / count, avgG = sumG / count, avgB = sumB / count;
                byte u = (byte) clamp(((-38 * avgR - 74 * avgG + 112 * avgB + 128) >> 8) + 128);
                byte v = (byte) clamp(((112 * avgR - 94 * avgG - 18 * avgB + 128) >> 8) + 128);
                int chromaIndex = cy * chromaWidth + cx;
                if (interleaved) {
                    out[frameSize + chromaIndex * 2] = u;
                    out[frameSize + chromaIndex * 2 + 1] = v;
                } else {
                    out[uOffset + chromaIndex] = u;
                    out[vOffset + chromaIndex] = v;
                }
            }
        }
        return out;
    }

    private static void sampleBilinear(byte[] src, int srcWidth, int srcHeight, int quarterTurns,
                                       int rotatedWidth, int rotatedHeight, float fx, float fy, int[] rgb) {
        fx = Math.max(0f, Math.min(fx, rotatedWidth - 1));
        fy = Math.max(0f, Math.min(fy, rotatedHeight - 1));
        int x0 = (int) fx;
        int y0 = (int) fy;
        int x1 = Math.min(x0 + 1, rotatedWidth - 1);
        int y1 = Math.min(y0 + 1, rotatedHeight - 1);
        float wx = fx - x0;
        float wy = fy - y0;
        for (int channel = 0; channel < 3; channel++) {
            float top = component(src, srcWidth, srcHeight, quarterTurns, x0, y0, channel) * (1 - wx)
                    + component(src, srcWidth, srcHeight, quarterTurns, x1, y0, channel) * wx;
            float bottom = component(src, srcWidth, srcHeight, quarterTurns, x0, y1, channel) * (1 - wx)
                    + component(src, srcWidth, srcHeight, quarterTurns, x1, y1, channel) * wx;
            rgb[channel] = Math.round(top * (1 - wy) + bottom * wy);
        }
    }

    /**
     * Channel 0 = R, 1 = G, 2 = B of the pixel at (x, y) of the rotated picture.
     */
    private static int component(byte[] src, int srcWidth, int srcHeight, int quarterTurns, int x, int y, int channel) {
        int sx, sy;
        switch (quarterTurns) {
            case 1:
                sx = y;
                sy = srcHeight - 1 - x;
                break;
            case 2:
                sx = srcWidth - 1 - x;
                sy = srcHeight - 1 - y;
                break;
            case 3:
                sx = srcWidth - 1 - y;
                sy = x;
                break;
            default:
                sx = x;
                sy = y;
                break;
        }
        int offset = (sy * srcWidth + sx) * 4;
        // Bytes are A, B, G, R: R at +3, G at +2, B at +1.
        return src[offset + 3 - channel] & 0xff;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
