package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.ParticleFilter;

public class ParticleEffect extends BaseEffect {
    private String particlePath;
    private int count;
    private float scale;
    private float speed;
    private long duration;
    private int anchor = 0;

    public ParticleEffect(EngineContext context, String name) {
        super(context, name, "particle");
    }

    public ParticleEffect setParticlePath(String particlePath) {
        this.particlePath = particlePath;
        return this;
    }

    public ParticleEffect setCount(int count) {
        this.count = count;
        return this;
    }

    public ParticleEffect setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public ParticleEffect setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    public ParticleEffect setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Maps screen to 0, face to 1 and hand to 2. Any other string, including null, keeps the
     * previous value, which starts at 0.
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
     * Hand anchoring sets bit 0x100000 and stores count + 1 from bit 16 up, shifted as an int. For
     * example, a count of 3 gives 0x100000 | 0x40000 = 0x140000. Face anchoring gives 0x01 and
     * screen anchoring gives 0.
     */
    @Override
    public long getMask() {
        if (anchor == 2) {
            return 0x100000L | (count + 1) << 16 ;
        } else if (anchor == 1) {
            return 0x01;
        }
        return 0;
    }

    @Override
    public IFilter build() {
        return new ParticleFilter(context, particlePath).setParams(anchor, count, scale, speed, duration);
    }

    @Override
    public long getCategory() {
        return 0x01;
    }
}
