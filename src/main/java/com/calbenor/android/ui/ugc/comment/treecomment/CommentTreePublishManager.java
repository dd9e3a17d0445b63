/*
 * Runs the comment input bar under a comment tree. It wires the edit text, post button, character
 * counter and emoji toggle, follows keyboard and emoji panel state, and passes finished text to an
 * ICommentTreePublisher. startReply stores a reply target and tags the edit text with its comment
 * id. postComment later checks that tag in findReplyTarget to choose the comment being replied to.
 * setVideoInfo starts a permission query whose cached result shows either the input row or a limit
 * hint. Like taps are delayed per comment id in pendingLikeTasks before login and network calls
 * run.
 */
package com.calbenor.android.ui.ugc.comment.treecomment;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.comment.QueryCommentResponse;
import com.calbenor.android.entity.event.CommentTreeEvent;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.manager.InteractionManager;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.ugc.comment.ICommentEditor;
import com.calbenor.android.ui.ugc.comment.treecomment.emoji.EmojiPresenter;
import com.calbenor.android.ui.ugc.comment.treecomment.emoji.ScreenUtil;
import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;
import com.calbenor.android.ui.ugc.videodetail.comment.CommentBottomLayout;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.lib.function.DelayAction;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("ALL")
public class CommentTreePublishManager implements View.OnClickListener, ICommentEditor {

    private Context context;
    private ViewGroup parentView;
    private CommentBottomLayout bottomLayout;

    private TextView postButton;
    private TextView inputCountView;
    private EditText editText;
    private ImageView editImageView;
    private TextView limitHintView;
    private View allowLayout;

    private ICommentTreePublisher<CommentItem> publisher;
    private EmojiPresenter emojiPanel;
    private MGVideoInfo videoInfo;

    /**
     * Comment chosen by startReply. findReplyTarget returns it only while the edit text's tag
     * still equals its id.
     */
    private CommentItem replyTarget;

    private boolean hintShown = true;
    /**
     * Armed by toggleEmojiPanel so that one keyboard callback, arriving while the emoji panel
     * state is non-zero, is skipped instead of resetting or updating the input.
     */
    private boolean ignoreKeyboardChange = false;
    /**
     * Row position from startReply. It is posted as a reply-on-keyboard event by the next keyboard
     * callback that does not reset the input. Every callback past the early return sets it back to
     * -1, so it is delivered at most once.
     */
    private int pendingReplyPosition = -1;
    /**
     * Height of bottomLayout beyond its text lines, measured once on the first keyboard-shown
     * callback. While it is 0, the text watcher neither resizes the bar nor shows the limit toast.
     */
    private int extraPadding;
    /**
     * Line count at the last resize. The bar's height is only recalculated when the count changes.
     */
    private int lastLineCount;

    /**
     * At most one queued like runnable per comment id. A newer tap replaces the older one.
     */
    private Map<String, Runnable> pendingLikeTasks = new HashMap<>();
    /**
     * Cached permission result. While it is non-null, requestCommentStatus returns without a
     * request.
     */
    private QueryCommentResponse commentResponse;
    private static final String TAG = "CommentTreePublishManager";

    public CommentTreePublishManager(Context context, ViewGroup parentView, EmojiPresenter emojiPresenter, ICommentTreePublisher<CommentItem> publisher) {
        this.context = context;
        this.parentView = parentView;
        this.publisher = publisher;
        this.emojiPanel = emojiPresenter;
        initViews();
    }

