/*
 * Owns the slide-up comment panel on the video detail page and the separate edit bar below it. The
 * constructor inflates the panel, wires its list, adapter and close targets, and adds it to the
 * host's KeyboardLayout. After that, showComment and hideComment animate both views' translationY
 * in step. The host supplies the edit bar, the input field and the container, and it receives
 * load-more requests and keyboard changes. The keyboard listener is detached while a hide runs and
 * reattached when the hide ends, while each show adds the global layout listener that a hide or
 * releaseKeyboard removes.
 */
package com.calbenor.android.ui.ugc.videodetail.comment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.ui.ugc.comment.treecomment.CommentTreeItemClickHandler;
import com.calbenor.android.ui.ugc.comment.treecomment.CommentTreeListAdapter;
import com.calbenor.android.ui.ugc.videodetail.VideoDetailRecyclerView;
import com.calbenor.android.ui.widgets.recycleview.layoutmanager.WrapContentLinearLayoutManager;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.widget.KeyboardLayout;

public class CommentPanelController {

    private VideoCommentPresenter host;
    private KeyboardLayout keyboardLayout;

    private View titleView;
    private View spaceView;
    private View bottomView; //底部编辑框
    private EditText inputEditText;
    private CommentScrollLayout commentLayout;
    /**
     * Holds the last showComment argument. False means the panel was opened with the list and
     * title hidden, for typing only. isCommentVisible does not read it.
     */
    public boolean commentVisible = true;
    private VideoDetailRecyclerView recyclerView;
    private ImageView closeButton;
    private CommentTreeListAdapter adapter;
    /**
     * Stays set while a hide animation runs, so a second hideComment call returns false instead of
     * starting another slide.
     */
    private boolean isHiding;

    private int detailViewsHeight;
    private int screenHeight;
    AnimatorSet animatorSet;

    private VideoDetailRecyclerView.ScrollListener recyclerScrollListener = new VideoDetailRecyclerView.ScrollListener() {

        @Override
        public void onScrollToBottom() {
            host.loadMoreComments();
        }
    };

    /**
     * Subtracted from the edit bar's lift in setCommentTranslation.
     */
    private int hiddenOffset;

    /**
     * Passes each keyboard show or hide, with its height, to the host first and then to the host's
     * comment editor. hideComment swaps it out for the length of its slide.
     */
    private KeyboardLayout.KeyboardLayoutListener keyboardListener = new KeyboardLayout.KeyboardLayoutListener() {
        @Override
        public void onKeyboardStateChanged(boolean visible, int keyboardHeight) {
            host.onKeyboardStateChanged(visible, keyboardHeight);
            host.getCommentEditor().onKeyboardStateChanged(visible, keyboardHeight);
        }
    };

