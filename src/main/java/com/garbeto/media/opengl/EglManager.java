package com.garbeto.media.opengl;

import android.opengl.EGLContext;

/**
 * Holds the EGL context of the camera preview, so that encoder contexts can share its textures.
 */
public class EglManager {
    private static final EglManager INSTANCE = new EglManager();

    private volatile EGLContext context;

    public static EglManager getInstance() {
        return INSTANCE;
    }

    public EGLContext getContext() {
        return context;
    }

    public void setContext(EGLContext context) {
        this.context = context;
    }
}