    private void initViews() {
        bottomLayout = (CommentBottomLayout) parentView.findViewById(R.id.comment_edit_layout);
        // Passing null still marks the view clickable in Android, so taps on the bar are taken by
        // it rather than by views behind it.
        bottomLayout.setOnClickListener(null);

        postButton = (TextView) parentView.findViewById(R.id.comment_post);
        inputCountView = (TextView) parentView.findViewById(R.id.comment_input_count_tv);
        editText = (EditText) parentView.findViewById(R.id.comment_edit);
        editImageView = (ImageView) parentView.findViewById(R.id.comment_edit_img);
        adjustEditHeight();
        ViewUtils.expandTouchArea(editImageView, ScreenUtils.dpToPx(12.0F), ScreenUtils.dpToPx(12.0F), 0, 0);
        editImageView.setOnClickListener(this);
        postButton.setOnClickListener(this);
        // Hard cap of 100 characters. The counter and the limit toast below use the same 100.
        InputFilter[] filters = {new InputFilter.LengthFilter(100)};
        editText.setFilters(filters);
        // Selected marks the empty state. onTextChanged keeps it selected only while the field is
        // empty.
        postButton.setSelected(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                postButton.setSelected(TextUtils.isEmpty(editText.getText()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String toString = s.toString();
                // The counter shows only once there is text. Deleting back to empty leaves it as
                // it was.
                if (!TextUtils.isEmpty(toString)) {
                    showInputCount();
                }
                // Resizing and the limit check wait until onKeyboardStateChanged has measured
                // extraPadding.
                if (extraPadding == 0) {
                    return;
                }
                // At 100 characters a toast shows, and neither the resize nor the counter update
                // below runs.
                if (editText.getText().length() >= 100) {
                    ToastUtils.showShortToast(AppHolder.getContext(), com.calbenor.base.R.string.comment_exceed_limite_words);
                    return;
                }
                int lines = editText.getLineCount();
                if (lastLineCount != lines) {
                    lastLineCount = lines;
                    final ViewGroup.LayoutParams layoutParams = bottomLayout.getLayoutParams();
                    // The height follows the line count, capped at 5 lines. For example, with line
                    // height 40 and extraPadding 30, 3 lines give 150 and 7 lines give 230.
                    layoutParams.height = editText.getLineHeight() * ((lines > 5) ? 5 : lines) + extraPadding;
                    bottomLayout.setLayoutParams(layoutParams);
                }
                // Remaining characters. For example, 37 typed shows 63.
                inputCountView.setText("" + (100 - editText.getText().length()));
            }
        });
        limitHintView = (TextView) parentView.findViewById(R.id.comment_limit_hint_text);
        allowLayout = parentView.findViewById(R.id.comment_allow_layout);

    }

    public View getBottomLayout(){
        return bottomLayout;
    }

    @Override
    public void onKeyboardStateChanged(boolean shown, int height) {
        // The reported height is saved first, even when the rest of the callback is skipped.
        saveKeyboardHeight(height);

        // One-shot skip. If the emoji state is 0, the flag stays armed for a later callback.
        if (ignoreKeyboardChange && emojiPanel.getState() != 0) {
            ignoreKeyboardChange = false;
            return;
        }

        if (shown) {
            editImageView.setImageResource(R.drawable.phiz_icon);
        }

        // Hiding the keyboard with empty text restores the default hint and clears the reply tag.
        // Any other case shows the counter and may deliver a pending reply.
        if (!shown && TextUtils.isEmpty(editText.getText())) {
            resetInput();
        } else {
            showInputCount();
            if (extraPadding == 0) {
                // Measured once as bar height minus text height. For example, 120 minus 2 lines of
                // 40 gives 40.
                extraPadding = bottomLayout.getMeasuredHeight() - editText.getLineHeight() * editText.getLineCount();
            }
            // Posts MSG_COMMENT_REPLY_ON_KEYBOARD with the reply position only after the keyboard
            // has been reported shown.
            if (pendingReplyPosition != -1) {
                EventBus.getDefault().post(new CommentTreeEvent(CommentTreeEvent.MSG_COMMENT_REPLY_ON_KEYBOARD, pendingReplyPosition));
            }
        }

        // Runs on every callback that passes the early return, including the reset path, so a
        // pending reply is dropped if the keyboard was reported hidden with empty text.
        pendingReplyPosition = -1;
    }

    @Override
    public void openKeyboard() {
        // Forces the soft keyboard open on editText. Only the keyboard callback reacts to it
        // later.
        KeyboardUtils.showSoftInputWithFlags(editText, context, InputMethodManager.SHOW_FORCED);
        hintShown = false;
    }

