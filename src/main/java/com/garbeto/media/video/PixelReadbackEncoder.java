/*
 * Renders a texture through a GlPipeline with pixel readback turned on and passes the read pixels
 * to a VideoEncoder, once per encodeFrame call. The setters forward to the pipeline. The first
 * encodeFrame starts the encoder and begins a pipeline pass. Pixels are submitted only on frames
 * where the pipeline reports them readable.
 */
package com.garbeto.media.video;

import com.garbeto.media.opengl.FrameDrawListener;
import com.garbeto.media.opengl.GlPipeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PixelReadbackEncoder {
    private GlPipeline pipeline;
    private final VideoEncoder encoder;

    public PixelReadbackEncoder(int texture, VideoEncoder encoder) {
        this.encoder = encoder;
        this.pipeline = new GlPipeline(texture);
        pipeline.setReadbackEnabled(true);
    }

    public void setTexture(int texture) {
        pipeline.setInputTexture(texture);
    }

    public void setSize(int width, int height) {
        pipeline.setInputSize(width, height);
    }

    public void setOutputSize(int width, int height) {
        pipeline.setOutputSize(width, height);
    }

    public void setMirror(boolean mirror) {
        pipeline.setMirror(mirror);
    }

    public void setListener(FrameDrawListener listener) {
        pipeline.setFrameDrawListener(listener);
    }

    public void release() {
        if (pipeline != null) {
            pipeline.release();
        }
    }

    public void encodeFrame() {
        if(encoder.start()) {
            pipeline.beginPass();
        }
        pipeline.drawFrame();
        if (pipeline.isReadable()) {
            ByteBuffer buffer = pipeline.getPixelBuffer();
            // Copy the pixels as little-endian ints into a big-endian array-backed buffer
            ByteBuffer reversedBuffer = ByteBuffer.allocate(buffer.capacity());
            // Reading the source as little-endian ints and writing them through the big-endian
            // view reverses each 4-byte group, so bytes R,G,B,A become A,B,G,R.
            reversedBuffer.asIntBuffer().put(buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
            encoder.encodeFrame(reversedBuffer.array(), pipeline.getWidth(), pipeline.getHeight());
        }
    }
}
