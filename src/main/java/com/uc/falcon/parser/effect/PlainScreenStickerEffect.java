/*
 * The setters return this, so a parser can chain them. build then makes a new ScreenStickerFilter
 * from whatever path and scale type were set last.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.ScreenStickerFilter;

/**
 * Builds a ScreenStickerFilter from a path and a scale type. It does not override getMask, so it
 * keeps the BaseEffect mask.
 */
public class PlainScreenStickerEffect extends BaseEffect {
    private String path;
    private int scaleType;

    public PlainScreenStickerEffect(EngineContext engineContext, String groupName) {
        // Passes "screenSticker" as the element type, along with the group name.
        super(engineContext, groupName, "screenSticker");
    }

    public PlainScreenStickerEffect setPath(String path) {
        this.path = path;
        return this;
    }

    public PlainScreenStickerEffect setScaleType(int scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    @Override
    public IFilter build() {
        // A new filter on every call; the path is passed on unchecked, null included.
        ScreenStickerFilter screenStickerFilter = new ScreenStickerFilter(context, path);
        // build returns whatever setScaleType returns, so that call's result is the IFilter handed
        // out.
        return screenStickerFilter.setScaleType(scaleType);
    }

    @Override
    public long getCategory() {
        // The same constant for every instance, whatever path or scale type is set.
        return 1L;
    }
}
