/*
 * Hosts the recording screen: a bottom bar of three tabs (album, shoot, music) swaps fragments in
 * one container while an indicator slides and resizes under the selected tab. Each launch or new
 * intent is parsed into topic, music, magic and log fields, then camera and microphone permissions
 * are requested; once granted, the shoot tab opens, sometimes followed by the music tab. switchTab
 * carries every tab change: it picks an indicator mode from the old and new tab, restyles the bar,
 * commits one fragment transaction, then animates or snaps the indicator through updateIndicator.
 */
package com.ali.android.record.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.analytics.MusicLogInfo;
import com.ali.android.record.bean.MagicInfo;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.config.RecordConfig;
import com.ali.android.record.listener.UIChangeListener;
import com.ali.android.record.ui.fragment.SelectMusicFragment;
import com.ali.android.record.ui.fragment.VideoAlbumFragment;
import com.ali.android.record.ui.fragment.VideoRecordFragment;
import com.ali.android.record.utils.ActivityNavigator;
import com.ali.android.record.utils.AudioFocusHelper;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.util.Permission;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions rationale callbacks so a declined rationale dialog is passed on
 * to the Permission helper.
 */
public class VideoRecordActivity extends FullScreenBaseFragmentActivity implements EasyPermissions.RationaleCallbacks {


    // 选中本地相册Tab
    private static final int TAB_INFO_LOCAL_ALBUM = 0;
    // 选择我拍
    private static final int TAB_INFO_MY_SHOOT = 1;
    // 选择音乐
    private static final int TAB_INFO_MY_MUSIC = 2;

    //打开相册的RequestCode
    private static final int RESULT_FOR_PUBLISH_ALBUM = 0x03;

    /**
     * 导航栏底色、指示器动画时长
     */

    private static final int TAB_INDICATOR_ANIM_DURING = 180;
    /**
     * 指示器切换模式：起始宽度 -> 目标宽度（相册 Large，我拍 Small，音乐 Mid）
     */
    private static final int TAB_INDICATOR_MODE_LARGE_SMALL = 0;
    /**
     * Each of the six ordered tab pairs has its own mode; switchTab assigns it and updateIndicator
     * reads it, so the mode must be set before the indicator is drawn.
     */
    private static final int TAB_INDICATOR_MODE_LARGE_MID = 1;
    private static final int TAB_INDICATOR_MODE_SMALL_MID = 2;
    private static final int TAB_INDICATOR_MODE_MID_SMALL = 3;
    private static final int TAB_INDICATOR_MODE_MID_LARGE = 4;
    private static final int TAB_INDICATOR_MODE_SMALL_LARGE = 5;


    /**
     * Kept after being removed from the container, so the same instance, with its earlier
     * settings, is re-added each time the album tab is chosen.
     */
    @Nullable
    private VideoAlbumFragment albumFragment;
    /**
     * Created once by ensureRecordFragment and never removed by switchTab; the album and music
     * fragments are layered above it.
     */
    @Nullable
    private VideoRecordFragment recordFragment;
    /**
     * Nulled whenever another tab is shown, so each visit to the music tab builds a fresh fragment
     * with the current log info.
     */
    @Nullable
    private SelectMusicFragment musicFragment;


    /**
     * Stays -1 until the first switchTab, whose -1 case only styles the bar and leaves
     * indicatorMode at its current value.
     */
    private int currentTab = -1;
    /**
     * Drives the camera and microphone request; its request code routes results in
     * onRequestPermissionsResult and onActivityResult.
     */
    private Permission permission = new Permission(this);
    /**
     * The three tab centres sit at one sixth, one half and five sixths of this width.
     */
    private int screenWidth;


    /**
     * 音乐信息
     */
    private MusicInfo musicInfo;
    /**
     * 魔法
     */
    private MagicInfo magicInfo;
    /**
     * 话题标题
     */
    private String topicTitle;
    /**
     * Source tag for musicInfo: set from MusicLogInfo when an intent carries music, or from the
     * music picker's result.
     */
    private String musicFrom;
    /**
     * Session log info from the intent, handed to each fragment and into the music picker's
     * arguments.
     */
    private BaseLogInfo logInfo;

    /**
     * 指示器在各Tab下的宽度.
     */
    private int indicatorWidthLarge, indicatorWidthSmall, indicatorWidthMid;

