/*
 * Connects the activity's ViewPager, TabLayout and ScrollableLayout to the list of video pages.
 * setFragments installs a pager adapter over the given fragments and links the tabs to it. It
 * keeps currentIndex in step with the selected page so the presenter can read it.
 */
package com.calbenor.android.ui.ugc.userinfo.uservideos;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.alibaba.vaka.video.R;
import com.calbenor.android.ui.widgets.ScrollableLayout;

import java.util.List;

public class UserVideosView {
    private Activity activity;

    private ScrollableLayout scrollableLayout;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private int currentIndex = 0;
    private List<UserVideoBaseFragment> fragments;

    /**
     * The activity's content view must already be set, since the three views are looked up by id
     * here.
     */
    public UserVideosView(Activity activity) {
        this.activity = activity;

        scrollableLayout = activity.findViewById(R.id.sl_root);
        viewPager = activity.findViewById(R.id.sl_vp);
        tabLayout = activity.findViewById(R.id.sl_tabs);
    }

    public void setFragments(List<UserVideoBaseFragment> list) {
        // A null or empty list leaves the pager untouched.
        if (list == null || list.size() <= 0) {
            return;
        }
        fragments = list;

        // The cast requires the activity to be a FragmentActivity so the support fragment manager
        // can be used.
        VideoListPagerAdapter adapter = new VideoListPagerAdapter(((FragmentActivity) activity).getSupportFragmentManager(), fragments);
        // An offscreen limit equal to the page count keeps every page alive while swiping, so the
        // other tab keeps its loaded list.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                currentIndex = position;
                // The ScrollableLayout is pointed at the selected page, whose getScrollableView
                // supplies the RecyclerView it scrolls with.
                scrollableLayout.getHelper().setScrollableContainer(fragments.get(currentIndex));

                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (fragments != null && !fragments.isEmpty()) {
                                UserVideoBaseFragment curFragment = null;
                                if ((curFragment = fragments.get(currentIndex)) != null) {
                                    int index = currentIndex;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 350);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        //default select the first page
        scrollableLayout.getHelper().setScrollableContainer(fragments.get(currentIndex));
    }

    private static class VideoListPagerAdapter extends FragmentStatePagerAdapter {
        private List<UserVideoBaseFragment> listFragment;

        public VideoListPagerAdapter(FragmentManager fm, List<UserVideoBaseFragment> list) {
            super(fm);
            listFragment = list;
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same instances the presenter holds instead of creating new ones, so the
            // presenter's calls reach the displayed pages.
            return listFragment.get(position);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }
}
