/*
 * Implements FBO over two FrameBuffer objects and routes every call to the one chosen by current;
 * only swap changes that choice. Both are created at construction with the same size and are
 * released together by dispose.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.base.FBO;
import com.uc.falcon.context.EngineContext;

/**
 * Two framebuffers of the same size used in turn (ping-pong). A pass reads getCacheTextureId(),
 * calls swap() and then draws into the other buffer with bind(), so it never samples the texture
 * it writes. Each buffer has a depth attachment for the 3D filters.
 */
public class DoubleCacheFBO implements FBO {

    private FrameBuffer[] buffers = new FrameBuffer[2];
    /**
     * Index, 0 or 1, of the active buffer.
     */
    private int current = 0;
    private int width;
    private int height;

    public DoubleCacheFBO(EngineContext context, int width, int height) {
        this.width = width;
        this.height = height;
        buffers[0] = new FrameBuffer(width, height, true);
        buffers[1] = new FrameBuffer(width, height, true);
    }

    @Override
    public void swap() {
        // 1 - current flips between 0 and 1, so swapping twice returns to the same buffer.
        current = 1 - current;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void bind() {
        buffers[current].bind();
    }

    @Override
    public void unBind() {
        buffers[current].unBind();
    }

    /**
     * The texture of the current buffer, which holds the latest result.
     */
    @Override
    public int getCacheTextureId() {
        return buffers[current].getCacheTextureId();
    }

    /**
     * Copies the texture into the current buffer.
     */
    @Override
    public void copy(int texture) {
        // Only the current buffer is written; the other keeps its contents until it is drawn into.
        buffers[current].copy(texture);
    }

    @Override
    public void dispose() {
        buffers[0].dispose();
        buffers[1].dispose();
    }
}