    @Override
    public void closeKeyboard() {
        KeyboardUtils.hideSoftInput(editText, context);
    }

    @Override
    public View getCommentEditLayout() {
        return bottomLayout;
    }

    @Override
    public EditText getPublishEditText() {
        return editText;
    }

    @Override
    public void onEmojiDismiss() {
        editImageView.setImageResource(R.drawable.phiz_icon);
    }

    @Override
    public void onFollowStateChange(UGCFollowEvent event) {
        // Clearing the cache lets the query run again, since requestCommentStatus returns early
        // while a response is held.
        commentResponse = null;
        requestCommentStatus(null);
    }

    public void startReply(int position, CommentItem commentItem) {
        // Replies are ignored while the comment-limit hint is visible.
        if(isLimitHintVisible()){
            return;
        }
        this.replyTarget = commentItem;


        // Any draft is cleared, even when the user name is empty and nothing else follows.
        editText.setText("");
        String userName = commentItem.getUserName();
        int length = TextUtils.isEmpty(userName) ? 0 : userName.length();

        // With an empty user name, only the text is cleared and replyTarget stored. No hint, tag
        // or keyboard is set.
        if (length > 0) {
            editText.setHint(String.format(context.getResources().getString(com.calbenor.base.R.string.ugc_comment_reply_hint), userName));
            // postComment passes this tag to findReplyTarget to decide which comment is
            // replied to.
            editText.setTag(commentItem.getCid());
            // The keyboard is opened before pendingReplyPosition is stored. The reply event itself
            // is posted from onKeyboardStateChanged.
            openKeyboard();
            pendingReplyPosition = position;
        }
    }

    public boolean isLimitHintVisible(){
        return limitHintView.getVisibility() == View.VISIBLE;
    }


    private void postComment() {
        String content = editText.getText().toString();
        // Whitespace-only input is rejected. A trimmed length of 1 or 2 is rejected as too short,
        // so at least 3 characters must remain after trimming.
        if (TextUtils.isEmpty(content.trim())) {
            ToastUtils.showShortToast(context, com.calbenor.base.R.string.comment_input_empty);
            return;
        }
        if (content.trim().length() <= 2) {
            ToastUtils.showShortToast(context, com.calbenor.base.R.string.comment_input_short);
            return;
        }

        // context must be an Activity for this cast. After a fresh login, the permission is
        // queried and postComment re-enters only when the flag allows. With an existing session,
        // the text is published directly.
        LoginHelper.loginWithResource((Activity) context, R.drawable.login_for_comment, com.calbenor.base.R.string.login_for_comment, new DelayAction() {
            @Override
            public void run(boolean justLoggedIn) {
                if (justLoggedIn) {
                    requestCommentStatus(new ICommentStatusCallBack(){

                        @Override
                        public void onRequestSuccess(String msg, boolean flag) {
                            if(flag){
                                postComment();
                            }
                        }

                        @Override
                        public void onRequestFail() {
                            ToastUtils.showShortToast(context, com.calbenor.base.R.string.g_network_error);
                        }
                    });
                } else {
                    InteractionManager.getInstance().onInteraction(4);
                    // The edit text's tag selects the reply target. A null, empty or non-matching
                    // tag passes null as replyTo.
                    publisher.publishComment(content, findReplyTarget((String) editText.getTag()), new ICommentTreePublishListener<CommentItem>(){

                        @Override
                        public void onPublishStart(int errorCode, CommentItem extra) {
                            onPublishStarted(errorCode, extra);
                        }

                        @Override
                        public void onPublishSuccess(int errorCode, CommentItem extra) {
                            afterPublishSuccess(errorCode, extra);
                        }

                        @Override
                        public void onPublishFail(int errorCode, Exception error) {

                        }

                        public void onPublishStarted(int errorCode, CommentItem extra) {
                            // On start, the keyboard closes and the default hint returns. The text
                            // is cleared 100 ms later through View.postDelayed.
                            closeKeyboard();
                            editText.setHint(context.getString(com.calbenor.base.R.string.ugc_video_comment_hint));
                            editText.postDelayed(() -> clearInput(), 100L);
                        }

                        private void clearInput() {
                            editText.setText("");
                        }

                        public void afterPublishSuccess(int errorCode, CommentItem extra) {

                        }
                    });
                }
            }
        });

    }


