/*
 * Holds a path, raw bytes and a time; toString prints the path and the time but never the byte
 * array.
 */
package com.ali.android.record.bean;

import java.io.Serializable;

public class VideoCropInfo implements Serializable {
    public String path;
    public byte[] bytes;
    public long time;

    @Override
    public String toString() {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
