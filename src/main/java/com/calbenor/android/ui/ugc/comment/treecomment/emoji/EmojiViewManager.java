/*
 * Builds and shows the emoji panel: a full-size overlay in the container holding a seven-column
 * grid, a divider and a delete bar stacked from the bottom. initView must run first, because it
 * creates the adapter, grid and overlay that render and show rely on. render gives a non-empty
 * list to the adapter and attaches the overlay; dismiss detaches it, resets the state and notifies
 * the listener. The one listener receives item and delete taps and supplies the edit area height
 * that decides which presses close the panel.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.emoji;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ali.android.R;
import com.ali.android.record.ui.widget.SpaceItemDecoration;
import com.calbenor.android.base.arch.BaseView;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;

import java.util.Collections;
import java.util.List;

/**
 * Shows an emoji grid over the given container, sized from the stored soft keyboard height, with a
 * delete bar at the bottom. The panel is attached only between render and dismiss.
 */
public class EmojiViewManager extends BaseView<List<String>> {
    private EmojiAdapter adapter;
    private RecyclerView recyclerView;
    private FrameLayout panel;
    private ViewGroup container;
    /**
     * Shared with the adapter for item taps, and also used for delete taps, dismiss notices and
     * the edit area height.
     */
    private IEmojiListener listener;
    // 0 while the panel is hidden, 2 while it is shown
    private int state = 0;

    public EmojiViewManager(Activity activity, ViewGroup container, IEmojiListener listener) {
        super(activity);
        this.listener = listener;
        this.container = container;
    }

    @Override
    public void initView() {
        initRecyclerView();
        initPanel();
    }

    @Override
    public void render(List<String> emojis) {
        // A null or empty list leaves the panel hidden and the state unchanged. Otherwise show
        // adds the overlay to the container, and a view can have only one parent, so render
        // belongs to the hidden state.
        if(emojis == null || emojis.isEmpty())return;
        adapter.setEmojis(emojis);
        show();
    }

    void dismiss() {
        // The early return at state 0 stops a repeated dismiss from removing the overlay again or
        // notifying the listener twice.
        if(getState() == 0)return;
        setState(0);
        container.removeView(panel);
        if(listener != null) listener.onEmojiViewDismiss();
    }

    void setState(int state) {this.state = state;}
    int getState() {return state;}

    private void show() {
        setState(2);
        buildPanelViews();
        container.addView(panel, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private void initRecyclerView() {
        int dividerSpace = ScreenUtils.dpToPx(16.0F);
        adapter = new EmojiAdapter(getActivity(), Collections.<String>emptyList());
        adapter.setItemClickListener(listener);
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setPadding(dividerSpace, 0, dividerSpace, 0);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 7);
        recyclerView.addItemDecoration(new SpaceItemDecoration(1, (edge, position, itemSpan) -> getItemOffset(dividerSpace, edge, position, itemSpan)));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setAdapter(adapter);
    }

    private static int getItemOffset(int dividerSpace, int edge, int position, int itemSpan) {
        // Only first-row items get an offset. With 16dp at density 3 (48px), position 6 is in row
        // 0 and gets 24px for edge 1, while position 7 is in row 1 and gets 0.
        int row = position / 7;
        if(row != 0) return 0;
        return edge == 1 ? dividerSpace / 2 : 0;
    }

    private void initPanel() {
        // Full-size overlay: a tap above the emoji area dismisses the panel
        panel = new FrameLayout(getActivity()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Only a press decides dismissal, inside the band above the emoji area. With a
                // 2000px overlay, an 800px keyboard, a 150px edit area and 12dp as 36px, a press
                // at y=500 (below 1014) closes the panel, but y=1100 does not. The event still
                // goes on to super afterwards.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    int y = (int) event.getY();
                    if(y > 0 && y < getHeight()
                            - RunTime.getInt("soft_keyboard_height")
                            - listener.getEditLayoutHeight()
                            - ScreenUtils.dpToPx(12.0F)) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        dismiss();
                    }
                }
                return super.dispatchTouchEvent(event);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // During down and move, ancestors are asked not to take the gesture; the request
                // is lifted on up or cancel. The null checks cover an overlay already detached by
                // dismiss earlier in the same event.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return super.onInterceptTouchEvent(event);
            }
        };
    }

    void updateRecyclerHeight() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        // Uses the same formula as buildPanelViews: an 800px keyboard with 32dp as 96px gives a
        // 704px grid. Call this only after a show, because the grid's FrameLayout params come from
        // buildPanelViews.
        int height = (int) (RunTime.getInt("soft_keyboard_height") - getActivity().getResources().getDimension(R.dimen.general_size_32dp));
        params.height = height;
        recyclerView.setLayoutParams(params);
    }

    private void buildPanelViews() {
        // Clearing first detaches the grid left from the previous show, so it can be added again
        // without already having a parent.
        panel.removeAllViews();
        int delButtonSize = (int) getActivity().getResources().getDimension(R.dimen.general_size_32dp);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) (RunTime.getInt("soft_keyboard_height") -
                        getActivity().getResources().getDimension(R.dimen.general_size_32dp)));
        params.gravity = Gravity.BOTTOM;
        // The delete bar fills the lowest 32dp, the divider sits on it, and the grid sits above
        // the divider; with a 96px bar and a 1px divider, the grid's bottom edge is 97px up.
        params.bottomMargin = (int) getActivity().getResources().getDimension(R.dimen.general_divider_line_height) + delButtonSize;
        panel.addView(recyclerView, params);

        View divider = new View(getActivity());
        divider.setBackgroundColor(Color.parseColor("#F3F2F2"));
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getActivity().getResources().getDimension(R.dimen.general_divider_line_height));
        lp1.gravity = Gravity.BOTTOM;
        lp1.bottomMargin = delButtonSize;
        panel.addView(divider, lp1);

        FrameLayout delLayout = new FrameLayout(getActivity());
        delLayout.setBackgroundColor(Color.WHITE);
        ImageView delImg = new ImageView(getActivity());
        delImg.setImageResource(R.drawable.emoji_delete);
        delImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onEmojiDelete();
            }
        });
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(delButtonSize, FrameLayout.LayoutParams.MATCH_PARENT);
        lp2.rightMargin = (int) getActivity().getResources().getDimension(R.dimen.general_size_6dp);
        lp2.gravity = Gravity.RIGHT;
        delLayout.addView(delImg, lp2);

        FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, delButtonSize);
        lp5.gravity = Gravity.BOTTOM;
        panel.addView(delLayout, lp5);
    }

    public interface IEmojiListener{

        void onItemClickListen(int position, String emoji);

        void onEmojiDelete();

        void onEmojiViewDismiss();

        /**
         * Read on every press in the overlay to size the band that dismisses the panel.
         */
        int getEditLayoutHeight();
    }
}
