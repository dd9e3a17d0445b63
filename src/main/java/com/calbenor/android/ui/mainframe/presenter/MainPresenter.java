/*
 * Drives the main screen's bottom tab bar. The bar is inflated only for a logged-in user, and each
 * tab click shows a fragment through FragmentTransactionHelper while currentTab tracks the
 * selected index across saved state and intents. Red-point observers feed a follow-count badge and
 * a notice popup above the discover tab; the popup waits until the bar's first layout sets
 * bottomNavReady. EventBus events handle login changes, home-switch requests and video watches,
 * and watches can add a record-guide overlay to the content container. The host must call onCreate
 * first and onDestroy last, because onDestroy unregisters the observers and clears the activity
 * reference.
 */
package com.calbenor.android.ui.mainframe.presenter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.alibaba.vaka.video.R;
import com.ali.android.record.analytics.MusicLogInfo;
import com.ali.android.record.bean.RecordVideoInfo;
import com.ali.android.record.bean.activity.BannerPos;
import com.ali.android.record.manager.DialogManager;
import com.ali.android.record.manager.TypefaceManager;
import com.bumptech.glide.Glide;
import com.garbeto.media.facade.record.VideoClip;
import com.calbenor.android.analytics.UserPathLog;
import com.calbenor.android.banner.BannerPosModel;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.core.redpoint.RedPointImpl;
import com.calbenor.android.entity.event.FeedRefreshEvent;
import com.calbenor.android.entity.event.SwitchTabHomeEvent;
import com.calbenor.android.entity.event.UserEvent;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.record.impl.RecordDraftImpl;
import com.calbenor.android.record.impl.RecordLogReporter;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.mainframe.fragment.FragmentTransactionHelper;
import com.calbenor.android.ui.mainframe.fragment.HomeFragment;
import com.calbenor.android.ui.mainframe.fragment.MainFollowFragment;
import com.calbenor.android.ui.ugc.feed.analytics.FeedTracker;
import com.calbenor.android.ui.ugc.message.MessageFragment;
import com.calbenor.android.ui.ugc.userinfo.MyUserInfoFragment;
import com.calbenor.android.ui.widgets.NoPaddingCheckedTextView;
import com.calbenor.android.ui.widgets.PointLottieAnimationView;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.language.LanguageManager;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.Permission;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.cache.ImageDiskCache;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presenter owned by the main activity; it also acts as the click listener for the record button,
 * while the four tab layouts share a separate lambda listener.
 */
public class MainPresenter implements View.OnClickListener {
    private static final String logTag = "";
    /**
     * Lottie tab icons; a tab that is not selected is reset to frame 1 by updateTabAnimations.
     */
    PointLottieAnimationView homeTab, followTab, discoverTab, meTab;
    RadioButton recordTab;
    View homeTabLayout, followTabLayout, discoverTabLayout, meTabLayout;
    NoPaddingCheckedTextView homeTabText, followTabText, discoverTabText, meTabText;
    /**
     * Set to true only after the home tab is clicked. selectHomeTab reads it before
     * updateTabAnimations updates it, so the first click on home plays the Lottie icon and a
     * second click while on home rotates the icon and refreshes the feed.
     */
    boolean playHomeAnimation;
    Animation rotateAnimation;
    /**
     * Becomes true once the me fragment is shown while the notice popup is visible; after that,
     * showNoticePopupIfNeeded never shows the popup again for this presenter.
     */
    boolean noticePopupShown = false;
    /**
     * Selected tab index: 0 home, 1 follow, 2 discover, 3 me. It matches the positions in
     * FragmentTabProvider.tabClasses.
     */
    int currentTab = 0;
    private FragmentTabProvider tabProvider;
    private FragmentTransactionHelper fragmentHelper;
    private FragmentActivity activity;
    /**
     * Time of the last back press that showed the exit toast; it starts the 2000 ms window in
     * which a second press finishes the activity.
     */
    private long lastBackPressTime = 0;
    /**
     * Guards onFirstShow so that it runs on the first onResume only.
     */
    private boolean hasShown = false;
    private LinearLayout bottomNav;
    private FrameLayout contentContainer;
    private LottieAnimationView guideAnimation;
    /**
     * Counts WATCH sync events for the life of the presenter; the record guide stays hidden until
     * it reaches 20.
     */
    private int watchCount = 0;
    /**
     * True when the current guide banner's cover was found in the disk cache. Only then is the
     * banner id saved when the guide is dismissed.
     */
    private boolean bannerHasCover = false;
    private RedPointImpl.IRedPointObserver redPointObserver;
    private TextView followNewCountView;
    /**
     * Set by the bar's first global layout while the bar is visible, and cleared when the bar is
     * hidden; the notice popup cannot be shown while it is false.
     */
    private boolean bottomNavReady;

