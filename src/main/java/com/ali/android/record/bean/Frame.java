/*
 * One picture of an animation, known only by the index that names its file.
 */
package com.ali.android.record.bean;

import java.io.Serializable;

/**
 * One picture of an animated paster, read from the paster's config.
 */
public class Frame implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Index of the picture file, the number in "<name><index>.png". */
    public int index;
}
