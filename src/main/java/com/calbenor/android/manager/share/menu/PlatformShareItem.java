/*
 * Menu entry that shares content to one platform. Title and icon come from the PlatformType's
 * fields. A click builds a ShareHelper for the content and calls share with the platform and the
 * action origin.
 */
package com.calbenor.android.manager.share.menu;

import android.content.Context;

import com.calbenor.android.manager.share.ShareContent;
import com.calbenor.android.manager.share.ShareHelper;

public class PlatformShareItem extends ShareItem<ShareContent> {

    private ShareHelper.PlatformType platformType;
    private ShareHelper.ActionFrom actionFrom;

    public PlatformShareItem(ShareContent shareContent, ShareHelper.PlatformType type, ShareHelper.ActionFrom actionFrom) {
        super(shareContent);
        this.platformType = type;
        this.actionFrom = actionFrom;
    }

    /**
     * When no origin is given, it defaults to DIALOG_BOTTOM.
     */
    public PlatformShareItem(ShareContent shareContent, ShareHelper.PlatformType type) {
        this(shareContent, type, ShareHelper.ActionFrom.DIALOG_BOTTOM);
    }

    @Override
    public int getTitleRes() {
        return platformType.title;
    }

    @Override
    public int getIconRes() {
        return platformType.icon;
    }

    @Override
    public void onClick(Context context, ShareContent shareContent) {
        // A new helper is built for the content passed to this click, not the stored item field.
        ShareHelper shareHelper = new ShareHelper(context, shareContent);
        shareHelper.share(platformType, actionFrom);
    }

    public ShareHelper.PlatformType getPlatformType() {
        return platformType;
    }
}
