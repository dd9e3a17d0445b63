/*
 * Hosts a full-screen video detail screen as a two-page horizontal pager: page 0 is a
 * DetailListFragment and page 1 a UserInfoFragment for the current video's author. The pager sits
 * inside a RootView whose gesture detector sends double taps to the detail fragment while page 0
 * is showing. Dragging toward page 1 or tapping the user button loads the author from the detail
 * fragment's current model into the user fragment. In single-detail mode paging stays locked until
 * a non-null model arrives through onVideoModelUpdate. Back presses first leave page 1, then let
 * the detail fragment consume them, and only then close the activity.
 */
package com.calbenor.android.detail;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.base.perflog.DetailPerfLogger;
import com.calbenor.android.core.manager.ActivityMgr;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.ui.ugc.userinfo.UserInfoFragment;
import com.calbenor.android.ui.ugc.videodetail.helper.InteractionViewCache;
import com.calbenor.android.ui.ugc.videodetail.stats.VideoDetailStatistics;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.ui.viewpager.DragConflictFixedViewPager;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.layout.LayoutBuilders;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;

import java.lang.reflect.Field;

public class VideoPlayActivity extends BaseFragmentActivity
        implements IVideoModelUpdateListener, VideoDetailViewCallback {
    private FrameLayout rootView;
    private HorizontalViewPager viewPager;

    private DetailListFragment detailFragment;
    private UserInfoFragment userInfoFragment;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Read from the launching intent in onCreate before setupViewPager, which uses it to lock
     * paging; it stays false when the intent or its extras are absent.
     */
    private boolean singleDetailMode;

    /**
     * Started at the top of onCreate and handed to DetailListFragment, so both record into the
     * same logger.
     */
    private DetailPerfLogger helper = new DetailPerfLogger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper.markStart();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        InteractionViewCache.preload(this, 2);

        // Must run before setupViewPager, which reads singleDetailMode to decide whether to
        // disable dragging.
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            this.singleDetailMode =
                    this.getIntent().getExtras().getBoolean("single_detail_mode", false);
        }

        // The root view must exist before setupViewPager, because the pager is added into rootView
        // there.
        setContentView(createRootView());
        setupViewPager();

        checkNetwork();

        // attach may return null, in which case no slide callback is installed; when a slide-back
        // finishes, the callback drops the full-screen flag set above.
        final ParallaxBackLayout layout = ParallaxBackHelper.attach(this, true);
        if (layout != null) {
            layout.setSlideCallback(new ParallaxBackLayout.ParallaxSlideCallback() {
                @Override
                public void onPositionChanged(float percent) {
                }

                @Override
                public void onSlideFinish() {
                    VideoPlayActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                @Override
                public void onStateChanged(int state) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Passing 0 for both animations suppresses the transition animation.
        overridePendingTransition(0, 0);
        super.onDestroy();
    }

    private void checkNetwork() {
        if (!NetworkUtil.isNetworkConnected()) {
            ToastUtils.showShortToast(AppHolder.getContext(), R.string.g_network_error);
        }
    }

    /**
     * RootView 接收双击事件
     */
    private View createRootView() {
        rootView = new RootView(this);
        ((RootView) rootView).setDoubleTapListener(this::onRootDoubleTap);
        return rootView;
    }

    private void onRootDoubleTap(View view, MotionEvent motionEvent) {
        handleDoubleTap(motionEvent);
    }

    private void setupViewPager() {
        viewPager = new HorizontalViewPager(this);
        viewPager.setId(3213);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Tracks whether the current scroll comes from a user drag rather than a settle or
            // programmatic change; updated in onPageScrollStateChanged.
            boolean dragging = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Preloads the author only during a real drag that starts from page 0 and has
                // moved more than 5dp; at density 2, for example, a 12px offset passes the 10px
                // threshold. It fires on every scroll callback that meets the condition, not once.
                if (dragging && Math.abs(positionOffsetPixels) > ScreenUtils.dpToPx(5.0F) && viewPager.getCurrentItem() == 0) {
                    preloadUserInfo();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Only arrival on the user page is recorded; any failure, such as a missing
                // current detail fragment, is swallowed so paging is unaffected.
                if (position == 1) {
                    try {
                        VideoDetailStatistics.slideAvatarPlay(detailFragment.currentDetailFragment().getMGVideoInfo());
                    } catch (Throwable th) {
                        // ignore.
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                dragging = state == ViewPager.SCROLL_STATE_DRAGGING;
            }
        });

        LayoutBuilders.forFrame(rootView)
                .setView(viewPager)
                .matchParent()
                .build();

        // Both fragments must be assigned before setAdapter, because the adapter returns these
        // fields from getItem.
        detailFragment = DetailListFragment.newInstance(this, this::dispatchModelUpdate, helper);
        userInfoFragment = UserInfoFragment.newDelayInitInstance();
        userInfoFragment.setUserViewActionCallback(this::requestBack);
        viewPager.setAdapter(pagerAdapter = new HorizontalPagerAdapter(this.getSupportFragmentManager()));
        viewPager.setCurrentItem(0);

        // Locks paging at start; onVideoModelUpdate unlocks it once a non-null model arrives.
        if (singleDetailMode) {
            viewPager.enableDrag(false);
        }
    }

    private void dispatchModelUpdate(Model model) {
        this.onVideoModelUpdate(model);
    }

    private void requestBack() {
        this.onClickBackBtn();
    }

    private void preloadUserInfo() {
        Model model = detailFragment.getCurrentModel();
        if (model != null && model.getUserDetail() != null) {
            userInfoFragment.doDelayInit(model.getUserDetail().uid, null);
        }
    }

    /**
     * getItem returns the held fragment instances, so this gives the detail fragment for index 0
     * and the user fragment for any other index.
     */
    private Fragment getCurrentFragment() {
        int index = viewPager.getCurrentItem();
        if (index >= 0) {
            return pagerAdapter.getItem(index);
        }
        return null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Fragment fragment = getCurrentFragment();
        // Only fragments implementing IActivityCallback receive focus changes.
        if (fragment instanceof IActivityCallback) {
            ((IActivityCallback) fragment).onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onClickBackBtn() {
        onBackPressed();
    }

    /**
     * Loads the author first so the user page has data when it is shown.
     */
    @Override
    public void onClickUserBtn() {
        preloadUserInfo();
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onVideoModelUpdate(Model model) {
        // Outside single-detail mode paging is never changed here; inside it, a null model locks
        // the pager again.
        if (singleDetailMode) {
            viewPager.enableDrag(model != null);
        }
    }

    @Override
    public void onBackPressed() {
        // On page 0 the detail fragment may consume the press; on page 1 the press only returns to
        // page 0. Only an unconsumed press on page 0 reaches the exit path below.
        if (viewPager.getCurrentItem() == 0) {
            if (detailFragment.onBackPressed()) {
                return;
            }
        } else if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0);
            return;
        }

        try {
            VideoDetailStatistics.clickSystemExit(detailFragment.currentDetailFragment().getMGVideoInfo());
        } catch (Throwable th) {
            // ignore.
        }
        super.onBackPressed();

        // When this activity is the only one left, finishing it would leave no screen, so the main
        // screen is opened instead.
        if (ActivityMgr.getInstance().hasSingleActivity()) {
            Navigation.openMain(this);
        }
    }

    /**
     * Forwards the tap and returns true only while page 0 is showing; on the user page taps are
     * ignored.
     */
    private boolean handleDoubleTap(MotionEvent motionEvent) {
        if (viewPager.getCurrentItem() == 0) {
            detailFragment.onDoubleTap(motionEvent);
            return true;
        }
        return false;
    }

    private static class HorizontalViewPager extends DragConflictFixedViewPager {

        public HorizontalViewPager(Context context) {
            super(context);
            init();
        }

        public HorizontalViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        /**
         * Shrinks the pager's private fling distance to 8% of its value, so 50px becomes 4px after
         * the int cast, and sets the minimum fling velocity to -1 so any speed exceeds it. A
         * short, slow swipe can then still change pages. If either field is missing or
         * inaccessible, the trace is printed and the remaining defaults stay.
         */
        private void init() {
            setBackgroundColor(Color.WHITE);
            setOverScrollMode(View.OVER_SCROLL_NEVER);
            try {
                Field field = ViewPager.class.getDeclaredField("mFlingDistance");
                field.setAccessible(true);
                int temp = field.getInt(this);
                field.setInt(this, (int) (((double) temp) * 0.08));
                Field field2 = ViewPager.class.getDeclaredField("mMinimumVelocity");
                field2.setAccessible(true);
                field2.setInt(this, -1);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returning false stops the pager from yielding horizontal drags to scrollable children,
         * so those drags always page.
         */
        @Override
        protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
            return false;
        }

        public void enableDrag(boolean enable) {
            try {
                // Writes the negated argument into ViewPager's private mIsUnableToDrag field. Any
                // failure is swallowed and is printed only in debug builds.
                Field field = ViewPager.class.getDeclaredField("mIsUnableToDrag");
                field.setAccessible(true);
                field.set(this, !enable);
            } catch (Throwable th) {
                if (AppHolder.isDebug()) {
                    th.printStackTrace();
                }
            }
        }
    }

    /**
     * Always two pages, and getItem hands back the activity's existing fragments instead of
     * creating new ones.
     */
    private class HorizontalPagerAdapter extends FragmentPagerAdapter {
        public HorizontalPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return detailFragment;
            }
            return userInfoFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Feeds every touch event to a gesture detector without consuming anything itself, so children
     * and the pager still receive normal touches.
     */
    private static class RootView extends FrameLayout {

        private DoubleTapListener mDoubleTapListener;
        /**
         * Field initializers run after the FrameLayout constructor, so getContext() is already set
         * here. The listener is notified of double taps, and returning super's value leaves the
         * event unconsumed.
         */
        private GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapListener != null) {
                    mDoubleTapListener.onDoubleTap(RootView.this, e);
                }
                return super.onDoubleTap(e);
            }
        });

        public RootView(Context context) {
            super(context);
        }

        public void setDoubleTapListener(DoubleTapListener listener) {
            mDoubleTapListener = listener;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Intercept sees events headed for children too, so double taps over the pager are
            // detected; super decides interception as usual.
            mGestureDetector.onTouchEvent(ev);
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Catches touches that no child consumed and that come back up to this view.
            mGestureDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }

    private interface DoubleTapListener {
        void onDoubleTap(View view, MotionEvent motionEvent);
    }
}
