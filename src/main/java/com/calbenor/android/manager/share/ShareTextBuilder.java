/*
 * Builds the text and link that are posted to a chosen platform for a ShareContent. buildShareText
 * chooses a wording by share type, and each wording embeds getShareLink. That method returns the
 * content's short link if there is one. Otherwise it builds a URL from the content's url, adding a
 * platform ref code and the current language. Video shares by the current user get self wording
 * and, on built URLs, a video_type=self marker. The result depends on the current user and on the
 * app language at the moment of the call.
 */
package com.calbenor.android.manager.share;

import android.net.Uri;
import android.text.TextUtils;

import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.language.LanguageManager;

public class ShareTextBuilder {

    public static String buildShareText(ShareContent content, ShareHelper.PlatformType platform) {
        // A share type with no case below leaves this empty string as the result.
        String shareText = "";
        switch (content.getShareType()) {
            case WEB_VIEW:
                shareText = buildWebViewText(content, platform);
                break;
            case UGC_VIDEO:
                shareText = buildUgcVideoText(content, platform);
                break;
            case MUSIC_TAG:
                shareText = buildMusicTagText(content, platform);
                break;
            case HASH_TAG:
                shareText = buildHashTagText(content, platform);
                break;
            case USER:
                shareText = buildUserText(content, platform);
                break;
        }
        return shareText;
    }

    private static String buildUgcVideoText(ShareContent content, ShareHelper.PlatformType platform) {
        if (CurrentUserUtils.isCurrentUserId(content.getOwnerId())) {
            // The owner is the current user, so the self wording is used and no owner name is
            // inserted.
            return AppHolder.getContext().getString(R.string.ugc_share_text_self_common, getShareLink(content, platform));
        }
        return AppHolder.getContext().getString(R.string.ugc_share_text_common,
                content.getOwnerName(), getShareLink(content, platform));
    }

    private static String buildHashTagText(ShareContent content, ShareHelper.PlatformType platform) {
        // The content's own text serves as the format pattern, so it needs a %s where the link
        // goes. Without one, String.format ignores the link. Other conversions in the text can
        // make String.format throw.
        return String.format(content.getText(), getShareLink(content, platform));
    }

    private static String buildMusicTagText(ShareContent content, ShareHelper.PlatformType platform) {
        return AppHolder.getContext().getString(R.string.ugc_share_music_hash_tag, getShareLink(content, platform));
    }

    private static String buildWebViewText(ShareContent content, ShareHelper.PlatformType platform) {
        return buildLinkedText(content, platform);
    }

    private static String buildUserText(ShareContent content, ShareHelper.PlatformType platform) {
        return AppHolder.getContext().getString(R.string.share_user_text, getShareLink(content, platform));
    }

    private static String buildLinkedText(ShareContent content, ShareHelper.PlatformType platform) {
        // Java string concatenation turns a null text or a null link into the literal word "null".
        // The link is null when there is no short link and url is empty.
        return content.getText() + " " + getShareLink(content, platform);
    }


    public static String getShareLink(ShareContent content, ShareHelper.PlatformType platform) {
        // A short link is returned unchanged. Only when it is null or empty is a URL built, and
        // that URL is itself null when url is empty.
        return TextUtils.isEmpty(content.getShortLink()) ? buildShareUrl(content, platform) : content.getShortLink();
    }

    public static String buildShareUrl(ShareContent content, ShareHelper.PlatformType platform) {
        Uri.Builder uri = buildPlatformUri(content.getUrl(), platform);
        // Null means the content has no url, and this null reaches the text builders unchanged.
        if (uri == null) return null;

        if (ShareHelper.ShareType.UGC_VIDEO == content.getShareType()) {
            String videoType = "";
            if (CurrentUserUtils.isCurrentUserId(content.getOwnerId())) videoType = "self";
            if (!TextUtils.isEmpty(videoType)) {
                uri.appendQueryParameter("video_type", videoType);
            }
        }
        // Example: url u, platform WhatsApp, current language code xx, and a video owned by the
        // current user give u?ref=wa&la=xx&video_type=self. The parameters appear in that order,
        // and they are joined with & if u already has a query.
        return uri.build().toString();
    }

    private static Uri.Builder buildPlatformUri(String url, ShareHelper.PlatformType platform) {
        if (TextUtils.isEmpty(url)) return null;
        String ref = getPlatformRef(platform);
        // la is appended to every built URL, even when ref is left out.
        String lan = LanguageManager.getInstance().getCurrentLanguageCode();
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (!TextUtils.isEmpty(ref)) {
            builder.appendQueryParameter("ref", ref);
        }
        builder.appendQueryParameter("la", lan);
        return builder;
    }

    private static String getPlatformRef(ShareHelper.PlatformType platform) {
        // Platforms without a case keep this empty string, which makes buildPlatformUri leave out
        // the ref parameter.
        String ref = "";
        switch (platform) {
            case TWITTER:
                ref = "twi";
                break;
            case FACEBOOK:
                ref = "fb";
                break;
            case WHATS_APP:
                ref = "wa";
                break;
            case INSTAGRAM:
                ref = "in";
                break;
            case SHARE_IT:
                ref = "sit";
                break;
            case MESSENGER:
                ref = "msg";
                break;
            case LINE:
                ref = "li";
                break;
            case COPY_LINK:
                ref = "copy";
                break;
            case SYSTEM:
                ref = "system";
                break;

        }
        return ref;
    }
}
