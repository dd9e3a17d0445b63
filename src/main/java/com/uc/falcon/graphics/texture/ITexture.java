package com.uc.falcon.graphics.texture;

import com.uc.falcon.base.Disposable;

public interface ITexture extends Disposable {

    /**
     * Values returned by getState(); ANIMATION_END is reported by animated textures once playback
     * has finished.
     */
    int UNKNOW = 0;
    int ANIMATION_END = 1;

    /**
     * 获取纹理的宽度
     */
    int getWidth();

    /**
     * 获取纹理的高度
     */
    int getHeight();

    /**
     * load texture from file, etc
     * @return 0->ok
     */
    int load();

    /**
     * update texture
     * only call in gl thread
     */
    void update();

    /**
     * get gl texture id
     */
    int getTextureId();

    /**
     * bind gl texture id
     * only call in gl thread
     * @param target texture unit index
     * @return whether a texture was bound
     */
    boolean bind(int target);

    /**
     * Forgets GL ids without deleting them, so the texture loads again on its next bind.
     */
    void clean();

    int getState();
}
