/*
 * Turns taps on comment-tree rows into actions: opening a user's profile, showing the long-press
 * action menu, starting a reply, expanding or collapsing replies, and scheduling likes. The
 * constructor builds the action menu from the given context, and showPopupMessage and
 * setPopupAction configure that menu ahead of the long presses that show it. Long presses and row
 * taps run their action inside the callback given to LoginHelper.loginWithResource. Taps on a user
 * name and likes act at once. Replies and likes both go through the shared
 * CommentTreePublishManager.
 */
package com.calbenor.android.ui.ugc.comment.treecomment;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;
import com.calbenor.android.ui.ugc.comment.treecomment.model.ReplyItem;
import com.calbenor.base.lib.function.DelayAction;
import com.calbenor.base.util.log.DebugLog;

public class CommentTreeItemClickHandler implements ICommentTreeItemClickListener {
    private Context context;
    private CommentTreePublishManager publishManager;
    private ICommentTreeMoreCloseItemClickListener moreCloseListener;
    /**
     * Action menu built in the constructor from the same context and shown on long press.
     */
    private CommentTreeActionMenu popupHelper;

    public interface ICommentTreeMoreCloseItemClickListener {

        /**
         * 更多点击
         */
        public void onItemMoreClick(int position, ReplyItem itemModel);

        /**
         * 收起点击
         */
        public void onItemCloseClick(int position, ReplyItem itemModel);
    }


    public CommentTreeItemClickHandler(Context context, CommentTreePublishManager publishManager, ICommentTreeMoreCloseItemClickListener moreCloseItemClickListener) {
        this.context = context;
        this.publishManager = publishManager;
        this.moreCloseListener = moreCloseItemClickListener;
        popupHelper = new CommentTreeActionMenu(context);
    }

    /**
     * Only stores the current user id on the action menu; nothing is shown here.
     */
    public void showPopupMessage(String currentUserId) {
        popupHelper.setCurrentUserId(currentUserId);
    }

    public void setPopupAction(ICommentTreeItemPopupAction action) {
        popupHelper.addActionListener(action);
    }

    @Override
    public void onCommentUserClickListener(int position, CommentItem itemModel, boolean isComment) {
        if (isComment) {
            if (!TextUtils.isEmpty(itemModel.getUserId())) {
                Navigation.openUserInfo(context, itemModel.getUserId(), "ugc_video_comment");
            }
        } else {
            // isComment false requires the item to be a ReplyItem, or this cast throws
            // ClassCastException.
            ReplyItem reply = (ReplyItem) itemModel;
            if (!TextUtils.isEmpty(reply.getReplyToUserId())) {
                Navigation.openUserInfo(context, reply.getReplyToUserId(), "ugc_video_comment");
            }
        }
    }

    @Override
    public void onItemLongClickListener(final int position, final View view, final CommentItem item) {
        // The context passed to the constructor must be an Activity, or this cast throws.
        LoginHelper.loginWithResource((Activity) context, R.drawable.login_for_comment, com.calbenor.base.R.string.login_for_comment, new DelayAction() {
            @Override
            public void run(boolean result) {
                popupHelper.show(view, position, item);
            }
        });
    }

    @Override
    public void onItemClickListener(final int position, final CommentItem commentItem) {

        LoginHelper.loginWithResource((Activity) this.context, R.drawable.login_for_comment, com.calbenor.base.R.string.login_for_comment, new DelayAction() {
            @Override
            public void run(boolean result) {

                // A reply starts only when the item has both a user id and a cid.
                if (!TextUtils.isEmpty(commentItem.getUserId()) && !TextUtils.isEmpty(commentItem.getCid())) {

                    DebugLog.debug("onItemClickListener","onItemClickListener: a->"+commentItem.getUserId()+" b->"+commentItem.getCid());
                    publishManager.startReply(position, commentItem);
                }
                // 2: "more" item, 3: "close" item
                if (commentItem.getCommentType() == 2) {
                    moreCloseListener.onItemMoreClick(position, (ReplyItem) commentItem);
                } else if (commentItem.getCommentType() == 3) {
                    moreCloseListener.onItemCloseClick(position, (ReplyItem) commentItem);
                }
            }
        });
    }

    @Override
    public void onItemLikeClick(int position, boolean isStar, CommentItem item, CommentTreePublishManager.LikeCallback callback) {
        publishManager.scheduleLike(position, isStar, item, callback);
    }
}