    private CommentScrollLayout.CommentScrollListener commentScrollListener = new CommentScrollLayout.CommentScrollListener() {

        @Override
        public void onScrollChange(float offset) {
            // The edit bar moves five times the offset times its own height. With a 120 px bar and
            // an offset of 0.2, it is already 120 px down.
            float v = bottomView.getHeight() * 5 * offset;
            bottomView.setTranslationY(v);
        }

        @Override
        public void onScrollFinish(int orientation) {
            // 1: panel scrolled away, 0: panel scrolled back
            if(orientation == 1) {
                // Once the panel is dragged away, both views leave layout and the soft keyboard is
                // closed, so it does not stay over the page.
                commentLayout.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                KeyboardUtils.hideSoftInput(inputEditText, inputEditText.getContext());
            } else if(orientation == 0) {
                commentLayout.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldIntercept() {
            // Lets the panel take a vertical drag only when the list is already at its top. A
            // downward swipe inside a scrolled list therefore scrolls the comments instead of
            // moving the panel.
            return recyclerView != null && !recyclerView.canScrollVertically(-1);
        }

    };

    private int pendingTranslation;

    /**
     * Order matters here. The edit bar and input come from the host before the panel exists. The
     * panel is inflated without a parent and then added full-size to host.parentContainer, which
     * must be a KeyboardLayout or the cast fails. The edit bar is brought to front afterwards so
     * it draws above the panel just added.
     */
    CommentPanelController(VideoCommentPresenter host, Activity activity,
                           CommentTreeItemClickHandler itemHandler, View clickView) {
        this.host = host;

        bottomView = host.getCommentEditLayout();
        inputEditText = host.getPublishEditText();

        commentLayout = (CommentScrollLayout) LayoutInflater.from(activity)
                .inflate(R.layout.layout_video_detail_comment, null);
        recyclerView = (VideoDetailRecyclerView) commentLayout.findViewById(com.ali.android.R.id.video_detail_recyclerview_id);

        spaceView = commentLayout.findViewById(R.id.video_comment_space);
        spaceView.setOnClickListener(v -> onSpaceClick(v));
        titleView = commentLayout.findViewById(R.id.rl_title);

        VideoDetailRecyclerView v = recyclerView;

        v.registerRecyclerViewCallback(recyclerScrollListener);

        v.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(100L);
        animator.setRemoveDuration(100L);
        animator.setAddDuration(100L);

        v.setItemAnimator(animator);
        v.setHasFixedSize(true);
        v.setBackgroundColor(Color.WHITE);

        closeButton = (ImageView) commentLayout.findViewById(R.id.video_comment_close);
        closeButton.setOnClickListener(v1 -> onCloseClick(v1));

        keyboardLayout = (KeyboardLayout) this.host.parentContainer;
        keyboardLayout.addView(commentLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                .MATCH_PARENT));
        this.host.getCommentEditLayout().bringToFront();

        adapter = new CommentTreeListAdapter(v, itemHandler);
        adapter.addFooterView(clickView);
        v.setAdapter(adapter);

        detailViewsHeight = activity.getResources().getDimensionPixelSize(R.dimen.video_detail_views_h);
        // Used as the starting offset of the show animation, which places the panel fully below
        // the screen.
        screenHeight = ActivityUtils.getScreenHeight(activity);

        commentLayout.setCommentScrollListener(commentScrollListener);
        keyboardLayout.setKeyboardListener(keyboardListener);
    }

    private void onSpaceClick(View v) {
        hideComment();
    }

    private void onCloseClick(View v) {
        hideComment();
    }

    public View getCommentLayout() {
        return commentLayout;
    }

    /**
     * Slides the panel up from one screen height below and the edit bar up from its own height,
     * both together. With true, the list and title show and the slide takes 300 ms. With false,
     * the list and title are GONE, the slide takes 200 ms, and when the bar's slide ends
     * uncancelled the input takes focus and the keyboard opens.
     */
    public void showComment(final boolean showComment) {

        ObjectAnimator commentAnim = ObjectAnimator.ofFloat(commentLayout, "translationY",
                screenHeight, 0);
        ObjectAnimator bottomAnim = ObjectAnimator.ofFloat(bottomView, "translationY",
                bottomView.getHeight(), 0);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(commentAnim, bottomAnim);

        commentVisible = showComment;
        if (showComment) {
            recyclerView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            bottomAnim.addListener(new AnimatorListenerAdapter() {
                // Set when hideComment cancels this set mid-slide, so the keyboard is not opened
                // for a panel that is going away.
                private boolean cancelled;

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (!cancelled) {
                        inputEditText.requestFocus();
                        KeyboardUtils.showSoftInput2(inputEditText, inputEditText.getContext());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    cancelled = true;
                }
            });
        }

        if (showComment) {
            animatorSet.setDuration(300L)
                    .start();
        } else {
            animatorSet.setDuration(200L)
                    .start();
        }
        commentLayout.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.VISIBLE);

        // Paired with removeOnGlobalLayoutListener in hideComment and releaseKeyboard.
        keyboardLayout.addOnGlobalLayoutListener();
    }

