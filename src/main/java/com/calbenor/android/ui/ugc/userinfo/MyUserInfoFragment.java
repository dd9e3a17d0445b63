/*
 * Own-profile variant of the user info fragment: it always targets the current user, swaps the
 * back buttons for a settings button, adjusts the avatar and divider margins, and shows an
 * operations banner from banner position 3. It observes the shared banner model from
 * onActivityCreated until onDestroy. Each notification reloads the banner image, and only a
 * successful load marks the banner exposed, switches the background masks and logs an exposure.
 * onPageShow repeats that exposure log on later page shows, and a banner tap logs a click and
 * routes the jump URL with log info attached.
 */
package com.calbenor.android.ui.ugc.userinfo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.android.record.analytics.MusicLogInfo;
import com.ali.android.record.bean.activity.BannerPos;
import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.banner.BannerPosModel;
import com.calbenor.android.base.router.Router;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.ui.widgets.RedPointImageView;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.uri.IUriMather;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * 我的个人空间  除了比别人的个人空间多了一些控件
 * <p>
 * 其他逻辑一样
 */
public class MyUserInfoFragment extends UserInfoFragment implements Observer {
    public static final String TAG = "MyUserInfoFragment";
    // 对比别人的个人空间多的控件
    private Activity mActivity;
    private ImageView mIvBackTop;//标题栏
    private ImageView mIvBack;//返回按钮
    private RedPointImageView mIvSettings;//设置按钮
    private View mViewDivider;// 标题栏分割线
    private ImageView mIvUserAvatar;
    private TextView mTvNickName;


    private ImageView mIvBanner; // banner
    private View mMask1;
    private View mMask2;
    /**
     * Id of the banner that last loaded successfully; onPageShow uses it for the repeated
     * exposure.
     */
    private int mBannerId;
    /**
     * Set once a banner image has loaded, and this class never clears it afterwards.
     */
    private boolean mBannerHasShow; // banner是否已经曝光


    public static MyUserInfoFragment newInstance() {
        Bundle arguments = new Bundle();
        arguments.putString("user_id", UserManager.getCurrentUid());
        arguments.putString("refer", "UGCMe");
        MyUserInfoFragment fragment = new MyUserInfoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments are rebuilt before super.onCreate so the parent always reads the current user
        // id and the UGCMe refer, including after recreation from saved state.
        Bundle arguments = new Bundle();
        arguments.putString("user_id", UserManager.getCurrentUid());
        arguments.putString("refer", "UGCMe");
        setArguments(arguments);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 设置我的个人空间独有的一些样式
        mActivity = getActivity();
        // Views are looked up through the activity, so these ids must exist somewhere in the host
        // activity's view hierarchy.
        mIvBackTop = mActivity.findViewById(R.id.iv_user_back_top);
        mIvBack = mActivity.findViewById(R.id.iv_user_back);
        mIvSettings = mActivity.findViewById(R.id.iv_settings);
        mViewDivider = mActivity.findViewById(com.ali.android.R.id.view_divider);
        mTvNickName = mActivity.findViewById(R.id.tv_user_nickname);
        mIvUserAvatar = mActivity.findViewById(R.id.iv_user_avatar);

        // The casts assume all three views sit in a RelativeLayout; the nickname params are
        // reapplied unchanged.
        RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) mViewDivider.getLayoutParams();
        RelativeLayout.LayoutParams nickNameParams = (RelativeLayout.LayoutParams) mTvNickName.getLayoutParams();
        RelativeLayout.LayoutParams avatarLayoutParams = (RelativeLayout.LayoutParams) mIvUserAvatar.getLayoutParams();
        mIvBack.setVisibility(View.GONE);
        mIvSettings.setVisibility(View.VISIBLE);
        mIvBackTop.setVisibility(View.GONE);
        avatarLayoutParams.topMargin = ScreenUtils.dpToPx(10.0F);
        dividerParams.topMargin = ScreenUtils.dpToPx(15.0F);
        mIvUserAvatar.setLayoutParams(avatarLayoutParams);
        mViewDivider.setLayoutParams(dividerParams);
        mTvNickName.setLayoutParams(nickNameParams);

        mIvBanner = mActivity.findViewById(R.id.iv_banner);
        mMask1 = mActivity.findViewById(R.id.background_mask1);
        mMask2
                = mActivity.findViewById(R.id.background_mask2);

