/*
 * Decides which share targets and video menu actions to offer. getAvailablePlatforms and
 * buildShareActions walk the same fixed order: WhatsApp, Facebook, Instagram, Messenger, SHAREit,
 * Twitter, then system share. Each target is added only if its app is installed, except Facebook
 * and system share, which are always present. Instagram and SHAREit also need UGC_VIDEO content.
 * getAvailablePlatforms returns platform types and ends with copy link. buildShareActions wraps
 * each target in a PlatformShareItem tagged with the share's origin. getPreferredPlatform picks a
 * default from the first list, and buildVideoActions builds the video menu from the video's flags
 * and its owner.
 */
package com.calbenor.android.manager.share;

import android.content.Context;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.base.play.VideoState;
import com.calbenor.android.manager.share.menu.DeleteItem;
import com.calbenor.android.manager.share.menu.DislikeItem;
import com.calbenor.android.manager.share.menu.EditItem;
import com.calbenor.android.manager.share.menu.PlatformShareItem;
import com.calbenor.android.manager.share.menu.ShareItem;
import com.calbenor.android.manager.share.menu.VideoActionItem;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class SharePlatformProvider {
    /**
     * content is read only for its share type. The order of the adds below sets the order in which
     * the user sees the targets.
     */
    public static List<ShareHelper.PlatformType> getAvailablePlatforms(Context context, ShareContent content) {
        List<ShareHelper.PlatformType> supportPlatforms = new ArrayList<>();
        //WA
        if (ActivityUtils.isAppInstalled(context, ShareHelper.PlatformType.WHATS_APP.pkgName)) {
            // Added first, so when WhatsApp is installed it heads the list, and
            // getPreferredPlatform then returns it.
            supportPlatforms.add(ShareHelper.PlatformType.WHATS_APP);
        }
        //FB
        supportPlatforms.add(ShareHelper.PlatformType.FACEBOOK);

        //Instagram
        if (ShareHelper.ShareType.UGC_VIDEO.equals(content.getShareType())
                && ActivityUtils.isAppInstalled(context, ShareHelper.PlatformType.INSTAGRAM.pkgName)) {
            supportPlatforms.add(ShareHelper.PlatformType.INSTAGRAM);
        }

        //Messenger
        if (ActivityUtils.isAppInstalled(context, ShareHelper.PlatformType.MESSENGER.pkgName)) {
            supportPlatforms.add(ShareHelper.PlatformType.MESSENGER);
        }
        //Share It
        if (ShareHelper.ShareType.UGC_VIDEO.equals(content.getShareType())
                && ActivityUtils.isAppInstalled(context, ShareHelper.PlatformType.SHARE_IT.pkgName)) {
            supportPlatforms.add(ShareHelper.PlatformType.SHARE_IT);
        }
        //Twitter
        if (ActivityUtils.isAppInstalled(context, ShareHelper.PlatformType.TWITTER.pkgName)) {
            supportPlatforms.add(ShareHelper.PlatformType.TWITTER);
        }
        //System Share
        supportPlatforms.add(ShareHelper.PlatformType.SYSTEM);

        //Copy Link
        supportPlatforms.add(ShareHelper.PlatformType.COPY_LINK);

        return supportPlatforms;
    }

    public static ShareHelper.PlatformType getPreferredPlatform(Context context, ShareHelper.ShareType type) {
        // Builds a temporary ShareContent that carries only the type, because availability depends
        // on nothing else.
        List<ShareHelper.PlatformType> preferredPlatforms = getAvailablePlatforms(context, new ShareContent(type));
        if (preferredPlatforms == null || preferredPlatforms.size() <= 2) return null;
        if (preferredPlatforms.get(0).title == ShareHelper.PlatformType.SHARE_IT.title ||
                preferredPlatforms.get(0).title == ShareHelper.PlatformType.INSTAGRAM.title) {
            return null;
        }
        // The first entry is WhatsApp when it is installed and Facebook otherwise, because those
        // two are added before any other platform.
        return preferredPlatforms.get(0);
    }

    public static List<ShareItem<ShareContent>> buildShareActions(ShareContent content, ShareHelper.ActionFrom from) {

        // Uses the application context from AppHolder, so the caller passes no context of its own.
        Context context = AppHolder.getContext();

        ShareHelper.ShareType type = content.getShareType();
        List<ShareItem<ShareContent>> shareActions = new ArrayList<>();

        //WA
        if (ActivityUtils.isAppInstalled(context, ShareHelper.PlatformType.WHATS_APP.pkgName)) {
            // Each item gets the same content and the same origin value; only the platform differs
            // between items.
            shareActions.add(new PlatformShareItem(content, ShareHelper.PlatformType.WHATS_APP, from));
        }
        //FB
        shareActions.add(new PlatformShareItem(content, ShareHelper.PlatformType.FACEBOOK, from));

        //Instagram
        if (ShareHelper.ShareType.UGC_VIDEO.equals(type) &&
                ActivityUtils.isAppInstalled(context, ShareHelper.PlatformType.INSTAGRAM.pkgName)) {
            shareActions.add(new PlatformShareItem(content, ShareHelper.PlatformType.INSTAGRAM, from));
        }

        //Messenger
        if (ActivityUtils.isAppInstalled(context, ShareHelper.PlatformType.MESSENGER.pkgName)) {
            shareActions.add(new PlatformShareItem(content, ShareHelper.PlatformType.MESSENGER, from));
        }

        //Share It
        if (ShareHelper.ShareType.UGC_VIDEO.equals(type) &&
                ActivityUtils.isAppInstalled(context, ShareHelper.PlatformType.SHARE_IT.pkgName)) {
            shareActions.add(new PlatformShareItem(content, ShareHelper.PlatformType.SHARE_IT, from));
        }

        //Twitter
        if (ActivityUtils.isAppInstalled(context, ShareHelper.PlatformType.TWITTER.pkgName)) {
            shareActions.add(new PlatformShareItem(content, ShareHelper.PlatformType.TWITTER, from));
        }

        //System Share
        shareActions.add(new PlatformShareItem(content, ShareHelper.PlatformType.SYSTEM, from));

        // No copy-link item is added here, so this list lacks the last entry that
        // getAvailablePlatforms has.
        return shareActions;

    }

    public static List<ShareItem<MGVideoInfo>> buildVideoActions(MGVideoInfo videoInfo) {
        List<ShareItem<MGVideoInfo>> items = new ArrayList<>();
        // Dislike appears only when the video's own flag allows it, and it is then the first menu
        // entry.
        if (videoInfo.isShowDislike()) {
            items.add(new DislikeItem(videoInfo));
        }
        // Added for every video, whoever owns it.
        items.add(new VideoActionItem(videoInfo));

        // Delete and edit are both limited to the owner. Edit is also withheld for private videos,
        // so the owner of a private video sees delete but not edit.
        if (CurrentUserUtils.isCurrentUserId(videoInfo.getOwnerId())) {
            items.add(new DeleteItem(videoInfo));
        }
        if (CurrentUserUtils.isCurrentUserId(videoInfo.getOwnerId()) &&
                !VideoState.isPrivateVideo(videoInfo)) {
            items.add(new EditItem(videoInfo));
        }
        return items;
    }
}
