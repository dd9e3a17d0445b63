package com.calbenor.android.ui.widgets.banner;

import android.support.v4.view.PagerAdapter;

/**
 * Base class for banner adapters, exposing the page-width hook.
 */
public abstract class BannerPagerAdapter extends PagerAdapter {

    /**
     *
     * Returns the proportional width of a given page as a percentage of the
     * ViewPager's measured width from 0.f-1.f
     *
     * @param position The position of the page requested
     * @return Proportional width for the given page position
     */
    @Override
    public float getPageWidth(int position) {
        // Keeps PagerAdapter's default of 1.0, one full-width page.
        return super.getPageWidth(position);
    }
}
