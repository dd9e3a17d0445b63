/*
 * Serves a fixed list of TopicBaseFragment pages to a view pager: the count and each item come
 * straight from the constructor's list, and each tab title is the string resource id returned by
 * the fragment's getTitleById, resolved through the application context.
 */
package com.calbenor.android.ui.ugc.topic;

import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.calbenor.base.app.AppHolder;

import java.util.List;

public class UGCTopicPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Kept by reference, so changes to the caller's list change getCount and getItem.
     */
    private List<TopicBaseFragment> listFragment;


    public UGCTopicPagerAdapter(FragmentManager fm, List<TopicBaseFragment> listFragment) {
        super(fm);
        this.listFragment = listFragment;
    }

    @Override
    public int getCount() {
        return listFragment.size();
    }

    @Override
    public Fragment getItem(int position) {
        return listFragment.get(position);
    }

    /**
     * Without the superclass call, earlier fragment states are not restored and pages come from
     * the list.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Saved pager state is ignored.
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    private int getTabTitleId(int position) {
        return listFragment.get(position).getTitleById();
    }

    @Override
    @Nullable
    public CharSequence getPageTitle(int position) {
        return AppHolder.getContext().getString(getTabTitleId(position));
    }
}
