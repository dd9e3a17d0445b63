/*
 * Decodes one chosen frame of a video into a GLSurfaceView drawn by VideoCoverRenderer. Setup runs
 * in order: the renderer hands over its Surface, the decode thread opens an extractor and a
 * decoder that output to it, and then onSurfaceCreated is posted to the main thread. After that,
 * each seekTo runs on the same decode thread and shows one frame. Open, seek and release all run
 * on that one thread, so they never overlap. Detaching releases the decoder and ends the thread.
 */
package com.garbeto.media.facade.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.opengl.FrameDrawListener;
import com.garbeto.media.shortvideo.cover.shower.VideoCoverRenderer;
import com.garbeto.media.shortvideo.cover.shower.VideoCoverSurfaceListener;

import java.nio.ByteBuffer;

/**
 * Shows one frame of a video, picked with seekTo, through VideoCoverRenderer (with the filter
 * lookup and the paster), with a cover editing layer on top. Frames are decoded on a worker
 * thread into the renderer's surface.
 */
public class CoverFrameView extends FrameLayout {
    private static final String TAG = "CoverFrameView";

    /**
     * Called on the main thread.
     */
    public interface OnSurfaceListener {
        void onSurfaceCreated();

        void onSizeChanged(int width, int height);
    }

    private GLSurfaceView surfaceView;
    private VideoCoverRenderer renderer;
    private OnSurfaceListener surfaceListener;
    /**
     * Read on the decode thread when the renderer's surface appears, so set it before the view is
     * attached.
     */
    private String dataSource;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private MediaExtractor extractor;
    /**
     * Not null only between a successful openDecoder and releaseDecoder, and renderFrameAt returns
     * at once while it is null.
     */
    private MediaCodec decoder;

    public CoverFrameView(Context context) {
        super(context);
        init(context);
    }

    public CoverFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        surfaceView = new GLSurfaceView(context);
        surfaceView.setEGLContextClientVersion(2);
        renderer = new VideoCoverRenderer(surfaceView);
        renderer.setSurfaceListener(new VideoCoverSurfaceListener() {
            @Override
            public void OnSurfaceCreated(final Surface surface) {
                // Moves decoder setup from the renderer's callback onto the decode thread, where
                // all decoding happens.
                decodeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openDecoder(surface);
                    }
                });
            }
        });
        surfaceView.setRenderer(renderer);
        // Draws only on request, so the last cover frame stays on screen between seeks.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decodeThread = new HandlerThread(TAG);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
    }

    public void setOnSurfaceListener(OnSurfaceListener listener) {
        this.surfaceListener = listener;
    }

    public void setDataSource(String path) {
        this.dataSource = path;
    }

    /**
     * Applied from the first surface size on, so set it before the view is laid out.
     */
    public void setLookup(Bitmap lookup) {
        renderer.setLookup(lookup);
    }

    /**
     * Null clears the overlay. Each bitmap passed in is wrapped in a new FrameDrawListener that
     * replaces the previous filter.
     */
    public void setPaster(Bitmap paster) {
        if (paster == null) {
            renderer.setFilter(null);
            return;
        }
        FrameDrawListener overlay = new FrameDrawListener();
        overlay.setBitmap(paster);
        renderer.setFilter(overlay);
    }

    /**
     * Adds the cover editing layer above the video.
     */
    public void setCoverView(View view) {
        // A FrameLayout draws later children over earlier ones, so this layer sits above the
        // GLSurfaceView.
        addView(view);
    }

    /**
     * Shows the frame at timeMs once the decoder is open.
     */
    public void seekTo(final long timeMs) {
        // Milliseconds become microseconds, e.g. 1500 becomes 1 500 000. A seek queued before
        // openDecoder has run finds decoder null and is dropped.
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                renderFrameAt(timeMs * 1000);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (surfaceListener != null) {
            surfaceListener.onSizeChanged(w, h);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Posted instead of run here so it comes after any queued seek. quit then stops the
        // looper, and anything posted later never runs.
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseDecoder();
                decodeThread.quit();
            }
        });
    }

    private void openDecoder(Surface surface) {
        try {
            // A file with no video track returns with decoder still null, so later seeks do
            // nothing, and the extractor stays open until releaseDecoder.
            extractor = MediaUtils.createExtractor(dataSource);
            int track = MediaUtils.selectVideoTrack(extractor);
            if (track < 0) {
                Log.e(TAG, "no video track: " + dataSource);
                return;
            }
            MediaFormat format = extractor.getTrackFormat(track);
            decoder = MediaCodec.createDecoderByType(MediaUtils.getMime(format));
            decoder.configure(format, surface, null, 0);
            decoder.start();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            releaseDecoder();
            return;
        }
        // Posted to the main thread only after the decoder has started, so the listener can call
        // seekTo right away.
        post(new Runnable() {
            @Override
            public void run() {
                if (surfaceListener != null) {
                    surfaceListener.onSurfaceCreated();
                }
            }
        });
    }

    /**
     * Decodes from the sync frame before timeUs and renders the first frame at or after it.
     */
    private void renderFrameAt(long timeUs) {
        if (decoder == null) {
            return;
        }
        try {
            // Decoding has to begin at a key frame, so frames between that sync point and timeUs
            // are decoded but not shown.
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Throws away frames left over from the previous seek so they cannot be taken as this
            // seek's result.
            decoder.flush();
            ByteBuffer[] inputs = decoder.getInputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Index of the newest decoded frame not yet released, or -1. It is kept so the last
            // frame can still be shown if the stream ends before timeUs.
            int held = -1;
            while (true) {
                if (!inputDone) {
                    // 10 ms timeouts keep input and output taking turns inside one loop.
                    int index = decoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        int size = extractor.readSampleData(inputs[index], 0);
                        // A negative size means the extractor has run out of samples. Signalling
                        // end of stream makes the decoder put out its remaining frames.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = decoder.dequeueOutputBuffer(info, 10000);
                if (index >= 0) {
                    boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Example: with a sync frame at 0 and a frame every 40 000 us, a seek to 100
                    // 000 decodes 0, 40 000 and 80 000 without showing them, then shows 120 000.
                    boolean reached = info.size > 0 && info.presentationTimeUs >= timeUs;
                    if (info.size > 0) {
                        // Each new frame releases the one before it unrendered, so at most one
                        // output buffer is held.
                        if (held >= 0) {
                            decoder.releaseOutputBuffer(held, false);
                        }
                        held = index;
                    } else {
                        // Empty buffers, such as a bare end-of-stream marker, go back to the
                        // decoder at once and are never shown.
                        decoder.releaseOutputBuffer(index, false);
                    }
                    // The last frame stands in when timeUs is past the end.
                    boolean show = held >= 0 && (reached || last);
                    if (show) {
                        // Releasing with true sends the frame to the renderer's Surface, and
                        // renderer.renderFrame is called after that.
                        decoder.releaseOutputBuffer(held, true);
                        renderer.renderFrame();
                        return;
                    }
                    if (last) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void releaseDecoder() {
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (Exception ignored) {
            }
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