    /**
     * The whole bottom bar; its background is faded out for the shoot style and faded in white for
     * the album style, and uiChangeListener hides or shows it.
     */
    private View bottomContainer;
    //导航指示器
    private View tabIndicator;
    //中间 我拍
    private TextView videoTab;
    //左侧 相册
    private TextView albumTab;
    //右侧 音乐
    private TextView musicTab;

    /**
     * Shown with the shoot style and hidden with the album style; bottomDivider follows the
     * reverse rule.
     */
    private View bottomCover;
    private View bottomDivider;

    /**
     * Created lazily on the first animated switch and then reused, so its two listeners are
     * attached once.
     */
    private ValueAnimator indicatorAnimator;
    /**
     * Holds only the fade-in from fadeInBottomBackground; both background methods cancel it if it
     * is still running.
     */
    private ValueAnimator bottomBgAnimator;
    /**
     * Drives the indicator's cross-fade between the light and dark drawables.
     */
    private ValueAnimator tabBgAnimator;

    /**
     * Set by switchTab from the previous and target tab; updateIndicator uses it on every frame.
     */
    private int indicatorMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // analytics
        RecordBridge.getInstance().getLog().recStatusReady();

        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.constraint_activity_video_record);

        // Views must be bound and sizes measured before handleIntent, because the permission
        // callback may run switchTab, which uses the tab views, screenWidth and the indicator
        // widths.
        bindViews();
        initSizes();
        bindClickListeners();


        handleIntent(getIntent());
    }

    /**
     * A new intent reruns parsing and the permission check; fields it does not carry keep their
     * earlier values.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Extras are parsed first so fragments created after the grant see them; any denied permission
     * closes the screen through exitActivity.
     */
    private void handleIntent(Intent intent) {
        parseIntent(intent);
        permission.requestPermissions(this, new Permission.Callback() {
            @Override
            public void onAllGranted() {
                onPermissionsGranted();
                // Audio focus is taken only after every permission is granted and is released in
                // onDestroy.
                AudioFocusHelper.requestFocus(VideoRecordActivity.this);
            }

            @Override
            public void onSomeDenied(List<String> deniedList) {
                exitActivity();
            }
        }, Permission.microphoneCameraPermissions);
    }

    /**
     * Results for any other request code go only to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permission.getRequestCode()) {
            permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    /**
     * Hands the declined rationale to the helper for that request code.
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        permission.dispatchRationaleDenied(requestCode);
    }

    /**
     * Cancels each animator before dropping it so no further callbacks touch the views, detaches
     * the indicator animator's shared listeners, releases fragment references and clears the
     * background-music hot word and tag lists held by RecordBridge.
     */
    @Override
    protected void onDestroy() {
        AudioFocusHelper.abandonFocus(this);
        if (indicatorAnimator != null) {
            indicatorAnimator.cancel();
            indicatorAnimator.removeUpdateListener(animatorUpdateListener);
            indicatorAnimator.removeListener(animatorListener);
            indicatorAnimator = null;
        }

        if (bottomCover != null) {
            bottomCover.clearAnimation();
            bottomCover = null;
        }
        if (bottomDivider != null) {
            bottomDivider.clearAnimation();
            bottomDivider = null;
        }
        if (bottomBgAnimator != null) {
            bottomBgAnimator.cancel();
            bottomBgAnimator = null;
        }
        if (tabBgAnimator != null) {
            tabBgAnimator.cancel();
            tabBgAnimator = null;
        }
        if (permission != null) {
            this.permission = null;
        }
        albumFragment = null;
        recordFragment = null;
        musicFragment = null;

        RecordBridge.getInstance().getBgMusic().clearBGMHotWordList();
        RecordBridge.getInstance().getBgMusic().clearBgMusicTagList();

        super.onDestroy();
    }

    /**
     * tabIndicator must sit in a RelativeLayout, because updateIndicator casts its layout params
     * to that type.
     */
    private void bindViews() {
        bottomContainer = findViewById(R.id.bottom_container);
        tabIndicator =  findViewById(R.id.record_tab_indicator);
        videoTab = findViewById(R.id.record_video);
        albumTab =  findViewById(R.id.record_local_album_text);
        musicTab =  findViewById(R.id.record_music);
        bottomCover =  findViewById(R.id.bottom_cover);
        bottomDivider =  findViewById(R.id.bottom_divider);
    }

    /**
     * The selected tab is fully opaque and the other two are at half alpha; an unknown index
     * leaves all three unchanged.
     */
    private void updateTabAlpha(int selectIndex) {
        switch (selectIndex) {
            case TAB_INFO_LOCAL_ALBUM:
                albumTab.setAlpha(1);
                videoTab.setAlpha(0.5F);
                musicTab.setAlpha(0.5F);
                break;
            case TAB_INFO_MY_SHOOT:
                albumTab.setAlpha(0.5F);
                videoTab.setAlpha(1);
                musicTab.setAlpha(0.5F);
                break;
            case TAB_INFO_MY_MUSIC:
                albumTab.setAlpha(0.5F);
                videoTab.setAlpha(0.5F);
                musicTab.setAlpha(1);
                break;
        }

    }

    /**
     * Pushes the current topic, music, magic and log fields into the record fragment; does nothing
     * before that fragment exists.
     */
    private void syncFragmentParams() {
        if (recordFragment != null) {
            recordFragment.setTopicTitle(topicTitle);
            recordFragment.setMusicInfo(musicInfo, musicFrom);
            recordFragment.setMagicInfo(magicInfo);
            recordFragment.setSessionLogInfo(logInfo);
        }
    }

    /**
     * switchTab returns true only when the shoot tab was not already current, so the music tab
     * opens automatically only on that change, when the intent brought no music or magic and the
     * saved record state is not 1. Example: a first launch without extras and saved state 0 goes
     * from -1 to shoot, then from shoot to music.
     */
    private void onPermissionsGranted() {
        if (switchTab(TAB_INFO_MY_SHOOT, false)) {
            int lastState = SharedPrefsUtils.getInt("pre_key_record_state", 0);
            if (musicInfo == null && magicInfo == null && lastState != 1) {
                switchTab(TAB_INFO_MY_MUSIC, false);
            }
        }
        // Reached on a first launch that skips the music jump and on a new intent while already on
        // shoot, so the record fragment gets the latest intent fields and refreshes.
        if (currentTab == TAB_INFO_MY_SHOOT) {
            syncFragmentParams();
            if (recordFragment != null) {
                recordFragment.updateParams();
            }
        }
    }

    /**
     * Returns true only when it had to create the fragment, which tells switchTab to add it to the
     * container, so an existing fragment is never added twice; the UI listener and intent fields
     * are wired in at creation.
     */
    private boolean ensureRecordFragment() {
        if (recordFragment == null) {
            recordFragment = VideoRecordFragment.newInstance();
            recordFragment.setUIChangeListener(uiChangeListener);
            syncFragmentParams();
            return true;
        }
        return false;
    }

    /**
     * Each field is overwritten only when the intent carries a non-empty value, so a later intent
     * without music, for example, keeps the earlier musicInfo.
     */
    private void parseIntent(@Nullable Intent intent) {
        if (intent != null) {
            String tempTopic = intent.getStringExtra("topic_title");
            if (!TextUtils.isEmpty(tempTopic)) {
                this.topicTitle = tempTopic;
            }
            BaseLogInfo tempLogInfo = intent.getParcelableExtra("log_info");
            if (tempLogInfo != null) {
                this.logInfo = tempLogInfo;
            }
            // 音乐
            MusicInfo music = intent.getParcelableExtra("music_info");
            if (music != null) {
                this.musicInfo = music;
                // musicFrom is read only together with a new musicInfo, keeping the two in step.
                musicFrom = MusicLogInfo.getMusicFrom();
            }
            // 魔法
            MagicInfo magic = intent.getParcelableExtra("magic_info");
            if (magic != null) {
                this.magicInfo = magic;
            }
        }
    }

    /**
     * Indicator widths in dp go through ScreenUtils.dpToPx: 77 dp for album and 36 dp each for
     * shoot and music, so moves between shoot and music only shift the indicator without resizing
     * it.
     */
    private void initSizes() {
        this.indicatorWidthLarge = ScreenUtils.dpToPx(131 - 54);
        this.indicatorWidthSmall = ScreenUtils.dpToPx(64 - 28);
        this.indicatorWidthMid = ScreenUtils.dpToPx(64 - 28);
        this.screenWidth = ScreenUtils.getDefaultWidth();
    }

    private void bindClickListeners() {
        videoTab.setOnClickListener(tabClickListener);
        albumTab.setOnClickListener(tabClickListener);
        musicTab.setOnClickListener(tabClickListener);
    }

    /**
     * User-driven tab change, always animated; returns false when the tab is already current.
     */
    public boolean selectTab(int index) {
        return switchTab(index, true);
    }

    /**
     * Returns false when the target is already current or currentTab holds an unknown value, and
     * true after committing the transaction. The bar style changes only on the first selection or
     * when the music tab is entered or left; moving between album and shoot keeps the current
     * style.
     */
    public boolean switchTab(int targetTab, boolean useAnimation) {
        if (currentTab == targetTab) {
            return false;
        }
        //根据切换方向确定指示器动画模式
        switch (currentTab) {
            // First selection: there is no previous position, so only the style is set, without
            // animation; with indicatorMode at its default 0 (large to small), updateIndicator(1)
            // later places the indicator under the shoot tab.
            case -1:
                if (targetTab == TAB_INFO_MY_SHOOT || targetTab == TAB_INFO_LOCAL_ALBUM) {
                    applyRecordTabStyle(false);
                } else if (targetTab == TAB_INFO_MY_MUSIC) {
                    applyAlbumTabStyle(false);
                }
                break;
            case TAB_INFO_LOCAL_ALBUM:
                if (targetTab == TAB_INFO_MY_SHOOT) {
                    indicatorMode = TAB_INDICATOR_MODE_LARGE_SMALL;
                } else {
                    indicatorMode = TAB_INDICATOR_MODE_LARGE_MID;
                    applyAlbumTabStyle(true);
                }
                break;
            case TAB_INFO_MY_SHOOT:
                if (targetTab == TAB_INFO_LOCAL_ALBUM) {
                    indicatorMode = TAB_INDICATOR_MODE_SMALL_LARGE;
                } else {
                    indicatorMode = TAB_INDICATOR_MODE_SMALL_MID;
                    applyAlbumTabStyle(true);
                }
                break;
            case TAB_INFO_MY_MUSIC:
                if (targetTab == TAB_INFO_LOCAL_ALBUM) {
                    indicatorMode = TAB_INDICATOR_MODE_MID_LARGE;
                } else {
                    indicatorMode = TAB_INDICATOR_MODE_MID_SMALL;
                }
                applyRecordTabStyle(true);
                break;
            default:
                return false;
        }

        // Set before any running slide is cancelled below, so cancel callbacks already see the new
        // tab.
        currentTab = targetTab;

        if (useAnimation) {
            // A running slide is cancelled rather than left to finish, so start() below replays
            // the new mode from fraction 0.
            if (indicatorAnimator == null) {
                indicatorAnimator = ValueAnimator.ofFloat(0, 1);
                indicatorAnimator.setDuration(TAB_INDICATOR_ANIM_DURING);
                //对 indicator的view 做动画
                indicatorAnimator.addUpdateListener(animatorUpdateListener);
                indicatorAnimator.addListener(animatorListener);
            } else if (indicatorAnimator.isRunning()) {
                indicatorAnimator.cancel();
            }
        } else {
            // Even without animation a running slide is stopped, so its frames cannot overwrite
            // the snapped position.
            if (indicatorAnimator != null && indicatorAnimator.isRunning()) {
                indicatorAnimator.cancel();
            }
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Album: the record fragment stays added but is marked not current; any music fragment is
        // removed and dropped, and the album fragment is added on top.
        if (targetTab == TAB_INFO_LOCAL_ALBUM) {
            RecordBridge.getInstance().getLog().produce("tap", "albums", "local", null, null);
            RecordBridge.getInstance().getLog().recordPageHide();
            if (useAnimation) {
                transaction.setCustomAnimations(R.anim.in_from_bottom, R.anim.ugc_alpha_hide);
            }
            updateTabAlpha(TAB_INFO_LOCAL_ALBUM);
            if (albumFragment == null) {
                albumFragment = VideoAlbumFragment.newInstance();
                albumFragment.setTopicTitle(topicTitle);
                albumFragment.setMusicInfo(musicInfo, musicFrom);
                albumFragment.setSessionLogInfo(logInfo);
            }
            if (recordFragment != null) {
                recordFragment.setCurrentMe(false);
            }
            albumFragment.setCurrentMe(true);
            if (musicFragment != null) {
                transaction.remove(musicFragment);
                musicFragment = null;
            }
            // Added every time, because leaving the album tab always removes it from the
            // container.
            transaction.add(R.id.record_fragment_content, albumFragment);
        } else if (targetTab == TAB_INFO_MY_SHOOT) {
            // Shoot: the album and music fragments are removed, revealing the record fragment,
            // which is added only when newly created.
            if (useAnimation) {
                transaction.setCustomAnimations(R.anim.ugc_alpha_show, R.anim.out_to_bottom);
            }
            updateTabAlpha(TAB_INFO_MY_SHOOT);
            if (albumFragment != null) {
                albumFragment.setCurrentMe(false);
                transaction.remove(albumFragment);
            }
            if (musicFragment != null) {
                transaction.remove(musicFragment);
                musicFragment = null;
            }

            boolean isNew = ensureRecordFragment();
            recordFragment.setCurrentMe(true);
            if (isNew) {
                transaction.add(R.id.record_fragment_content, recordFragment);
            }

            RecordBridge.getInstance().getLog().recordPageShow();
        } else if (targetTab == TAB_INFO_MY_MUSIC) {
            // Music: a fresh picker is built with the long-clip limit and cropping allowed, and
            // its result goes to onMusicPicked; the record fragment stays beneath it while the
            // album fragment is removed.
            if (useAnimation) {
                transaction.setCustomAnimations(R.anim.in_from_bottom, R.anim.ugc_alpha_hide);
            }
            updateTabAlpha(TAB_INFO_MY_MUSIC);

            if (musicFragment == null) {
                Bundle bundle = new Bundle();
                //设置TAB_INFO_MY_MUSIC的所具有的参数
                bundle.putLong("music_max_record_time", RecordConfig.longClipMaxDuration);
                bundle.putBoolean("music_can_crop", true);
                bundle.putParcelable("log_info", logInfo);
                musicFragment = SelectMusicFragment.newInstance(bundle, this::onMusicPicked);
            }

            if (recordFragment != null) {
                recordFragment.setCurrentMe(false);
            }
            if (albumFragment != null) {
                albumFragment.setCurrentMe(false);
                transaction.remove(albumFragment);
            }


            transaction.add(R.id.record_fragment_content, musicFragment);

        } else {
            return false;
        }

        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved, at the cost of losing this change if that state is restored.
        transaction.commitAllowingStateLoss();

        // Without animation the indicator is drawn at fraction 1, which is its final width and
        // position for the current mode.
        if (useAnimation && indicatorAnimator != null) {
            indicatorAnimator.start();
        } else {
            updateIndicator(1);
        }
        return true;
    }

    /**
     * Switching back to shoot first removes and drops the music fragment; then a non-empty source
     * tag from the result is kept and the whole result goes to the record fragment.
     */
    private void onMusicPicked(Intent result) {
        selectTab(TAB_INFO_MY_SHOOT);

        String musicFrom = result.getStringExtra("music_from");
        if (!TextUtils.isEmpty(musicFrom)) {
            this.musicFrom = musicFrom;
        }

        if (recordFragment != null) {
            recordFragment.addMusicInfo(result);
        }
    }

    /**
     * 隐藏视图，可选淡出动画.
     */
    private void hideView(final View view, boolean needAnimation) {

        if (view == null) {
            return;
        }
        if (needAnimation) {
            view.clearAnimation();
            // Fades to transparent, then sets GONE on either end or cancel, so the view finishes
            // hidden even when the fade is interrupted.
            view.animate().alpha(0).setDuration(TAB_INDICATOR_ANIM_DURING).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    view.setVisibility(View.GONE);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * 显示视图，可选淡入动画.
     */
    private void showView(View view, boolean needAnimation) {
        if (view == null) {
            return;
        }
        // Made visible before the fade so the alpha change can be seen.
        view.setVisibility(View.VISIBLE);
        if (needAnimation) {
            view.clearAnimation();
            // Clearing the listener matters because view.animate() returns the same animator for a
            // view each time; otherwise hideView's listener would set the view GONE when this
            // fade-in ends.
            view.animate().alpha(1).setDuration(TAB_INDICATOR_ANIM_DURING).setListener(null);
        }
    }

    /**
     * Shoot style: transparent bottom bar, light indicator, divider hidden, cover shown and white
     * labels; the label colours change at once even when the rest animates.
     */
    private void applyRecordTabStyle(boolean needAnimation) {
        //setBackgroundResource(0) 相当于 setBackgroundDrawable(null);
        setBottomBackground(needAnimation);
        setIndicatorBackground(R.drawable.bg_record_tab_indicator_light, needAnimation);
        hideView(bottomDivider, needAnimation);
        showView(bottomCover, needAnimation);

        setSelectedTextColor(albumTab);
        setSelectedTextColor(musicTab);
        setSelectedTextColor(videoTab);
    }

    /**
     * Album style, also used for the music tab: white bar faded in, dark indicator, divider shown,
     * cover hidden and black labels; the white fade-in runs whatever needAnimation says.
     */
    private void applyAlbumTabStyle(boolean needAnimation) {

        fadeInBottomBackground();
        setIndicatorBackground(R.drawable.bg_record_tab_indicator_dark, needAnimation);
        showView(bottomDivider, needAnimation);
        hideView(bottomCover, needAnimation);

        setNormalTextColor(musicTab);
        setNormalTextColor(videoTab);
        setNormalTextColor(albumTab);
    }

    /**
     * Fades the current background from alpha 255 to 0, then removes it on end or cancel, so the
     * bar always ends with no background; this animator is local and not stored in
     * bottomBgAnimator.
     */
    private void setBottomBackground(boolean needAnimation) {
        //取消仍在进行的淡入动画
        if (bottomBgAnimator != null && bottomBgAnimator.isRunning()) {
            // Cancelling the fade-in makes its cancel listener snap the drawable back to alpha
            // 255, so the fade-out starts from full opacity.
            bottomBgAnimator.cancel();
        }
        if (needAnimation) {
            //底部背景从不透明渐变到透明，结束后移除背景
            ValueAnimator animator = ValueAnimator.ofInt(255, 0);
            animator.setDuration(TAB_INDICATOR_ANIM_DURING);
            final Drawable background = bottomContainer.getBackground();
            animator.addUpdateListener(animation -> applyDrawableAlpha(background, animation));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bottomContainer.setBackgroundResource(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    bottomContainer.setBackgroundResource(0);
                }
            });
            animator.start();
        } else {
            bottomContainer.setBackgroundResource(0);
        }
    }

    /**
     * The value is an Integer because the animator was built with ofInt; a bar with no background
     * is skipped.
     */
    private static void applyDrawableAlpha(Drawable background, ValueAnimator animation) {
        if (background != null) {
            background.setAlpha((Integer) animation.getAnimatedValue());
        }
    }

    /**
     * Sets a white colour background and raises its alpha from 0 to 255 over 180 ms; a cancelled
     * fade snaps to fully opaque, so the bar is never left half drawn.
     */
    private void fadeInBottomBackground() {
        if (bottomBgAnimator != null && bottomBgAnimator.isRunning()) {
            bottomBgAnimator.cancel();
        }
        bottomContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        bottomBgAnimator = ValueAnimator.ofInt(0, 255);
        bottomBgAnimator.setDuration(TAB_INDICATOR_ANIM_DURING);
        final Drawable background = bottomContainer.getBackground();
        bottomBgAnimator.addUpdateListener(animation -> applyDrawableAlphaAnimated(background, animation));
        bottomBgAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if (background != null) {
                    background.setAlpha(255);
                }
            }
        });
        bottomBgAnimator.start();
    }

    private static void applyDrawableAlphaAnimated(Drawable background, ValueAnimator animation) {
        if (background != null) {
            background.setAlpha((Integer) animation.getAnimatedValue());
        }

    }

    /**
     * Cross-fades by running alpha 255 to 0 to 255 over 180 ms: the old drawable fades out in the
     * first half, the new resource is set once the fraction reaches 0.5 (about 90 ms, alpha near
     * 0) and then fades in. A cancel sets the new resource directly, so the swap always happens.
     */
    private void setIndicatorBackground(@DrawableRes final int res, boolean needAnimation) {
        if (tabBgAnimator != null && tabBgAnimator.isRunning()) {
            tabBgAnimator.cancel();
        }
        if (needAnimation) {
            tabBgAnimator = ValueAnimator.ofInt(255, 0, 255);
            tabBgAnimator.setDuration(TAB_INDICATOR_ANIM_DURING);
            tabBgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Captured when the animator is built and replaced at the halfway swap, so later
                // frames fade in the new drawable.
                Drawable background = tabIndicator.getBackground();
                boolean resourceSet = false;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animateValue = (int) animation.getAnimatedValue();
                    if (background != null) {
                        background.setAlpha(animateValue);
                    }
                    // 动画过半时切换指示器背景
                    if (animation.getAnimatedFraction() >= 0.5 && !resourceSet) {
                        resourceSet = true;
                        tabIndicator.setBackgroundResource(res);
                        background = tabIndicator.getBackground();
                    }
                }
            });
            tabBgAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    tabIndicator.setBackgroundResource(res);
                }
            });
            tabBgAnimator.start();
        } else {
            tabIndicator.setBackgroundResource(res);
        }

    }

    private void setSelectedTextColor(TextView textView) {
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    private void setNormalTextColor(TextView textView) {
        textView.setTextColor(ContextCompat.getColor(this, R.color.app_black));
    }

    /**
     * Interpolates width and start margin linearly between the two tabs of indicatorMode, centring
     * the indicator on tab centres at 1/6, 1/2 and 5/6 of screenWidth. Example with screenWidth
     * 1080 and widths of 231 and 108 px, in large-to-small mode at fraction 0.5: begin margin 180
     * − 115 = 65, end 540 − 54 = 486, margin (int)(32.5 + 243) = 275, width (int)(231 − 61.5) =
     * 169.
     */
    private void updateIndicator(float animatedFraction) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
        int offsetBegin = 0, offsetEnd = 0;
        switch (indicatorMode) {
            case TAB_INDICATOR_MODE_LARGE_SMALL:
                params.width = (int) (indicatorWidthLarge - (indicatorWidthLarge - indicatorWidthSmall) * animatedFraction);
                offsetBegin = screenWidth / 6 - indicatorWidthLarge / 2;
                offsetEnd = screenWidth / 2 - indicatorWidthSmall / 2;
                params.setMarginStart((int) (offsetBegin * (1 - animatedFraction) + offsetEnd * animatedFraction));
                break;
            case TAB_INDICATOR_MODE_LARGE_MID:
                params.width = (int) (indicatorWidthLarge - (indicatorWidthLarge - indicatorWidthMid) * animatedFraction);
                offsetBegin = screenWidth / 6 - indicatorWidthLarge / 2;
                offsetEnd = screenWidth / 6 * 5 - indicatorWidthMid / 2;
                params.setMarginStart((int) (offsetBegin * (1 - animatedFraction) + offsetEnd * animatedFraction));
                break;
            case TAB_INDICATOR_MODE_SMALL_MID:
                params.width = (int) (indicatorWidthSmall - (indicatorWidthSmall - indicatorWidthMid) * animatedFraction);
                offsetBegin = screenWidth / 2 - indicatorWidthSmall / 2;
                offsetEnd = screenWidth / 6 * 5 - indicatorWidthMid / 2;
                params.setMarginStart((int) (offsetBegin * (1 - animatedFraction) + offsetEnd * animatedFraction));
                break;
            case TAB_INDICATOR_MODE_MID_SMALL:
                params.width = (int) (indicatorWidthMid - (indicatorWidthMid - indicatorWidthSmall) * animatedFraction);
                offsetBegin = screenWidth / 6 * 5 - indicatorWidthMid / 2;
                offsetEnd = screenWidth / 2 - indicatorWidthSmall / 2;
                params.setMarginStart((int) (offsetBegin * (1 - animatedFraction) + offsetEnd * animatedFraction));
                break;
            case TAB_INDICATOR_MODE_MID_LARGE:
                params.width = (int) (indicatorWidthMid - (indicatorWidthMid - indicatorWidthLarge) * animatedFraction);
                offsetBegin = screenWidth / 6 * 5 - indicatorWidthMid / 2;
                offsetEnd = screenWidth / 6 - indicatorWidthLarge / 2;
                params.setMarginStart((int) (offsetBegin * (1 - animatedFraction) + offsetEnd * animatedFraction));
                break;
            case TAB_INDICATOR_MODE_SMALL_LARGE:
                params.width = (int) (indicatorWidthSmall - (indicatorWidthSmall - indicatorWidthLarge) * animatedFraction);
                offsetBegin = screenWidth / 2 - indicatorWidthSmall / 2;
                offsetEnd = screenWidth / 6 - indicatorWidthLarge / 2;
                params.setMarginStart((int) (offsetBegin * (1 - animatedFraction) + offsetEnd * animatedFraction));
                break;
            // An unknown mode pins the indicator to the start edge.
            default:
                params.setMarginStart(0);
        }
        // Reassigning the params requests a new layout with the updated width and margin.
        tabIndicator.setLayoutParams(params);
    }

    /**
     * 导航点击事件.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Maps each label's view id to its tab; a click on the album label also stores false
            // under the album guide key.
            if (id == R.id.record_local_album_text) {

                SharedPrefsUtils.putBoolean("pre_key_album_guide", false);
                selectTab(TAB_INFO_LOCAL_ALBUM);

            } else if (id == R.id.record_video) {
                selectTab(TAB_INFO_MY_SHOOT);

            } else if (id == R.id.record_music) {
                selectTab(TAB_INFO_MY_MUSIC);
            }
        }
    };


    /**
     * 控制底部导航的显示和隐藏
     */
    private UIChangeListener uiChangeListener = new UIChangeListener() {
        // Called by the record fragment, which receives this listener when it is created; GONE
        // removes the bar from the layout entirely.
        @Override
        public void hideTab() {
            bottomContainer.setVisibility(View.GONE);
        }

        @Override
        public void showTab() {
            bottomContainer.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Alternates between album (0) and shoot (1): (currentTab + 1) % 2 maps 0 to 1 and 1 to 0,
     * music (2) to shoot, and -1 before any selection to album.
     */
    public void toggleTab() {
        int nextTab = (currentTab + 1) % 2;
        selectTab(nextTab);
    }

    /**
     * Album and music are checked before the record fragment because it stays added beneath them
     * and may report visible. Back on album returns to shoot; on music the picker gets the first
     * chance and shoot is selected only if it declines; on shoot the default back runs unless the
     * record fragment consumes it.
     */
    @Override
    public void onBackPressed() {
        if (albumFragment != null && albumFragment.isVisible()) {
            selectTab(TAB_INFO_MY_SHOOT);
            return;
        }
        if (musicFragment != null && musicFragment.isVisible()) {
            if (!musicFragment.onBackPressed()) {
                selectTab(TAB_INFO_MY_SHOOT);
            }
            return;
        }
        if (recordFragment != null && recordFragment.isVisible()) {
            if (recordFragment.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * After finishing, the main activity is launched when this activity was the root of its task.
     */
    public void exitActivity() {
        finish();
        if (isTaskRoot()) {
            ActivityNavigator.launchMainActivity(this);
        }
    }


    /**
     * Request code 1 with result 7 or 9 sets result 8 and exits; an OK result for the publish
     * album request exits; the permission helper's code goes to the helper. Every result, whether
     * handled here or not, is also forwarded to the record fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == 7 || resultCode == 9) {
                setResult(8);
                exitActivity();
            }
        } else if (requestCode == RESULT_FOR_PUBLISH_ALBUM) {
            if (resultCode == RESULT_OK) {
                exitActivity();
            }
        } else if (requestCode == permission.getRequestCode()) {
            permission.onActivityResult(this, requestCode, resultCode, data);
        }
        if (recordFragment != null) {
            recordFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DebugLog.info("VideoRecordActivity", "------------hasFocus: " + hasFocus);
    }

    /**
     * Attached once to indicatorAnimator; only cancellation acts, calling updateIndicator with
     * currentTab.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            updateIndicator(currentTab);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };


    /**
     * The animator is built with ofFloat(0, 1), so the value is a Float; values outside 0 to 1 are
     * ignored, so the indicator never passes its end positions.
     */
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float animatedFraction = (float) animation.getAnimatedValue();
            if (animatedFraction >= 0 && animatedFraction <= 1) {
                updateIndicator(animatedFraction);
            }
        }
    };

}
