/*
 * Launch screen. When the activity is not its task's root and was started by a launcher MAIN
 * intent, it finishes at once. Otherwise it looks up banner position 4. If that banner's cover is
 * already cached on disk, it shows a special splash with a countdown, a clickable banner and a
 * skip button. If not, it starts preloading the cover and goes straight to the main screen. Every
 * path that opens the main screen goes through openMainAndFinish.
 */
package com.calbenor.android.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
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
import com.calbenor.android.base.common.BaseActivity;
import com.calbenor.android.base.router.Router;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.ui.ugc.feed.LaunchPerfTracker;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.uri.IUriMather;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.cache.ImageDiskCache;
import com.calbenor.base.util.image.ImageLoader;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.util.Locale;

public class SplashActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setFullScreen();
        super.onCreate(savedInstanceState);
        LaunchPerfTracker.getInstance().markFirstFrame();
        // A non-root instance started from the launcher means the task already holds other
        // activities, so this one closes without opening main again.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        // 4 is the banner position id, and it is also logged as bannerpos_id.
        final BannerPos.Banner banner = BannerPosModel.getInstance().getBanner(4);
        boolean isShowSpecialSplash = false;
        if (banner != null) {
            File file = ImageDiskCache.getCachedFile(SplashActivity.this, banner.getCoverUrl());
            // An empty cached file counts as no cache, which leads to a preload instead of the
            // special splash.
            if (file != null && file.length() > 0) {
                //有缓存
                isShowSpecialSplash = true;
            } else {
                // 没有缓存,预加载
                ImageLoader.loadWithCallback(
                        banner.getCoverUrl(),
                        new RequestListener() {
                            @Override
                            public boolean onResourceReady(Object resource, Object model,
                                                           Target target,
                                                           DataSource dataSource,
                                                           boolean isFirstResource) {

                                // The preload listener only logs success. Returning false in
                                // either callback leaves Glide's normal handling of the result in
                                // place.
                                return logPreloadSuccess((Bitmap) resource, model, target, dataSource, isFirstResource);
                            }

                            public boolean logPreloadSuccess(Bitmap resource, Object model,
                                                             Target<Bitmap> target,
                                                             DataSource dataSource, boolean isFirstResource) {

                                DebugLog.debug("SplashActivity#preload success");
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                        Target target,
                                                        boolean isFirstResource) {
                                return false;
                            }
                        });
            }
        }
        // 展示特殊闪屏页面
        if (isShowSpecialSplash) {
            showSpecialSplash(banner);
        } else {
            // Without a cached cover, the plain layout is set and main is opened right away, so
            // the preload only benefits a later launch.
            setContentView(R.layout.activity_splash);
            openMainAndFinish();
        }

        LogDispatcher.logPageView("welcome");
    }

    private void showSpecialSplash(final BannerPos.Banner banner) {

        setContentView(R.layout.activity_special_splash);

        final TextView skipTv = (TextView) findViewById(R.id.skip);
        skipTv.setBackground(DrawableUtil.createRoundDrawable
                (getResources().getColor(com.calbenor.base.R.color.black_50_p), ActivityUtils.dpToPx(28f, this)));

        final ImageView splashIv = (ImageView) findViewById(R.id.iv_splash);
        /**
         * 倒计跳转
         */
        final CountDownTimer timer = new CountDownTimer(3020L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                skipTv.setVisibility(View.VISIBLE);
                // Seconds left are clamped to 1..3. Example: 3020 gives 3, 2020 gives 2, and a
                // value under 1000 gives 0, which is shown as 1.
                int time = (int) millisUntilFinished / 1000;
                int finalTime;
                if (time >= 3) {
                    finalTime = 3;
                } else if (time == 0) {
                    finalTime = 1;
                } else {
                    finalTime = time;
                }
                // Produces the skip string, a space, then the number.
                skipTv.setText(String.format(Locale.ENGLISH,"%s%s%d",
                        getString(com.calbenor.base.R.string.skip), " ", finalTime));
                DebugLog.debug("mill" + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                openMainAndFinish();
            }
        };

        Glide.with(SplashActivity.this).asBitmap()
                .load(banner.getCoverUrl())
                .listener(
                        new RequestListener() {

                            @Override
                            public boolean onResourceReady(Object resource, Object model,
                                                           Target target,
                                                           DataSource dataSource,
                                                           boolean isFirstResource) {

                                return onCoverReady((Bitmap) resource, model, target, dataSource, isFirstResource);
                            }


                            public boolean onCoverReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                        DataSource dataSource, boolean isFirstResource) {
                                // The countdown and the exposure log start only once the cover
                                // bitmap has been delivered.
                                timer.start();
                                ExposureLogInfo exposureLogInfo = new ExposureLogInfo();
                                exposureLogInfo.setContentType("hashtag");
                                exposureLogInfo.setModule("operation");
                                exposureLogInfo.setPage("welcome");
                                exposureLogInfo.addParam("banner_id", String.valueOf(banner.getId()));
                                exposureLogInfo.addParam("bannerpos_id", String.valueOf(4));
                                LogDispatcher.logExposure(exposureLogInfo);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                        Target target,
                                                        boolean isFirstResource) {
                                return false;
                            }
                        })
                .into(splashIv);

        // Both handlers capture the same timer so either one can cancel it.
        splashIv.setOnClickListener((view) -> onBannerClick(timer, banner, view));
        findViewById(R.id.skip).setOnClickListener((view) -> onSkipClick(timer, view));
    }

    private void onBannerClick(CountDownTimer timer, BannerPos.Banner banner, View v) {
        String url = banner.getJumpUrl();
        // Main is opened and the splash finished before the banner target is routed, so the target
        // screen is started after main.
        openMainAndFinish();
        // Cancelling stops onFinish from calling openMainAndFinish a second time.
        timer.cancel();
        // An empty jump URL makes the banner click act like skip, with no click log and no
        // routing.
        if (!TextUtils.isEmpty(url)) {
            ClickLogInfo clickLogInfo = new ClickLogInfo();
            clickLogInfo.setArea("operation");
            clickLogInfo.setPage("welcome");
            clickLogInfo.setElement("hashtag");
            clickLogInfo.addParam("banner_id", String.valueOf(banner.getId()));
            clickLogInfo.addParam("bannerpos_id", String.valueOf(4));
            LogDispatcher.logClick(clickLogInfo);
            BaseLogInfo info = new BaseLogInfo();
            info.setModule("operation");
            info.addParam("bannerpos_id", String.valueOf(4));
            info.addParam("banner_id", String.valueOf(banner.getId()));
            Bundle extras = new Bundle();
            // The target screen receives the banner ids under the "log_info" extra.
            extras.putParcelable("log_info", info);
            Uri uri = Uri.parse(url);
            // Music URIs also record "bgm_activity" as the source page for music logging.
            if (IUriMather.VAKA_MUSIC.match(uri)) {
                MusicLogInfo.setFromPage("bgm_activity");
            }
            Router.routeUri(AppHolder.getContext(), uri, extras);
        }
    }

    /**
     * 页面展示结束
     */
    private void onSkipClick(CountDownTimer timer, View v) {
        // Cancelled first so the timer's onFinish cannot open main again after this call.
        timer.cancel();
        openMainAndFinish();
    }

    @Override
    public void onBackPressed() {
        //splash 不允许返回
    }

    /**
     * Opens main, clears AppHolder's foreground flag, ends the page view log and then finishes the
     * splash.
     */
    private void openMainAndFinish() {
        Navigation.openMain(this);
        AppHolder.setForeground(false);
        LogDispatcher.logPageEnd(new PvLogInfo());
        finish();
    }
}
