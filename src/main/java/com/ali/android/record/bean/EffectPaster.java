/*
 * Describes one sticker-like effect loaded from a path, with its timing, position, size, rotation
 * and per-frame lists. Equality depends only on the path.
 */
package com.ali.android.record.bean;

import java.io.Serializable;
import java.util.List;

public class EffectPaster extends EffectBase implements Serializable {

    private static final long serialVersionUID = 6133274484906411401L;
    public long duration;
    public String name;
    public long start;
    public long end;
    public int x;
    public int y;
    public int width;
    public int height;
    public int kernelFrame;
    public float rotation;

    public List<Frame> frameArry;
    public List<FrameTime> timeArry;

    public EffectPaster(String path) {
        setPath(path);
    }

    /**
     * Two pasters are equal when their paths are equal, whatever their position, size or timing;
     * null or any other type gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EffectPaster)) {
            return false;
        } else {
            return ((EffectPaster) obj).getPath().equals(this.getPath());
        }
    }
}
