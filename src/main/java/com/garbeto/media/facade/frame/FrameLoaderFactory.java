/*
 * Creates IFrameLoader instances built on MediaMetadataRetriever. start launches a new worker
 * thread that opens the video and works out evenly spaced times. For each time it takes the
 * nearest sync frame, then scales it, applies the colour lookup and the overlay, saves it as JPEG
 * when a path is given, and posts it to the main thread. Two volatile fields control stopping:
 * cancelled, and worker, the thread of the latest start. The loop checks both before each frame
 * and every posted delivery checks them again, so a cancelled or replaced run stops and its queued
 * results are dropped.
 */
package com.garbeto.media.facade.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FrameLoaderFactory {

    public static IFrameLoader create(String videoPath) {
        return new RetrieverFrameLoader(videoPath);
    }

    /**
     * Takes frames with MediaMetadataRetriever on a worker thread and delivers them on the main
     * thread.
     */
    private static class RetrieverFrameLoader implements IFrameLoader {
        private static final String TAG = "FrameLoader";

        private final String videoPath;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Starts at 1 and setCount keeps it at least 1, so the spacing below never divides by
         * zero.
         */
        private int count = 1;
        private int width;
        private int height;
        private long startTimeUs;
        private List<String> imagePaths;
        private Bitmap paster;
        private Bitmap lookup;
        private IFrameCallback callback;
        private volatile boolean cancelled;
        /**
         * Thread of the latest start. An older run sees that it is no longer the worker, stops,
         * and has its queued results discarded.
         */
        private volatile Thread worker;

        RetrieverFrameLoader(String videoPath) {
            this.videoPath = videoPath;
        }

        @Override
        public void setCount(int count) {
            this.count = Math.max(1, count);
        }

        @Override
        public void setImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void setStartTime(long timeUs) {
            this.startTimeUs = timeUs;
        }

        @Override
        public void setImagePath(List<String> paths) {
            this.imagePaths = paths;
        }

        @Override
        public void setPaster(Bitmap paster) {
            this.paster = paster;
        }

        @Override
        public void setLookup(Bitmap lookup) {
            this.lookup = lookup;
        }

        @Override
        public void setFrameCallback(IFrameCallback callback) {
            this.callback = callback;
        }

        @Override
        public void start() {
            // Clears a cancel from an earlier run, so a cancelled loader can be started again.
            cancelled = false;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            }, "FrameLoader");
            worker = thread;
            thread.start();
        }

        @Override
        public void cancel() {
            // Only sets the flag. The loop stops before its next frame and queued results are
            // dropped, but a getFrameAtTime already running still finishes.
            cancelled = true;
        }

        private void load() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata duration is in milliseconds. A missing value gives 0, so every
                // frame is taken at the start time.
                long durationUs = duration != null ? Long.parseLong(duration) * 1000 : 0;
                // count frames, each taken at the middle of its equal share of [start, end).
                long spanUs = Math.max(0, durationUs - startTimeUs);
                for (int i = 0; i < count && !cancelled && Thread.currentThread() == worker; i++) {
                    // Example: start 0, duration 10 s, count 4 gives 1.25, 3.75, 6.25 and 8.75 s,
                    // the centre of each quarter. The math is done in long because span times 2i+1
                    // can pass the int range.
                    long timeUs = count == 1 ? startTimeUs : startTimeUs + spanUs * (2L * i + 1) / (2L * count);
                    // The key frame found can be away from timeUs, yet timeUs is the time reported
                    // with the frame.
                    Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame == null) {
                        // Reports a failure for this time but goes on to the next one.
                        deliverFailure();
                        continue;
                    }
                    frame = decorate(frame);
                    // The path list may be shorter than count, and frames past its end are
                    // delivered without being saved.
                    if (imagePaths != null && i < imagePaths.size()) {
                        save(frame, imagePaths.get(i));
                    }
                    deliver(frame, timeUs / 1000, i);
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                deliverFailure();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        private Bitmap decorate(Bitmap frame) {
            Bitmap result = frame;
            // Scales only when a size is set and the frame differs from it, and the aspect ratio
            // is not kept.
            if (width > 0 && height > 0 && (frame.getWidth() != width || frame.getHeight() != height)) {
                result = Bitmap.createScaledBitmap(frame, width, height, true);
            }
            if (lookup != null && !lookup.isRecycled()) {
                result = applyLookup(result, lookup);
            }
            if (paster != null && !paster.isRecycled()) {
                // Canvas needs a mutable bitmap, and the retriever's or scaled bitmap may not be
                // one.
                if (!result.isMutable()) {
                    result = result.copy(Bitmap.Config.ARGB_8888, true);
                }
                Canvas canvas = new Canvas(result);
                // A null source rect takes the whole paster, stretched over the full frame.
                canvas.drawBitmap(paster, null, new Rect(0, 0, result.getWidth(), result.getHeight()), null);
            }
            return result;
        }

        /**
         * The same 4 x 4 tile lookup as the GL filters: blue picks two of 16 tiles, red and green
         * the place inside them, and the two samples are mixed by the blue fraction.
         */
        private static Bitmap applyLookup(Bitmap source, Bitmap table) {
            int w = source.getWidth();
            int h = source.getHeight();
            int[] pixels = new int[w * h];
            source.getPixels(pixels, 0, w, 0, 0, w, h);
            int tw = table.getWidth();
            int th = table.getHeight();
            int[] lut = new int[tw * th];
            table.getPixels(lut, 0, tw, 0, 0, tw, th);
            for (int i = 0; i < pixels.length; i++) {
                int color = pixels[i];
                float r = ((color >> 16) & 0xff) / 255f;
                float g = ((color >> 8) & 0xff) / 255f;
                // Blue scaled to 0..15 chooses the tiles: blue 128 gives 7.53, so tiles 7 and 8
                // are mixed at a fraction of 0.53.
                float blue = (color & 0xff) / 255f * 15f;
                int low = (int) Math.floor(blue);
                int high = (int) Math.ceil(blue);
                float fraction = blue - low;
                int c1 = sampleTile(lut, tw, th, low, r, g);
                int c2 = sampleTile(lut, tw, th, high, r, g);
                int outR = Math.round(((c1 >> 16) & 0xff) * (1 - fraction) + ((c2 >> 16) & 0xff) * fraction);
                int outG = Math.round(((c1 >> 8) & 0xff) * (1 - fraction) + ((c2 >> 8) & 0xff) * fraction);
                int outB = Math.round((c1 & 0xff) * (1 - fraction) + (c2 & 0xff) * fraction);
                // Keeps the source pixel's alpha and replaces only the colour channels.
                pixels[i] = (color & 0xff000000) | (outR << 16) | (outG << 8) | outB;
            }
            // A bitmap made from a pixel array is immutable, and the copy makes it mutable so the
            // paster can be drawn on it.
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        }

        private static int sampleTile(int[] lut, int tw, int th, int tile, float r, float g) {
            // Column is tile % 4 and row is tile / 4, each a quarter of the table. Example: tile 5
            // with r 0 and g 1 gives x 0.2578 and y 0.4922 before scaling to table pixels.
            float x = (tile % 4) * 0.25f + 0.5f / 64f + (0.25f - 1f / 64f) * r;
            float y = (tile / 4) * 0.25f + 0.5f / 64f + (0.25f - 1f / 64f) * g;
            // Clamped so that a coordinate of 1.0 cannot index past the last column or row.
            int px = Math.min(tw - 1, (int) (x * tw));
            int py = Math.min(th - 1, (int) (y * th));
            return lut[py * tw + px];
        }

        private static void save(Bitmap bitmap, String path) {
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(path);
                // Saved as JPEG at quality 90. If the file cannot be opened, the error is logged
                // and the frame is still delivered.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            } catch (IOException e) {
                Log.e(TAG, "save frame fail: " + path);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        private void deliver(final Bitmap bitmap, final long timeMs, final int index) {
            // Captured on the worker so the main-thread check can tell whether this run is still
            // the current one.
            final Thread owner = Thread.currentThread();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again at delivery, because cancel or a new start can happen after
                    // the post.
                    if (!cancelled && owner == worker && callback != null) {
                        callback.onFrame(bitmap, timeMs, index);
                    }
                }
            });
        }

        private void deliverFailure() {
            final Thread owner = Thread.currentThread();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled && owner == worker && callback != null) {
                        callback.onFail();
                    }
                }
            });
        }
    }
}
