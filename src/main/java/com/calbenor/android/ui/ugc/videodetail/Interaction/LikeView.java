/*
 * Drives the like button, like count and like animations on a video detail screen. setVideoInfo
 * and setEntity bind the current video, and updateLikeState keeps the liked flag, count and icon
 * in step. Button clicks and double taps both go through doLike, which checks network, binding and
 * in-flight requests, then has LoginHelper run performLike. performLike updates the UI and the
 * video object at once and sends the request to LikeManager, whose listener later applies the
 * result and posts a UGCVideoLikeEvent. Floating hearts are added to the container and removed
 * after their animation.
 */
package com.calbenor.android.ui.ugc.videodetail.Interaction;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.event.UGCVideoLikeEvent;
import com.calbenor.android.manager.InteractionManager;
import com.calbenor.android.manager.fav.LikeManager;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.videodetail.stats.VideoDetailStatistics;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.log.DebugLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

/**
 * 喜欢按钮
 */
public class LikeView implements View.OnClickListener {
    /**
     * Horizontal shift of a floating heart from the tap point, 15 dp in pixels.
     */
    private static final int sideMarginPx = ScreenUtils.dpToPx(15f);
    /**
     * How far above the tap point a floating heart is placed, 2 × 30 dp.
     */
    private static final int likeIconOffset = ScreenUtils.dpToPx(30f) * 2;
    private ImageView likeIcon;
    private ImageView likeButton;
    private TextView likeCountText;
    private MGVideoInfo videoInfo;
    private boolean liked;
    private int likeCount;
    private Entity entity;
    private Activity activity;
    private ViewGroup container;

    LikeView(View view, Activity activity) {
        this.container = (ViewGroup) view;
        this.activity = activity;
        likeButton = view.findViewById(R.id.tb_video_like_right);
        likeCountText = view.findViewById(R.id.tv_video_like_right);
        likeButton.setOnClickListener(this);
        likeIcon = view.findViewById(R.id.ivLikeIcon); // Double tap "Like"icon
        likeIcon.setVisibility(View.GONE);
    }

    /**
     * A negative count keeps the old count: updateLikeState(true, -1) switches the icon but leaves
     * the number.
     */
    private void updateLikeState(boolean liked, int likeCount) {
        if (likeCount >= 0) {
            this.likeCount = likeCount;
        }
        this.liked = liked;

        if (liked) {
            likeButton.setImageResource(R.drawable.detail_liked);
        } else {
            likeButton.setImageResource(R.drawable.detail_like);
        }
        updateLikeCountText(this.likeCount);
    }