    public boolean hideComment() {
        if (isHiding) {
            return false;
        }

        // A show that is still running is cancelled so the two sets do not drive translationY at
        // once. The cancel also stops that show from opening the keyboard.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        animatorSet = null;
        // Keyboard events are not forwarded until the slide finishes, so the closeKeyboard call
        // below does not reach the host mid-hide.
        keyboardLayout.setKeyboardListener(null);

        ObjectAnimator commentAnim = ObjectAnimator.ofFloat(commentLayout, "translationY",
                0, commentLayout.getHeight());
        ObjectAnimator bottomAnim = ObjectAnimator.ofFloat(bottomView, "translationY",
                0, bottomView.getHeight());

        AnimatorSet set = new AnimatorSet();
        set.playTogether(commentAnim, bottomAnim);
        set.setDuration(300L).start();

        isHiding = true;
        // The flag is cleared both here after 300 ms and in the end listener, whichever comes
        // first.
        AppHolder.postDelayed(() -> clearHidingFlag(), 300L);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isHiding = false;
                commentLayout.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                // Translations return to zero only after the views are GONE, so the reset is not
                // seen.
                resetTranslation();

                keyboardLayout.setKeyboardListener(keyboardListener);
            }
        });

        host.closeKeyboard();
        keyboardLayout.removeOnGlobalLayoutListener();
        return true;
    }

    private void clearHidingFlag() {
        isHiding = false;
    }

    /**
     * Counts the panel as shown if either it or the edit bar is VISIBLE. After onScrollFinish(1)
     * or a finished hide, both are GONE and this returns false.
     */
    public boolean isCommentVisible() {
        return commentLayout.getVisibility() == View.VISIBLE
                || host.getCommentEditLayout().getVisibility() == View.VISIBLE;
    }

    /**
     * Adapter positions are shifted by the header count, so position 3 with one header targets
     * item 4. A LinearLayoutManager jumps there with the item's top at the list's top; any other
     * manager smooth-scrolls.
     */
    public void scrollToPosition(int position) {
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .scrollToPositionWithOffset(position + adapter.getHeaderCount(), 0);
        } else {
            recyclerView.smoothScrollToPosition(position + adapter.getHeaderCount());
        }
    }

    /**
     * Detaches both keyboard hooks without animating. A later showComment reattaches the layout
     * listener, but only a finished hideComment restores the keyboard listener.
     */
    public void releaseKeyboard() {
        keyboardLayout.removeOnGlobalLayoutListener();
        keyboardLayout.setKeyboardListener(null);
    }

    public void showForVideo(MGVideoInfo videoInfo, boolean showComment) {
        showComment(showComment);
        adapter.setVideoOwnerId(videoInfo.getOwnerId());
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onPageScrolled(int position) {
    }

    /**
     * Scrolls to one item beyond the target. With one header and position 5, the target is 6: if
     * the first visible item is 8 it scrolls to 5, and if it is 2 it scrolls to 7.
     */
    public void nudgeToPosition(int position) {
        if (recyclerView.getFirstVisibleItemPosition() >= position + adapter.getHeaderCount()) {
            recyclerView.smoothScrollToPosition(
                    position + adapter.getHeaderCount() - 1);
        } else {
            recyclerView.smoothScrollToPosition(
                    position + adapter.getHeaderCount() + 1);
        }
    }

    public CommentTreeListAdapter getAdapter() {
        return adapter;
    }

    public View getRecyclerView() {
        return recyclerView;
    }

    /**
     * Resets the list and the edit bar. The panel's own translationY stays where the last
     * animation left it.
     */
    public void resetTranslation() {
        recyclerView.setTranslationY(0);
        this.host.getCommentEditLayout().setTranslationY(0);
    }

    /**
     * Lifts the edit bar by y plus hiddenOffset, less one pixel: y 200 with hiddenOffset 0 gives
     * translationY -199.
     */
    public void setCommentTranslation(int y) {
        View commentEditLayout = this.host.getCommentEditLayout();
        int height = commentEditLayout.getHeight();
        pendingTranslation = height + y;
        commentEditLayout.setTranslationY(-y - hiddenOffset + 1);
    }

}