        // Registered after the banner views are found, because update returns early while
        // mIvBanner is null.
        BannerPosModel.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the shared banner model stops calling into a destroyed fragment.
        BannerPosModel.getInstance().removeObserver(this);
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        // Once a banner has loaded, each later page show logs the same exposure again.
        if (mBannerHasShow) {
            ExposureLogInfo exposureLogInfo = new ExposureLogInfo();
            exposureLogInfo.setExposureItem("hashtag");
            exposureLogInfo.setExposureTag("operation");
            exposureLogInfo.setExposurePage("myspace");
            exposureLogInfo.putExposureParam("banner_id", String.valueOf(mBannerId));
            exposureLogInfo.putExposureParam("bannerpos_id", String.valueOf(3));
            LogDispatcher.logExposure(exposureLogInfo);

        }
    }

    @Override
    public void update(Observable observable, Object obj) {
        // Ignores notifications while the fragment isn't alive, or before onActivityCreated has
        // found the banner view.
        if (!ActivityUtils.isAlive(this) || mIvBanner == null) {
            return;
        }
        // Reads position 3 no matter which change triggered the notification; the same 3 is
        // reported as bannerpos_id in every banner log.
        final BannerPos.Banner banner = BannerPosModel.getInstance().getBanner(3);
        if (banner == null) {
            mIvBanner.setVisibility(View.GONE);
            return;
        }
        mIvBanner.setVisibility(View.VISIBLE);
        // Glide is tied to the fragment's lifecycle; the listener logs exposure only on success,
        // and returning false lets Glide still place the bitmap.
        Glide.with(this).asBitmap().listener(new RequestListener<Bitmap>() {

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
                                           boolean isFirstResource) {
                return onBannerLoaded(resource, model, target, dataSource, isFirstResource);
            }

            private boolean onBannerLoaded(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
                                           boolean isFirstResource) {
                // The masks change only once the image is ready, so a failed load leaves them as
                // they were.
                mMask1.setVisibility(View.VISIBLE);
                mMask2.setVisibility(View.GONE);

                mBannerId = banner.getId();
                mBannerHasShow = true;
                ExposureLogInfo exposureLogInfo = new ExposureLogInfo();
                exposureLogInfo.setExposureItem("hashtag");
                exposureLogInfo.setExposureTag("operation");
                exposureLogInfo.setExposurePage("myspace");
                exposureLogInfo.putExposureParam("banner_id", String.valueOf(banner.getId()));
                exposureLogInfo.putExposureParam("bannerpos_id", String.valueOf(3));
                LogDispatcher.logExposure(exposureLogInfo);
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target,
                                        boolean isFirstResource) {
                return false;
            }
        }).load(banner.getCoverUrl()).into(mIvBanner);
        // Each update sets a new listener that captures that update's banner, so taps use the
        // latest banner.
        mIvBanner.setOnClickListener(v -> {
            String jmpUrl = banner.getJumpUrl();
            // With an empty jump URL the tap does nothing, not even logging.
            if (!TextUtils.isEmpty(jmpUrl)) {
                ClickLogInfo clickLogInfo = new ClickLogInfo();
                clickLogInfo.setClickPage("myspace");
                clickLogInfo.setClickItem("hashtag");
                clickLogInfo.setClickTag("operation");
                clickLogInfo.putClickParam("banner_id", String.valueOf(banner.getId()));
                clickLogInfo.putClickParam("bannerpos_id", String.valueOf(3));
                LogDispatcher.logClick(clickLogInfo);

                BaseLogInfo logInfo = new BaseLogInfo();
                logInfo.setTag("operation");
                logInfo.putParam("bannerpos_id", String.valueOf(3));
                logInfo.putParam("banner_id", String.valueOf(banner.getId()));

                Bundle extras = new Bundle();
                // The banner and position ids go along under log_info for the routed destination.
                extras.putParcelable("log_info", logInfo);

                // Music URIs also set the music log source before routing.
                Uri uri = Uri.parse(jmpUrl);
                // 来自activity的音乐打点
                if (IUriMather.VAKA_MUSIC.match(uri)) {
                    MusicLogInfo.setSource("bgm_activity");
                }

                // Routes with the application context rather than the activity.
                Router.routeUri(AppHolder.getContext(), uri, extras);
            }
        });

    }
}
