/*
 * Turns lifecycle, hidden-state and user-visible-hint changes into three callbacks: onPageInit,
 * once per attach on first visibility, then onPageShow and onPageHide as visibility changes.
 * checkPageState drives these callbacks, and only after onActivityCreated; onPause and onResume
 * hide and then restore a shown page. Pager adapters built through the factory methods are kept as
 * weak references, so a visible-hint change can be passed to each pager's current primary
 * fragment, which is read by reflection.
 */
package com.calbenor.base.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.calbenor.base.util.log.DebugLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends PermissionSupportFragment {
    public static final String TAG = "BaseFragment";

    /**
     * Set in onActivityCreated and cleared in onDetach; until it is set, checkPageState ignores
     * every call.
     */
    private boolean isCreated = false;

    /**
     * Guards onPageInit so it runs at most once between onActivityCreated and onDetach.
     */
    private boolean isInited = false;

    /**
     * Only onPageShow sets this and only onPageHide clears it, so subclasses that override them
     * must call super to keep the state right.
     */
    private boolean isPageShow = false;

    /**
     * 页面显示时因onPause被隐藏，onResume时据此恢复显示
     */
    private boolean isPagePause = false;

    /** 临时记录下页面内的PagerAdapter */
    private List<WeakReference<? extends PagerAdapter>> mFragmentPagerAdapterList;

    /**
     * 对FragmentPagerAdapter的装饰方法。
     * 会把返回的adapter以WeakRef记录下来，
     * 以供<code>setUserVisibleHint</code>时使用
     *
     * @param clazz 一个FragmentPagerAdapter类
     * @return 创建的adapter，无法处理时为null
     */
    public <T extends FragmentPagerAdapter> T newFragmentPagerAdapter(
            Class<T> clazz) {
        return newPagerAdapter(clazz);
    }

    /**
     * 对FragmentStatePagerAdapter的装饰方法。
     * 会把返回的adapter以WeakRef记录下来，
     * 以供<code>setUserVisibleHint</code>时使用
     *
     * @param clazz 一个FragmentStatePagerAdapter类
     * @return 创建的adapter，无法处理时为null
     */
    public <T extends FragmentStatePagerAdapter> T newFragmentStatePagerAdapter(
            Class<T> clazz) {
        return newPagerAdapter(clazz);
    }

    /**
     * 对PagerAdapter的装饰方法。
     * 会把返回的adapter以WeakRef记录下来，
     * 此方法只配合处理FragmentPagerAdapter和FragmentStatePagerAdapter，
     * 以供<code>setUserVisibleHint</code>时使用
     */
    private <T extends PagerAdapter> T newPagerAdapter(Class<T> clazz) {
        PagerAdapter adapter = createAdapter(clazz);

        if (adapter == null) {
            return null;
        }

        if (mFragmentPagerAdapterList == null) {
            mFragmentPagerAdapterList = new ArrayList<>();
        }
        // Adapters are only ever appended. A reference that has been cleared yields null in
        // getPrimaryFragmentOfPager and is skipped.
        mFragmentPagerAdapterList.add(new WeakReference<>(adapter));

        return (T) adapter;
    }

    /**
     * 创建一个adapter,
     * 此方法只只处理FragmentPagerAdapter和FragmentStatePagerAdapter
     */
    private <T extends PagerAdapter> T createAdapter(Class<T> clazz) {
        // Any other adapter class returns null, so the factory methods return null instead of
        // throwing.
        boolean legalAdapter = FragmentPagerAdapter.class.isAssignableFrom(clazz)
                || FragmentStatePagerAdapter.class.isAssignableFrom(clazz);

        if (!legalAdapter) {
            return null;
        }

        try {
            // Needs a public constructor that takes only a FragmentManager. The child manager is
            // passed so the pages become nested fragments of this one.
            return clazz.getConstructor(FragmentManager.class)
                    .newInstance(getChildFragmentManager());
        } catch (Throwable th) {
            // 不要吞没异常
            throw new RuntimeException("Cannot create an instance of " + clazz, th);
        }
    }

    /**
     * 通过反射获取{@link android.support.v4.app.FragmentPagerAdapter#mCurrentPrimaryItem}或者
     * {@link android.support.v4.app.FragmentStatePagerAdapter#mCurrentPrimaryItem}成员
     *
     * @param pagerAdapter FragmentPagerAdapter或者FragmentStatePagerAdapter
     * @return 返回Pager内部的Fragment对象，可能为null
     */
    private Fragment getPrimaryFragmentOfPager(PagerAdapter pagerAdapter) {
        try {
            Field f = null;

            if (pagerAdapter instanceof FragmentPagerAdapter) {
                // The field is looked up by name; if it cannot be found or read, the catch block
                // returns null.
                f = FragmentPagerAdapter.class
                        .getDeclaredField("mCurrentPrimaryItem");
            } else if (pagerAdapter instanceof FragmentStatePagerAdapter) {
                f = FragmentStatePagerAdapter.class
                        .getDeclaredField("mCurrentPrimaryItem");
            }
            // 其他类型时f为null，异常在下面被捕获
            f.setAccessible(true);
            return (Fragment) f.get(pagerAdapter);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 把Fragment内部的FragmentPagerAdapter和FragmentStatePagerAdapter找出来
     *
     * @return 返回页面内的第一层Fragment列表
     */
    protected List<Fragment> getFragmentsPassVisibleHint() {
        List<Fragment> fragments = new ArrayList<>();

        if (mFragmentPagerAdapterList == null) {
            return fragments;
        }

        for (WeakReference<? extends PagerAdapter> wRef : mFragmentPagerAdapterList) {
            Fragment fragment = getPrimaryFragmentOfPager(wRef.get());

            if (fragment != null) {
                // fragment为null的情况是，它目前不被作为PagerAdapter的primary item
                fragments.add(fragment);
            }
        }

        return fragments;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle saveInstance) {
        super.onActivityCreated(saveInstance);
        isCreated = true;
        // getView() must be non-null here, so subclasses need a content view. The post runs the
        // first check after the current callback has returned.
        getView().post(() -> checkPageState(getUserVisibleHint()));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Resets all state so that a fragment attached again runs onPageInit again.
        isCreated = false;
        isInited = false;

        isPageShow = false;
        isPagePause = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hide or show done by a FragmentTransaction is treated as a visibility change.
        checkPageState(!hidden);
    }

    /** 更新页面状态，并把可见性传递给内部Pager当前的Fragment */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The state is updated before the isAdded check, although checkPageState does nothing
        // before onActivityCreated.
        checkPageState(isVisibleToUser);

        if (!isAdded()) {
            return;
        }

        List<Fragment> subFragments = getFragmentsPassVisibleHint();

        if (subFragments == null) {
            return;
        }

        for (Fragment fragment : subFragments) {
            // Children whose hint already matches are left alone, so their own checkPageState is
            // not called again.
            if (fragment.isAdded() && (fragment.getUserVisibleHint() != isVisibleToUser)) {
                fragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only restores pages hidden by onPause, for example on returning from another activity; a
        // page hidden by its visible hint stays hidden.
        if (isCreated && isInited && !isPageShow && isPagePause) {
            if (getUserVisibleHint()) {
                isPagePause = false;
                onPageShow();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isCreated && isInited && isPageShow) {
            // Marks the hide as caused by the pause, so onResume knows to show the page again.
            isPagePause = true;
            onPageHide();
        }
    }

    public void checkPageState(boolean isVisibleToUser) {
        if (!isCreated) {
            return;
        }

        // On first visibility this runs init and then show: false followed by true gives
        // onPageInit and then onPageShow, and a later true while shown does nothing.
        if (isVisibleToUser) {
            if (!isInited) {
                isInited = true;
                onPageInit();
            }
            if (!isPageShow) {
                onPageShow();
            }
        } else if (isInited && isPageShow) {
            onPageHide();
        }
    }

    protected void onPageInit() {
        DebugLog.debug(TAG, "onPageInit -> " + getClass().getName());
    }

    public void onPageShow() {
        DebugLog.debug(TAG, "onPageShow -> " + getClass().getName());
        isPageShow = true;
    }

    public void onPageHide() {
        DebugLog.debug(TAG, "onPageHide -> " + getClass().getName());
        isPageShow = false;
    }

    /**
     * 提供给外部用于判断当前fragment是否可见或可交互
     *
     * @return true可见、false不可见
     */
    public boolean isPageShow() {
        // Also requires Fragment.isVisible(), so a page still flagged as shown reports false when
        // its fragment is hidden or not in a window.
        return isPageShow && isVisible();
    }

    /**
     * 提供给外部用于判断当前fragment是否已经完成数据初始化
     *
     * @return true已初始化、false尚未初始化
     */
    public boolean isPageInit() {
        return isInited;
    }

    protected void hideSystemUI() {
        // KitKat and later use sticky immersive mode, so the bars hide again automatically after
        // the user swipes them in; older versions use low profile instead.
        int vis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN : // hide status bar
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Does nothing when the fragment is not attached to an activity.
        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(vis);
        }
    }

    /**
     * 子类可重写此方法提供页面标题
     *
     * @return 标题的资源id，默认-1
     */
    public int getTitleById() {
        return -1;
    }
}
