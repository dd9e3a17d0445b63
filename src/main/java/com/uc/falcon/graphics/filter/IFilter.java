/*
 * Contract for a render pass: glInit sets up GL state, onEvent receives detection data, glProcess
 * draws into a framebuffer, and a category tags the pass.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.base.Disposable;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;

public interface IFilter extends Disposable {
    public int glInit();

    public void glProcess(FBO farmebuffer, int width, int height, int printTextureId);

    public void onEvent(FalconEvent event);

    public void setCategory(long category);

    public long getCategory();
}
