/*
 * Describes an offscreen render target that can be bound, swapped, copied and disposed.
 */
package com.uc.falcon.base;

public interface FBO extends Disposable {
    void swap();

    int getWidth();

    int getHeight();

    void bind();

    void unBind();

    int getCacheTextureId();

    void copy(int texture);
}
