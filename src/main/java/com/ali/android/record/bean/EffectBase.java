/*
 * Serves as the base for effect resources: each new instance takes the next number from a
 * class-wide counter as its resId, and subclasses set the resource path.
 */
package com.ali.android.record.bean;

import java.io.Serializable;

public class EffectBase implements Serializable {
    private static final long serialVersionUID = -6727447716684262436L;
    private int resId;
    /**
     * The counter is incremented before it is assigned, so the first instance gets 8193.
     */
    private static Integer idCounter = 8192;

    public int getResId() {
        return resId;
    }

    public String getPath() {
        return path;
    }

    private String path;

    protected void setPath(String path) {
        this.path = path;
    }

    public EffectBase() {
        synchronized (idCounter) {
            resId = ++idCounter;
        }
    }
}
