/*
 * Holds state shared by paster controllers: the entity they wrap, an edit flag, a callback, and
 * the sticker view that StickerViewImpl.showSticker hands back through setPasterView. Returns no
 * icon path unless a subclass overrides it.
 */
package com.ali.android.record.manager;

import com.ali.android.record.bean.EffectPaster;
import com.ali.android.record.listener.IPasterController;

public abstract class PasterControllerBaseImpl<T> implements IPasterController {

    protected boolean edited;
    protected PasterControllerCallback callback;
    protected StickerViewImpl pasterView;
    protected T data;

    PasterControllerBaseImpl(T entity) {
        data = entity;
    }

    @Override
    public String getPasterIconPath() {
        return null;
    }

    @Override
    public void setPasterView(StickerViewImpl pasterView) {
        this.pasterView = pasterView;
    }

    public interface PasterControllerCallback {

        void addEffectPaster(EffectPaster paster);
    }

}
