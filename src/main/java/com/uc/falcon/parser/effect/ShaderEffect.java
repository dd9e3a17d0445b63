/*
 * Collects a shader path, texture wrap modes, a loop limit, input texture names and an encode
 * flag, and applies each of them to a new ShaderEffectFilter in build. Like LookupEffect it keeps
 * BaseEffect's mask of 0.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.ShaderEffectFilter;

public class ShaderEffect extends BaseEffect {
    private String shaderPath;
    private int wrapS;
    private int wrapT;
    private int maxLoop;
    private String[] inputTextures;
    /**
     * On by default, so build turns encoding on unless setEncodeEnabled(false) was called.
     */
    private boolean encodeEnabled = true;

    public ShaderEffect(EngineContext context, String name) {
        super(context, name, "effect");
    }

    public ShaderEffect setShaderPath(String shaderPath) {
        this.shaderPath = shaderPath;
        return this;
    }

    public ShaderEffect setWrapS(int wrapS) {
        this.wrapS = wrapS;
        return this;
    }

    public ShaderEffect setInputTextures(String[] inputTextures) {
        this.inputTextures = inputTextures;
        return this;
    }

    public ShaderEffect setWrapT(int wrapT) {
        this.wrapT = wrapT;
        return this;
    }

    public ShaderEffect setEncodeEnabled(boolean encodeEnabled) {
        this.encodeEnabled = encodeEnabled;
        return this;
    }

    public ShaderEffect setMaxLoop(int maxLoop) {
        this.maxLoop = maxLoop;
        return this;
    }

    @Override
    public IFilter build() {
        ShaderEffectFilter filter = new ShaderEffectFilter(context, shaderPath);
        // Both wrap modes go in one call; a mode that was never set is 0, and so is an unset loop
        // limit.
        filter.setTextureWrap(wrapS, wrapT);
        filter.setMaxTimeLoop(maxLoop);
        filter.setEncodeFlag(encodeEnabled);
        // If no input textures were set, null is passed on.
        filter.setInputTextures(inputTextures);
        return filter;
    }

    @Override
    public long getCategory() {
        return 0x01;
    }
}
