/*
 * Runs the comment panel under a video. It owns the list controller, the publish bar with its
 * emoji panel, the item click handler and a CommentTreeManager that fetches and changes comment
 * data. bindVideo attaches a video and starts the first load. Paging, publishing, deleting,
 * resending and expanding or collapsing replies all go through the data manager, and its callbacks
 * then edit adapter rows in place by position. onDestroy clears commentView and videoInfo so that
 * isActive turns false and late results are dropped. Keyboard, emoji and back-press handling keep
 * the panel offset in step with the emoji panel state.
 */
package com.calbenor.android.ui.ugc.videodetail.comment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.entity.event.CommentTreeEvent;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.ui.ugc.comment.ICommentEditor;
import com.calbenor.android.ui.ugc.comment.LoadingMoreView;
import com.calbenor.android.ui.ugc.comment.PagedLoadCallback;
import com.calbenor.android.ui.ugc.comment.treecomment.CommentTreeItemClickHandler;
import com.calbenor.android.ui.ugc.comment.treecomment.CommentTreeListAdapter;
import com.calbenor.android.ui.ugc.comment.treecomment.CommentTreePublishManager;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeItemPopupAction;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreePublishListener;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeRepublishListener;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeViewDeleteListener;
import com.calbenor.android.ui.ugc.comment.treecomment.emoji.EmojiListLoader;
import com.calbenor.android.ui.ugc.comment.treecomment.emoji.EmojiPresenter;
import com.calbenor.android.ui.ugc.comment.treecomment.emoji.EmojiViewManager;
import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;
import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentTreeManager;
import com.calbenor.android.ui.ugc.comment.treecomment.model.ICommentTreeMoreCloseListener;
import com.calbenor.android.ui.ugc.comment.treecomment.model.ReplyItem;
import com.calbenor.android.ui.ugc.videodetail.Scenes;
import com.calbenor.android.ui.ugc.videodetail.stats.VideoDetailStatistics;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.crypto.NetworkUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as publisher for the publish manager, as more/close listener for the click handler and as
 * popup action target, so those helpers call back here instead of touching the data manager
 * themselves.
 */
public class VideoCommentPresenter implements CommentTreeItemClickHandler.ICommentTreeMoreCloseItemClickListener, CommentTreePublishManager.ICommentTreePublisher<CommentItem>, ICommentTreeItemPopupAction {
    private Activity activity;
    /**
     * Passed at construction to the emoji view manager and the publish manager.
     */
    public ViewGroup parentContainer;
    private CommentPanelController commentView;
    private CommentTreePublishManager publishManager;
    private MGVideoInfo videoInfo;
    /**
     * Holds the result of the last first-page load. bindVideo reloads while it is null or empty,
     * and it is reset when a different video id is bound. Pages from loadMoreComments are added to
     * the adapter only, not here.
     */
    private List<CommentItem> comments;
    /**
     * Its state is read as 0, 1 or 2 by the keyboard, back-press and visibility checks below.
     */
    private final EmojiPresenter emojiPanel;
    /**
     * Replaced by a fresh instance when bindVideo switches to another video id.
     */
    private CommentTreeManager commentDataManager;
    private Scenes scenes;
    private LoadingMoreView loadingHelper;
    private VideoCommentCallback commentCallback;
    private CommentTreeItemClickHandler itemClickHandler;

