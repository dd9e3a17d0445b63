/*
 * Processor with GL setup and teardown; glProcess takes a sized texture, and setEffect selects an
 * effect by id.
 */
package com.uc.falcon.base;

public interface IGlProcessor extends FalconEventListener {
    void glInit();

    void glDestroy();

    int glProcess(int width, int height, int textureId);

    int setEffect(String id);
}
