/*
 * Mutable per-engine state: the current effect, the music tag and asset, the beauty parameters and
 * the detection flags, which other components read back through getters. getActionCode builds a
 * 64-bit mask from the effect's mask and sets bit 0 when slim face or forced detection is on;
 * needDetectFace tests that mask. Getters that depend on the effect return 0, false or null when
 * no effect is set.
 */
package com.uc.falcon;

import com.uc.falcon.parser.effect.ActionSceneEffect;
import com.uc.falcon.parser.effect.BeautyParam;

/**
 * 特效状态缓存
 */
public class State {

    private ActionSceneEffect effect;
    private String musicTag;
    private String musicAssets;
    private BeautyParam beautyParam;
    private boolean forceDetect = false;
    /**
     * Defaults to 255 and is only stored and returned here.
     */
    private int checkActionFlag = 255;
    private boolean faceDistortion;

    /**
     * Status codes shared across the engine, and every error code is negative. Falcon.init
     * compares the detector result with SUCCESS.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = -1;
    public static final int ERR_DETECT_ERROR = -218103807;
    public static final int ERR_IOEXCEPTION = -234881023;
    public static final int ERR_GL_ERROR = -234881022;
    public static final int ERR_NOT_INIT = -16777216;
    public static final int ERR_EFFECT_NOT_SUPPORT = -251658240;
    public static final int ERR_EFFECT_VERSION_TOO_HIGH = -251658239;
    public static final int ERR_EFFECT_VERSION_TOO_LOW = -251658238;
    public static final int ERR_EFFECT_TAG_MISSING = -251658236;
    public static final int ERR_INIT = -268435456;
    public static final int ERR_EFFECT_NOT_EXIST = -268435455;
    public static final int ERR_RESOURCE_FORMAT = -268435453;
    public static final int ERR_RESOURCE_MISSING = -268435454;

    public void setCheckActionFlag(int checkActionFlag) {
        this.checkActionFlag = checkActionFlag;
    }

    public long getActionCode() {
        // accumulated in a long, so all 64 bits of the effect mask survive
        long mask = 0L;
        mask |= getEffectActionCode();
        // getBeautyParam creates the parameters on first use, so this line never sees null.
        if (getBeautyParam().enableSlimFace) {
            mask |= 1L;
        }
        if (forceDetect) {
            mask |= 1L;
        }
        return mask;
    }

    public long getEffectActionCode() {
        if (effect == null) {
            return 0;
        } else {
            return effect.getMask();
        }
    }

    public int getCheckActionFlag() {
        return checkActionFlag;
    }

    public void setCurrentEffect(ActionSceneEffect effect) {
        this.effect = effect;
    }

    public void forceDetect(boolean force) {
        this.forceDetect = force;
    }

    public String getCurrentEffect() {
        if (effect != null) {
            return effect.getPath();
        } else {
            return null;
        }
    }

    public boolean needDetectFace() {
        long mask = getActionCode();
        // True only when some bit in the low byte is set. Example: an effect mask of 0x100 alone
        // gives 256 with a low byte of 0, so false; with forceDetect it becomes 0x101, so true. A
        // mask with bit 63 set is negative and gives false.
        return mask > 0 && (mask & 0xffL) > 0;
    }

    public void setCurrentMusicTag(String tag, String assets) {
        this.musicTag = tag;
        this.musicAssets = assets;
    }

    public BeautyParam getBeautyParam() {
        if (beautyParam == null) {
            beautyParam = new BeautyParam();
        }
        return beautyParam;
    }

    public void setCurrentMusicTag(String tag) {
        // The one-argument form sets the stored asset name to null.
        setCurrentMusicTag(tag, null);
    }

    public boolean hasProvideMusic() {
        return effect != null && effect.hasMusic();
    }

    public String getCurrentHintInfo() {
        return effect != null ? effect.hintInfo : null;
    }

    public String getCurrentHintIcon() {
        return effect != null ? effect.hintIcon : null;
    }

    public void setFaceDistortion(boolean faceDistortion) {
        this.faceDistortion = faceDistortion;
    }

    public boolean getFaceDistortion() {
        return faceDistortion;
    }

    public String getCurrentMusicTag() {
        return musicTag;
    }

    public String getCurrentMusicAssets() {
        return musicAssets;
    }
}