    private PopupWindow noticePopup;

    /**
     * Creates no views. The helper gets the tab provider so that it can create each tab fragment
     * from its tag when that tab is first shown.
     */
    public MainPresenter(FragmentActivity activity) {
        this.activity = activity;
        tabProvider = new FragmentTabProvider();
        fragmentHelper = new FragmentTransactionHelper(activity.getSupportFragmentManager(), tabProvider);
    }

    /**
     * Order matters here. initViews must inflate the bar first, or setBottomNavVisible does
     * nothing and the delayed tab click in handleLoginState has no views to click. EventBus
     * registration comes last, after the views exist.
     */
    public void onCreate(Intent intent) {
        DebugLog.debug(logTag, "onCreate:" + currentTab);
        boolean userValid = UserManager.checkLoginValid();
        initViews(userValid);
        setBottomNavVisible(userValid);
        handleLoginState(userValid, intent);
        EventBus.getDefault().register(this);
    }


    /**
     * Only a request for index 2 (discover) switches tabs here; other values are logged and
     * ignored.
     */
    public void onNewIntent(Intent intent) {
        selectTabFromIntent(intent);
        DebugLog.debug(logTag, "onNewIntent:" + currentTab);
    }

    private void selectTabFromIntent(Intent intent) {
        if (intent != null) {
            int selectTabIndex = intent.getIntExtra("nav_tab_index", 0);
            DebugLog.debug(logTag, "onCreate:" + selectTabIndex);
            // discoverTabLayout is null when the bar was never inflated, for example for a
            // logged-out user.
            if (selectTabIndex == 2 && discoverTabLayout != null) {
                discoverTabLayout.performClick();
            }
        }
    }

    /**
     * A logged-in user gets a tab click posted 50 ms later. A logged-out user has no tab views, so
     * the home fragment is shown directly and the index is reset to 0.
     */
    private void handleLoginState(boolean loginStatus, Intent intent) {
        if (loginStatus) {
            AppHolder.postDelayed(() -> clickTabFromIntent(intent), 50);

        } else {
            showHomeFragment();
            currentTab = 0;
        }
    }

    /**
     * The intent's nav_tab_index wins; without it the current value is kept, which may be an index
     * restored by onRestoreState before this posted call runs. For example, a restored 3 and an
     * intent with no extra select the me tab. Values outside 0 to 3 click nothing.
     */
    private void clickTabFromIntent(Intent intent) {
        if (intent != null) {
            currentTab = intent.getIntExtra("nav_tab_index", currentTab);
        }
        switch (currentTab) {
            case 0:
                homeTabLayout.performClick();
                break;
            case 1:
                followTabLayout.performClick();
                break;
            case 2:
                discoverTabLayout.performClick();
                break;
            case 3:
                meTabLayout.performClick();
                break;
        }
    }


    public void onSaveState(Bundle outState) {
        DebugLog.debug(logTag, "onSaveInstanceState:" + currentTab);
        // Stored under "tab_index", the key that onRestoreState reads back.
        outState.putInt("tab_index", currentTab);
    }

    public void onRestoreState(Bundle savedInstanceState) {
        // Defaults to the home tab when the bundle has no saved index.
        currentTab = savedInstanceState.getInt("tab_index", 0);
        DebugLog.debug(logTag, "onRestoreInstanceState:" + currentTab);
    }

    /**
     * Runs on every resume. It hides the keyboard after a 100 ms delay, refreshes the main_me red
     * point, logs the screen, and clears the page cache; the first-show work runs only once.
     */
    public void onResume() {
        MusicLogInfo.setSource("");
        if (!hasShown) {
            hasShown = true;
            onFirstShow();
        }
        AppHolder.getHandler().postDelayed(() -> hideSoftInput(), 100);
        RedPointImpl.getInstance().refreshRedPoint("main_me");
        UserPathLog.reportPoint("main_show");
        PageCacheManager.getInstance().clearAll();
    }

    private void hideSoftInput() {
        KeyboardUtils.hideSoftInputForActivity(activity);
    }


