/*
 * Saves a recording with a logo and user-ID overlay burned in. save copies the file into the temp
 * directory, builds an overlay bitmap and starts a VideoEffectProcessor. Its listener then passes
 * either the processed file or the plain temp copy to CopyVideoSaver and deletes both working
 * files. If the copy fails, the original is saved directly without a watermark.
 */
package com.ali.android.record.bridge.upload.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.ali.android.R;
import com.ali.android.record.bridge.RecordBridge;
import com.garbeto.media.facade.effect.VideoEffectProcessor;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.FileUtil;

import java.io.File;

/**
 * @desc 带水印的视频保存方式
 */
public class WatermarkVideoSaver implements RecordVideoSaver {
    /**
     * Paths of the latest save, read by the listener and cleanup after save returns.
     */
    private String outputPath;
    /**
     * Overlay size, and output size when both are positive; logo and text scale with width.
     */
    private int width, height;
    private String tempPath;

    public WatermarkVideoSaver(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean save(String path) {
        // An empty result means the copy failed.
        tempPath = copyToCache(path);
        if(TextUtils.isEmpty(tempPath)) {
            return saveDirect(path);
        }
        VideoEffectProcessor.EffectProcessorListener listener = new VideoEffectProcessor.EffectProcessorListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int i) {
            }

            // The argument is ignored; outputPath is saved, which is the temp copy itself when no
            // overlay could be built.
            @Override
            public void onFinished(String s) {
                // watermark applied, save the result
                saveDirect(outputPath);
                cleanup();
            }

            @Override
            public void onError() {
                // no watermark, save the temp copy as is
                saveDirect(tempPath);
                cleanup();
            }

            @Override
            public void onInterrupted() {
                // An interrupted run is handled like an error.
                saveDirect(tempPath);
                cleanup();
            }
        };
        applyWatermark(tempPath, listener);
        // True means only that processing began; the real save happens later in the listener
        // (without the watermark if processing fails), and its result is not reported back.
        return true;
    }

    private String copyToCache(String path) {
        File src = new File(path);
        File dest = new File(AppStorage.getInstance().getTempDir(), src.getName());
        try {
            FileUtil.copyFile(src, dest);
            return dest.getAbsolutePath();
        } catch (Throwable e) {

        }
        return "";
    }

    private boolean saveDirect(String path) {
        return (new CopyVideoSaver()).save(path);
    }

    /**
     * Draws the logo top-left and, when a user ID is known, two white shadowed text lines to its
     * right on a transparent bitmap; returns null if anything throws, for example when width or
     * height is not positive.
     */
    private Bitmap createWatermarkBitmap(String userId) {
        Bitmap logo = null;
        Bitmap result = null;
        try {
            // Copying lets the finally block recycle the logo without touching the drawable's own
            // bitmap.
            logo = ((BitmapDrawable)AppHolder.getResources().getDrawable(R.drawable.video_logo_watermark)).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (result != null) {
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint();
                paint.setAntiAlias(true);

                int l = 0;
                int t = 0;
                float scale = 0.2222f;
                // Logo is 22.22% of the width with its aspect ratio kept: width 720 and a 200×100
                // logo give 160×80.
                int logoWidth = Math.round(scale * width);
                int logoHeight = Math.round((float)(logoWidth) * logo.getHeight() / logo.getWidth());
                Rect src, dst;
                src = new Rect(0, 0, logo.getWidth(), logo.getHeight());
                dst = new Rect(l, t, l + logoWidth, t + logoHeight);
                canvas.drawBitmap(logo, src, dst, paint);

                if(!TextUtils.isEmpty(userId)) {
                    float fontSize = width * 0.0444f;
                    paint.setColor(Color.WHITE);
                    paint.setTextSize(fontSize);
                    paint.setShadowLayer(width * 0.01f, width * 0.01f, width * 0.01f, Color.BLACK);
                    int x = l + logoWidth;
                    // Text baseline: width 720 and logo height 80 give font size 31.968 and y =
                    // round(24.016) = 24.
                    int y = t + Math.round((logoHeight - fontSize) / 2);
                    String line1 = AppHolder.getResources().getString(R.string.app_name) + " ID : " + userId;
                    canvas.drawText(line1, x, y, paint);
                    // The compound assignment truncates to int: 24 + 35.968 gives 59.
                    y += fontSize + 4;
                    canvas.drawText("Search in Google Play", x, y, paint);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if(result != null) {
                result.recycle();
                result = null;
            }
        } finally {
            if(logo != null) {
                logo.recycle();
            }
        }
        return result;
    }

    private void applyWatermark(String path, VideoEffectProcessor.EffectProcessorListener listener) {
        // Every 'vcache' in the temp path becomes 'mp4'.
        outputPath = path.replace("vcache", "mp4");
        String userId = "";
        try {
            // Any failure leaves userId empty, so only the logo is drawn.
            userId = RecordBridge.getInstance().getUserLogin().getLoginUserInfo().key;
        } catch (Throwable e) {

        }
        Bitmap bitmap = createWatermarkBitmap(userId);
        // Without an overlay, onFinished runs synchronously before save returns.
        if(bitmap == null) {
            outputPath = path;
            if(listener != null) {
                listener.onFinished("");
            }
            return;
        }
        VideoEffectProcessor videoEffectProcessor = new VideoEffectProcessor(AppHolder.getApplication());
        videoEffectProcessor.disableReverse();
        videoEffectProcessor.setOverlayBitmap(bitmap);
        videoEffectProcessor.setOutputPath(outputPath);
        videoEffectProcessor.setSourcePath(path);
        videoEffectProcessor.setListener(listener);
        if(width > 0 && height > 0) {
            videoEffectProcessor.setSize(width, height);
        }
        videoEffectProcessor.start();
    }

    private void cleanup() {
        FileUtil.deleteFile(outputPath);
        FileUtil.deleteFile(tempPath);
    }
}
