/*
 * Encodes video with a MediaCodec whose input is a Surface; GL rendering reaches it through an EGL
 * window surface built on the context from EglManager. The call order is start, then
 * startOutputThread, then presentFrame, a draw and swapBuffers for each frame, and stop at the
 * end, as EglEncodeFilter.draw does. A background thread drains encoded buffers to the listener.
 * It ends when the end-of-stream flag arrives, which stop requests with signalEndOfInputStream.
 * Methods that touch codec or EGL state synchronize on this object.
 */
package com.garbeto.media.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.encoder.ColorFormatUtils;
import com.garbeto.media.opengl.EglCore;
import com.garbeto.media.opengl.EglManager;
import com.garbeto.media.shortvideo.IPtsProvider;

import java.nio.ByteBuffer;

@TargetApi(18)
public class SurfaceVideoEncoder {
    private MediaCodec codec;

    private EglCore eglHelper;

    private VideoConfig params;
    private IPtsProvider ptsProvider;

    private SurfaceOutputThread outputThread;
    private OnVideoEncodeListener listener;

    /**
     * Values above 1 keep one frame in every (int)dropRatio; 1 or less keeps every frame.
     */
    private float dropRatio = 1f;

    private int frameCounter = 0;
    private MediaCodec.BufferInfo bufferInfo;
    private Surface inputSurface;
    private EGLSurface eglSurface;
    private boolean paused;

    public SurfaceVideoEncoder(VideoConfig params, float dropRatio){
        this.params = params;
        outputThread = new SurfaceOutputThread();
        bufferInfo = new MediaCodec.BufferInfo();
        this.dropRatio = dropRatio;
    }

    public void setParams(VideoConfig params){
        this.params = params;
    }

    public void setListener(OnVideoEncodeListener listener){
        this.listener = listener;
    }

    public void setPaused(boolean paused){
        this.paused = paused;
    }

    public synchronized boolean start() {
        // If either object exists, a session is already running and this returns false. Callers
        // use a true result to start the output thread only once.
        if (codec != null || eglSurface != null) {
            return false;
        }
        try {
            codec = ColorFormatUtils.createSurfaceEncoder(params);
            inputSurface = codec.createInputSurface();
            eglHelper = new EglCore(EglManager.getInstance().getContext());
            eglSurface = eglHelper.createWindowSurface(inputSurface);

            codec.start();
            return true;
        } catch (Exception ex) {
            if (codec != null) {
                codec.release();
            }
            throw (RuntimeException)ex;
        }
    }

    public void startOutputThread(){
        outputThread.start();
    }

    public synchronized void presentFrame() {
        if(eglSurface != null) {
            // The provider's pts is multiplied by 1000 into the nanoseconds that
            // setPresentationTime takes, so it is treated as microseconds; for example, 40000
            // becomes 40,000,000.
            long timeStamp = ptsProvider.getPts() * 1000;
            eglHelper.setPresentationTime(eglSurface, timeStamp);
            // Making the encoder surface current sends the draw that follows into the codec's
            // input.
            eglHelper.makeCurrent(eglSurface);
        }
    }

    public void setPtsProvider(IPtsProvider ptsProvider) {
        this.ptsProvider = ptsProvider;
    }

    public synchronized void swapBuffers(){
        // While paused, frames are still drawn but never swapped, so nothing reaches the codec.
        if (codec == null || paused || eglSurface == null) {
            return;
        }
        // The swap is what submits a frame, so returning early drops it. With dropRatio 2.5 the
        // divisor is 2, so counts 1, 3, 5 return and counts 2, 4, 6 are swapped.
        if(dropRatio > 1){
            frameCounter++;
            if(frameCounter%((int)dropRatio) != 0){
                return;
            }
        }
        eglHelper.swapBuffers(eglSurface);
    }

    public synchronized void stop(){
        if (codec != null) {
            // End of input makes the codec emit BUFFER_FLAG_END_OF_STREAM; the output thread
            // breaks on it, so join returns after the last buffers are delivered.
            codec.signalEndOfInputStream();
            try {
                outputThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A Thread can be started only once, so a new one is prepared for the next session.
            outputThread = new SurfaceOutputThread();
            codec.stop();
            codec.release();
            codec = null;
        }
        if(eglSurface != null) {
            eglHelper.destroySurface(eglSurface);
            eglHelper.release();
            inputSurface.release();
            eglSurface = null;
        }
        // Resetting the counter restarts the drop pattern for the next session.
        frameCounter = 0;
    }

    private class SurfaceOutputThread extends Thread {
        @Override
        public void run() {
            int index;
            // Reads codec state, so this thread must be started only after start has created and
            // started the codec.
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            ByteBuffer buffer;
            while (true) {
                index = codec.dequeueOutputBuffer(bufferInfo, 12000);
                if (index >= 0) {
                    buffer = outputBuffers[index];
                    if(listener != null) {
                        listener.onVideoEncode(buffer, bufferInfo);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logger.info("LfMedia", "Video end signal arrive");
                        break;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    MediaFormat videoFormat = codec.getOutputFormat();
                    if(listener != null) {
                        listener.onVideoFormatChange(videoFormat);
                    }
                } else {
                    try {
                        // Other negative results, such as a timeout with no output ready, wait 10
                        // ms before polling again.
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
