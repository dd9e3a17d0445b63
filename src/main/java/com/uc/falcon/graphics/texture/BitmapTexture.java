/*
 * Uploads an image obtained through Falcon.load as a static GL texture when it is first bound,
 * then recycles the bitmap.
 */
package com.uc.falcon.graphics.texture;

import android.graphics.Bitmap;

import com.uc.falcon.Falcon;
import com.uc.falcon.graphics.core.GlUtils;

public class BitmapTexture extends BaseTexture {

    public BitmapTexture(String path) {
        super(path);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public int load() {
        Bitmap bitmap = Falcon.load(input.toString(), Bitmap.class);
        // On failure textureId stays -1, so every later bind retries the load.
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        textureId = GlUtils.createTexture(bitmap);
        // 回收原图
        bitmap.recycle();
        return 0;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

}
