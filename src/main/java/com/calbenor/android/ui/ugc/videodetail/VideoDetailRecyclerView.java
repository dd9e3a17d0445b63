/*
 * RecyclerView with header and footer support that shows a CommentTreeListAdapter. It passes its
 * own scroll callbacks on to any number of registered ScrollListener objects through a
 * ListenerHolder. init registers the view as its own OnScrollCallback, so every scroll event from
 * the base class reaches the listeners unchanged. onLayoutDone fires once, after this instance's
 * first layout. getScrollTop estimates the content scroll offset from the adapter's item heights
 * and the height of the first child.
 */
package com.calbenor.android.ui.ugc.videodetail;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.ali.android.R;
import com.calbenor.android.ui.ugc.comment.treecomment.CommentTreeListAdapter;
import com.calbenor.android.ui.widgets.recycleview.RecyclerViewWithHeaderAndFooter;
import com.calbenor.base.widget.ListenerHolder;

public class VideoDetailRecyclerView extends RecyclerViewWithHeaderAndFooter implements RecyclerViewWithHeaderAndFooter.OnScrollCallback {

    /**
     * Set only by the typed setAdapter overload below. getScrollTop dereferences it, so it must be
     * set before that method is called.
     */
    private CommentTreeListAdapter mAdapter;
    private ListenerHolder<ScrollListener> listenerHolder = new ListenerHolder<>();
    /**
     * Per instance despite its name. It is set after the first onLayout and never cleared.
     */
    private boolean sHasLayout = false;

    public VideoDetailRecyclerView(Context context) {
        super(context);
        init();
    }

    public VideoDetailRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoDetailRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        setId(R.id.video_detail_recyclerview_id);
        setOnScrollCallback(this);
    }

    /**
     * This overloads rather than overrides the base setAdapter, so passing the base class any
     * other adapter type leaves mAdapter unchanged.
     */
    public void setAdapter(CommentTreeListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter;
    }

    @Override
    public CommentTreeListAdapter getAdapter() {
        return mAdapter;
    }

    public void registerRecyclerViewCallback(ScrollListener listener) {
        listenerHolder.addListener(listener);
    }

    public void removeRecyclerViewCallback(ScrollListener listener) {
        listenerHolder.removeListener(listener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A listener registered after the first layout never receives onLayoutDone.
        if (!sHasLayout) {
            listenerHolder.notifyListeners(ScrollListener::onLayoutDone);
            sHasLayout = true;
        }
    }


    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        listenerHolder.notifyListeners(listener -> listener.onScrollStateChanged(recyclerView, newState));
    }

    @Override
    public void onScrollToTop() {
        listenerHolder.notifyListeners(ScrollListener::onScrollToTop);
    }

    @Override
    public void onScrollToBottom() {
        listenerHolder.notifyListeners(ScrollListener::onScrollToBottom);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        listenerHolder.notifyListeners(listener -> listener.onScrolled(recyclerView, dx, dy));
    }

    @Override
    public void onScrollUp(RecyclerView recyclerView, int dy) {
        listenerHolder.notifyListeners(listener -> listener.onScrollUp(recyclerView, dy));
    }

    @Override
    public void onScrollDown(RecyclerView recyclerView, int dy) {
        listenerHolder.notifyListeners(listener -> listener.onScrollDown(recyclerView, dy));
    }

    @Override
    public void onBeforeScrollToBottom() {
        listenerHolder.notifyListeners(ScrollListener::onBeforeScrollToBottom);
    }

    /**
     * Needs a LinearLayoutManager, or the cast throws. With no child views the result is 0.
     */
    public int getScrollTop() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        View view = getChildAt(0);
        if (view == null) {
            return 0;
        }

        final int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        final int headCount = mAdapter.getHeaderCount();
        final int itemHeight = view.getHeight();

        int top = layoutManager.getDecoratedTop(view);
        int totalItemHeight = 0;
        // Inside the headers, item heights are summed for positions 0 through the first visible
        // one. For example, heights 200 and 150 with the first visible at 1 and top -50 give 350 -
        // (-50) = 400.
        if (firstVisiblePosition < headCount) {
            for (int i = 0; i <= firstVisiblePosition; i++) {
                totalItemHeight += mAdapter.getItemHeight(i);
            }
        } else {
            // Past the headers, every visible row is taken as the height of the first child. For
            // example, getTotalHeight 300, headCount 2, first visible 4, itemHeight 100 and top
            // -30 give 300 + 3*100 + 30 = 630.
            totalItemHeight = mAdapter.getTotalHeight() + (firstVisiblePosition - headCount + 1) * itemHeight;
        }

        return totalItemHeight - top;
    }

    /**
     * No-op base class, so a listener overrides only the events it needs. It adds onLayoutDone to
     * the scroll callbacks.
     */
    public static class ScrollListener implements RecyclerViewWithHeaderAndFooter.OnScrollCallback {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrollToTop() {
        }

        @Override
        public void onScrollToBottom() {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollUp(RecyclerView recyclerView, int dy) {
        }

        @Override
        public void onScrollDown(RecyclerView recyclerView, int dy) {
        }

        @Override
        public void onBeforeScrollToBottom() {
        }

        public void onLayoutDone() {
        }
    }
}