    /**
     * Builds the helpers in dependency order. The emoji listener reads publishManager only when it
     * runs, after construction has finished. The publish manager takes the emoji panel, and the
     * click handler and panel controller take the publish manager and this presenter. The loading
     * footer view is handed to the panel controller.
     */
    public VideoCommentPresenter(final Activity activity, ViewGroup parentContainer, Scenes scenes) {
        this.parentContainer = parentContainer;
        this.activity = activity;
        this.scenes = scenes;
        loadingHelper = new LoadingMoreView(activity);
        emojiPanel = new EmojiPresenter(this.activity, new EmojiListLoader(), new EmojiViewManager(activity, parentContainer, new EmojiViewManager.IEmojiListener() {
            @Override
            public void onItemClickListen(int position, String emoji) {
                // Inserts the emoji at the cursor start. For example, text "ab" with the cursor at
                // 1 and emoji "X" builds "aXb" before the length check.
                EditText editText = publishManager.getPublishEditText();
                int editCursor = editText.getSelectionStart();
                StringBuilder sb = new StringBuilder(editText.getText().toString());
                sb.insert(editCursor, emoji);
                // 最大长度100个字符
                if (sb.toString().length() > 100) {
                    return;
                }
                editText.setText(sb.toString());
                // Moves the cursor past the inserted emoji by its UTF-16 length, so a two-unit
                // emoji advances it by two.
                editText.setSelection(editCursor + emoji.length());
            }

            @Override
            public void onEmojiViewDismiss() {
                // Undoes the panel offset and tells the publish manager. The keyboard is closed
                // too if it is still up.
                commentView.resetTranslation();
                publishManager.onEmojiDismiss();
                if (KeyboardUtils.isKeyboardVisible(activity)) {
                    publishManager.closeKeyboard();
                }
            }

            @Override
            public void onEmojiDelete() {
                // Sends a DEL key-down to the field, so the EditText's own key handling removes
                // the character before the cursor.
                publishManager.getPublishEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }

            @Override
            public int getEditLayoutHeight() {
                return publishManager.getPublishEditText().getHeight();
            }
        }));
        publishManager = new CommentTreePublishManager(activity, parentContainer, emojiPanel, this);
        itemClickHandler = new CommentTreeItemClickHandler(activity, publishManager, this);
        itemClickHandler.setPopupAction(this);
        commentDataManager = new CommentTreeManager();
        commentView = new CommentPanelController(this, this.activity, itemClickHandler, loadingHelper.getRootView());
    }

    public View getCommentView() {
        // Returns null after onDestroy, which clears commentView.
        return commentView != null ? commentView.getCommentLayout() : null;
    }

    public View getPublishView() {
        return publishManager != null ? publishManager.getBottomLayout() : null;
    }

