/*
 * Mutable holder for one face texture, with integer pixel offsets and float offsets that start at
 * 0.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.graphics.texture.ITexture;

public class FaceTexture {
    public String name;
    public int refIndex;
    public int pixelOffsetX;
    public int pixelOffsetY;
    public float scale;
    public ITexture texture;
    public float offsetX=0;
    public float offsetY=0;
}
