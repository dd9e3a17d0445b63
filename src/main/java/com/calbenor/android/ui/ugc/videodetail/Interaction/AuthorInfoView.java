/*
 * Shows a video author's circular avatar and follow button, and forwards avatar taps to the
 * screen. bind stores the video, remembers its owner cover URL and pushes the follow state to the
 * FollowView only when it changed. loadAvatar then starts one Glide load for that cover, and reset
 * cancels the load and clears the cached state so the next bind and load start fresh.
 * onFollowEvent keeps the button in step with follow changes reported for the same owner. The two
 * listeners send statistics, and avatar taps go to the callback given to setCallback.
 */
package com.calbenor.android.ui.ugc.videodetail.Interaction;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.ui.ugc.videodetail.stats.VideoDetailStatistics;
import com.calbenor.android.ui.widgets.FollowView;
import com.calbenor.base.util.image.ImageLoader;

public class AuthorInfoView {
    private ImageView avatarView;
    private FollowView followView;
    /**
     * Non-null once a Glide load has been started for the current cover; loadAvatar uses it to
     * avoid a second load, and reset cancels and clears it.
     */
    Target<Bitmap> glideTarget;

    /**
     * Cover URL chosen by the last bind; a blank URL from a later bind leaves the previous value
     * in place until reset.
     */
    private String ownerCoverUrl;

    /**
     * Boxed so that null means no state has been pushed to followView yet, which forces the first
     * bind after construction or reset to set it.
     */
    private Boolean followed;
    private MGVideoInfo videoInfo;
    private Activity activity;
    private RelativeLayout authorLayout;
    private IVideoInteractionViewCallback callback;


    /**
     * Looks up the avatar, follow button and author layout inside the given root; the follow
     * button starts hidden and is made visible again by reset.
     */
    public AuthorInfoView(View view, Activity activity) {
        this.activity = activity;
        avatarView = view.findViewById(R.id.iv_author_cover_right);
        avatarView.setOnClickListener(userClickListener);
        followView = (FollowView) (view.findViewById(R.id.ivFollow_right));
        followView.setVisibility(View.GONE);
        followView.setOnFollowRequestListener(onFollowRequetListener);
        authorLayout = (RelativeLayout) view.findViewById(R.id.author_layout_right);
    }

    public void setCallback(IVideoInteractionViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Prefers the fixed owner cover and falls back to the plain owner cover when that is empty; a
     * null video gives an empty string.
     */
    private static String getOwnerCoverUrl(MGVideoInfo vi) {
        if (vi == null) {
            return "";
        }
        String coverUrl = vi.getFixedOwnerCover();
        return TextUtils.isEmpty(coverUrl) ? vi.getOwnerCover() : coverUrl;
    }

    public void bind(MGVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        if (videoInfo != null) {
            String coverUrl = getOwnerCoverUrl(videoInfo);
            // Empty URLs and case-insensitive repeats are ignored, so rebinding the same video
            // keeps the current URL.
            if (!TextUtils.isEmpty(coverUrl) && !coverUrl.equalsIgnoreCase(ownerCoverUrl)) {
                ownerCoverUrl = coverUrl;
            }
            // Calls setFollowState only when the flag differs from the last one pushed, e.g. last
            // pushed false and the video now reports true.
            if (followed == null || followed != videoInfo.isFollowed()) {
                followed = videoInfo.isFollowed();
                followView.setFollowState(videoInfo.getOwnerId(), videoInfo.isFollowed(), "", "");
            }
        }

        // With no valid session uid is empty and the author layout is shown; the layout is left
        // untouched only when the signed-in user owns the bound video.
        String uid = UserManager.checkSessionValid() ? UserManager.getCurrentUid() : "";
        if (!TextUtils.isEmpty(uid) && videoInfo != null && uid.equals(videoInfo.getOwnerId())) {
        } else {
            authorLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Does nothing when no cover URL is known or a load already exists, so call it after bind, and
     * call reset before loading another cover. The bitmap is circle-cropped, with the default
     * avatar as both placeholder and error image.
     */
    public void loadAvatar() {
        if (!TextUtils.isEmpty(ownerCoverUrl) && glideTarget == null) {
            glideTarget = Glide.with(avatarView).asBitmap().transition(ImageLoader.getDefaultOptions())
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform().placeholder(R.drawable.ugc_user_default_avatar).error(R.drawable.ugc_user_default_avatar))
                    .load(ownerCoverUrl).into(avatarView);
        }
    }

    /**
     * Clears the per-video state so the next bind treats cover and follow state as new, and puts
     * the follow button back to a plain visible state with no animation and full alpha.
     */
    public void reset() {
        ImageLoader.cancel(glideTarget);
        glideTarget = null;

        this.videoInfo = null;
        ownerCoverUrl = null;
        followed = null;
        followView.setAnimation(null);
        followView.setAlpha(1.0f);
        followView.setVisibility(View.VISIBLE);
    }

    /**
     * Ignored when nothing is bound; only an event for the bound owner's id updates the button,
     * and the followed field is not changed here.
     */
    public void onFollowEvent(UGCFollowEvent event) {
        if (videoInfo == null || event == null) {
            return;
        }
        String followedUserId = event.mUesrId;
        if (followedUserId != null && followedUserId.equals(videoInfo.getOwnerId())) {
            followView.setFollowState(videoInfo.getOwnerId(), event.isFollowing(), "", "");
        }
    }

    //avatar
    private View.OnClickListener userClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that arrive before the first bind are ignored.
            final MGVideoInfo localVideoInfo = videoInfo;
            if (localVideoInfo == null) {// 还没填到数据
                return;
            }
            int id = v.getId();
            if (id == R.id.iv_author_cover_right || id == R.id.tv_author_name) {
                VideoDetailStatistics.clickAvatarPlay(videoInfo);
                if (AuthorInfoView.this.callback != null) {
                    AuthorInfoView.this.callback.onUserClick();
                }
            }
        }
    };

    //follow request listener
    private FollowView.OnFollowRequetListener onFollowRequetListener = new FollowView.OnFollowRequetListener() {
        @Override
        public void follow(String ownerId) {
            // A follow request is only logged here; unfollow requests do nothing in this listener.
            VideoDetailStatistics.clickSubscribe(videoInfo);
        }

        @Override
        public void unfollow(String ownerId) {

        }
    };



}
