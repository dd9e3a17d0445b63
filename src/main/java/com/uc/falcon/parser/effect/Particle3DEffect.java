/*
 * Collects the settings of one 3D particle effect through chainable setters and turns them into a
 * configured Particle3DFilter when build is called. The string setters map transform-mode and
 * anchor names to small integer codes. The anchor code decides the detection mask that getMask
 * reports. Any field never set reaches the filter as null or zero.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.Particle3DFilter;

public class Particle3DEffect extends BaseEffect {
    private String path;
    private String material;
    private int refIndex;
    private float offsetX, offsetY, offsetZ;
    private long startTime;
    /**
     * Stored as the code chosen by setTransformMode, not as the raw name.
     */
    private int transformMode; //0:no change 1:changeCamera 2:changePosition
    private int anchor = 0; //0:screen 1:face 2:hand

    public Particle3DEffect(EngineContext engineContext, String groupName) {
        super(engineContext, groupName, "particle3d");
    }

    public Particle3DEffect setPath(String path) {
        this.path = path;
        return this;
    }

    public Particle3DEffect setMaterial(String material) {
        this.material = material;
        return this;
    }

    public Particle3DEffect setRefIndex(int refIndex) {
        this.refIndex = refIndex;
        return this;
    }

    public Particle3DEffect setOffsetX(float offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public Particle3DEffect setOffsetY(float offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public Particle3DEffect setOffsetZ(float offsetZ) {
        this.offsetZ = offsetZ;
        return this;
    }

    public Particle3DEffect setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    /**
     * The string switch throws NullPointerException on a null name. Any unrecognised name, for
     * example "rotate", selects code 0.
     */
    public Particle3DEffect setTransformMode(String transformMode) {
        switch (transformMode) {
            case "changeCamera":
                this.transformMode = 1;
                break;
            case "changePosition":
                this.transformMode = 2;
                break;
            default:
                this.transformMode = 0;
                break;
        }

        return this;
    }

    /**
     * A null or unrecognised name matches none of the branches, so the anchor keeps its earlier
     * value, which starts as the screen code 0.
     */
    public Particle3DEffect setAnchor(String anchor) {
        if ("screen".equals(anchor)) {
            this.anchor = 0;
        } else if ("hand".equals(anchor)) {
            this.anchor = 2;
        } else if ("face".equals(anchor)) {
            this.anchor = 1;
        }

        return this;
    }

    @Override
    public long getMask() {
        // With refIndex 0 the mask is 0x10000 | 0x100000 = 0x110000, and with refIndex 1 it is
        // 0x120000. The face anchor reports bit 1, and the screen anchor reports no detection
        // bits.
        if (anchor == 2) {
            // hand anchor: refIndex-specific bits plus the hand tracking bit
            return ((refIndex + 1) << 16) | 0x100000L;
        } else if (anchor == 1) {
            return 1L;
        }
        return 0;
    }

    @Override
    public IFilter build() {
        // The filter gets the path at construction, then the material, then every other setting in
        // one setParams call.
        Particle3DFilter particle3DFilter = new Particle3DFilter(context, path);
        particle3DFilter.setMaterial(material);
        particle3DFilter.setParams(anchor, refIndex, transformMode, offsetX, offsetY, offsetZ, startTime);
        return particle3DFilter;
    }

    @Override
    public long getCategory() {
        return 1L;
    }
}
