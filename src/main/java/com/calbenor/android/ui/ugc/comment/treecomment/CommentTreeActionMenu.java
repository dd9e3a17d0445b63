/*
 * Shows a popup list of actions for one comment, anchored to the bottom of the window, and sends
 * the chosen row to every registered ICommentTreeItemPopupAction listener. show builds two
 * parallel arrays from the comment's author and publish status: buildActionTypes gives the action
 * codes and getActionLabels gives the visible strings. The row at index i of the labels runs the
 * code at index i of the codes. The popup, list view and adapter are created on the first show and
 * reused after that. The position and item given to show are kept in fields, and the dispatch
 * methods read them when a row is clicked.
 */
package com.calbenor.android.ui.ugc.comment.treecomment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.vaka.video.R;
import com.calbenor.android.ui.ugc.comment.CommentItemActionListAdapter;
import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.widget.ListenerHolder;

import java.util.ArrayList;
import java.util.List;

class CommentTreeActionMenu {

    private ListView listView;
    private PopupWindow popupWindow;
    private CommentItemActionListAdapter adapter;
    private View contentView;
    /**
     * Every registered listener is notified for each chosen action. No listener is picked by type.
     */
    private ListenerHolder<ICommentTreeItemPopupAction> actionListeners = new ListenerHolder<>();
    /**
     * Set on each show call and read by the dispatch methods. The values stay from the last shown
     * comment until the next show.
     */
    private CommentItem currentItem;
    /**
     * When the comment belongs to someone else, this id is checked with CurrentUserUtils. If it is
     * the current user, delete is offered on another user's comment. It starts empty.
     */
    private String currentUserId = "";
    private int position = -1;
    private Context context;
    

    CommentTreeActionMenu(Context context) {
        this.context = context;
    }

    void addActionListener(ICommentTreeItemPopupAction actionListener){
        actionListeners.addListener(actionListener);
    }

    void setCurrentUserId(String userId){
        currentUserId = userId;
    }

    void show(View root, int position, CommentItem currentItem){
        this.position = position;
        this.currentItem = currentItem;

        // Codes and labels come from two separate methods, so their branches must stay in step. A
        // clicked row's index selects the code at the same index.
        final List<Integer> actionList = buildActionTypes(currentItem.getUserId(), currentItem.getPublishStatus());
        final String[] items = getActionLabels(currentItem.getUserId(), currentItem.getPublishStatus());

        // Nothing is shown when root is null or when the author id is empty. An empty id gives an
        // empty code list and null labels.
        if(!canShow(root, actionList, items)){
            return;
        }

        // initPopup must run before the listener and items are set, because listView is only
        // assigned inside it on the first call.
        initPopup();
        listView.setOnItemClickListener(createItemClickListener(actionList));
        setItems(items);

        showAtBottom(root);
    }

    private boolean canShow(View root, List<Integer> actionList, String[] items) {
        return root != null
                && !CollectionUtils.isEmpty(actionList)
                && !(items == null || items.length == 0);
    }

