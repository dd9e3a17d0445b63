/*
 * A serializable pair holding one clip's file path and duration.
 */
package com.garbeto.media.facade.record;

import java.io.Serializable;

public class VideoClip implements Serializable {
    public long duration;
    public String filePath;
}
