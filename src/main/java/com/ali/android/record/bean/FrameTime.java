/*
 * Timing of one animation picture: its index and its start and end within the loop.
 */
package com.ali.android.record.bean;

import java.io.Serializable;

/**
 * When one picture of an animated paster shows, in seconds from the start of its loop.
 */
public class FrameTime implements Serializable {

    private static final long serialVersionUID = 1L;

    public int index;
    public float start;
    public float end;
}