    private void initPopup() {
        // The content view, list and window are created once. Later shows reuse them.
        if (popupWindow == null) {

            contentView = LayoutInflater.from(context)
                    .inflate(R.layout.ugc_comment_popu, null);

            listView = contentView.findViewById(R.id.listview);
            popupWindow = new PopupWindow(
                    ScreenUtils.getDefaultWidth(), ViewGroup.LayoutParams.MATCH_PARENT);

            // A click on the content view itself dismisses the popup.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        }

        // Content view, focus and background are applied again on every show, not only when the
        // window is created.
        popupWindow.setContentView(contentView);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x7F000000));
    }

    private AdapterView.OnItemClickListener createItemClickListener(List<Integer> actionList) {
        // The listener captures the code list built for this show, so clicks map against the item
        // currently shown.
        final List<Integer> actionTypes = actionList;
        return (parent, view, position, id) ->
                CommentTreeActionMenu.this.handleItemClick(actionTypes, parent, view, position, id);
    }

    // Action types: 1 cancel, 2 delete, 3 reply, 4 copy, 5 resend
    private void handleItemClick(
            List actionList, AdapterView parent, View view, int position, long id) {
        // The popup is dismissed before the index check, so even an out-of-range row closes it.
        popupWindow.dismiss();

        if (position >= actionList.size() || position < 0) {
            return;
        }

        // For example, the current user's own comment with status 1 gives codes [5, 2, 4, 1].
        // Clicking row 0 then dispatches resend.
        final int item = (int) actionList.get(position);

        switch (item) {
            case 1:
                actionListeners.notifyListeners(CommentTreeActionMenu::dispatchCancel);
                break;
            case 2:
                actionListeners.notifyListeners(CommentTreeActionMenu.this::dispatchDelete);
                break;
            case 3:
                // Unlike the other actions, reply reaches listeners through AppHolder after a
                // delay of 300 instead of right away.
                AppHolder.postDelayed(CommentTreeActionMenu.this::notifyReply, 300L);
                break;
            case 4:
                actionListeners.notifyListeners(CommentTreeActionMenu.this::dispatchCopy);
                break;
            case 5:
                actionListeners.notifyListeners(CommentTreeActionMenu.this::dispatchResend);
                break;
            default:
                DebugLog.debug("CMItemActionHelper", "action is invalid " + item);
                break;
        }
    }

    private void dispatchDelete(ICommentTreeItemPopupAction item) {
        item.onActionDel(position, currentItem);
    }

    private void notifyReply() {
        actionListeners.notifyListeners(CommentTreeActionMenu.this::dispatchReply);
    }

    private void dispatchReply(ICommentTreeItemPopupAction actionListener) {
        actionListener.onActionReply(position, currentItem);
    }

    private void dispatchCopy(ICommentTreeItemPopupAction actionListener) {
        actionListener.onActionCopy(position, currentItem);
    }

    /**
     * Static because cancel passes neither position nor item.
     */
    private static void dispatchCancel(ICommentTreeItemPopupAction actionListener) {
        actionListener.onActionCancel();
    }

    private void dispatchResend(ICommentTreeItemPopupAction actionListener) {
        actionListener.onActionResend(position, currentItem);
    }

    private void setItems(String[] items) {
        // The first call creates the adapter and attaches it to listView. Later calls only swap
        // its data.
        if (adapter == null) {
            adapter = new CommentItemActionListAdapter(items);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(items);
        }
    }

    private void showAtBottom(View root) {
        // Placed at the bottom of root's window with no offset.
        popupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
    }
    
    /**
     * Traces: the current user's own comment with status 1 adds 2 and 4, inserts 5 at index 0, and
     * appends 1, giving [5, 2, 4, 1]. Another user's comment gives [2, 3, 4, 1] when currentUserId
     * is the current user, otherwise [3, 4, 1]. An empty author id returns an empty list.
     */
    private List<Integer> buildActionTypes(String targetUser, int status) {
        List<Integer> actionList = new ArrayList<>();
        if (TextUtils.isEmpty(targetUser)) {
            return actionList;
        }

        if (CurrentUserUtils.isCurrentUserId(targetUser)) {
            actionList.add(2);
            actionList.add(4);
            if (status == 1) {
                // Inserted at index 0 so resend heads the list, ahead of delete.
                actionList.add(0, 5);
            }
        } else {
            if (CurrentUserUtils.isCurrentUserId(currentUserId)) {
                actionList.add(2);
            }
            actionList.add(3);
            actionList.add(4);
        }

        // Cancel is always the last code whenever the author id is non-empty.
        actionList.add(1);
        return actionList;
    }

    /**
     * Picks label arrays with the same tests as buildActionTypes, so each array's order must match
     * the code list built for that case. Returns null for an empty author id, which canShow treats
     * as nothing to show.
     */
    private String[] getActionLabels(String targetUser, int status) {
        if (TextUtils.isEmpty(targetUser)) {
            return null;
        }
        final Resources resources = context.getResources();
        if (CurrentUserUtils.isCurrentUserId(targetUser)) {
            return status == 1
                    ? resources.getStringArray(R.array.resend_delete_copy_cancel)
                    : resources.getStringArray(R.array.delete_copy_cancel);
        } else {
            return CurrentUserUtils.isCurrentUserId(currentUserId)
                    ? resources.getStringArray(R.array.delete_reply_copy_cancel)
                    : resources.getStringArray(R.array.reply_copy_cancel);
        }
    }
}