    /**
     * Reloads the first page. Without a single-detail comment id it fetches the normal list. With
     * one, it fetches the head comments for that id, then scrolls to the matching comment and
     * opens a reply to it.
     */
    public void loadComments() {
        if (TextUtils.isEmpty(scenes.getSingleDetailModeUGCCommentId())) {
            commentDataManager.refreshComments(new PagedLoadCallback<CommentItem>() {
                @Override
                public void onLoadSuccess(List<CommentItem> items) {
                    if (!isActive()) {
                        return;
                    }
                    // A null result leaves both the field and the list untouched, so a later
                    // bindVideo retries.
                    if (items != null) {
                        comments = items;
                        commentView.getAdapter().addAll(items);
                        commentView.scrollToPosition(0);
                        if (commentCallback != null) {
                            commentCallback.onLoadCommentSuccess(items.size());
                        }
                    }
                }

                @Override
                public void onLoadFailed(Exception e) {
                    showErrorToast(e, R.string.g_network_error);
                }
            });
        } else {
            commentDataManager.refreshHeadComments(scenes.getSingleDetailModeUGCCommentId(), new PagedLoadCallback<CommentItem>() {
                @Override
                public void onLoadSuccess(final List<CommentItem> items) {
                    if (!isActive()) {
                        return;
                    }
                    comments = items;
                    commentView.getAdapter().addAll(items);
                    // Searches for the row whose cid equals the requested id and stops at the
                    // first match.
                    for (int i = 0; i < items.size(); i++) {
                        CommentItem commentItem = items.get(i);
                        if (scenes.getSingleDetailModeUGCCommentId().equals(commentItem.getCid())) {
                            // The scroll and the reply run only while the list has window focus.
                            // Otherwise the match just ends the search.
                            if (commentView.getRecyclerView().hasWindowFocus()) {
                                final int index = i;
                                // Posting defers the scroll to a later message on the view's
                                // queue, after the addAll above has been handled.
                                commentView.getRecyclerView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        commentView.scrollToPosition(index);
                                    }
                                });
                                // Opens the reply 500 ms later at the same index. isActive is
                                // checked again because onDestroy may have run in between.
                                commentView.getRecyclerView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isActive()) {
                                            return;
                                        }
                                        if (publishManager != null) {
                                            publishManager.startReply(index, items.get(index));
                                        }
                                    }
                                }, 500);
                            }
                            break;
                        }
                    }
                }

                @Override
                public void onLoadFailed(Exception e) {
                    if (!isActive()) {
                        return;
                    }
                    showErrorToast(e, R.string.g_network_error);
                }
            });
        }
    }

    public void onStop() {
    }

    /**
     * The page left the screen: the emoji panel, the keyboard and the comment list close.
     */
    public void onHide() {
        if (emojiPanel.getState() != 0) {
            emojiPanel.dismissPanel();
        }
        if (commentView != null && commentView.isCommentVisible()) {
            commentView.hideComment();
        }
        // The keyboard is closed every time, even when neither panel was open.
        publishManager.closeKeyboard();
    }

    public void onResume() {
        commentView.onResume();
    }

    public void onPause() {
        commentView.onPause();
    }

    /**
     * Only commentView and videoInfo are cleared, which makes isActive false. The other helpers
     * keep their references. The isActive-guarded callbacks are the paths written for this state.
     */
    public void onDestroy(){
        if(commentView != null) {
            commentView.releaseKeyboard();
            commentView = null;
        }
        videoInfo = null;
    }

    /**
     * Null is ignored. Binding the same instance again skips the reset, the data manager update
     * and the popup setup. It still refreshes the publish manager, reloads if no comments are held
     * and reshows the panel with the new showComment flag.
     */
    public void bindVideo(MGVideoInfo videoInfo, boolean showComment) {
        if(videoInfo == null) {
            return;
        }
        if (this.videoInfo != videoInfo) {
            // Another video starts from an empty list and a fresh data manager; new info for the
            // same video keeps the comments already loaded.
            if (this.videoInfo != null && !TextUtils.equals(this.videoInfo.getId(), videoInfo.getId())) {
                comments = null;
                // Removing from 0 with the full item count empties the adapter. For example, 25
                // rows removes rows 0 through 24.
                commentView.getAdapter().removeRange(0, commentView.getAdapter().getItems().size());
                commentDataManager = new CommentTreeManager();
            }
            this.videoInfo = videoInfo;
            // Set before loadComments below, which passes no video of its own to the data manager.
            commentDataManager.updateVideoInfo(this.videoInfo);
            itemClickHandler.showPopupMessage(videoInfo.getOwnerId());
        }
        publishManager.setVideoInfo(this.videoInfo);
        // A null or failed first load leaves comments empty, so the next bind retries the load.
        if (CollectionUtils.isEmpty(comments)) {
            loadComments();
        }
        commentView.showForVideo(this.videoInfo, showComment);
    }

    @Override
    public void publishComment(String s, CommentItem replying, final ICommentTreePublishListener<CommentItem> callback) {
        VideoDetailStatistics.clickCommentPost(commentView.commentVisible, videoInfo);
        commentDataManager.publishComment(s, replying, new ICommentTreePublishListener<CommentItem>() {
            @Override
            public void onPublishStart(int position, CommentItem data) {
                if (!isActive()) {
                    return;
                }
                // The pending item is inserted before the server answers, and the success and
                // failure stages find it again by this same position.
                commentView.getAdapter().addItem(position, data);
                if (position > 0) {
                    // Refreshes the row just above the insertion. For example, an insert at 6 also
                    // refreshes row 5.
                    commentView.getAdapter().notifyDataRangeChanged(position - 1, 1);
                }
                if(commentView.commentVisible) {
                    // top-level comments scroll to the top, replies to their own position
                    if (data.getCommentType() == CommentItem.COMMENT_TYPE_ROOT) {
                        commentView.scrollToPosition(0);
                    } else {
                        commentView.scrollToPosition(position);
                    }
                }
                emojiPanel.dismissPanel();
                Toast.makeText(activity, activity.getString(R.string.ugc_video_comment_send_suc), Toast.LENGTH_SHORT).show();
                // When the list was not visible, hideComment runs after the toast.
                if(!commentView.commentVisible) {
                    commentView.hideComment();
                }
                if (callback != null) {
                    callback.onPublishStart(position, data);
                }
            }

            @Override
            public void onPublishSuccess(int position, CommentItem data) {
                if (!isActive()) {
                    return;
                }
                // Bounds check: with 10 rows, only positions 0 to 9 pass. Any other position
                // returns before the forward, the comment count callback, the sync event and the
                // success statistics.
                if (position < 0 || position > commentView.getAdapter().getItems().size() - 1) {
                    return;
                }
                CommentItem originItem = commentView.getAdapter().getItems().get(position);
                // The placeholder row takes the cid the server returned.
                originItem.setCid(data.getCid());
                // 2: sent successfully
                originItem.setPublishStatus(CommentItem.PUBLISH_STATUS_SUCCESS);
                commentView.getAdapter().notifyDataItemChanged(position);
                if (callback != null) {
                    callback.onPublishSuccess(position, data);
                }
                if (commentCallback != null) {
                    commentCallback.addComment();
                }
                // Posts a comment sync event to EventBus subscribers, keyed by the returned item's
                // video id.
                EventBus.getDefault().post(new VideoDataSyncEvent(VideoDataSyncEvent.SyncType.COMMENT, data.getVid()));
                VideoDetailStatistics.clickCommentPostSuccess(commentView.commentVisible, videoInfo);
            }

            @Override
            public void onPublishFail(int position, Exception e) {
                if (!isActive()) {
                    return;
                }
                // This is a substring match on the message text. A null message takes the general
                // branch, and any message containing 403 takes this branch.
                if (e.getMessage() != null && e.getMessage().contains("403")) {//403表示根据私信设置您无法评论,发送评论失败
                    VideoCommentPresenter.this.showErrorToast(e, R.string.ugc_video_comment_fail_for_privacy_setting);
                } else {
                    VideoCommentPresenter.this.showErrorToast(e, R.string.ugc_video_comment_send_fail);
                }
                // The toast is already shown. An out-of-range position skips the row update and
                // the forward to the caller.
                if (position < 0 || position > commentView.getAdapter().getItems().size() - 1) {
                    return;
                }
                CommentItem originItem = commentView.getAdapter().getItems().get(position);
                // 1: sending failed
                originItem.setPublishStatus(CommentItem.PUBLISH_STATUS_FAIL);
                commentView.getAdapter().notifyDataItemChanged(position);
                if (callback != null) {
                    callback.onPublishFail(position, e);
                }
            }
        });
    }

    @Override
    public void onItemMoreClick(int position, ReplyItem replyItem) {
        commentDataManager.handleMoreClick(position, replyItem, new ICommentTreeMoreCloseListener<CommentItem>() {
            @Override
            public void onMoreItemClickHandled(int parentPosition, int clickPosition, final int curReplysCount, final List<CommentItem> items) {
                if (!isActive()) {
                    return;
                }
                CommentTreeListAdapter adapter = commentView.getAdapter();
                adapter.removeRange(clickPosition - curReplysCount + 1, curReplysCount);
                // Replaces the open reply rows that end at clickPosition. It removes
                // curReplysCount rows starting at clickPosition - curReplysCount + 1, then
                // inserts items from index 4 onward at that same start. For example,
                // clickPosition 10 and curReplysCount 3 remove rows 8 to 10 and insert at row
                // 8. items must hold at least four entries, or subList throws.
                commentView.getAdapter().insertAll(clickPosition - curReplysCount + 1, items.subList(4, items.size()));
            }

            @Override
            public void onCloseItemClickHandled(int groupPosition, int itemRefreshPosition, List<CommentItem> items) {
            }
        });
    }

    @Override
    public void onItemCloseClick(int position, ReplyItem replyItem) {
        this.commentDataManager.handleCloseClick(position, replyItem, new ICommentTreeMoreCloseListener<CommentItem>() {
            @Override
            public void onMoreItemClickHandled(int parentPosition, int clickPosition, int curReplysCount, List<CommentItem> items) {

            }

            @Override
            public void onCloseItemClickHandled(int groupPosition, int itemRefreshPosition, final List<CommentItem> items) {
                if (!isActive()) {
                    return;
                }
                CommentTreeListAdapter adapter = commentView.getAdapter();
                int start = groupPosition + 3 + 1;
                adapter.removeRange(start, itemRefreshPosition - groupPosition - 3);
                // Uses start = groupPosition + 4 and removes the rows from start through
                // itemRefreshPosition inclusive. For example, groupPosition 5 and
                // itemRefreshPosition 12 give start 9 and remove 4 rows (9 to 12). Only the last
                // element of items is inserted there, so items must not be empty.
                commentView.getAdapter().insertAll(start, items.subList(items.size() - 1, items.size()));
            }
        });
    }

    private void showLoading() {
        loadingHelper.showLoading();
    }

    private void hideLoading() {
        loadingHelper.hideLoading();
    }


    /**
     * Appends the next page. It returns without a request when offline, when no video is bound or
     * when the manager reports everything loaded. The footer stays shown until success or failure.
     */
    public void loadMoreComments() {
        if (!NetworkUtil.isConnected()) {
            return;
        }
        if (videoInfo == null) {
            return;
        }
        if (commentDataManager.isAllLoaded()) {
            return;
        }

        showLoading();
        commentDataManager.loadMoreComments(new PagedLoadCallback<CommentItem>() {
            @Override
            public void onLoadSuccess(List<CommentItem> items) {
                // If the presenter became inactive meanwhile, this returns before hideLoading, so
                // the footer is left as it was.
                if (!isActive()) {
                    return;
                }
                hideLoading();
                // Rows are appended to the adapter only. The comments field keeps the first page.
                commentView.getAdapter().addAll(items);
            }

            @Override
            public void onLoadFailed(Exception e) {
                if (!isActive()) {
                    return;
                }
                hideLoading();
                showErrorToast(e, R.string.g_network_error);
            }
        });
    }

    public void closeKeyboard() {
        publishManager.closeKeyboard();
    }

    public View getCommentEditLayout() {
        return publishManager.getCommentEditLayout();
    }

    public EditText getPublishEditText() {
        return publishManager.getPublishEditText();
    }

    public ICommentEditor getCommentEditor() {
        return publishManager;
    }

    /**
     * Routes comment tree events to the panel controller by message type. Other messages do
     * nothing.
     */
    public void onCommentTreeEvent(CommentTreeEvent event) {
        switch (event.getMsg()) {
            case CommentTreeEvent.MSG_COMMENT_SEND_START:
                commentView.nudgeToPosition(event.getPosition());
                break;
            case CommentTreeEvent.MSG_COMMENT_REPLY_ON_KEYBOARD:
                commentView.onPageScrolled(event.getPosition());
                break;
            case CommentTreeEvent.MSG_COMMENT_SHOW_EMOJI:
                // fall back to a third of the screen height until the keyboard height is known
                int keyboardHeight = RunTime.getInt("soft_keyboard_height") <= 0 ? ActivityUtils.getScreenHeight(activity)/3 : RunTime.getInt("soft_keyboard_height");
                // Stores the height so later events reuse it. For example, a 2400 px screen with
                // no stored height stores and applies 800.
                RunTime.setInt("soft_keyboard_height", keyboardHeight);
                commentView.setCommentTranslation(keyboardHeight);
                break;
        }
    }

    public void setCommentCallback(VideoCommentCallback commentCallback) {
        this.commentCallback = commentCallback;
    }

    /**
     * Opening the keyboard shifts the panel by heightDiff and moves emoji state 2 to 1. Closing it
     * resets the shift and dismisses the emoji panel unless the state is 2, so the emoji panel
     * keeps the offset in that state.
     */
    public void onKeyboardStateChanged(boolean open, int heightDiff) {
        if (open) {
            if (commentView != null) {
                commentView.setCommentTranslation(heightDiff);
            }
            if (emojiPanel.getState() == 2) {
                emojiPanel.setState(1);
            }
        } else if (emojiPanel.getState() != 2) {
            commentView.resetTranslation();
            emojiPanel.dismissPanel();
        }
    }

    /**
     * Back is consumed in order. First an emoji panel in any state other than 0, then a visible
     * list, whose hideComment result is returned. Otherwise false leaves the press to the caller.
     */
    public boolean onBackPressed() {
        if (emojiPanel.getState() != 0) {
            emojiPanel.dismissPanel();
            return true;
        } else if (commentView != null && commentView.isCommentVisible())
            return commentView.hideComment();
        return false;
    }

    /**
     * Unlike onBackPressed, only emoji state 2 counts as showing here.
     */
    public boolean isCommentOrEmojiShowing() {
        if (emojiPanel != null && emojiPanel.getState() == 2) {
            return true;
        }
        if (commentView != null && commentView.isCommentVisible()) {
            return true;
        }
        return false;
    }

    /**
     * Deletes through the data manager, then edits the rows by the indices it reports.
     */
    private void deleteComment(int position, CommentItem data) {
        commentDataManager.deleteComment(position, data, new ICommentTreeViewDeleteListener<CommentItem>() {
            @Override
            public void onDeleteFail(Exception e) {
                if (!isActive()) {
                    return;
                }
                // Uses the application context for the toast, so it does not depend on the
                // activity.
                Toast.makeText(AppHolder.getContext(), AppHolder.getContext().getString(R.string.ugc_video_comment_send_fail), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDeleteSuc(int start, int end, int pos, CommentItem deletedItem, boolean isReply) {
                if (!isActive()) {
                    return;
                }
                // A reply row at pos is removed first. A non-null deletedItem is put back at pos.
                // Then removeRange runs from the original position with end as its second
                // argument.
                if (isReply) {
                    commentView.getAdapter().removeItem(pos);
                }
                if (deletedItem != null) {
                    commentView.getAdapter().addItem(pos, deletedItem);
                }
                // removeRange takes a start and a count elsewhere in this class, as in the
                // clearing call in bindVideo.
                commentView.getAdapter().removeRange(position, end);
                if (publishManager != null) {
                    publishManager.closeKeyboard();
                }
                if (commentCallback != null) {
                    commentCallback.delComment();
                }
            }
        });
    }

    private void showErrorToast(Exception e, int resourceId) {
        Toast.makeText(activity, activity.getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
    }

    public boolean isCommentListVisible() {
        return commentView.isCommentVisible();
    }

    @Override
    public void onActionDel(final int position, final CommentItem item) {
        deleteComment(position, item);
    }

    @Override
    public void onActionResend(final int position, final CommentItem item) {
        // The item passed in is updated directly, and the row at the original position is
        // refreshed. The success callback returns early once the presenter is no longer active.
        commentDataManager.republishComment(item, new ICommentTreeRepublishListener() {
            @Override
            public void onRepublishSuccess(String s) {
                if (!isActive()) {
                    return;
                }
                item.setCid(s);
                item.setPublishStatus(CommentItem.PUBLISH_STATUS_SUCCESS);
                commentView.getAdapter().notifyDataItemChanged(position);
                Toast.makeText(activity, activity.getResources().getString(R.string.ugc_video_comment_send_suc), Toast.LENGTH_SHORT).show();
                if(!commentView.commentVisible) {
                    commentView.hideComment();
                }
            }

            @Override
            public void onRepublishFail(Exception e) {
                // Uses the same 403 substring check as publish failures to choose the message
                // text.
                if (e.getMessage() != null && e.getMessage().contains("403")) {//403表示根据私信设置您无法评论,发送评论失败
                    VideoCommentPresenter.this.showErrorToast(e, R.string.ugc_video_comment_fail_for_privacy_setting);
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.ugc_video_comment_send_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActionReply(final int position, final CommentItem item) {
        publishManager.startReply(position, item);
    }

    @Override
    public void onActionCopy(int position, CommentItem data) {
        // If the clipboard service is not available, nothing is copied and no toast is shown.
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb != null) {
            // Copies only the comment content as plain text labelled "text".
            cmb.setPrimaryClip(ClipData.newPlainText("text", data.getContent()));

            Toast.makeText(activity, activity.getResources().getString(R.string.ugc_video_comment_copy_suc), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActionCancel() {

    }

    /**
     * True only while a video is bound and onDestroy has not run. Most asynchronous callbacks here
     * begin with this check before touching commentView.
     */
    private boolean isActive() {
        return videoInfo != null && commentView != null;
    }
}
