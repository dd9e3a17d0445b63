/*
 * Settings screen: onCreate loads the layout, then sets up the header and every row in initViews.
 * Each row either opens another screen through Navigation or acts on the spot, and most rows log a
 * click. The cache size is worked out on WorkThreadPool and posted back to the main thread through
 * AppHolder. There it is shown and kept in cacheSize for the cache-cleared toast. That toast is
 * built into the layout: showToast slides it in while the logout button moves by the same height,
 * and hideToastRunnable reverses both after two seconds.
 */
package com.calbenor.android.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.base.util.AnimatorHelper;
import com.calbenor.android.base.util.FeedbackUrls;
import com.calbenor.android.core.manager.DialogManager;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.ui.widgets.SwitchButton;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.StoreUtils;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.io.File;

/**
 * 系统设置页面
 */
public class SettingActivity extends BaseFragmentActivity {

    private HeaderView headerView;

    /**
     * 自动播放
     */
    private SwitchButton autoPlaySwitch;

    /**
     * toast 父容器
     */
    private View toastContainer;

    /**
     * toast 图标
     */
    private ImageView toastIcon;

    /**
     * toast 文字
     */
    private TextView toastText;
    private View cleanCacheContainer;
    private TextView cacheSizeText;
    /**
     * Last formatted size written by setCacheSize on the main thread. onCleanCacheClick reads it
     * to build the toast text.
     */
    private String cacheSize;
    private View facebookContainer;
    private View feedbackContainer;
    private View aboutUsContainer;
    private View shortcutContainer;
    private Button logoutButton;
    /**
     * Pixel height of the toast container. It is the slide distance for both the toast and the
     * logout button.
     */
    private int toastContainerHeight;
    /**
     * Kept as one instance so that showToast's removeCallbacks can cancel a hide that is already
     * queued, since a fresh method reference would not match.
     */
    private Runnable hideToastRunnable;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before initViews because the anonymous click listeners there read context.
        context = this;
        setContentView(R.layout.activity_settings);
        initHeader();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initHeader() {
        headerView = (HeaderView) findViewById(R.id.title_bar);
        headerView.setBackClickListener(this::onBackClick);
        headerView.setTitleRes(com.calbenor.base.R.string.me_page_settings);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void initViews() {
        autoPlaySwitch = (SwitchButton) findViewById(R.id.me_settings_auto_switcher);
        // A missing stored value counts as auto-play on.
        autoPlaySwitch.setChecked(RunTime.getBoolean("video_detail_auto_play", true));
        // The static listener ignores the button and writes only the new checked state to RunTime.
        autoPlaySwitch.setOnCheckedChangeListener(SettingActivity::saveAutoPlaySetting);

        toastContainer = findViewById(R.id.me_settings_toast_container);
        toastIcon = (ImageView) findViewById(R.id.me_settings_toast_icon);
        toastText = (TextView) findViewById(R.id.me_settings_toast_text);

        findViewById(R.id.me_settings_language).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Navigation.openLanguage(context);
            }
        });

        cacheSizeText = (TextView) findViewById(R.id.me_settings_clean_cache_size);
        // Asynchronous: the text stays as laid out until the background size calculation posts its
        // result.
        refreshCacheSize();
        cleanCacheContainer = findViewById(R.id.me_settings_clean_cache_container);
        cleanCacheContainer.setOnClickListener(this::onCleanCacheClick);

        View privacyContainer = findViewById(R.id.me_setting_privacy);
        privacyContainer.setOnClickListener(this::onPrivacyClick);
        // The privacy row and the logout button both follow the login state as checked once at
        // creation. The logout button is hidden again only by a confirmed logout.
        privacyContainer.setVisibility(UserManager.checkLoginValid() ? View.VISIBLE : View.GONE);

        facebookContainer = findViewById(R.id.me_settings_facebook_container);
        facebookContainer.setOnClickListener(this::onFacebookClick);

        feedbackContainer = findViewById(R.id.me_settings_feedback_container);
        feedbackContainer.setOnClickListener(SettingActivity.this::onFeedbackClick);

        aboutUsContainer = findViewById(R.id.me_settings_about_us_container);
        aboutUsContainer.setOnClickListener(this::onAboutClick);

        shortcutContainer = findViewById(R.id.rl_setting_shortcut);
        shortcutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.openShortcutSettings(context);
            }
        });

        findViewById(R.id.me_settings_gp_rate_container).setOnClickListener(this::onRateClick);
        findViewById(R.id.me_settings_friends_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logClickEvent("friend", "content");
                Navigation.openContacts(context);
            }
        });

        logoutButton = (Button) findViewById(R.id.btn_logout);
        if (UserManager.checkLoginValid()) {
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(this::onLogoutClick);
        } else {
            logoutButton.setVisibility(View.GONE);
        }

        // Read here so the slide animations can reuse it without a resource lookup each frame.
        toastContainerHeight = getResources().getDimensionPixelSize(R.dimen.me_settings_toast_container_height);
        hideToastRunnable = this::hideToast;
    }

    /**
     * 保存自动播放设置到 RunTime
     */
    private static void saveAutoPlaySetting(CompoundButton button, boolean isChecked) {
        RunTime.setBoolean("video_detail_auto_play", isChecked);
    }

    private void onCleanCacheClick(View v) {
        // Deletion runs on a worker thread while the label is cleared at once. The toast therefore
        // reports the size computed before clearing.
        WorkThreadPool.execute(this::clearCache);
        cacheSizeText.setText("");
        showToast(cacheSize + " " + getString(com.calbenor.base.R.string.settings_clean_cache_done), R.drawable.me_icon_clean_cache);
    }

    private void clearCache() {
        // This runs on the WorkThreadPool thread. Glide's clearDiskCache below must not run on the
        // main thread.
        logClickEvent("clear", "content");

        File videoCacheDir = AppStorage.getInstance().getVideoDir();
        FileUtil.deleteFile(videoCacheDir, false);
        Glide.get(this).clearDiskCache();
        // Queues a fresh calculation, so the label shows the size left after deletion once it is
        // posted back.
        refreshCacheSize();
    }

    private void onPrivacyClick(View v) {
        Navigation.openPrivacySettings(context);
        logClickEvent("like", "content");
    }

    private void onFacebookClick(View v) {
        Navigation.openFacebookPage(context);
        logClickEvent("like", "content");
    }

    /**
     * 反馈
     */
    private void onFeedbackClick(View v) {
        Navigation.openWebView(context, FeedbackUrls.getFeedbackUrl(), getString(com.calbenor.base.R.string.me_page_feedback));
        logClickEvent("feedback", "content");
    }

    /**
     * 关于我们
     */
    private void onAboutClick(View v) {
        Navigation.openAboutUs(context);
        logClickEvent("about", "content");
    }

    /**
     * 给我们评分
     */
    private void onRateClick(View v) {
        StoreUtils.openAppStore(this, this.getPackageName());
        logClickEvent("gp_score", "content");
    }

    private void onLogoutClick(View v) {
        showLogoutDialog();
        logClickEvent("logout", "content");
    }

    private void hideToast() {
        // slideToastUp receives each animation frame, and hideToastContainer is passed so the
        // container is set GONE once it has slid away.
        AnimatorHelper.startAnimation(500, null,
                this::hideToastContainer, this::slideToastUp);

    }

    private void hideToastContainer() {
        toastContainer.setVisibility(View.GONE);
    }

    private void slideToastUp(ValueAnimator animator) {
        // With container height h and animated value f: f=0 puts the container at 0 and the button
        // at -h, which is where slideToastDown leaves them. At f=1 the container is at +h and the
        // button is back at 0.
        float flag = (float) animator.getAnimatedValue();

        // toast container
        toastContainer.setTranslationY((toastContainerHeight * flag));

        // logout button
        logoutButton.setTranslationY(toastContainerHeight * (flag - 1));
    }

    private void showLogoutDialog() {
        DialogManager manager = new DialogManager(this);
        manager.showLogoutDialog(new DialogManager.OnDialogListener() {
            @Override
            public void onCancel() {
                logClickEvent("cancel", "window");
            }

            @Override
            public void onConfirm() {
                // On confirm, the third-party session is ended before LoginHelper.logout. The
                // button is then hidden, a toast is shown and the screen closes.
                UserManager.logoutThirdParty(SettingActivity.this);
                LoginHelper.logout();
                logoutButton.setVisibility(View.GONE);
                logClickEvent("confirm", "window");
                Toast.makeText(SettingActivity.this, com.calbenor.base.R.string.logout_success, Toast.LENGTH_LONG).show();
                SettingActivity.this.finish();
            }
        });
    }

    private void refreshCacheSize() {
        WorkThreadPool.execute(this::loadCacheSizeInBackground);
    }

    private void loadCacheSizeInBackground() {
        final String cacheSize = calculateCacheSize();
        // The size is computed off the main thread, but views may only be touched on it, so the
        // result is posted back.
        AppHolder.post(() -> {
            setCacheSize(cacheSize);
        });
    }

    private void setCacheSize(String cacheSize) {
        this.cacheSize = cacheSize;
        cacheSizeText.setText(cacheSize);
    }

    private String calculateCacheSize() {
        File imageCacheDir = Glide.getPhotoCacheDir(this);
        // Glide's photo cache directory may be null, and then it counts as 0 bytes. The video
        // directory is added to that total before formatting.
        long fileSize = imageCacheDir != null ? FileUtil.getFolderSize(imageCacheDir.getPath()) : 0;
        File mediaCacheDir = AppStorage.getInstance().getVideoDir();
        fileSize += FileUtil.getFolderSize(mediaCacheDir.getAbsolutePath());

        return FileUtil.formatFileSize(fileSize);
    }

    private void showToast(final String content, final int iconRes) {
        // setToastContent is passed with the animation to make the container visible with its new
        // icon and text. slideToastDown handles each frame.
        AnimatorHelper.startAnimation(500,
                () -> setToastContent(iconRes, content), null,
                this::slideToastDown);

        // The pending hide is removed before it is posted again, so a repeated click restarts the
        // 2000 ms delay instead of queuing a second, earlier hide.
        AppHolder.removeCallbacks(hideToastRunnable);
        AppHolder.postDelayed(hideToastRunnable, 2000);
    }

    private void setToastContent(int iconRes, String text) {
        // toast container
        toastContainer.setVisibility(View.VISIBLE);

        // toast icon
        toastIcon.setBackgroundResource(iconRes);

        // toast text
        toastText.setText(text);
    }

    private void slideToastDown(ValueAnimator animator) {
        float flag = (float) animator.getAnimatedValue();
        // toast container
        toastContainer.setTranslationY(toastContainerHeight * (1 - flag));

        // logout button
        logoutButton.setTranslationY(0 - (toastContainerHeight * flag));
    }

    /**
     * The page is always "setting".
     */
    private void logClickEvent(String element, String area) {
        ClickLogInfo clickLog = new ClickLogInfo();
        clickLog.setArea(area);
        clickLog.setElement(element);
        clickLog.setPage("setting");
        LogDispatcher.logClick(clickLog);
    }

}
