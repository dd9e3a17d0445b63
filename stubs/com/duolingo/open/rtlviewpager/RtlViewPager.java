// Small working replacement for rtl-viewpager (com.duolingo.open.rtlviewpager), which no registry
// serves for the support library: a ViewPager whose pages run right to left while the layout
// direction is RTL. Adapter positions stay as the app gives them; only the pager's own item index
// is mirrored.
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

public class RtlViewPager extends ViewPager {
    private final Map<OnPageChangeListener, OnPageChangeListener> reversingListeners = new HashMap<>();

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Layout direction is read fresh on each call, but nothing here reacts when it changes after
     * an adapter is set; rtl-viewpager itself re-mirrors its pages and keeps the current page when
     * the direction flips.
     */
    private boolean isRtl() {
        return ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    private int count() {
        PagerAdapter adapter = super.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Turns an app position into the pager's index and back; the mapping is its own inverse.
     */
    private int mirror(int position) {
        return isRtl() && count() > 0 ? count() - 1 - position : position;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter == null ? null : new ReversingAdapter(adapter));
        super.setCurrentItem(mirror(0), false);
    }

    @Override
    public PagerAdapter getAdapter() {
        PagerAdapter adapter = super.getAdapter();
        return adapter instanceof ReversingAdapter ? ((ReversingAdapter) adapter).delegate : adapter;
    }

    @Override
    public int getCurrentItem() {
        return mirror(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(mirror(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(mirror(item), smoothScroll);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener reversing = new ReversingListener(listener);
        reversingListeners.put(listener, reversing);
        super.addOnPageChangeListener(reversing);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        OnPageChangeListener reversing = reversingListeners.remove(listener);
        super.removeOnPageChangeListener(reversing != null ? reversing : listener);
    }

    private class ReversingListener implements OnPageChangeListener {
        private final OnPageChangeListener delegate;

        ReversingListener(OnPageChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (isRtl() && positionOffset > 0) {
                // Between pager pages p and p+1 lies app page mirror(p+1) scrolled the other way.
                delegate.onPageScrolled(mirror(position + 1), 1 - positionOffset, getWidth() - positionOffsetPixels);
            } else {
                delegate.onPageScrolled(mirror(position), positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            delegate.onPageSelected(mirror(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            delegate.onPageScrollStateChanged(state);
        }
    }

    /**
     * Hands the app adapter's pages out in mirrored order while RTL.
     */
    private class ReversingAdapter extends PagerAdapter {
        final PagerAdapter delegate;

        ReversingAdapter(PagerAdapter delegate) {
            this.delegate = delegate;
            delegate.registerDataSetObserver(new android.database.DataSetObserver() {
                @Override
                public void onChanged() {
                    ReversingAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return delegate.getCount();
        }

        @Override
        public boolean isViewFromObject(android.view.View view, Object object) {
            return delegate.isViewFromObject(view, object);
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            return delegate.instantiateItem(container, mirror(position));
        }

        @Override
        public void destroyItem(android.view.ViewGroup container, int position, Object object) {
            delegate.destroyItem(container, mirror(position), object);
        }

        @Override
        public void setPrimaryItem(android.view.ViewGroup container, int position, Object object) {
            delegate.setPrimaryItem(container, mirror(position), object);
        }

        @Override
        public void startUpdate(android.view.ViewGroup container) {
            delegate.startUpdate(container);
        }

        @Override
        public void finishUpdate(android.view.ViewGroup container) {
            delegate.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            int position = delegate.getItemPosition(object);
            return position < 0 ? position : mirror(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return delegate.getPageTitle(mirror(position));
        }

        @Override
        public float getPageWidth(int position) {
            return delegate.getPageWidth(mirror(position));
        }
    }
}