    /**
     * videoInfo must be non-null; UI work is skipped when the liked flag and count already match.
     */
    public void setVideoInfo(MGVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        if (liked == videoInfo.isLiked() && videoInfo.getLikeCount() == this.likeCount) {
            return;
        }
        updateLikeState(videoInfo.isLiked(), videoInfo.getLikeCount());
        DebugLog.debug("LIKE-TAG", "setVideoInfo " + this.videoInfo.getId() + ",isLiked = " + this.videoInfo.isLiked() + ",likeCount:" + this.videoInfo.getLikeCount());
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    /**
     * Clears state without touching the icon or text; the next setVideoInfo redraws unless that
     * video is unliked with zero likes.
     */
    public void reset() {
        this.videoInfo = null;
        this.entity = null;
        this.likeCount = 0;
        this.liked = false;
    }

    public void release() {
        reset();
    }

    /**
     * A double tap only ever likes: when already liked it shows a floating heart for signed-in
     * users and never unlikes.
     */
    public void onTapLike(float x, float y) {
        if (!liked) {
            doLike(1);
        } else {
            if (UserManager.checkSessionValid()) {
                showFloatingLike(x, y);
            }
        }
    }

    private void updateLikeCountText(int numLikes) {
        if (likeCountText == null) {
            return;
        }
        // Zero shows the generic label; other counts are formatted by UgcUtils, and a formatting
        // failure leaves the old text.
        if (numLikes == 0) {
            likeCountText.setText(com.calbenor.base.R.string.user_like);
        } else {
            try {
                likeCountText.setText(UgcUtils.getStringById(numLikes));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void playLikeIconAnimation() {
        try {
            likeIcon.setVisibility(View.VISIBLE);
            // Both axes scale through 1, 1.5, 1 and 1.2 over 500 ms.
            ObjectAnimator animationX = ObjectAnimator.ofFloat(likeIcon, "scaleX", new float[]{1, 1.5f, 1, 1.2f});
            ObjectAnimator animationY = ObjectAnimator.ofFloat(likeIcon, "scaleY", new float[]{1, 1.5f, 1, 1.2f});
            AnimatorSet animatorSet = new AnimatorSet();

            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            animatorSet.setInterpolator(interpolator);
            animatorSet.play(animationX).with(animationY);
            animatorSet.setDuration(500);

            // The icon is hidden 1000 ms after the start, independent of the animation's end.
            AppHolder.postDelayed(this::hideLikeIcon, 1000);
            animatorSet.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLikeIcon() {
        likeIcon.setVisibility(View.GONE);
    }

    private void showFloatingLike(float tapX, float tapY) {
        ImageView icon = new ImageView(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);

        // With 15 dp = 45 px, a tap at x 100 gives 145; in RTL on a 1080 px screen this becomes
        // 935, because the start margin is then measured from the right.
        int xInt = (int) tapX + sideMarginPx;
        // Mirror the horizontal position for right-to-left layouts
        if (ActivityUtils.isRtl()) {
            xInt = ActivityUtils.getScreenWidth(activity) - xInt;
        }

        params.setMarginStart(xInt);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        // With 60 dp = 180 px, a tap at y 500 puts the heart's top at 320.
        int yInt = (int) tapY - likeIconOffset;

        params.topMargin = yInt;
        icon.setLayoutParams(params);
        icon.setImageResource(R.drawable.ugc_icon_like_big);
        icon.clearAnimation();
        container.addView(icon);

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.ugc_like_anim);
        // Removal waits twice the animation duration, so the heart is gone only after its
        // animation has finished.
        AppHolder.postDelayed(() -> removeFloatingLike(icon), 2 * anim.getDuration());
        icon.startAnimation(anim);
    }

    private void removeFloatingLike(ImageView icon) {
        icon.clearAnimation();
        container.removeView(icon);
    }


    @Override
    public void onClick(View v) {
        doLike(2);
    }

    private void doLike(@Type int type) {
        // Bails out, in order, when offline, when no video is bound or when LikeManager still has
        // a request running for this id.
        if (!NetworkUtil.isAvailable()) {
            ToastUtils.showShortToast(activity, com.calbenor.base.R.string.g_network_error);
            return;
        }
        final MGVideoInfo vi = this.videoInfo;
        if (vi == null) {
            DebugLog.debug("LIKE-TAG", "video info is null");
            return;
        }
        if (LikeManager.getInstance().isProcessing(vi.getId())) {
            DebugLog.debug("LIKE-TAG", "Like operation is processing, vid:" + vi.getId());
            return;
        }

        final Entity entityToLike = entity;
        // The callback reads the videoInfo field at result time rather than vi, so the UI is
        // updated only if a video with the same id (case-insensitive) is still bound; the event
        // carries the entity captured at tap time.
        LikeManager.LikeListener likeListener = new LikeManager.LikeListener() {

            @Override
            public void onLikeChange(String vid, boolean liked, int newLikeCount, boolean isCurrent) {
                if (liked) {
                    reportLikeAnalytics(type, videoInfo);
                    SharedPrefsUtils.putBoolean("key_user_like", true);
                } else {
                    VideoDetailStatistics.clickUnlikePlay(videoInfo);
                }
                if (videoInfo != null && videoInfo.getId() != null && videoInfo.getId().equalsIgnoreCase(vid)) {
                    updateLikeState(liked, newLikeCount);
                }
                if (isCurrent) {
                    EventBus.getDefault().post(new UGCVideoLikeEvent(entityToLike, liked));
                }
            }

            @Override
            public String getVideoId() {
                return vi.getId();
            }
        };

        // Snapshot taken before login so performLike toggles relative to the state at tap time.
        final boolean currentLiked = this.liked;
        final int currentLikeCount = this.likeCount;

        LoginHelper.loginWithResource(activity, R.drawable.login_for_like, com.calbenor.base.R.string.login_for_likevideo, justLoggedIn -> performLike(vi, currentLiked, currentLikeCount, likeListener, justLoggedIn));
    }

    /**
     * Updates the UI before the request: not liked with 10 likes becomes liked with 11, liked with
     * 10 becomes unliked with 9. It also writes the new state into vi, so rebinding the same
     * object shows it; only a like reports an interaction.
     */
    private void performLike(MGVideoInfo vi, boolean currentLiked, int currentLikeCount, LikeManager.LikeListener likeListener, boolean justLoggedIn) {
        DebugLog.debug("LIKE-TAG", "runGuestLoginAction " + vi.getId());
        if (!currentLiked) {
            playLikeIconAnimation();
            currentLikeCount++;
            updateLikeState(true, currentLikeCount);
            LikeManager.getInstance().like(vi.getId(), likeListener);
            vi.setLiked(true);
            vi.setLikeCount(currentLikeCount);
            InteractionManager.getInstance().onInteraction(2);
        } else {
            currentLikeCount--;
            updateLikeState(false, currentLikeCount);
            LikeManager.getInstance().unlike(vi.getId(), likeListener);
            vi.setLiked(false);
            vi.setLikeCount(currentLikeCount);
        }
    }

    /**
     * Unknown trigger types log nothing.
     */
    private void reportLikeAnalytics(@Type int type, MGVideoInfo vi) {
        switch (type) {
            case 1:
                VideoDetailStatistics.doubleTapLike(vi);
                break;
            case 2:
                VideoDetailStatistics.clickLikePlay(vi);
                break;
            default:
                break;
        }
    }


    /**
     * Like trigger: 1 = double tap, 2 = click on the like icon.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }
}
