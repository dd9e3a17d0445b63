/*
 * Configures particles by path, anchor, reference index, offsets and start time, and passes all
 * five settings together to ParticleFilter.setParams. The anchor chosen by setAnchor decides the
 * mask, so a parent scene only sees the hand bit and index when hand anchoring is used.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.ParticleFilter;

public class ParticleEffect extends BaseEffect {
    private String particlePath;
    private int refIndex;
    private float offsetX;
    private float offsetY;
    private long startTime;
    /**
     * 0 means screen, 1 face and 2 hand; it starts as screen.
     */
    private int anchor = 0;

    public ParticleEffect(EngineContext context, String name) {
        super(context, name, "particle");
    }

    public ParticleEffect setParticlePath(String particlePath) {
        this.particlePath = particlePath;
        return this;
    }

    public ParticleEffect setRefIndex(int refIndex) {
        this.refIndex = refIndex;
        return this;
    }

    public ParticleEffect setOffsetX(float offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public ParticleEffect setOffsetY(float offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public ParticleEffect setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    /**
     * Any other string, null included, leaves the anchor unchanged, so an unknown value keeps the
     * previous setting, or screen if none was set.
     */
    public ParticleEffect setAnchor(String anchor) {
        if ("screen".equals(anchor)) {
            this.anchor = 0;
        } else if ("hand".equals(anchor)) {
            this.anchor = 2;
        } else if ("face".equals(anchor)) {
            this.anchor = 1;
        }
        return this;
    }

    /**
     * Hand anchoring sets bit 0x100000 and stores refIndex + 1 from bit 16 up, shifted as an int. For
     * example, a refIndex of 3 gives 0x100000 | 0x40000 = 0x140000. Face anchoring gives 0x01 and
     * screen anchoring gives 0.
     */
    @Override
    public long getMask() {
        if (anchor == 2) {
            return 0x100000L | (refIndex + 1) << 16 ;
        } else if (anchor == 1) {
            return 0x01;
        }
        return 0;
    }

    @Override
    public IFilter build() {
        // The numeric anchor code reaches the filter, not the string.
        return new ParticleFilter(context, particlePath).setParams(anchor, refIndex, offsetX, offsetY, startTime);
    }

    @Override
    public long getCategory() {
        return 0x01;
    }
}
