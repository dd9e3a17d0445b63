/*
 * Hosts the home screen: a pager with a feed page and a discover page and matching tabs, a top bar
 * whose visibility follows login state, and an upload-progress header inserted into the activity's
 * layout. onPageInit builds the views and registers this fragment with the upload manager, the
 * red-point service under "main_discover" and the event bus, and onDestroy undoes each of these
 * registrations. Page show, page hide and view destruction are forwarded to whichever pager child
 * was selected last. The discover tab's red dot is turned on by red-point updates and cleared when
 * the user selects that tab, with both events recorded as RunTime flags.
 */
package com.calbenor.android.ui.mainframe.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bridge.upload.inter.IUploadObserver;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.alibaba.vaka.video.R;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.core.redpoint.RedPointImpl;
import com.calbenor.android.entity.event.UserEvent;
import com.calbenor.android.ui.adapter.FragmentPagerTabAdapter;
import com.calbenor.android.ui.ugc.search.DiscoverFragment;
import com.calbenor.android.ui.widgets.uploadheader.UGCUploadingHeader;
import com.calbenor.android.ui.widgets.uploadheader.UploadHeaderListener;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.BackgroundScheduler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment implements View.OnClickListener, RedPointImpl.IRedPointObserver {
    private TabLayout slidingTab;
    private RtlViewPager viewPager;
    private FragmentActivity activity;
    private DiscoverFragment discoverFragment;
    private MainFeedFragment feedFragment;
    private View rootView;
    private boolean isClickChangeTab = true;
    /**
     * Set only when onUpdate actually shows the dot, so onTabSelected clears the dot and records
     * the click only after it was visible.
     */
    private boolean mHasShowDiscoverPoint; //临时记录当前是否显示discover的小红点

    //搜索
    private View mFlTop;
    private TextView mTvTop;

    private FragmentPagerTabAdapter mPagerAdapter;
    /**
     * Set when the pager is set up and on each tab selection; the lifecycle forwarding methods and
     * onUpdate read it.
     */
    private BaseFragment mCurrentFragment; //当前显示的fragment

    private UGCUploadingHeader uploadingHeader;
    /**
     * Lets onProgress do its one-time work once per upload; the error, finish, interrupt and
     * delete callbacks set it back to false.
     */
    private boolean isVideoUploading;
    private IUploadObserver mUploadObserver;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The activity is taken from the inflated view's context, so that context must be a
        // FragmentActivity or the cast throws.
        rootView = inflater.inflate(R.layout.home_fragment, null);
        activity = (FragmentActivity) rootView.getContext();
        return rootView;
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // initView reads rootView and activity, so onCreateView must have run before this.
        initView();
        // The observer is created once and then reused, and this same instance is the one that
        // onDestroy and the observer's delayed self-removal take off the upload manager.
        if (mUploadObserver == null) {
            mUploadObserver = getUploadObserver();
        }
        UploadManager.getInstance().addObserver(mUploadObserver);
        RedPointImpl.getInstance().addObserver("main_discover", this);
        // EventBus throws if a subscriber registers twice, so a repeated init checks first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        // A child is forwarded the call only after it has finished its own page init.
        if (mCurrentFragment != null && mCurrentFragment.isPageInit()) {
            mCurrentFragment.onPageShow();
        }
    }


    @Override
    public void onPageHide() {
        super.onPageHide();
        if (mCurrentFragment != null && mCurrentFragment.isPageInit()) {
            mCurrentFragment.onPageHide();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mCurrentFragment != null && mCurrentFragment.isPageInit()) {
            mCurrentFragment.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if(uploadingHeader!=null) {
            uploadingHeader.unregisterUploadObserver();
            uploadingHeader.setUploadHeaderListener(null);
        }
        if (mUploadObserver != null) {
            UploadManager.getInstance().removeObserver(mUploadObserver);
            mUploadObserver = null;
        }
        RedPointImpl.getInstance().removeObserver("main_discover", this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event){
        if(event!= null) {
            // The event's contents are not used; any user event triggers a fresh login check.
            boolean isLogin = UserManager.checkLoginValid();
            setViewByLoginState(isLogin);
        }
    }

    private void setViewByLoginState(boolean isLogin) {
        // When logged in, the bar is made INVISIBLE, so it keeps its space; when logged out, it is
        // shown. Before initView sets mFlTop, neither branch acts.
        if (isLogin && mFlTop != null) {
            mFlTop.setVisibility(View.INVISIBLE);
        } else if(mFlTop != null){
            mFlTop.setVisibility(View.VISIBLE);
        }
    }

    //init click listener and adapter
    private void initView() {
        initPager();

        mFlTop = rootView.findViewById(R.id.fl_top);
        mTvTop = (TextView) rootView.findViewById(R.id.tv_top);
        mFlTop.setOnClickListener(this);

        initUploadHeader();

        // The current login state is applied once here; later changes arrive through
        // onUserEventMainThread.
        setViewByLoginState(UserManager.checkLoginValid());
    }


    private void initUploadHeader() {
        // The header is built only once, so later calls, such as the one posted by the upload
        // observer, do nothing while it exists.
        if(uploadingHeader==null) {
            // The header goes into the activity's layout at index 1, not into this fragment's
            // view, so that layout needs a content_linearlayout that already has at least one
            // child.
            LinearLayout contentLineLayout = (LinearLayout) activity.findViewById(R.id.content_linearlayout);
            uploadingHeader = new UGCUploadingHeader(activity);
            contentLineLayout.addView(uploadingHeader, 1);
            uploadingHeader.setUploadHeaderListener(new UploadHeaderListener() {
                @Override
                public void uploadError(Model fromeModel) {

                }

                @Override
                public void uploadFinish(Model fromeModel) {
                    // A finished upload makes the feed add the uploaded item; the error and
                    // continue callbacks do nothing.
                    if (feedFragment != null) {
                        feedFragment.addUploadSuccessData();
                    }
                }

                @Override
                public void continueUpload(Model fromeModel) {

                }
            });
        }
    }

    /**
     * Preference key for a running count of uploads that reached their first progress callback.
     */
    private static final String KEY_VIDEO_NUMS = "key_video_nums";
    private IUploadObserver getUploadObserver() {
        return new IUploadObserver() {

            @Override
            public void onStart(UploadBean uploadVideoInfo) {
            }

            @Override
            public void onProgress(final UploadBean uploadVideoInfo) {
                // Only the first progress callback of an upload does any work; later ones fall
                // through until a terminal callback resets the flag.
                if(!isVideoUploading) {
                    isVideoUploading = true;
                    //延时执行
                    AppHolder.postDelayed(this::removeUploadObserver, 500);
                    // A null upload bean skips both the count and the header refresh, but the flag
                    // and the delayed removal above still happen.
                    if (uploadVideoInfo != null) {
                        //后台增加上传视频的数量
                        BackgroundScheduler.getInstance().post(this::incrementVideoCount);
                        //主线程刷新view
                        AppHolder.post(this::refreshUploadHeader);
                    }
                }
            }

            private void removeUploadObserver(){
                UploadManager.getInstance().removeObserver(mUploadObserver);
            }

            private void incrementVideoCount(){
                // Read, add one, write back, with a default of 0, so the first counted upload
                // stores 1. This runs on the background scheduler.
                int num=SharedPrefsUtils.getInt2(KEY_VIDEO_NUMS,0)+1;
                SharedPrefsUtils.putInt(KEY_VIDEO_NUMS, num);
            }

            private void refreshUploadHeader(){
                // Runs on the main thread; it rebuilds the header only if it is missing.
                initUploadHeader();
            }

            @Override
            public void onError(UploadBean uploadVideoInfo, DraftVideoInfo draftVideoInfo) {
                // Each terminal callback clears the flag so that the next upload's first progress
                // callback counts again.
                isVideoUploading = false;
            }

            @Override
            public void onFinished(UploadBean model) {
                isVideoUploading = false;
            }

            @Override
            public void onInterrupted(UploadBean uploadVideoInfo) {
                isVideoUploading = false;
            }

            @Override
            public void onDelete(UploadBean uploadVideoInfo) {
                isVideoUploading = false;
            }
        };
    }

    private void initPager() {
        slidingTab = (TabLayout) rootView.findViewById(R.id.tabs_home);
        // The pager is looked up in the activity, while the tabs are looked up in this fragment's
        // view.
        viewPager = (RtlViewPager) activity.findViewById(R.id.vp_home);

        feedFragment = new MainFeedFragment();
        discoverFragment = new DiscoverFragment();
        // updateDiscoverTabRedPoint treats tab 1 as the discover tab, so the adapter must place
        // discover second.
        mPagerAdapter = new FragmentPagerTabAdapter(activity, feedFragment, discoverFragment);
        // Always called with true, so the pager is set up whatever the login state.
        initPagerWhenLoinChanged(true);
    }

    private void initPagerWhenLoinChanged(boolean isLogin) {
        if (isLogin) {
            viewPager.setAdapter(mPagerAdapter);
            // Only a true result is recorded; a false result leaves any earlier value of the flag
            // unchanged.
            boolean shown = RedPointImpl.getInstance().isRedPointShown("main_discover");
            if(shown){
                RunTime.setBoolean("discover_red_point_already_shown", shown);
            }
            slidingTab.setTabGravity(TabLayout.GRAVITY_CENTER);
            // setupWithViewPager creates one tab per adapter page, and the loop then gives each
            // tab the adapter's custom view, which holds the red-dot view.
            slidingTab.setupWithViewPager(viewPager);
            for (int i = 0; i < slidingTab.getTabCount(); i++) {
                View tabView = mPagerAdapter.createTabView(i);
                slidingTab.getTabAt(i).setCustomView(tabView);
            }
            curTabIndex = initPageIndex();
            slidingTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }


                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    curTabIndex = tab.getPosition();
                    //当前选中的fragment
                    mCurrentFragment = mPagerAdapter.getFragment(curTabIndex);
                    // Selecting discover when no dot was shown records nothing.
                    if (mHasShowDiscoverPoint && mCurrentFragment instanceof DiscoverFragment) {
                        //点击过了discover去掉小红点
                        updateDiscoverTabRedPoint(false);
                        RunTime.setBoolean("discover_red_point_already_click", true);
                        mHasShowDiscoverPoint = false;
                    }
                }

            });
            // An out-of-range start index falls back to the first page; for example, index 2 with
            // two pages becomes 0.
            if(curTabIndex>=mPagerAdapter.getCount()||curTabIndex<0){
                curTabIndex = 0;
            }
            viewPager.setCurrentItem(curTabIndex);
            // Set directly so that lifecycle forwarding has a target before any tab is selected.
            mCurrentFragment = mPagerAdapter.getFragment(curTabIndex);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // Mirrors the ViewPager scroll state; 1 is SCROLL_STATE_DRAGGING.
                private int scrollState = 0;
                // Null means the page being revealed has not yet been decided for the current
                // drag.
                private Boolean scrolledToDiscover = null;

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                    // The first scroll callback of a drag decides which page is becoming visible.
                    // In a left-to-right layout, dragging from the feed at position 0 starts with
                    // a small offset such as 0.05, so discover is told; dragging back from
                    // discover starts near 1, such as 0.95, which is above 0.8, so the feed is
                    // told.
                    if (1 == scrollState && scrolledToDiscover == null) {
                        if (positionOffset > 0.8F) {
                            scrolledToDiscover = false;
                        } else {
                            scrolledToDiscover = true;
                        }

                        if (scrolledToDiscover) {
                            discoverFragment.onScrollToVisible();
                        } else {
                            feedFragment.onScrollToVisible();
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    scrollState = state;
                    // Clearing the decision when the pager settles lets the next drag decide
                    // again, so each drag calls onScrollToVisible at most once.
                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        scrolledToDiscover = null;
                    }
                }
            });
        }
    }

    private void updateDiscoverTabRedPoint(boolean isShow) {
        // Assumes tab 1 is discover and that its custom view, set during pager setup, contains the
        // point view.
        TabLayout.Tab discoverTab = slidingTab.getTabAt(1);
        if (discoverTab != null) {
            View pointView = discoverTab.getCustomView().findViewById(com.ali.android.R.id.point);
            if (pointView != null) {
                pointView.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        }
    }

    //跳转路线初始化，显示哪个tab？
    private int curTabIndex;
    /**
     * Always 0, so the pager opens on the first page unless a later tab selection changes
     * curTabIndex.
     */
    private int initPageIndex() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Logged-in users open search and a click is logged; logged-out users get the login prompt
        // instead.
        if (v == mFlTop) {
            if (UserManager.checkLoginValid()) {
                Navigation.openSearch(activity);
                reportClick("search");
            } else {
                LoginHelper.showLoginPrompt(activity);
            }
        }
    }

    private void reportClick(String option) {
        // Logs module "option" with the given action, for example the action "search" from
        // onClick.
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setModule("option");
        clickLogInfo.setAction(option);
        LogDispatcher.logClick(clickLogInfo);
    }

    @Override
    public void onUpdate(String type, boolean isRedPointShown) {
        // The type argument is ignored. For example, a dot reported while discover is current
        // gives show=false, so the dot stays hidden and nothing is recorded; while the feed is
        // current, show is true.
        boolean show = isRedPointShown && !(mCurrentFragment instanceof DiscoverFragment);
        DebugLog.debug("homeFragment on update:" + isRedPointShown + ",show:" + show);
        updateDiscoverTabRedPoint(show);
        if (show) {
            RunTime.setBoolean("discover_red_point_already_shown", true);//如果有显示过，记录
            // Remembered so that a later selection of discover clears the dot.
            mHasShowDiscoverPoint = true;
        }
    }
}
