/*
 * Creates one VideoPlayDetailFragment per model, or a single page in single-detail mode, and wires
 * both callbacks into each page. It finds pages that are already created by reading the base
 * adapter's private mFragments list through reflection, and uses that lookup to tell the old page
 * it is being hidden and the new one it is being shown.
 */
package com.calbenor.android.detail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.ui.ugc.videodetail.Scenes;
import com.calbenor.android.ui.ugc.videodetail.fragment.VideoPlayDetailFragment;
import com.calbenor.base.analytics.BaseLogInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class VerticalPagerAdapter extends FragmentStatePagerAdapter {
    private List<Model> mModels;
    private Scenes mScenes;
    private BaseLogInfo mSessionLogInfo;
    private IVideoDetailCallback mVideoDetailCallback;
    private VideoDetailViewCallback mViewActionCallback;

    public VerticalPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setParams(List<Model> models, Scenes scenes, BaseLogInfo sessionLogInfo) {
        mSessionLogInfo = sessionLogInfo;

        mModels = models;
        mScenes = scenes;
    }

    public void setVideoCallback(IVideoDetailCallback callback) {
        mVideoDetailCallback = callback;
    }

    public void setViewActionCallback(VideoDetailViewCallback viewActionCallback) {
        mViewActionCallback = viewActionCallback;
    }

    public void updateDataSet(List<Model> models) {
        // Replaces the list reference before notifying, so the count and new pages read the new
        // list.
        mModels = models;
        this.notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // True while the base adapter holds no fragments, as when the first page is created.
        boolean isDefault = getChildFragmentCount() == 0;
        if (mScenes != null && mScenes.isSingleDetailMode()) {
            fragment = VideoPlayDetailFragment.newInstance(null, position, mScenes, isDefault, mSessionLogInfo);
        } else {
            fragment = VideoPlayDetailFragment.newInstance(mModels.get(position), position, mScenes, isDefault, mSessionLogInfo);
        }
        ((VideoPlayDetailFragment) fragment).setVideoCallback(mVideoDetailCallback);
        ((VideoPlayDetailFragment) fragment).setViewActionCallback(mViewActionCallback);

        return fragment;
    }

    @Override
    public int getCount() {
        // Single-detail mode has one page whatever the list holds.
        if (mScenes != null && mScenes.isSingleDetailMode()) {
            return 1;
        } else if (mModels != null && !mModels.isEmpty()){
            return mModels.size();
        } else {
            return 0;
        }
    }

    public Fragment getItemFromList(int position) {
        // Returns null for an index the held list does not cover, or when the reflection fails,
        // because any exception here is swallowed.
        try {
            return getChildFragments().get(position);
        } catch (Throwable ignore) {}
        return null;
    }

    public int getChildFragmentCount() {
        int count = 0;
        try {
            count = getChildFragments().size();
        } catch (Throwable ignore) {

        }
        return count;
    }

    private List<Fragment> getChildFragments() {
        List<Fragment> fragments = null;
        try {
            // Depends on the support library's private field name; if it is not found, the trace
            // is printed and null is returned, which callers turn into 0 or null.
            Field field = FragmentStatePagerAdapter.class.getDeclaredField("mFragments");
            field.setAccessible(true);
            fragments = (ArrayList<Fragment>)field.get(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return fragments;
    }

    /**
     * Hides the old page before showing the new one; a negative index skips its side.
     */
    public void onPageSelected(int position, int lastPosition) {
        if (lastPosition >= 0) {
            Fragment lastFragment = getItemFromList(lastPosition);
            if (lastFragment instanceof VideoPlayDetailFragment) {
                ((VideoPlayDetailFragment) lastFragment).onGoingToHide();
            }
        }
        if (position >= 0) {
            Fragment fragment = getItemFromList(position);
            if (fragment instanceof VideoPlayDetailFragment) {
                ((VideoPlayDetailFragment) fragment).onGoingToShow();
            }
        }
    }
}