    /**
     * Shows the post button and counter, and turns the counter red at 100 characters. The emoji
     * icon is reset only while translationY is at or below minus the stored keyboard height. For
     * example, with a stored height of 800, a translation of -400 resets it and -900 does not.
     */
    private void showInputCount() {
        postButton.setVisibility(View.VISIBLE);
        inputCountView.setVisibility(View.VISIBLE);
        int strLength = editText.getText().length();
        inputCountView.setText("" + (100 - strLength));
        inputCountView.setTextColor(context.getResources().getColor(strLength < 100 ? R.color.color_ffe7e7e7 : com.vaka.message.R.color.app_red));
        hintShown = false;
        if (bottomLayout.getTranslationY() >= -RunTime.getInt("soft_keyboard_height")) {
            editImageView.setImageResource(R.drawable.phiz_icon);
        }
    }

    /**
     * An empty tag makes findReplyTarget return null, so the next post has no reply target.
     */
    private void resetInput() {
        inputCountView.setVisibility(View.GONE);
        editImageView.setVisibility(View.VISIBLE);
        editText.setHint(context.getResources().getString(com.calbenor.base.R.string.ugc_video_comment_hint));
        editText.setTag("");
        hintShown = true;
        editImageView.setImageResource(R.drawable.phiz_icon);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.comment_post) {
            postComment();
        } else if (v.getId() == R.id.comment_edit_img) {
            // Opens the emoji panel directly only when its state is 0 and the keyboard is hidden.
            // Otherwise it switches between keyboard and panel.
            if (emojiPanel.getState() == 0 && !KeyboardUtils.isKeyboardVisible((Activity) context)) {
                openEmojiPanel();
            } else {
                toggleEmojiPanel();
            }
        }
    }

    private CommentItem findReplyTarget(String tag) {

        // Returns the stored target only when the tag is non-empty and equals that target's id.
        if (replyTarget != null && replyTarget.getCid().equals(tag) && !TextUtils.isEmpty(tag)) {
            return replyTarget;
        }
        return null;
    }

    /**
     * Saves the height only when nothing positive is stored yet, or the stored value equals one
     * third of the screen height, and then only if the new height is positive. For example, on a
     * 2400 px screen, a stored 800 may be replaced but a stored 700 is kept. The -1 from
     * openEmojiPanel never overwrites.
     */
    private void saveKeyboardHeight(int height) {
        final int keyHeight = RunTime.getInt("soft_keyboard_height");
        if (keyHeight > 0 && keyHeight != (ActivityUtils.getScreenHeight(context) / 3)) {
            return;
        }
        if (height > 0) {
            RunTime.setInt("soft_keyboard_height", height);
        }
    }

    /**
     * Calls onKeyboardStateChanged(true, -1) to run the keyboard-shown path (counter, padding
     * measurement, pending reply) without a real keyboard. The -1 is never saved.
     */
    private void openEmojiPanel() {
        editImageView.setImageResource(R.drawable.keyboard_icon);
        EventBus.getDefault().post(new CommentTreeEvent(CommentTreeEvent.MSG_COMMENT_SHOW_EMOJI, -1));
        emojiPanel.loadEmojis();
        onKeyboardStateChanged(true, -1);
    }

    /**
     * Arms ignoreKeyboardChange so the keyboard callback caused by this switch is skipped. With
     * the keyboard up, it loads emojis when the state is 0 or else refreshes the panel height,
     * sets the state to 2 and hides the keyboard. Otherwise it reopens the keyboard and moves
     * state 2 to 1.
     */
    private void toggleEmojiPanel() {
        ignoreKeyboardChange = true;
        if (KeyboardUtils.isKeyboardVisible((Activity) context)) {
            if (emojiPanel.getState() == 0) {
                emojiPanel.loadEmojis();
            } else {
                emojiPanel.updatePanelHeight();
            }
            emojiPanel.setState(2);
            closeKeyboard();
            editImageView.setImageResource(R.drawable.keyboard_icon);
        } else {
            openKeyboard();
            if (emojiPanel.getState() == 2) {
                emojiPanel.setState(1);
            }
            editImageView.setImageResource(R.drawable.phiz_icon);
        }
    }

    /**
     * Result of requestCommentStatus. Success carries the server message and whether commenting is
     * allowed.
     */
    private interface ICommentStatusCallBack{
        void onRequestSuccess(String msg, boolean flag);
        void onRequestFail();
    }

    private void requestCommentStatus(ICommentStatusCallBack statusCallBack) {
        // No request runs without a valid session or video info, or while a response is cached.
        if (!UserManager.checkSessionValid() || videoInfo == null || commentResponse != null) {
            return;
        }
        String videoId = videoInfo.getId();
        String creatorId = videoInfo.getOwnerId();
        MGHttpManager.getInstance().queryCommentPermission(videoId, creatorId, new MGHttpCallback() {
            @Override
            public void handleResponse(Object apiModel) {
                BaseDataApiModel<QueryCommentResponse> response = (BaseDataApiModel<QueryCommentResponse>) apiModel;
                // Assigned before the null check, so a null result leaves the cache empty and a
                // later call queries again.
                commentResponse = response.getData();
                if (commentResponse == null) {
                    onResponseFail(new NullPointerException("response data is null"));
                    return;
                }
                // The flag shows the input row or the limit hint, not both. The hint falls back to
                // a default string when the message is empty.
                allowLayout.setVisibility(commentResponse.isFlag() ? View.VISIBLE : View.GONE);
                limitHintView.setVisibility(!commentResponse.isFlag() ? View.VISIBLE : View.GONE);
                if(!commentResponse.isFlag()){
                    limitHintView.setText(!TextUtils.isEmpty(commentResponse.getMsg()) ? commentResponse.getMsg() : context.getString(com.calbenor.base.R.string.comment_limit_default));
                }

               if(statusCallBack != null){
                   statusCallBack.onRequestSuccess(commentResponse.getMsg(), commentResponse.isFlag());
               }
            }

            @Override
            public void onResponseFail(Throwable error) {
               if(statusCallBack != null){
                   statusCallBack.onRequestFail();
               }
            }
        });
    }

    /**
     * Each new video triggers a permission query, unless a response is still cached.
     */
    public void setVideoInfo(MGVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        requestCommentStatus(null);
    }

    public interface ICommentTreePublisher <T>{
        void publishComment(String commentContent, CommentItem replyTo, ICommentTreePublishListener<T> commentTreePublishListener);

    }

    /**
     * Edit text height is two thirds of (screen height less 40 dp), minus the stored keyboard
     * height, the usable screen height and a 32 dp dimension. The edit text's layout params must
     * be RelativeLayout params.
     */
    private void adjustEditHeight() {
        int height = (int) ((ActivityUtils.getScreenHeight(context) - ScreenUtils.dpToPx(40.0F)) / 3 * 2 - RunTime.getInt("soft_keyboard_height") - ScreenUtil.getUsableScreenHeight((Activity) context) - context.getResources().getDimension(com.ali.android.R.dimen.general_size_32dp));
        final ViewGroup.LayoutParams layoutParams = editText.getLayoutParams();
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
        relativeLayoutParams.height = height;
        editText.setLayoutParams(relativeLayoutParams);

    }

    /**
     * Delays like requests per comment. Requires videoInfo to be set. A new tap within the delay
     * of 500 cancels the queued runnable for the same cid, so only the last requested state is
     * sent. For example, like, unlike, like in quick succession runs only the final like.
     */
    public void scheduleLike(int position, boolean isLiked, CommentItem commentData, LikeCallback listener) {
        final String vid = videoInfo.getId();
        if (TextUtils.isEmpty(vid)) {
            return;
        }

        final String cid = commentData.getCid();
        final Runnable pendingTask = pendingLikeTasks.get(cid);
        if (pendingTask != null) {
            AppHolder.removeCallbacks(pendingTask);
            pendingLikeTasks.remove(cid);
        }

        final Runnable runnable = () -> performLike(cid, listener, commentData, isLiked, vid);

        pendingLikeTasks.put(cid, runnable);
        AppHolder.postDelayed(runnable, 500L);
    }

    private void performLike(String cid, LikeCallback likeListener, CommentItem commentData, boolean isLiked, String vid) {
        // The entry is removed first, so a later tap on the same comment doesn't try to cancel a
        // task that already ran.
        pendingLikeTasks.remove(cid);
        // A login success leads to doLike. Both the error callback and the third callback report
        // failure to the listener.
        LoginHelper.loginWithAuthorize((Activity) context, R.drawable.login_for_comment, context.getString(com.calbenor.base.R.string.login_for_comment), justLoggedIn -> doLike(likeListener, commentData, isLiked, vid, cid, justLoggedIn), e -> notifyLikeFailure(likeListener, commentData, e), () -> notifyLikeFailure(likeListener, commentData));
    }

    private void doLike(LikeCallback listener, CommentItem commentData, boolean isLiked, String vid, String cid, boolean justLoggedIn) {
        // With no current uid after login, the listener gets false and no request is sent.
        final String uid = UserManager.getCurrentUid();
        if (TextUtils.isEmpty(uid)) {
            if (listener != null) {
                listener.onFinished(commentData, false);
            }
            return;
        }
        // The comment is already in the requested state, so success is reported without a request.
        // For example, a like then unlike debounced on an unliked comment ends here.
        if (isLiked == commentData.isLiked()) {
            if (listener != null) {
                listener.onFinished(commentData, true);
            }
            return;
        }
        sendLikeRequest(isLiked, vid, cid, uid, new MGHttpCallback<BaseApiModel>() {
            @Override
            public void handleResponse(BaseApiModel apiModel) {

                // The local like state changes only after the server responds successfully.
                if (isLiked) {
                    commentData.like();
                } else {
                    commentData.unlike();
                }

                ClickLogInfo logInfo = new ClickLogInfo();
                logInfo.setModule("play");
                logInfo.setAction(isLiked ? "cmt_like" : "cmt_unlike");
                logInfo.putExtra("video_id", vid);
                LogDispatcher.logClick(logInfo);

                if (listener != null) {
                    listener.onFinished(commentData, true);
                }
            }

            @Override
            public void onResponseFail(Throwable error) {
                if (listener != null) {
                    listener.onFinished(commentData, false);
                }
            }
        });
    }

    private static void notifyLikeFailure(LikeCallback listener, CommentItem commentData, Throwable th) {
        if (listener != null) {
            listener.onFinished(commentData, false);
        }
    }

    private static void notifyLikeFailure(LikeCallback listener, CommentItem commentData) {
        if (listener != null) {
            listener.onFinished(commentData, false);
        }
    }

    private void sendLikeRequest(boolean isLiked, String vid, String cid, String uid, MGHttpCallback<BaseApiModel> callback) {
        if (isLiked) {
            // Only likes report an interaction to InteractionManager. Unlikes don't.
            InteractionManager.getInstance().onInteraction(5);
            MGHttpManager.getInstance().likeComment(vid, cid, uid, callback);
        } else {
            MGHttpManager.getInstance().dislikeComment(vid, cid, uid, callback);
        }
    }

    /**
     * Receives true on success or when nothing needed to change. Receives false on a missing uid,
     * login failure or request failure.
     */
    public interface LikeCallback {
        void onFinished(CommentItem commentData, boolean result);
    }

}
