/*
 * Plays a frame sequence described by a JSON file as a GL texture. The constructor reads the frame
 * rate and loop count from the descriptor and points the input at the descriptor's directory. load
 * starts a background BitmapDecodeDispatcher over that directory and creates an empty GL texture.
 * update, on the GL thread, takes at most one decoded bitmap per frame interval and uploads it.
 * getState reports ANIMATION_END once the last frame has been taken or the decoder has quit.
 */
package com.uc.falcon.graphics.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.model.Input;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.util.BitmapDecodeDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimatedTexture extends BaseTexture {

    private int glTextureId = -1;
    private BitmapDecodeDispatcher decoder;
    private int frameRate = 15;
    /**
     * Starts at 66 ms (1000/15 with integer division) and keeps that value when the descriptor
     * fails to parse or gives a rate of zero or less.
     */
    private long frameIntervalMs = 1000L / frameRate;
    private int loopCount = -1;
    private long lastUpdateTime = 0;
    private boolean frameReady = false;

    public AnimatedTexture(String path) {
        super(path);
        //解析描述文件
        String descFile = Falcon.load(path, String.class);
        try {
            JSONObject object = new JSONObject(descFile);
            frameRate = object.optInt("rate", 20);
            loopCount = object.optInt("loop", -1);
            if (frameRate > 0) {
                // A rate of 20, which is also the default when the key is absent, gives 50 ms
                // between frames.
                frameIntervalMs = 1000 / frameRate;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The decoder reads from the descriptor's directory, so a/anim.apng becomes input a; with
        // no slash past index 0 the input keeps the full path.
        int i = path.lastIndexOf("/");
        if (i > 0) {
            this.input = new Input(path.substring(0, i));
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int load() {
        // Runs only once. load never sets textureId, so BaseTexture.bind calls it again on every
        // bind until the first frame is uploaded, and this guard turns those calls into no-ops.
        if (decoder == null) {
            if (input.getType() == Input.Type.ASSET) {
                decoder = new BitmapDecodeDispatcher(input.getValue(),2);
            } else {
                decoder = new BitmapDecodeDispatcher(input.getValue(),1);
            }
            decoder.setMaxRounds(loopCount);
            decoder.start();
            glTextureId = GlUtils.createTexture(false);
        }
        return 0;
    }

    @Override
    public void update() {
        long current = System.currentTimeMillis();
        long delta = current - lastUpdateTime;

        // With a 50 ms interval, a call 30 ms after the last accepted one returns here without
        // moving lastUpdateTime, so the throttle counts from the last accepted call.
        if (frameIntervalMs > 0 && delta < frameIntervalMs) {
            return;
        }

        if (decoder != null && decoder.hasPending()) {
            BitmapDecodeDispatcher.DecodedBitmap bitmap = decoder.takeBitmap();
            if (bitmap != null && bitmap.bitmap != null) {
                // Becomes true only when the decoder flags this bitmap as the last one.
                frameReady = bitmap.last;
                Bitmap bit = bitmap.bitmap;
                width = bit.getWidth();
                height = bit.getHeight();
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTextureId);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bit, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // The pixels are now in the GL texture, so the bitmap is recycled at once.
                bit.recycle();
                // textureId stays -1 until this first upload, so bind returns false before it.
                textureId = glTextureId;
            }
        }
        lastUpdateTime = current;
    }

    @Override
    public void dispose() {
        GLES20.glDeleteTextures(1, new int[]{glTextureId}, 0);
        glTextureId = -1;
        textureId = -1;
        if (decoder != null) {
            decoder.quit();
            decoder = null;
        }
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    public int getState() {
        if (frameReady || (decoder != null && decoder.isQuit())) {
            return ITexture.ANIMATION_END;
        }
        return super.getState();
    }
}
