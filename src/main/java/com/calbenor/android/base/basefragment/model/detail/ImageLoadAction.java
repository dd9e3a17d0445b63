/*
 * Single-method contract for triggering an image load on demand.
 */
package com.calbenor.android.base.basefragment.model.detail;

public interface ImageLoadAction {
    void loadImage();
}
