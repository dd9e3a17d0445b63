package com.calbenor.android.ui.widgets.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Loops pages endlessly by mapping large pager positions onto the item list with a modulo.
 */
@SuppressWarnings("unchecked")
public abstract class BannerBaseAdapter<T> extends BannerPagerAdapter {
    public static final String TAG = "BannerBaseAdapter";

    protected List<T> items = new ArrayList<>();
    protected Context context;

    protected float pageWidth;
    private View currentView;
    private OnPageClickedListener listener;

    public BannerBaseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE pages let the pager scroll almost indefinitely in both directions.
        if (items == null || items.isEmpty()) {
            return 0;
        }
        // a single item is shown once; more items loop endlessly
        return items.size() == 1 ? 1 : Integer.MAX_VALUE;
    }

    /**
     * Create the view of a page.
     *
     * @param parent the parent view of the page.
     * @return the view of this page.
     */
    protected abstract View createView(int position, ViewGroup parent);

    /**
     * Bind the view to the item.
     */
    protected abstract void bindView(View childView, T item, int position);

    /**
     * Removes the page view from the container.
     *
     * @param container the ViewPager that holds the page
     * @param position  the target page position that has been removed
     * @param object    the target page view object that has been removed
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public T getItem(int position) {
        // Positions past the end fall back to the first item, so the list must not be empty.
        return position >= items.size() ? items.get(0) : items.get(position);
    }

    /**
     * Create and add a page.
     *
     * @param container parent view group of the page.
     * @param position  position of the page.
     * @return the added page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Holds only the most recently created page, which may not be the one on screen.
        currentView = createView(position, container);
        currentView.setClickable(true);
        // Wraps the pager position onto the list, e.g. 5 items and position 7 give index 2. An
        // empty list keeps the raw position.
        final int newPosition = items == null || items.size() == 0 ? position : position % items
                .size();
        if (items != null) {
            // The item is chosen by the wrapped index, but bindView receives the raw pager
            // position.
            bindView(currentView, getItem(newPosition), position);

        }
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the wrapped index, not the pager position.
                if (listener != null  && getItem(newPosition) != null) {
                    listener.onPageClicked(newPosition, getItem(newPosition));
                }
            }
        });
        container.addView(currentView);
        return currentView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own view, as returned by instantiateItem.
        return view == object;
    }

    public void setItems(List<T> items) {
        // Null keeps the current items. Other lists are copied, so later changes by the caller do
        // not reach the adapter.
        if (items == null) {
            return;
        }
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    public interface OnPageClickedListener<T> {
        public void onPageClicked(int position, T item);
    }

    public void setOnPageClickedListener(OnPageClickedListener<T> listener) {
        this.listener = listener;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
