/*
 * Image helpers built on the Android graphics APIs: masking a bitmap to rounded corners, reading
 * image dimensions without decoding pixels, capturing a view, blurring through RenderScript, JPEG
 * encoding, and loading bitmaps from assets or files. The methods share no state. Each loader
 * closes its stream through FileUtil.closeQuietly and returns null on any failure.
 */
package com.calbenor.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.log.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * 圆角矩形
     *
     * @param bitmap Bitmap
     * @param width  宽
     * @param height 高
     * @param radius 圆角半径
     * @param flags  指定哪些角为圆角
     */
    public static Bitmap roundCorners(Bitmap bitmap, int width, int height, int radius, int flags) {
        // Corner bits can be combined: flags 3 (TOP_LEFT | TOP_RIGHT) rounds only the two top
        // corners, and 15 rounds all four.
        try {
            final int TOP_LEFT = 1;
            final int TOP_RIGHT = 1 << 1;
            final int BOTTOM_LEFT = 1 << 2;
            final int BOTTOM_RIGHT = 1 << 3;

            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawARGB(0, 0, 0, 0);
            Paint p = new Paint();
            p.setAntiAlias(true);
            Path path = new Path();
            // The outline starts at the top centre and runs clockwise, with each flagged corner
            // drawn as a quarter arc of the given radius and each unflagged one left square.
            path.moveTo(width / 2, 0);
            if ((flags & TOP_RIGHT) != 0) {
                path.lineTo(width - radius, 0);
                path.arcTo(new RectF(width - radius * 2, 0, width, radius * 2), -90, 90);
            } else {
                path.lineTo(width, 0);
            }
            if ((flags & BOTTOM_RIGHT) != 0) {
                path.lineTo(width, height - radius);
                path.arcTo(new RectF(width - radius * 2, height - radius * 2, width, height), 0,
                        90);
            } else {
                path.lineTo(width, height);
            }
            if ((flags & BOTTOM_LEFT) != 0) {
                path.lineTo(radius, height);
                path.arcTo(new RectF(0, height - radius * 2, radius * 2, height), 90, 90);
            } else {
                path.lineTo(0, height);
            }
            if ((flags & TOP_LEFT) != 0) {
                path.lineTo(0, radius * 2);
                path.arcTo(new RectF(0, 0, radius * 2, radius * 2), 180, 90);
            } else {
                path.lineTo(0, 0);
            }
            path.close();
            canvas.drawPath(path, p);
            // SRC_IN keeps source pixels only where the opaque mask path was drawn, so the bitmap,
            // scaled to width by height, is clipped to the outline.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(),
                            bitmap.getHeight()), new Rect(0, 0, width, height),
                    p);
            return output;
        } catch (OutOfMemoryError e) {
            return bitmap;
        } catch (Exception e) {
            return bitmap;
        }

    }

    public static int[] getImageSize(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is used; when the file can't be decoded
        // both sizes come back as -1.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        return new int[] { opt.outWidth, opt.outHeight };
    }

    public static Bitmap captureView(View view) {
        if (view == null) {
            return null;
        }
        // Sized from the current layout, so a view not yet measured has width or height 0 and
        // createBitmap throws.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        view.draw(canvas);
        return bmp;
    }

    public static Bitmap blur(Context context, Bitmap sampled, int radius, float scale) {
        // Blurring a downscaled copy reduces work: with scale 0.25 a 1080x1920 input becomes
        // 270x480, and the radius then acts at that reduced size; ScriptIntrinsicBlur accepts
        // radii above 0 up to 25.
        Bitmap scaled = Bitmap.createScaledBitmap(sampled,
                Math.round(sampled.getWidth() * scale),
                Math.round(sampled.getHeight() * scale),
                false);
        RenderScript render = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(render, scaled);
        Allocation output = Allocation.createTyped(render, input.getType());
        ScriptIntrinsicBlur script =
                ScriptIntrinsicBlur.create(render, Element.U8_4(render));
        script.setInput(input);
        script.setRadius(radius);
        script.forEach(output);
        // The blurred result is written back into the scaled bitmap, which is what is returned,
        // and the RenderScript context is destroyed only after that copy.
        output.copyTo(scaled);
        render.destroy();
        return scaled;
    }

    public static boolean isImageFile(String filePath) {
        boolean isImage = false;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // Positive dimensions from a bounds-only decode mark a readable image, while missing
            // or undecodable files report -1 and yield false.
            if (options.outWidth > 0 && options.outHeight > 0) {
                isImage = true;
            }
        } catch (Throwable ignore) {
        }
        return isImage;
    }

    public static byte[] toJpegBytes(Bitmap bitmap) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // JPEG has no alpha channel, so transparency is lost, and quality 100 applies the
            // least compression; a null bitmap ends in the catch and returns null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            return output.toByteArray();
        } catch (Throwable t) {
            DebugLog.error(t.getMessage());
        }
        return null;
    }

    public static boolean isBitmapInvalid(Bitmap bitmap){
        return bitmap == null || bitmap.isRecycled();
    }


    public static Bitmap loadAssetBitmap(String path) {
        InputStream is = null;
        try {
            is = AppHolder.getContext().getAssets().open(path);
            // decodeStream returns null for data it can't decode, so a null result means either
            // the open failed or the image was unreadable.
            return BitmapFactory.decodeStream(is);
        } catch (Throwable e) {
            e.printStackTrace();
        }finally {
            FileUtil.closeQuietly(is);
        }
        return null;
    }


    public static Bitmap loadFileBitmap(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return BitmapFactory.decodeStream(fis);
        } catch (Throwable t) {
            t.printStackTrace();
        }finally {
            FileUtil.closeQuietly(fis);
        }
        return null;
    }

}
