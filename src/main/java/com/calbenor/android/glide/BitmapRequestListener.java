/*
 * Adapts a Glide request listener into one onBitmapLoaded call per listener. A loaded resource is
 * cast to Bitmap and passed on, and a failure passes null. Either path then marks the listener
 * handled and cancels a FutureTarget.
 */
package com.calbenor.android.glide;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public abstract class BitmapRequestListener implements RequestListener
{
    /**
     * Set by cancelTarget; once it is true, later successes or failures are ignored.
     */
    private boolean handled;

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource)
    {
        // The request must load Bitmaps, since the resource is cast unchecked.
        return handleResource((Bitmap) resource, model, target, dataSource, isFirstResource);
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource)
    {
        if (!handled)
        {
            // 失败回调，当做成功回调处理
            onBitmapLoaded(null);
            cancelTarget(target);
        }

        // 返回true来避免系统使用error占位图
        return true;
    }

    public boolean handleResource(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
    {
        if (!handled)
        {
            onBitmapLoaded(bitmap);
            cancelTarget(target);
        }

        // Returning true tells Glide the resource was consumed, so the target itself is not given
        // it.
        return true;
    }

    public void cancelTarget(Target<Bitmap> target)
    {
        // 标记已处理，若是FutureTarget则取消请求
        handled = true;
        if (target instanceof FutureTarget)
            ((FutureTarget) target).cancel(true);
    }

    public abstract void onBitmapLoaded(Bitmap resource);
}
