/*
 * Holds face-beauty settings with their starting values. FalconEffectProcessor.setBeautyParam
 * copies every field, one by one, into the engine's BeautyParam, so a new field here needs a
 * matching line there. Nothing checks ranges, so values pass through unchanged. A config changed
 * after it was handed over only takes effect when setBeautyParam or init runs again.
 */
package com.garbeto.media.effect;

public class BeautyConfig {
    private float buff = 0.6f;
    private float vivid = 0.6f;
    private float bright = 0.7f;
    private float slimFace = 0.9f;
    /**
     * Number of blur passes, copied as is into BeautyParam.blurCount.
     */
    private int blurCount = 2;
    /**
     * Beauty and slim face start off and lookup starts on, so a default config enables only the
     * lookup.
     */
    private boolean enableBeauty = false;
    private boolean enableSlimFace = false;
    private boolean enableLookup = true;

    public float getBuff() {
        return buff;
    }

    public void setBuff(float buff) {
        this.buff = buff;
    }

    public float getVivid() {
        return vivid;
    }

    public void setEnableSlimFace(boolean enableSlimFace) {
        this.enableSlimFace = enableSlimFace;
    }

    public void setVivid(float vivid) {
        this.vivid = vivid;
    }

    public float getBright() {
        return bright;
    }

    public void setEnableLookup(boolean enableLookup) {
        this.enableLookup = enableLookup;
    }

    public void setBright(float bright) {
        this.bright = bright;
    }

    public float getSlimFace() {
        return slimFace;
    }

    public void setSlimFace(float slimFace) {
        this.slimFace = slimFace;
    }

    public int getBlurCount() {
        return blurCount;
    }

    public void setBlurCount(int blurCount) {
        this.blurCount = blurCount;
    }

    public boolean isEnableBeauty() {
        return enableBeauty;
    }

    public void setEnableBeauty(boolean enableBeauty) {
        this.enableBeauty = enableBeauty;
    }

    public boolean isEnableSlimFace() {
        return enableSlimFace;
    }

    public boolean isEnableLookup() {
        return enableLookup;
    }
}
