/*
 * A list row that shows one user from a follow list: avatar, name, ID or origin, gender icon,
 * biography, and either a follow button or a right arrow. The owner calls renderView for each
 * bound position; the scene string decides which parts show and how big the avatar is. While
 * attached to a window the row is registered on the default EventBus, and follow events for the
 * same user ID update the flag of the UGCFollow it holds.
 */
package com.calbenor.android.ui.widgets.item;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.entity.follow.UGCFollow;
import com.calbenor.android.ui.widgets.FollowView;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.common.AppConstants;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.image.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UGCFanAuthorItem extends RelativeLayout {
    /**
     * The model from the last renderView call; the EventBus handler writes its follow flag, so
     * this row and whoever passed the object see the same change.
     */
    private UGCFollow mUGCFollow;
    private ImageView mAvatarImg;
    private FollowView mFollowView;
    private TextView mNameTv;
    private TextView mIdTv;
    private int mPosition;
    /**
     * Set to 48dp in the following-list scene and 32dp otherwise; the shown code assigns the width
     * and height but does not read them.
     */
    private int mCoverWidth;
    private int mCoverHeight;
    private TextView tvDesc;
    private TextView tvFrom;
    private ImageView ivSex;
    private ImageView tvArrowRight;
    private int mCoverWidth32;
    private int mCoverWidth48;
    private LinearLayout llMiddleLayout;

    //关注， 粉丝
    private String mScene;
    private String mRefer;

    public UGCFanAuthorItem(@NonNull Context context) {
        this(context, null);
    }

    public UGCFanAuthorItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public UGCFanAuthorItem(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundResource(com.calbenor.base.R.drawable.ripple_selector);
        inflate(context, R.layout.ugc_fan_author_list_item, this);
        mAvatarImg = (ImageView) findViewById(R.id.avatar_img);
        mFollowView = (FollowView) findViewById(R.id.follow_view);
        mNameTv = (TextView) findViewById(R.id.name_tv);
        mIdTv = (TextView) findViewById(R.id.id_tv);
        tvDesc = (TextView) findViewById(R.id.tvDesc);
        tvFrom = (TextView) findViewById(R.id.tvFrom);
        ivSex = (ImageView) findViewById(R.id.ivSex);
        tvArrowRight = (ImageView) findViewById(R.id.tvArrowRight);
        mCoverWidth32 = ScreenUtils.dpToPx(32f);
        mCoverWidth48 = ScreenUtils.dpToPx(48f);
        llMiddleLayout = (LinearLayout) findViewById(R.id.llMiddleLayout);
    }

    /**
     * Binds one row. The scene string is compared with the me_following_list and me_follower_list
     * constants: the following list gets the larger avatar and may show the biography; both lists
     * hide the ID text; any other scene hides the origin text and gender icon instead. Views set
     * to GONE here are not set back to VISIBLE by a later call with another scene.
     */
    public void renderView(final UGCFollow follow, final int position, String scene, String refer) {
        mUGCFollow = follow;
        mPosition = position;
        mScene = scene;
        mRefer = refer;

        mFollowView.setPosition(position);
        if (isFromFollowing(scene)) {
            // The 48dp and 32dp sizes are computed once in the constructor, so each bind only
            // picks one of them.
            mCoverWidth = mCoverHeight = mCoverWidth48;
        } else {
            mCoverWidth = mCoverHeight = mCoverWidth32;
            tvDesc.setVisibility(GONE);
        }

        if (isFromFollowing(scene) || isFromFollower(scene)) {
            mIdTv.setVisibility(GONE);
        } else {
            tvFrom.setVisibility(GONE);
            ivSex.setVisibility(GONE);
        }

        if (follow != null) {
            mNameTv.setText(follow.mUserName == null ? "" : follow.mUserName);
            // The string resource is formatted with the user ID as its argument. A null ID shows
            // an empty string, not the formatted text.
            mIdTv.setText(follow.mUserId == null ? "" : getResources().getString(com.calbenor.base.R.string.ugc_video_ID, follow.mUserId));
            if (isFromFollowing(scene)) {
                // Only the following list resizes the avatar; other scenes keep the size from the
                // layout file.
                RelativeLayout.LayoutParams layoutParams = (LayoutParams) mAvatarImg.getLayoutParams();
                layoutParams.width = mCoverWidth48;
                layoutParams.height = mCoverWidth48;
                mAvatarImg.setLayoutParams(layoutParams);
            }
            // The middle column is anchored left of whichever control stays visible, so the name
            // and text never run under the follow button or the arrow.
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) llMiddleLayout.getLayoutParams();
            // Users not yet followed get the follow button and a hidden arrow. Users already
            // followed get the arrow, and the follow button is made INVISIBLE, so it still takes
            // up layout space.
            if (!follow.isFollowing()) {
                tvArrowRight.setVisibility(INVISIBLE);
                mFollowView.setFollowState(follow.mUserId, follow.isFollowing(), mScene, mRefer);
                layoutParams.addRule(LEFT_OF, R.id.follow_view);
            } else {
                tvArrowRight.setVisibility(VISIBLE);
                mFollowView.setVisibility(INVISIBLE);
                layoutParams.addRule(LEFT_OF, R.id.tvArrowRight);
            }

            // An empty gender or "0" hides the icon, "1" shows the male icon, and any other value
            // shows the female icon.
            if (TextUtils.isEmpty(follow.mGender) || "0".equals(follow.mGender)) {
                ivSex.setVisibility(View.GONE);
            } else {
                if ("1".equals(follow.mGender)) {
                    ivSex.setImageResource(R.drawable.author_gender_male);
                    ivSex.setVisibility(View.VISIBLE);
                } else {
                    ivSex.setImageResource(R.drawable.author_gender_female);
                    ivSex.setVisibility(View.VISIBLE);
                }
            }

            if (isFromFollowing(scene) && !TextUtils.isEmpty(follow.mBiography)) {
                tvDesc.setText(follow.mBiography);
                tvDesc.setVisibility(VISIBLE);
            } else {
                tvDesc.setVisibility(GONE);
            }

            try {
                // The avatar is cropped to a circle, with the default avatar shown while loading
                // and on failure. Any exception or OutOfMemoryError from the load is swallowed, so
                // a bad image never breaks binding.
                Glide.with(mAvatarImg).asBitmap().transition(ImageLoader.getDefaultOptions()).apply(new RequestOptions().circleCrop().placeholder(R.drawable.ugc_user_default_avatar).error(R.drawable.ugc_user_default_avatar)).load(follow.mUserAvatar).into(mAvatarImg);
            } catch (OutOfMemoryError | Exception e) {

            }
        } else {
            // With no model, the row is blanked and the follow view gets an empty ID and a
            // not-following state.
            mNameTv.setText("");
            tvFrom.setText("");
            mFollowView.setFollowState("", false, mScene, mRefer);
            mAvatarImg.setImageResource(R.drawable.ugc_user_default_avatar);
        }

        // Each bind replaces the listener. Follow taps log a "content"/"sub" click with a 1-based
        // feed position, so position 0 is logged as "1". The model's ID is preferred over the ID
        // passed in.
        mFollowView.setOnFollowRequestListener(new FollowView.OnFollowRequetListener() {
            @Override
            public void follow(String userId) {
                ClickLogInfo info = new ClickLogInfo();
                info.setModule("content");
                info.setAction("sub");
                info.addParam("avatar_id", follow == null ? userId : follow.mUserId);
                info.addParam("avatar_title", follow == null ? "" : follow.mUserName);
                info.addParam("feed_pos", (position + 1) + "");
                LogDispatcher.logClick(info);
            }

            @Override
            public void unfollow(String userId) {

            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attachment, so a detached, recycled row gets no follow events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        if (event == null || mUGCFollow == null) {
            return;
        }
        if (event.mUesrId == null) {
            return;
        }
        if (event.mUesrId.equals(mUGCFollow.mUserId)) {
            mUGCFollow.mFollowFlag = event.mFollowFlag;
        }
    }

    private boolean isFromFollowing(String scene) {
        return AppConstants.APP_SCENE.me_following_list.toString().equals(scene);
    }

    private boolean isFromFollower(String scene) {
        return AppConstants.APP_SCENE.me_follower_list.toString().equals(scene);
    }

}
