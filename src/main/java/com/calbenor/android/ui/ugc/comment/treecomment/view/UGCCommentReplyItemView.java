/*
 * Renders one reply row of a comment tree from a ReplyItem and forwards taps on it to a tree click
 * listener. renderView stores the item, position and listener in fields. It then sets avatar,
 * names, time, content, the container background and the publish-status icon. The click lambdas
 * that setClickListener installs read those fields when they fire, so they always act on the item
 * bound most recently. A single rotation animation is loaded the first time a row is shown as
 * sending and is reused on later binds.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeItemClickListener;
import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;
import com.calbenor.android.ui.ugc.comment.treecomment.model.ReplyItem;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.image.ImageBinder;
import com.calbenor.base.util.image.ImageUrlUtils;

public class UGCCommentReplyItemView extends LinearLayout {
	private TextView mCommentNameTv;
	private TextView mTimeTv;
	private View mContainer;
	private View mReplyTv;//to
	private TextView mReplyNameTv;
	private View mAuthor;
	private TextView mContentTv;
	private ImageView mCoverImg;
	private ImageView mStatusImg;
	/**
	 * Pixel size requested for the avatar image. It is set once in init and is square.
	 */
	private int mCoverWidth;
	private int mCoverHeight;
	/**
	 * Read by the click lambdas at click time, so each renderView call repoints every listener to
	 * the new item.
	 */
	private int mPosition;
	ICommentTreeItemClickListener mItemClickListener;
	private ReplyItem mCommentBean;
	private Animation mRotateAnimation;

	public UGCCommentReplyItemView(Context context) {
		this(context, null);
	}

	public UGCCommentReplyItemView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UGCCommentReplyItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		// Inflating with this as root attaches the layout's children to this view, so the
		// findViewById calls below must come after it.
		inflate(getContext(), R.layout.ugc_comment_reply_list_item, this);
		mCoverImg = (ImageView) findViewById(R.id.iv_comment_cover);
		mAuthor = findViewById(R.id.author);
		mCommentNameTv = (TextView) findViewById(R.id.tv_comment_name);
		mReplyTv = findViewById(R.id.tv_comment_reply);
		mReplyNameTv = (TextView) findViewById(R.id.tv_comment_reply_name);
		mTimeTv = (TextView) findViewById(R.id.tv_comment_time);
		mContentTv = (TextView) findViewById(R.id.tv_comment_content);
		mStatusImg = (ImageView) findViewById(R.id.iv_status);
		mContainer = findViewById(R.id.reply_container);
		// 24 dp is converted to pixels for the current screen, and the height copies it so the
		// resized avatar URL asks for a square image.
		mCoverWidth = ScreenUtils.dpToPx(24.0F);
		mCoverHeight = mCoverWidth;
	}

	public void renderView(ReplyItem commentBean, int position, String videoOwnerId,
						   ICommentTreeItemClickListener itemClickListener, int prevType, int nextType) {
		this.mCommentBean = commentBean;
		this.mPosition = position;
		this.mItemClickListener = itemClickListener;
		// Listeners are installed before the null check, so they are refreshed even when no item
		// is given.
		setClickListener();
		if (mCommentBean != null) {
			ImageBinder.loadWithResPlaceholder(mCoverImg, ImageUrlUtils.resizeUrl(mCommentBean.getAvatarUrl(), mCoverWidth, mCoverHeight),
				R.drawable.ugc_user_default_avatar);
			mTimeTv.setText(UgcUtils.formatRelativeTime(getContext(), mCommentBean.getTime()));

			// isEmpty treats both null and "" as no reply target, and hides the "to" label
			// together with the name.
			if (TextUtils.isEmpty(mCommentBean.getReplyToName())) {
				mReplyTv.setVisibility(GONE);
				mReplyNameTv.setVisibility(GONE);
			} else {
				mReplyTv.setVisibility(VISIBLE);
				mReplyNameTv.setVisibility(VISIBLE);
				mReplyNameTv.setText(mCommentBean.getReplyToName());
			}

			// videoOwnerId must not be null because equals is called on it. The author badge
			// shows only on the video owner's replies.
			mAuthor.setVisibility(videoOwnerId.equals(commentBean.getUserId()) ? VISIBLE : GONE);
			mCommentNameTv.setText(commentBean.getUserName());
			mContentTv.setText(commentBean.getContent());
			// Next types 1 to 3 use the head and middle backgrounds, and all others use the only
			// and foot ones. A prevType other than 0 or 1 leaves the previous background in
			// place.
			if (nextType == 1
				|| nextType == 2 || nextType == 3) {
				if (prevType == 1) {
					mContainer.setBackgroundResource(R.drawable.comment_reply_middle_item_bg);
				} else if (prevType == 0) {
					mContainer.setBackgroundResource(R.drawable.comment_reply_head_item_bg);
				}
			} else {
				if (prevType == 1) {
					mContainer.setBackgroundResource(R.drawable.comment_reply_foot_item_bg);
				} else if (prevType == 0) {
					mContainer.setBackgroundResource(R.drawable.comment_reply_only_item_bg);
				}
			}

			// A recycled row that was last shown as sending would keep spinning its icon. Clearing
			// first stops that before the new status is applied.
			mStatusImg.clearAnimation();
			switch (commentBean.getPublishStatus()) {
				// send failed
				case CommentItem.PUBLISH_STATUS_FAIL: {
					mStatusImg.setVisibility(VISIBLE);
					mStatusImg.setImageResource(R.drawable.ugc_comment_send_fail);
					// The time label and the status icon take turns: failed and sending hide the
					// time, and the default case shows it again.
					mTimeTv.setVisibility(GONE);
					break;
				}
				// sending
				case CommentItem.PUBLISH_STATUS_ING: {
					mStatusImg.setVisibility(VISIBLE);
					mStatusImg.setImageResource(R.drawable.ugc_comment_sending);
					// Loaded lazily on the first sending bind and kept for later binds of this
					// view.
					if (mRotateAnimation == null) {
						mRotateAnimation = AnimationUtils.loadAnimation(getContext(), com.ali.android.R.anim.rotate_auto);
					}
					mStatusImg.startAnimation(mRotateAnimation);
					mTimeTv.setVisibility(GONE);
					break;
				}
				default: {
					mStatusImg.setVisibility(GONE);
					mTimeTv.setVisibility(VISIBLE);
					break;
				}
			}
		}
	}

	private void setClickListener() {
		setOnClickListener(v -> {
			if (mItemClickListener != null) {
				mItemClickListener.onItemClickListener(mPosition, mCommentBean);
			}
		});
		setOnLongClickListener(v -> {
			if (mItemClickListener != null) {
				mItemClickListener.onItemLongClickListener(mPosition, this, mCommentBean);
				// Returning true consumes the long press so no click follows. Without a listener
				// it returns false and the event is left unhandled.
				return true;
			}
			return false;
		});
		mCoverImg.setOnClickListener(v -> {
			if (mItemClickListener != null) {
				// The flag is true for the replier, from the avatar or the commenter name, and
				// false for the reply-to name.
				mItemClickListener.onCommentUserClickListener(mPosition, mCommentBean, true);
			}
		});
		mCommentNameTv.setOnClickListener(v -> {
			if (mItemClickListener != null) {
				mItemClickListener.onCommentUserClickListener(mPosition, mCommentBean, true);
			}
		});
		mReplyNameTv.setOnClickListener(v -> {
			if (mItemClickListener != null) {
				mItemClickListener.onCommentUserClickListener(mPosition, mCommentBean, false);
			}
		});
		mStatusImg.setOnClickListener(v -> {
			// Only a failed reply reacts here. It reuses the long-click callback, so tapping the
			// fail icon acts like a long press on the row.
			if (mCommentBean.getPublishStatus() == CommentItem.PUBLISH_STATUS_FAIL && mItemClickListener != null) {
				mItemClickListener.onItemLongClickListener(mPosition, this, mCommentBean);
			}
		});
	}
}