    public void onBackPressed() {
        // A press more than 2000 ms after the last toast shows the toast again and restarts the
        // window. For example, a press at 0 ms shows the toast, a press at 1500 ms finishes the
        // activity, and a press at 2500 ms instead of 1500 ms would show the toast again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(activity, com.calbenor.base.R.string.exit_tip2, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            activity.finish();
        }
    }


    /**
     * Removes the same shared observer under the same three keys used in registerRedPoints. The
     * activity reference is then cleared, so later delayed callbacks must check the activity
     * before using it.
     */
    public void onDestroy() {
        if (redPointObserver != null) {
            RedPointImpl.getInstance().removeObserver("main_me", redPointObserver);
            RedPointImpl.getInstance().removeObserver("me_notice", redPointObserver);
            RedPointImpl.getInstance().removeObserver("main_follow", redPointObserver);
        }
        EventBus.getDefault().unregister(this);
        activity = null;
    }

    /**
     * Offers to restore an unfinished recording, then raises the home-entry counter. The counter
     * only goes up while it is below 15, so it stops at 15.
     */
    private void onFirstShow() {
        checkRestoreRecord(activity);
        if (RunTime.getInt("guide_ugc_enter_home_times", 0) < 15) {
            RunTime.setInt("guide_ugc_enter_home_times", RunTime.getInt("guide_ugc_enter_home_times") + 1);
        }
    }

    private void registerRedPoints() {
        // A single lambda instance serves all three keys, so onDestroy can remove it by the same
        // reference. Callers register it only right after inflating the bar.
        redPointObserver = (type, show) -> onRedPointChanged(type, show);
        RedPointImpl.getInstance().addObserver("main_me", redPointObserver);
        RedPointImpl.getInstance().addObserver("me_notice", redPointObserver);
        RedPointImpl.getInstance().addObserver("main_follow", redPointObserver);
    }

    private void onRedPointChanged(String type, boolean show) {
        // Red-point changes are ignored while the bar is missing or GONE, so the badge and popup
        // views are never touched then.
        if (bottomNav == null || bottomNav.getVisibility() == View.GONE) {
            return;
        }
        switch (type) {
            case "main_feed":
                break;
            case "main_follow":
                updateFollowBadge(show);
                break;
            // Both notice keys drive the popup: showing either one may show it, and clearing
            // either one dismisses it.
            case "me_notice":
            case "main_me":
                if (show) {
                    showNoticePopupIfNeeded();
                } else {
                    dismissNoticePopup();
                }
                break;
        }
    }

    /**
     * Shows the count of new follow videos, capped as text: 150 displays "99+", 7 displays "7",
     * and 0 or a cleared red point hides the badge.
     */
    private void updateFollowBadge(boolean show) {
        if (show) {
            int count = RunTime.getInt("follow_new_video_count");
            if (count > 0) {
                followNewCountView.setText(count > 99 ? "99+" : String.valueOf(count));
                followNewCountView.setVisibility(View.VISIBLE);
            } else {
                followNewCountView.setVisibility(View.GONE);
            }
        } else {
            followNewCountView.setVisibility(View.GONE);
        }
    }

    /**
     * View layout 完成后才能显示，所以延迟显示NoticePopup
     */
    private void showNoticePopupIfNeeded() {
        // All three gates must pass: the bar has been laid out, the popup has not been seen on the
        // me tab, and the stored notice count is positive.
        if (!bottomNavReady || noticePopupShown || RunTime.getInt("latest_notice_nums") <= 0) {
            return;
        }
        AppHolder.postDelayed(() -> showNoticePopupInsteadOfRedPoint(), 200);
    }

    private void showNoticePopupInsteadOfRedPoint() {
        // This runs 200 ms after it was posted, by which time the activity may be finished or
        // already cleared by onDestroy.
        if (!ActivityUtils.isActivityValid(activity)) {
            return;
        }
        showNoticePopup(activity);
        // The popup takes the place of the me tab's red point, so the dot is hidden while the
        // popup shows.
        meTab.setShowRedPoint(false);
    }

    private void initViews(boolean ugcLoginState) {
        // Looked up even for a logged-out user, because it later hosts the record-guide overlay.
        contentContainer = (FrameLayout) activity.findViewById(com.calbenor.base.R.id.container);
        if (ugcLoginState) {
            inflateBottomBar();
            registerRedPoints();
        }
    }

    /**
     * A ViewStub can be inflated only once. Both callers run this only while bottomNav is still
     * null: at creation for a logged-in user, or on a later login event.
     */
    private void inflateBottomBar() {
        ViewStub stub = (ViewStub) activity.findViewById(R.id.stub_main_tab_layout);

        ViewGroup bottomBar = (ViewGroup) stub.inflate();
        bottomNav = (LinearLayout) bottomBar.findViewById(R.id.rg_bottom_nav);
        homeTab = (PointLottieAnimationView) bottomBar.findViewById(R.id.bottom_bar_home);
        followTab = (PointLottieAnimationView) bottomBar.findViewById(R.id.bottom_bar_follow);
        recordTab = (RadioButton) bottomBar.findViewById(R.id.rb_bottom_bar_record);
        discoverTab = (PointLottieAnimationView) bottomBar.findViewById(R.id.bottom_bar_discover);
        meTab = (PointLottieAnimationView) bottomBar.findViewById(R.id.bottom_bar_me);
        homeTabLayout = bottomBar.findViewById(R.id.rl_bottom_bar_home);
        followTabLayout = bottomBar.findViewById(R.id.rl_bottom_bar_follow);
        discoverTabLayout = bottomBar.findViewById(R.id.rl_bottom_bar_discover);
        meTabLayout = bottomBar.findViewById(R.id.rl_bottom_bar_me);
        homeTabText = (NoPaddingCheckedTextView) bottomBar.findViewById(R.id.bottom_bar_home_text);
        followTabText = (NoPaddingCheckedTextView) bottomBar.findViewById(R.id.bottom_bar_follow_text);
        discoverTabText = (NoPaddingCheckedTextView) bottomBar.findViewById(R.id.bottom_bar_discover_text);
        meTabText = (NoPaddingCheckedTextView) bottomBar.findViewById(R.id.bottom_bar_me_text);
        // The badge is found through the activity rather than the inflated bar.
        followNewCountView = (TextView) activity.findViewById(R.id.tv_follow_new_count);

        recordTab.setOnClickListener(this);

        // Spins the icon a full turn around its own center in 500 ms, once. Because fillAfter is
        // false, the icon keeps its original orientation afterwards; playFeedRefresh uses this.
        rotateAnimation = new RotateAnimation(
                0,
                360,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(false);
        rotateAnimation.setRepeatCount(0);

        // The four tab layouts share one listener that dispatches by view identity; the record
        // button uses the presenter's own onClick.
        View.OnClickListener clickListener = v -> onTabClick(v);
        homeTabLayout.setOnClickListener(clickListener);
        followTabLayout.setOnClickListener(clickListener);
        discoverTabLayout.setOnClickListener(clickListener);
        meTabLayout.setOnClickListener(clickListener);

        recordTab.setButtonDrawable(DrawableUtil.tintDrawable(activity.getResources()
                .getDrawable(R.drawable.ic_tab_record), new int[]{}, new int[]{}));
        bottomNav.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // While the bar is GONE the listener stays attached, so the work happens on the
                // first layout in which the bar is visible.
                if (bottomNav.getVisibility() == View.GONE) {
                    return;
                }
                // Removed before doing the work, so it runs only once per inflation; hiding and
                // showing the bar later does not add it again.
                bottomNav.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                bottomNavReady = true;
                // Catches any red points set before layout, because onRedPointChanged ignores
                // events while the popup gates are closed.
                if (RedPointImpl.getInstance().isRedPointShown("me_notice")) {
                    showNoticePopupIfNeeded();
                }
                updateFollowBadge(RedPointImpl.getInstance().isRedPointShown("main_follow"));
            }
        });
    }

    /**
     * The tab's select method runs before updateTabAnimations, so selectHomeTab sees the
     * playHomeAnimation value left by the previous click. Opening the follow tab also hides its
     * new-video badge.
     */
    private void onTabClick(View v) {
        if (v == homeTabLayout) {
            selectHomeTab();
        } else if (v == followTabLayout) {
            followTab.playAnimation();
            followNewCountView.setVisibility(View.GONE);
            selectFollowTab();
        } else if (v == discoverTabLayout) {
            discoverTab.playAnimation();
            selectDiscoverTab();
        } else if (v == meTabLayout) {
            meTab.playAnimation();
            selectMeTab();
        }
        updateTabAnimations(v);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {
        if (event == null) {
            return;
        }
        boolean ugcLoginState = UserManager.checkLoginValid();
        if (ugcLoginState && bottomNav == null) {//UGC版的登录或注册成功
            inflateBottomBar();
            registerRedPoints();
        }
        setBottomNavVisible(ugcLoginState);
        if (homeTabLayout != null) {
            homeTabLayout.performClick();
        }
        if (!ugcLoginState) {
            if (homeTabLayout != null) {
                homeTabLayout.performClick();
            }
            removeFragmentTabs();
            dismissNoticePopup();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void switchToHomeTab(SwitchTabHomeEvent event) {
        if (homeTabLayout != null) {
            homeTabLayout.performClick();
        }
    }

    /**
     * Starts at 1, so the home fragment at index 0 is kept. The follow, message and me fragments
     * are removed by their class-name tags.
     */
    private void removeFragmentTabs() {
        for (int i = 1; i < tabProvider.tabClasses.length; i++) {
            String tag = tabProvider.getTag(i);
            fragmentHelper.removeFragmentByTag(tag);
        }
    }

    /**
     * Acts only when the bar exists. Hiding it also removes any record-guide overlay and clears
     * bottomNavReady, which closes the popup gate.
     */
    private void setBottomNavVisible(boolean ugcLoginState) {
        if (bottomNav != null) {
            bottomNav.setVisibility(ugcLoginState ? View.VISIBLE : View.GONE);
            if (!ugcLoginState) {
                if (guideAnimation != null) {
                    guideAnimation.cancelAnimation();
                    contentContainer.removeView(guideAnimation);
                    guideAnimation = null;
                }
                bottomNavReady = false;
            }
        }
    }

    /**
     * Makes only the home label bold and checked, shows the home fragment, then either plays the
     * Lottie icon or refreshes the feed, depending on playHomeAnimation.
     */
    private void selectHomeTab() {
        homeTabText.setTypeface(TypefaceManager.getBoldTypeface());
        followTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        discoverTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        meTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        homeTabText.setChecked(true);
        followTabText.setChecked(false);
        discoverTabText.setChecked(false);
        meTabText.setChecked(false);

        showHomeFragment();
        if (playHomeAnimation) {
            playFeedRefresh();
        } else {
            homeTab.playAnimation();
        }
        currentTab = 0;
    }

    /**
     * Rotates the home icon if it exists and posts FeedRefreshEvent for whichever subscriber
     * reloads the feed.
     */
    private void playFeedRefresh() {
        if (homeTab != null) {
            homeTab.startAnimation(rotateAnimation);
        }
        EventBus.getDefault().post(new FeedRefreshEvent());
    }

    private void showHomeFragment() {

        // The tag is HomeFragment's class name; the provider creates the fragment from it by
        // reflection when needed.
        String tag = tabProvider.getTag(0);
        fragmentHelper.showFragmentByTag(tag, null);
    }


    private void selectFollowTab() {
        homeTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        followTabText.setTypeface(TypefaceManager.getBoldTypeface());
        discoverTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        meTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        homeTabText.setChecked(false);
        followTabText.setChecked(true);
        discoverTabText.setChecked(false);
        meTabText.setChecked(false);

        String tag = tabProvider.getTag(1);
        fragmentHelper.showFragmentByTag(tag, null);
        currentTab = 1;
    }

    /**
     * Also dismisses the notice popup, which sits above the discover tab; showNoticePopup refuses
     * to show while this tab's label is checked.
     */
    private void selectDiscoverTab() {
        homeTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        followTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        discoverTabText.setTypeface(TypefaceManager.getBoldTypeface());
        meTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        homeTabText.setChecked(false);
        followTabText.setChecked(false);
        discoverTabText.setChecked(true);
        meTabText.setChecked(false);

        String tag = tabProvider.getTag(2);
        fragmentHelper.showFragmentByTag(tag, null);
        currentTab = 2;
        dismissNoticePopup();
    }

    private void selectMeTab() {
        homeTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        followTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        discoverTabText.setTypeface(TypefaceManager.getDefaultTypeface());
        meTabText.setTypeface(TypefaceManager.getBoldTypeface());
        homeTabText.setChecked(false);
        followTabText.setChecked(false);
        discoverTabText.setChecked(false);
        meTabText.setChecked(true);
        showMeFragment();
        currentTab = 3;
    }

    /**
     * Cancels the three tabs that were not clicked and resets each to frame 1, leaving the clicked
     * tab's animation running. The home rotation is also cancelled whenever a tab other than home
     * is chosen.
     */
    private void updateTabAnimations(View v) {
        playHomeAnimation = false;
        if (v == homeTabLayout) {
            playHomeAnimation = true;
            meTab.cancelAnimation();
            followTab.cancelAnimation();
            discoverTab.cancelAnimation();
            meTab.setFrame(1);
            followTab.setFrame(1);
            discoverTab.setFrame(1);
        } else if (v == followTabLayout) {
            meTab.cancelAnimation();
            homeTab.cancelAnimation();
            rotateAnimation.cancel();
            discoverTab.cancelAnimation();
            meTab.setFrame(1);
            homeTab.setFrame(1);
            discoverTab.setFrame(1);
        } else if (v == discoverTabLayout) {
            rotateAnimation.cancel();
            meTab.cancelAnimation();
            homeTab.cancelAnimation();
            followTab.cancelAnimation();
            meTab.setFrame(1);
            homeTab.setFrame(1);
            followTab.setFrame(1);
        } else if (v == meTabLayout) {
            rotateAnimation.cancel();
            followTab.cancelAnimation();
            homeTab.cancelAnimation();
            discoverTab.cancelAnimation();
            homeTab.setFrame(1);
            followTab.setFrame(1);
            discoverTab.setFrame(1);
        }
    }

    /**
     * If the notice popup is visible when the me tab opens, it is marked as seen so that it is not
     * shown again.
     */
    private void showMeFragment() {
        String tag = tabProvider.getTag(3);
        fragmentHelper.showFragmentByTag(tag, null);
        if (noticePopup != null && noticePopup.isShowing()) {
            noticePopupShown = true;
        }
    }


    @Override
    public void onClick(View v) {
        // Only the record button is handled here. It records an analytics event, then opens the
        // recorder after the permission request succeeds.
        if (v.getId() == R.id.rb_bottom_bar_record) {
            FeedTracker.trackRecordPop();
            runWithPermission(activity, () -> startRecordFlow());
        }
    }

    /**
     * Opens the recorder and removes any guide overlay, saving that the guide was used.
     */
    private void startRecordFlow() {
        Navigation.openRecorder(activity);
        dismissRecordGuide();
    }

    /**
     * The banner id is saved only when its cover was shown, so a banner with a different id can
     * bring the guide back. Setting key_record_guide stops the default guide from showing again.
     */
    private void dismissRecordGuide() {
        if (guideAnimation == null) {
            return;
        }
        BannerPos.Banner banner = (BannerPos.Banner) guideAnimation.getTag(R.id.banner);
        if (bannerHasCover && banner != null) {
            SharedPrefsUtils.putInt("key_record_guide_banner", banner.getId());
        }
        SharedPrefsUtils.putBoolean("key_record_guide", true);
        guideAnimation.cancelAnimation();
        contentContainer.removeView(guideAnimation);
        guideAnimation = null;
    }


    /**
     * Returns early while the discover tab is selected. The popup window is built once and reused;
     * later calls only refresh its click handler, count text and position.
     */
    private void showNoticePopup(Context context) {
        if (discoverTabText.isChecked()) {
            return;
        }
        if (noticePopup == null) {
            final RelativeLayout popupView = (RelativeLayout) LayoutInflater.from(context)
                    .inflate(R.layout.notification_pop_feed_layout, null);
            try {
                // A measure spec of 0 means UNSPECIFIED with size 0, so the view reports its
                // natural size, which then becomes the popup's fixed width and height.
                popupView.measure(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            noticePopup = new PopupWindow(popupView,
                    popupView.getMeasuredWidth(), popupView.getMeasuredHeight(), false);
            noticePopup.setBackgroundDrawable(new BitmapDrawable());
            noticePopup.setOutsideTouchable(true);
            noticePopup.setTouchable(true);
            // Returns true for a down event outside the view's bounds and for an outside event.
            // Those touches are consumed by the interceptor instead of reaching the popup's own
            // touch handling.
            noticePopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    return (event.getAction() == MotionEvent.ACTION_DOWN && (x < 0 || x >= popupView.getWidth() || y < 0 || y >= popupView.getHeight()))
                            || event.getAction() == MotionEvent.ACTION_OUTSIDE;
                }
            });
        }
        View contentView = noticePopup.getContentView();
        // Tapping the popup dismisses it, opens the main tab through Navigation, and clears the
        // me_notice red point.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticePopup.dismiss();
                Navigation.openMainTab(activity, null);
                RedPointImpl.getInstance().setRedPoint("me_notice", false, null);
            }
        });
        int pH = contentView.getMeasuredHeight();
        int pW = contentView.getMeasuredWidth();
        View discoverView = activity.findViewById(R.id.rl_bottom_bar_discover);
        int[] location = new int[2];
        discoverView.getLocationOnScreen(location);

        TextView textView = (TextView) contentView.findViewById(R.id.notification_text);
        textView.setText(String.valueOf(RunTime.getInt("latest_notice_nums")));
        // Centers the popup horizontally over the discover tab and places its bottom edge at the
        // tab's top, moved 15 dp down. For example, a tab at x 540 with width 180 and a popup
        // width of 120 gives x = 540 + 90 - 60 = 570.
        noticePopup.showAtLocation(discoverView, Gravity.START | Gravity.TOP,
                location[0] + discoverView.getWidth() / 2 - pW / 2, location[1] - pH + ScreenUtils.dpToPx(15.0f));
    }

    private void dismissNoticePopup() {
        // The red point is cleared only when a popup was actually showing, so calling this with no
        // popup has no side effects.
        if (noticePopup != null && noticePopup.isShowing()) {
            noticePopup.dismiss();
            RedPointImpl.getInstance().setRedPoint("me_notice", false, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoWatchSuccessEventMainThread(VideoDataSyncEvent event) {
        if (event.type != VideoDataSyncEvent.SyncType.WATCH) {
            return;
        }
        watchCount++;

        if (bottomNav == null || bottomNav.getVisibility() != View.VISIBLE) {
            return;
        }
        BannerPos.Banner banner = BannerPosModel.getInstance().getBanner(5);
        if ((!SharedPrefsUtils.getBoolean2("key_record_guide", false)
                && SharedPrefsUtils.getInt2("key_video_nums", 0) == 0
                && RecordDraftImpl.getInstance().getDrafts().isEmpty())
                || banner != null && SharedPrefsUtils.getInt2("key_record_guide_banner", 0) != banner.getId()) {
            if (watchCount < 20) {
                return;
            }
            showRecordGuide(banner);
        }
    }

    /**
     * Only one overlay exists at a time. It starts at 130 x 118 dp, centered at the bottom of the
     * content container.
     */
    private void showRecordGuide(BannerPos.Banner banner) {
        if (guideAnimation != null) {
            return;
        }
        guideAnimation = new LottieAnimationView(activity);
        guideAnimation.setTag(R.id.banner, banner);
        guideAnimation.setOnClickListener(v -> onGuideClick(banner, v));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ScreenUtils.dpToPx(130.0f), ScreenUtils.dpToPx(118.0f));
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        contentContainer.addView(guideAnimation, params);

        //判断录制引导的封面是否存在
        bannerHasCover = false;
        // A banner whose cover is not yet cached uses the Lottie guide this time. The cover is
        // preloaded so that a later call can find the file and show the banner instead.
        if (banner != null) {
            File file = ImageDiskCache.getCachedFile(activity, banner.getCoverUrl());
            if (file != null && file.length() > 0) {
                bannerHasCover = true;
            } else {
                Glide.with(activity).asBitmap().load(banner.getCoverUrl()).preload();
            }
        }
        // With a cover, the overlay is resized to 198 x 88 dp, loads the cover bitmap, and runs a
        // translationY animator that repeats every 2000 ms without end.
        if (bannerHasCover) {
            params.width = ScreenUtils.dpToPx(198.0f);
            params.height = ScreenUtils.dpToPx(88.0f);
            guideAnimation.setLayoutParams(params);
            Glide.with(activity).asBitmap().load(banner.getCoverUrl()).into(guideAnimation);
            ObjectAnimator objAnim = ObjectAnimator.ofFloat(guideAnimation, "translationY", 0, ScreenUtils.dpToPx(0.0f), 0);
            objAnim.setRepeatMode(ValueAnimator.RESTART);
            objAnim.setRepeatCount(ValueAnimator.INFINITE);
            objAnim.setDuration(2000);
            objAnim.start();

        } else {
            guideAnimation.setImageAssetsFolder("images");
            // Picks the Arabic Lottie asset when the app language is Arabic; either asset loops
            // without end.
            if (LanguageManager.getInstance().isArabic()) {
                guideAnimation.setAnimation(R.raw.video_record_guide_ar);
            } else {
                guideAnimation.setAnimation(R.raw.video_record_guide);
            }
            guideAnimation.setRepeatCount(LottieDrawable.INFINITE);
            guideAnimation.playAnimation();
        }
    }

    /**
     * Removes the overlay and saves the same preferences as dismissRecordGuide, then opens the
     * recorder directly.
     */
    private void onGuideClick(BannerPos.Banner banner, View v) {
        guideAnimation.cancelAnimation();
        contentContainer.removeView(guideAnimation);
        guideAnimation = null;
        if (bannerHasCover && banner != null) {
            SharedPrefsUtils.putInt("key_record_guide_banner", banner.getId());
        }
        SharedPrefsUtils.putBoolean("key_record_guide", true);
        Navigation.openRecorder(activity);
    }

    /**
     * Works only when the host is MainActivity. The runnable runs only after every requested
     * permission is granted; any denial does nothing.
     */
    private static void runWithPermission(Activity activity, Runnable runnable) {
        if (!(activity instanceof MainActivity)) {
            return;
        }
        ((MainActivity) activity).requestPermission(new Permission.Callback() {
            @Override
            public void onAllGranted() {
                if (activity != null && runnable != null) {
                    runnable.run();
                }
            }

            @Override
            public void onSomeDenied(List<String> permissions) {

            }
        });
    }

    /**
     * State 1 means a recording was saved unfinished. If any saved clip file is missing, the saved
     * state is reset and no dialog appears. If the clip list is empty, every check passes and the
     * dialog is shown. If the list is null, nothing happens.
     */
    public static void checkRestoreRecord(Activity activity) {
        int state = SharedPrefsUtils.getInt2("pre_key_record_state", 0);
        if (state == 1) {
            String recordJson = SharedPrefsUtils.getString2("pre_key_record_info", "{}");
            RecordVideoInfo videoInfo = RecordVideoInfo.fromJson(recordJson);
            List<VideoClip> videoClips = videoInfo.videoClips;
            if (videoClips != null) {
                for (int i = 0; i < videoClips.size(); i++) {
                    VideoClip clip = videoClips.get(i);
                    // 有其中一个视频不存在，就不用提醒
                    if (!FileUtil.exists(clip.filePath)) {
                        SharedPrefsUtils.putInt("pre_key_record_state", 0);
                        SharedPrefsUtils.putString("pre_key_record_info", "");
                        return;
                    }
                }
                DialogManager manager = new DialogManager(activity);
                manager.createBuilder()
                        .setMessage(com.calbenor.base.R.string.ugc_restore_record_tips)
                        .setPositiveButton(com.calbenor.base.R.string.ugc_record_quit_confirm)
                        .setNegativeButton(com.calbenor.base.R.string.record_quit_cancel)
                        .setClickListener(new DialogManager.OnDialogClickListener() {
                            @Override
                            public void onConfirm() {
                                //进入拍摄页面
                                RecordLogReporter.getInstance().restoreRecordConfirm();
                                runWithPermission(activity, () -> openRecorder(activity));

                            }

                            private void openRecorder(Activity activity) {
                                Navigation.openRecorder(activity);
                            }

                            @Override
                            public void onCancel() {
                                SharedPrefsUtils.putInt("pre_key_record_state", 0);
                                SharedPrefsUtils.putString("pre_key_record_info", "");
                                RecordLogReporter.getInstance().restoreRecordCancel();
                            }

                            @Override
                            public void onNeutral() {

                            }

                            @Override
                            public void onDismiss() {

                            }
                        }).create(false);
            }
        }
    }

    /**
     * The array order gives the tab indices. Each tag is a class name, and getItem creates the
     * fragment by reflection through its no-argument constructor.
     */
    class FragmentTabProvider implements FragmentTransactionHelper.IFragmentProvider {
        private Class[] tabClasses = new Class[]{
                HomeFragment.class, MainFollowFragment.class,
                MessageFragment.class, MyUserInfoFragment.class};

        @Override
        public BaseFragment getItem(String tag) {
            try {
                // The tag must be a full class name from getTag. If creating the instance fails,
                // the trace is printed and null is returned.
                return (BaseFragment) Class.forName(tag).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String getTag(int position) {
            return tabClasses[position].getName();
        }

        @Override
        public Class[] getClasses() {
            return tabClasses;
        }
    }

}
