package com.uc.falcon.base;

/**
 * Processes GL textures and also listens for engine events.
 */
public interface IGlProcessor extends FalconEventListener {
    void glInit();

    void glDestroy();

    int glProcess(int textureId, int vertexBuffer, int surfaceFormat);

    int setEffect(String id);
}
