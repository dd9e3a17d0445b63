package com.ali.android.record.bean;

/**
 * A picture or video of the device's media store. Type 1 is a picture and 2 a video; the duration
 * is in milliseconds.
 */
public class LocalMedia {

    /**
     * Value objects of the album picker, built from a media-store row.
     */
    private String sourcePath;
    private long lastModified;
    private long duration;
    private int type;
    /** Place in the selection, shown on the grid; 0 when not selected. */
    private int num;
    /** Adapter position of the last bind, so a renumbered item can be redrawn. */
    public int position;

    /**
     * The type is passed in as 1 or 2, and the duration is expected in milliseconds.
     */
    public LocalMedia(String sourcePath, long lastModified, long duration, int type) {
        this.sourcePath = sourcePath;
        this.lastModified = lastModified;
        this.duration = duration;
        this.type = type;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    /**
     * Overwrites the type given at construction; the duration stays as it was.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
