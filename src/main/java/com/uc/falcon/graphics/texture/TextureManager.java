/*
 * Caches textures by path or by a caller key and drives them as a group on the GL thread. Each
 * created texture is an ExtensionTexture that picks a concrete delegate from the path's existence
 * and extension. When its own bind fails, it binds the shared default texture instead. glInit must
 * run before getDefaultTextureId or any fallback bind, since both read defaultTexture. update
 * forwards to every cached texture, while glDestroy disposes the cache and clean only resets ids.
 */
package com.uc.falcon.graphics.texture;

import android.os.Build;

import com.uc.falcon.Falcon;
import com.uc.falcon.State;
import com.uc.falcon.base.IReporter;
import com.uc.falcon.util.PathExistence;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {

    /**
     * Keys are either paths or caller-chosen keys, so one path added under two different keys
     * yields two separate textures.
     */
    private HashMap<String,ITexture> textures = new HashMap<>();
    private DefaultTexture defaultTexture;

    public void glInit() {
        defaultTexture = new DefaultTexture(null);
        defaultTexture.load();
    }

    public int getDefaultTextureId() {
        return defaultTexture.getTextureId();
    }

    public ITexture getTexture(String key) {
        if (textures.containsKey(key)) {
            return textures.get(key);
        }
        return null;
    }

    /**
     * 添加纹理
     * @param path
     */
    public ITexture addTexture(String path) {
        if (path == null) {
            return null;
        }
        // A path that was already added returns its cached texture. A new texture is only
        // constructed here; loading waits until its first bind.
        if (textures.containsKey(path)) {
            return textures.get(path);
        }
        ITexture texture = createTexture(path);
        textures.put(path, texture);
        return texture;
    }

    /**
     * 添加纹理
     * @param path
     */
    public ITexture addTexture(String path, String key) {
        if (path == null) {
            return null;
        }
        // The lookup uses the key, not the path: a second call with the same key and a different
        // path returns the first texture.
        if (textures.containsKey(key)) {
            return textures.get(key);
        }
        ITexture texture = createTexture(path);
        if (texture == null) {
            return textures.get(null);
        }
        textures.put(key, texture);
        return texture;
    }

    public void update() {
        for (Map.Entry<String, ITexture> entry : textures.entrySet()) {
            entry.getValue().update();
        }
    }

    public void removeTexture(ITexture texture) {
        if (texture == null) {
            return;
        }
        if (textures.containsValue(texture)) {
            texture.dispose();
            // Removes only the first entry holding this object, so another key mapped to the same
            // texture stays in the map.
            textures.values().remove(texture);
        }
    }

    public void glDestroy() {
        if (textures != null) {
            for (Map.Entry<String, ITexture> entry : textures.entrySet()) {
                entry.getValue().dispose();
            }
            textures.clear();
        }
        if (defaultTexture != null) {
            defaultTexture.dispose();
        }
    }

    /**
     * Resets ids instead of deleting GL objects. ExtensionTexture.clean does nothing, so cached
     * wrappers keep their delegates' ids while the map is emptied, and the default texture reloads
     * on its next load.
     */
    public void clean() {
        if (textures != null) {
            for (Map.Entry<String, ITexture> entry : textures.entrySet()) {
                entry.getValue().clean();
            }
            textures.clear();
        }
        if (defaultTexture != null) {
            defaultTexture.clean();
        }
    }

    public ITexture createTexture(String path) {
        return new ExtensionTexture(path);
    }

    private class ExtensionTexture implements ITexture {

        private ITexture delegate;

        /**
         * Extension matching is case-sensitive: photo.PNG reaches the final branch, is reported as
         * unsupported and gets a DefaultTexture.
         */
        ExtensionTexture(String path) {
            if (!PathExistence.exists(path)) {
                Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_RESOURCE_MISSING,"texture not found " + path , path);
                delegate = new DefaultTexture(null);
            } else if (path.endsWith(".png")
                    || path.endsWith(".jpg")
                    || path.endsWith(".webp")
                    || path.endsWith(".jpeg")) {
                delegate = new BitmapTexture(path);
            } else if (path.endsWith(".fmov")) {
                // The video path requires API level 16; older devices report the effect as
                // unsupported.
                if (Build.VERSION.SDK_INT >= 16) {
                    delegate = new VideoTexture(path);
                } else {
                    Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_EFFECT_NOT_SUPPORT,"texture not support" , path);
                    delegate = new DefaultTexture(null);
                }
            } else if (path.endsWith(".apng")) {
                delegate = new AnimatedTexture(path);
            } else {
                Falcon.report(IReporter.ACTION_ERROR_REPORT, State.ERR_EFFECT_NOT_SUPPORT,"texture not support" , path);
                delegate = new DefaultTexture(null);
            }
        }

        @Override
        public int getWidth() {
            return delegate.getWidth();
        }

        @Override
        public int getHeight() {
            return delegate.getHeight();
        }

        @Override
        public int load() {
            return delegate.load();
        }

        @Override
        public void update() {
            delegate.update();
        }

        @Override
        public int getTextureId() {
            return delegate.getTextureId();
        }

        @Override
        public boolean bind(int target) {
            // If the delegate cannot bind, for example before its first frame or after a failed
            // load, the manager's shared default texture is bound to the same unit.
            return delegate.bind(target) || defaultTexture.bind(target);
        }

        @Override
        public void clean() {
            // do nothing
        }

        @Override
        public int getState() {
            return delegate.getState();
        }

        @Override
        public void dispose() {
            delegate.dispose();
        }
    }
}
