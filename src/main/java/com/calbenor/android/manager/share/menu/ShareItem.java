/*
 * Base for menu entries: it keeps the constructor's item in a public field, and subclasses supply
 * the title string, the icon drawable and click handling, which gets an item again as a parameter.
 */
package com.calbenor.android.manager.share.menu;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

public abstract class ShareItem<T> {
    public T item;

    public ShareItem(T item) {
        this.item = item;
    }
    @StringRes
    public abstract int getTitleRes();
    @DrawableRes
    public abstract int getIconRes();
    public abstract void onClick(Context context, T item);
}
