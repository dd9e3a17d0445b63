/*
 * Provides a 2x2 fully transparent texture that is used as the fallback when a real texture is
 * missing, unsupported or cannot bind.
 */
package com.uc.falcon.graphics.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.uc.falcon.graphics.core.GlUtils;

class DefaultTexture extends BaseTexture {

    public DefaultTexture(String path) {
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
        // Uploads only once. After dispose or clean resets textureId to -1, the next load builds a
        // fresh texture.
        if (textureId == -1) {
            Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            Canvas canvas = new Canvas(bitmap);
            // CLEAR mode zeroes every pixel, so all four pixels end up transparent black.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.save();
            textureId = GlUtils.createTexture(bitmap);
            // 回收原图
            bitmap.recycle();
        }
        return 0;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    @Override
    public void dispose() {
        super.dispose();
    }
}
