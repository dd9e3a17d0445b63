/*
 * Binds the texture named by a mesh's texturePath to unit 0 through the engine's texture manager.
 * With cached set, every bind() calls addTexture(path) again; otherwise the first bind adds it
 * with a timestamp string and reuses that object afterwards.
 */
package com.uc.falcon.graphics.core;

import android.opengl.GLES20;

import com.uc.falcon.base.Disposable;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.texture.ITexture;
import com.uc.falcon.mesh.MeshData;

public class TextureHolder implements Disposable {
    private EngineContext context;
    private ITexture texture;
    private MeshData source;
    private boolean cached = true;

    public TextureHolder(EngineContext context, MeshData source, boolean cached) {
        this.context = context;
        this.source = source;
        this.cached = cached;
    }

    public void bind() {
        if (source.texturePath != null) {
            if (cached) {
                texture = context.getTextureManager().addTexture(source.texturePath);
            } else if (texture == null) {
                texture = context.getTextureManager().addTexture(source.texturePath, System.currentTimeMillis() + "");
            }
        }
        if (texture != null) {
            texture.bind(0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0xffffffff);
        }
    }

    public boolean isLoaded() {
        // Loaded means a texture is held and its state is 1.
        return texture != null && texture.getState() == 1;
    }


    @Override
    public void dispose() {
        context.getTextureManager().removeTexture(texture);
        // Clearing the field makes a later bind() add the texture again.
        texture = null;
    }
}
