/*
 * Holds one paster's parsed config and copies it into a PasterDescriptor that is ready to draw.
 */
package com.ali.android.record.bean;

import java.util.List;

/**
 * The config of a downloaded paster (config.json in its folder): its size, place, timing and the
 * pictures of its animation.
 */
public class DynamicImage {

    public String name;
    public float x;
    public float y;
    public float width;
    public float height;
    public float rotation;
    public long start;
    public long end;
    public long duration;
    public int kernelFrame;
    public List<Frame> frameArry;
    public List<FrameTime> timeArry;

    /**
     * Copies every field except uri, which the caller must set. The frame and time lists are
     * shared by reference, not copied, so a change to one list shows in both objects.
     */
    public void fillDescriptor(PasterDescriptor descriptor) {
        descriptor.name = name;
        descriptor.x = x;
        descriptor.y = y;
        descriptor.width = width;
        descriptor.height = height;
        descriptor.rotation = rotation;
        descriptor.start = start;
        descriptor.end = end;
        descriptor.duration = duration;
        descriptor.kernelFrame = kernelFrame;
        descriptor.frameArry = frameArry;
        descriptor.timeArry = timeArry;
    }
}
