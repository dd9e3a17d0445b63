/*
 * Binds one User into the header of a user detail screen: nickname, ID, counts, biography, gender,
 * hometown, two follow buttons, two count tabs, a circular avatar and a blurred copy behind it.
 * initView looks up every view under rootView and wires the click and scroll listeners. render
 * fills those views and can run again for a newer User. Taps go through onClick to the
 * UserDetailPresenter held in presenter, or to Navigation and RedPointImpl for settings. Scrolling
 * fades in a top bar and, while not following, the top follow button. CurrentUserUtils checks on
 * currentUid or the user pick the intro hint, hide the bottom follow button, choose the avatar tap
 * action and decide whether UserManager is updated.
 */
package com.calbenor.android.ui.ugc.userinfo.userdetail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.base.arch.BaseView;
import com.calbenor.android.base.util.StringUtils;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.core.redpoint.RedPointImpl;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.android.ui.widgets.FollowView;
import com.calbenor.android.ui.widgets.RedPointImageView;
import com.calbenor.android.ui.widgets.ScrollableLayout;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.ImageBlurUtil;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.cache.ImageDiskCache;
import com.calbenor.base.util.image.ImageLoader;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.widget.TabIndicatorInstaller;

import java.util.Locale;

/**
 * Header of the user detail screen: it binds one User into views found under the rootView passed
 * in. initView must run before render or any other method, because every view field is assigned
 * there.
 */
public class UserDetailHeader extends BaseView<User> implements View.OnClickListener {
    /**
     * Tag passed to DebugLog by the scroll listener.
     */
    private static final String LOG_TAG = "c";
    private ViewGroup rootView;
    /**
     * Uid given at construction. It picks the intro hint and bottom follow visibility through
     * CurrentUserUtils and is passed to both follow views.
     */
    private String currentUid;
    private View headerView;
    private ImageView backTopIcon;
    private TextView nicknameTop;
    private FollowView followViewTop;
    private ImageView backIcon;
    private TextView nickname;
    private TextView userIdView;
    private RedPointImageView settingsRedPoint;
    private ScrollableLayout scrollLayout;
    private ImageView blurAvatarView;
    private ImageView avatarView;
    private View bannerLayout;

    private FollowView followViewBottom;

    private TextView followingNum;
    private TextView followerNum;
    private TextView likesNum;
    private View followingLayout;
    private View followerLayout;

    private ImageView genderIcon;
    private TextView positionView;
    private TextView tvAwesome;
    private TabLayout tabLayout;
    private View dividerTop;
    private View viewPagerDivider;
    private ViewPager viewPager;
    /**
     * Given to both follow views with every follow state, next to the fixed label "userinfo".
     */
    private String fromPage;

    /**
     * Only stores references. No view is touched until initView runs.
     */
    public UserDetailHeader(Activity activity, ViewGroup rootView, String currentUid, String fromPage) {
        super(activity);
        this.rootView = rootView;
        this.currentUid = currentUid;
        this.fromPage = fromPage;
    }

