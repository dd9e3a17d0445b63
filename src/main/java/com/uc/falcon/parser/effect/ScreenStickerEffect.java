/*
 * Builds an ActionScreenStickerFilter from a sticker path, a scale type and a node trigger, and
 * reports the trigger's action code as its mask.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.TriggerPair;
import com.uc.falcon.graphics.filter.ActionScreenStickerFilter;
import com.uc.falcon.graphics.filter.IFilter;

public class ScreenStickerEffect extends BaseEffect {
    private String stickerPath;
    private int scaleType;
    /**
     * getMask reads this trigger's action code directly, so it must be set before a scene collects
     * masks.
     */
    private TriggerPair nodeTrigger;

    public ScreenStickerEffect(EngineContext context, String name) {
        super(context, name, "actionScreenSticker");
    }

    public ScreenStickerEffect setStickerPath(String stickerPath) {
        this.stickerPath = stickerPath;
        return this;
    }

    /**
     * The integer is passed on as given; its meaning is left to the filter.
     */
    public ScreenStickerEffect setScaleType(int scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public ScreenStickerEffect setNodeTrigger(TriggerPair nodeTrigger) {
        this.nodeTrigger = nodeTrigger;
        return this;
    }

    @Override
    public IFilter build() {
        // An unset scale type reaches the filter as 0.
        return new ActionScreenStickerFilter(context, stickerPath).setScaleType(scaleType).setNodeTrigger(nodeTrigger);
    }

    @Override
    public long getMask() {
        return nodeTrigger.getActionCode();
    }

    @Override
    public long getCategory() {
        return 0x01;
    }

}