    @Override
    public void initView() {
        // Every lookup below must find its id inside rootView. A null here fails at its first use
        // further down this method.
        headerView = rootView.findViewById(com.alibaba.vaka.video.R.id.fl_header_view);
        backTopIcon = rootView.findViewById(com.alibaba.vaka.video.R.id.iv_user_back_top);
        nicknameTop = rootView.findViewById(com.alibaba.vaka.video.R.id.tv_user_nickname_top);
        followViewTop = rootView.findViewById(com.alibaba.vaka.video.R.id.follow_view_top);
        backIcon = rootView.findViewById(com.alibaba.vaka.video.R.id.iv_user_back);
        nickname = rootView.findViewById(com.alibaba.vaka.video.R.id.tv_user_nickname);
        userIdView = rootView.findViewById(com.alibaba.vaka.video.R.id.tv_user_id);
        settingsRedPoint = rootView.findViewById(com.alibaba.vaka.video.R.id.iv_settings);
        scrollLayout = rootView.findViewById(com.alibaba.vaka.video.R.id.sl_root);
        blurAvatarView = rootView.findViewById(com.alibaba.vaka.video.R.id.iv_blur_avatar);
        avatarView = rootView.findViewById(com.alibaba.vaka.video.R.id.iv_user_avatar);
        bannerLayout = rootView.findViewById(com.alibaba.vaka.video.R.id.fl_user_banner);
        followingLayout = rootView.findViewById(com.alibaba.vaka.video.R.id.ll_following);
        followerLayout = rootView.findViewById(com.alibaba.vaka.video.R.id.ll_follower);
        followingNum = rootView.findViewById(com.alibaba.vaka.video.R.id.tv_following_num);
        followerNum = rootView.findViewById(com.alibaba.vaka.video.R.id.tv_follower_num);
        likesNum = rootView.findViewById(com.alibaba.vaka.video.R.id.tv_likes_num);
        genderIcon = rootView.findViewById(com.alibaba.vaka.video.R.id.iv_user_gender);
        positionView = rootView.findViewById(com.alibaba.vaka.video.R.id.tv_user_position);
        tvAwesome = rootView.findViewById(com.alibaba.vaka.video.R.id.tv_user_awosome);
        viewPager = rootView.findViewById(com.alibaba.vaka.video.R.id.sl_vp);
        tabLayout = rootView.findViewById(com.alibaba.vaka.video.R.id.sl_tabs);
        dividerTop = rootView.findViewById(com.ali.android.R.id.view_divider);
        followViewBottom = rootView.findViewById(com.alibaba.vaka.video.R.id.follow_view);
        viewPagerDivider = rootView.findViewById(com.alibaba.vaka.video.R.id.view_vp_divider);
        // Background
        positionView.setBackground(DrawableUtil.createRoundRectDrawable(activity.getResources().
                getColor(com.calbenor.base.R.color.white_20_p), ScreenUtils.dpToPx(8.0F)));
        userIdView.setBackground(DrawableUtil.createRoundRectDrawable(activity.getResources().
                getColor(com.calbenor.base.R.color.white_20_p), ScreenUtils.dpToPx(8.0F)));
        // Both setup calls dereference the fields assigned above, so they must stay after the
        // lookups.
        setupFollowViews();
        setupListeners();

        // This header shows both back icons and hides the settings icon. onClick still handles
        // iv_settings.
        backIcon.setVisibility(View.VISIBLE);
        settingsRedPoint.setVisibility(View.GONE);
        backTopIcon.setVisibility(View.VISIBLE);

        // Adjust top margins and keep the nickname left of the back icon.
        RelativeLayout.LayoutParams dividerLayoutParams = (RelativeLayout.LayoutParams) dividerTop.getLayoutParams();
        RelativeLayout.LayoutParams nickNameLayoutParams = (RelativeLayout.LayoutParams) nickname.getLayoutParams();

        RelativeLayout.LayoutParams avatarLayoutParams = (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
        // The margins are written into the existing params objects. The setLayoutParams calls
        // below apply them to the views.
        avatarLayoutParams.topMargin = ScreenUtils.dpToPx(27.0F);
        dividerLayoutParams.topMargin = ScreenUtils.dpToPx(25.0F);
        nickNameLayoutParams.addRule(RelativeLayout.LEFT_OF, com.alibaba.vaka.video.R.id.iv_user_back);

        avatarView.setLayoutParams(avatarLayoutParams);
        dividerTop.setLayoutParams(dividerLayoutParams);
        nickname.setLayoutParams(nickNameLayoutParams);
    }

    @Override
    public void render(final User user) {
        // A null user leaves every view as it was.
        if (user == null) return;
        nickname.setText(user.getNickname());
        nicknameTop.setText(user.getNickname());

        // A uid of 123 is shown as "ID:123".
        userIdView.setText("ID:" + user.getUid());

        // getFollowNum feeds the following count and getFollowedNum the follower count, both
        // formatted by StringUtils.formatCount.
        followingNum.setText(StringUtils.formatCount(user.getFollowNum()));
        followerNum.setText(StringUtils.formatCount(user.getFollowedNum()));
        likesNum.setText(StringUtils.formatCount(user.getLikedNum()));

        // The hint depends on currentUid, not on the rendered user's uid.
        final int introRes = CurrentUserUtils.isCurrentUserId(currentUid)
                ? com.calbenor.base.R.string.user_info_self_intro : com.calbenor.base.R.string.user_info_other_intro;
        tvAwesome.setHint(introRes);
        // An empty biography leaves the text unchanged, so the hint shows only while no biography
        // has been set.
        if (!TextUtils.isEmpty(user.getBiography())) {
            tvAwesome.setText(user.getBiography());
        }

        bindGender(user);
        bindHometown(user);
        bindFollowState(user);
        bindTabs(user);
        // Runs after all views are bound, so UserManager is updated only once binding has
        // finished.
        syncUser(user);

        // With a disk-cached bitmap, loadAvatar runs at once. Otherwise the default avatar shows
        // while Glide preloads the URL, and one of the two listener callbacks calls loadAvatar.
        Bitmap avatar = ImageDiskCache.loadBitmap(avatarView.getContext(), user.getAvatarUrl());
        if (avatar != null) {
            loadAvatar(user.getAvatarUrl(), avatar);
        } else {
            avatarView.setImageResource(com.alibaba.vaka.video.R.drawable.ugc_user_default_avatar);
            Glide.with(avatarView)
                    .asBitmap().apply(RequestOptions.priorityOf(Priority.IMMEDIATE))
                    .load(user.getAvatarUrl())
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            try {
                                Bitmap avatar = BitmapFactory.decodeResource(activity.getResources(),
                                        com.alibaba.vaka.video.R.drawable.ugc_user_default_avatar);
                                loadAvatar(user.getAvatarUrl(), avatar);
                            } catch (Throwable e) {}
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final Bitmap resource, Object model, final Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            loadAvatar(user.getAvatarUrl(), resource);
                            return true;
                        }
                    }).preload();
        }

        // Set on every render, so the listener always holds the latest User.
        avatarView.setOnClickListener((view) -> onAvatarClick(user, view));
    }

    /**
     * Compares the rendered user's uid, not currentUid. Own avatar opens editing; any other opens
     * a preview that gets avatarView as its source view.
     */
    private void onAvatarClick(User user, View view) {
        if (CurrentUserUtils.isCurrentUserId(user.getUid())) {
            ((UserDetailPresenter) this.presenter).onClickEdit();
        } else {
            Navigation.openPicturePreview(this.activity, user.getAvatarUrl(), this.avatarView);
        }
    }

    /**
     * avatarView gets a fresh circle-cropped Glide load of the URL, so the bitmap argument is used
     * only for the blurred backdrop.
     */
    private void loadAvatar(final String avatarUrl, Bitmap avatar) {
        try {
            Glide.with(avatarView)
                    .asBitmap().transition(ImageLoader.defaultOptions())
                    .apply(new RequestOptions().circleCrop().priority(Priority.IMMEDIATE)
                            .placeholder(com.alibaba.vaka.video.R.drawable.ugc_user_default_avatar))
                    .load(avatarUrl).into(avatarView);
            // The blur result replaces whatever blurAvatarView showed before.
            blurAvatarView.setImageBitmap(ImageBlurUtil.blur(avatar, 7, false));
        } catch (Throwable e1) {
        }
    }

    /**
     * isMale is checked first. If neither flag is set the icon is hidden.
     */
    private void bindGender(User user) {
        if (user.isMale()) {
            genderIcon.setVisibility(View.VISIBLE);
            genderIcon.setImageResource(com.alibaba.vaka.video.R.drawable.userinfo_gender_male);
        } else if (user.isFemale()) {
            genderIcon.setVisibility(View.VISIBLE);
            genderIcon.setImageResource(com.alibaba.vaka.video.R.drawable.userinfo_gender_female);
        } else {
            genderIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The string is shown as text in the rounded label. Null or empty hides the label.
     */
    private void bindHometown(User user) {
        String hometownUrl = user.getHomeTownStr();
        if (TextUtils.isEmpty(hometownUrl)) {
            positionView.setVisibility(View.GONE);
        } else {
            positionView.setText(hometownUrl);
            positionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both buttons get the same state. When not following, the top button is made transparent, and
     * the scroll listener later fades it in.
     */
    private void bindFollowState(User user) {
        followViewBottom.setFollowState(currentUid, user.isFollowing(), "userinfo", fromPage);
        followViewTop.setFollowState(currentUid, user.isFollowing(), "userinfo", fromPage);
        if (!user.isFollowing()) {
            followViewTop.setAlpha(0f);
        }
    }

    /**
     * Existing tabs are removed first, so a repeat render does not add duplicates.
     */
    private void bindTabs(User user) {
        if (user == null) return;
        tabLayout.removeAllTabs();

        // Index 0 is the video count and index 1 the like count. Each pairs with the drawable at
        // the same index.
        String[] tags = {
                StringUtils.formatCount(user.getVideoNum()),
                StringUtils.formatCount(user.getLikeNum())
        };
        int[] drawables = new int[] {
                com.alibaba.vaka.video.R.drawable.userinfo_tab_video_selector,
                com.alibaba.vaka.video.R.drawable.userinfo_tab_like_selector
        };

        // The bound 2 must match the length of tags and drawables, or indexing fails.
        for (int i = 0; i < 2; i++) {
            // Inflated with no parent, so any layout params on the item's root are dropped and
            // TabLayout supplies its own.
            View item = LayoutInflater.from(activity).inflate(com.alibaba.vaka.video.R.layout.tab_item_user_info, null);
            TextView tvTab = item.findViewById(com.alibaba.vaka.video.R.id.tv_tab);
            tvTab.setText(tags[i]);
            ImageView ivTab = item.findViewById(com.alibaba.vaka.video.R.id.iv_tab);
            ivTab.setImageResource(drawables[i]);

            TabLayout.Tab tab = tabLayout.newTab().setCustomView(item);
            tabLayout.addTab(tab);
        }

        // Runs on every bindTabs call with a 7dp value, after the tabs exist.
        new TabIndicatorInstaller().install(tabLayout, ScreenUtils.dpToPx(7.0F));
    }

    /**
     * Reads the "me_setting" red point, the same key that onClick clears for settings.
     */
    public void refreshRedPoint() {
        boolean showRedPoint = RedPointImpl.getInstance().isRedPointShown("me_setting");
        settingsRedPoint.setShowRedPoint(showRedPoint);
    }

    /**
     * The offset is the tab_height dimension in pixels, truncated to int by the cast.
     */
    public void updateScrollOffset() {
        int tabHeight = (int) activity.getResources().getDimension(com.ali.android.R.dimen.tab_height);
        scrollLayout.setOffset(tabHeight);
    }

    @Override
    public void onClick(View v) {
        // Only ids registered in setupListeners reach here. Unknown ids fall through with no
        // action.
        switch (v.getId()) {
            // Both back icons log an "exit" click at position "top" before the presenter handles
            // going back.
            case com.alibaba.vaka.video.R.id.iv_user_back_top:
            case com.alibaba.vaka.video.R.id.iv_user_back:
                ClickLogInfo clickLogInfo = new ClickLogInfo();
                clickLogInfo.setPosition("top");
                clickLogInfo.setAction("exit");
                LogDispatcher.dispatch(clickLogInfo);
                ((UserDetailPresenter) presenter).onClickBack();
                break;

            // Tapping any of these profile fields asks the presenter to open editing.
            case com.alibaba.vaka.video.R.id.tv_user_nickname:
            case com.alibaba.vaka.video.R.id.iv_user_gender:
            case com.alibaba.vaka.video.R.id.tv_user_id:
            case com.alibaba.vaka.video.R.id.tv_user_position:
            case com.alibaba.vaka.video.R.id.tv_user_awosome:
                ((UserDetailPresenter) presenter).onClickEdit();
                break;

            case com.alibaba.vaka.video.R.id.ll_following:
                ((UserDetailPresenter) presenter).onClickFollowing();
                break;

            case com.alibaba.vaka.video.R.id.ll_follower:
                ((UserDetailPresenter) presenter).onClickFollower();
                break;

            // Logs the click, opens settings, clears the red point, then refreshes it so the icon
            // updates at once.
            case com.alibaba.vaka.video.R.id.iv_settings:
                reportSettingClick("setting");
                Navigation.openSettings(activity, null);
                RedPointImpl.getInstance().setRedPoint("me_setting", false, null);
                refreshRedPoint();
                break;
        }
    }

    private void setupFollowViews() {
        // The two follow views get the distinct ids 10000 and 10001.
        followViewTop.setId(10000);
        followViewTop.setIconSize(ScreenUtils.dpToPx(24.0F));
        followViewTop.setTextSize(13);
        // The top button starts GONE. The scroll listener changes only its alpha, not its
        // visibility.
        followViewTop.setVisibility(View.GONE);
        // Both listeners only log through the presenter with position "top", using "sub" for
        // follow and "unsub" for unfollow.
        followViewTop.setOnFollowRequestListener(new FollowView.OnFollowRequetListener() {
            @Override
            public void follow(String id) {
                ((UserDetailPresenter) presenter).logClickEvent("top", "sub");
            }

            @Override
            public void unfollow(String id) {
                ((UserDetailPresenter) presenter).logClickEvent("top", "unsub");
            }
        });

        followViewBottom.setId(10001);
        // Marked always visible, unlike the top button.
        followViewBottom.setAlwaysVisible(true);
        followViewBottom.setIconSize(ScreenUtils.dpToPx(24.0F));
        followViewBottom.setTextSize(13);
        followViewBottom.setOnFollowRequestListener(new FollowView.OnFollowRequetListener() {
            @Override
            public void follow(String id) {
                ((UserDetailPresenter) presenter).logClickEvent("top", "sub");
            }

            @Override
            public void unfollow(String id) {
                ((UserDetailPresenter) presenter).logClickEvent("top", "unsub");
            }
        });

        // Viewing one's own profile, as CurrentUserUtils reports for currentUid, hides the bottom
        // follow button.
        if (CurrentUserUtils.isCurrentUserId(currentUid)) {
            followViewBottom.setVisibility(View.GONE);
        } else {
            followViewBottom.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners() {
        backTopIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        followingLayout.setOnClickListener(this);
        followerLayout.setOnClickListener(this);
        genderIcon.setOnClickListener(this);
        userIdView.setOnClickListener(this);
        positionView.setOnClickListener(this);
        tvAwesome.setOnClickListener(this);
        nickname.setOnClickListener(this);
        settingsRedPoint.setOnClickListener(this);

        // The scroll offset is set before the listener is attached.
        updateScrollOffset();
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // With currentY 150 and maxY 300 the fraction is 0.5, so the header and divider
                // are half opaque.
                float fraction = currentY * 1f / maxY;
                DebugLog.debug(LOG_TAG, String.format(Locale.ENGLISH, "currentY = %d,maxY = %d,ratio = %f", currentY, maxY, fraction));
                // Each callback makes the header and divider visible, then sets their alpha from
                // the fraction.
                headerView.setVisibility(View.VISIBLE);
                viewPagerDivider.setVisibility(View.VISIBLE);
                // The clamp keeps alpha within 0..1 when currentY goes below zero or past maxY.
                float alpha = Math.min(1f, Math.max(0f, fraction));
                headerView.setAlpha(alpha);
                viewPagerDivider.setAlpha(alpha);

                // Fade in the top follow button between 76dp and 88dp of scroll.
                int y1 = ScreenUtils.dpToPx(76.0F);
                int y2 = ScreenUtils.dpToPx(88.0F);
                float alpha2 = Math.min(1f, Math.max(0f, 1f * (currentY - y1) / (y2 - y1)));
                // While the user is followed, scrolling leaves the top button's alpha as
                // bindFollowState set it.
                if (!followViewBottom.isFollowIng()) {
                    followViewTop.setAlpha(alpha2);
                }
            }
        });
    }

    /**
     * Every settings-area click is logged at position "option", with the action name passed in.
     */
    private void reportSettingClick(String option) {
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setPosition("option");
        clickLogInfo.setAction(option);
        LogDispatcher.dispatch(clickLogInfo);
    }

    /**
     * UserManager is updated only when CurrentUserUtils recognises the rendered user as the
     * current one.
     */
    private void syncUser(User user) {
        if (CurrentUserUtils.isCurrentUser(user)) {
            UserManager.setUser(user, false);
        }
    }
}
