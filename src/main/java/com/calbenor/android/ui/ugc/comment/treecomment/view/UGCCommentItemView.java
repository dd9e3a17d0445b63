/*
 * Draws one comment row and forwards its clicks. renderView binds a CommentItem, its list position
 * and a click listener. It sets the avatar, relative time, owner badge, name, content, the
 * dividers chosen from the neighbouring rows' types, and the like state. While sending or after a
 * failure, a status icon replaces the like control and the time. The click handlers read the bound
 * fields when they fire, so they act on the latest binding. A like tap updates the display at
 * once, and the listener's answer overwrites it only while the row is attached and still bound to
 * the same comment.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.comment.treecomment.ICommentTreeItemClickListener;
import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.image.ImageBinder;
import com.calbenor.base.util.image.ImageUrlUtils;

/**
 * A custom comment item view, use in comment list.
 */
public class UGCCommentItemView extends LinearLayout {


    private ImageView mCoverImg;
    private View mAuthor;
    private TextView mCommentNameTv;
    private TextView mTimeTv;
    private TextView mContentTv;
    private ImageView mStatusImg;
    private LinearLayout mLikeLayout;
    private View mDividerHead;
    private View mDividerFoot;

    /**
     * Avatar target size in pixels, a 24dp square, used to request a resized image URL.
     */
    private int mCoverWidth;
    private int mCoverHeight;

    private CommentItem mCommentBean;
    /**
     * List position passed back with every listener call; it is only as current as the last
     * renderView.
     */
    private int mPosition;
    /**
     * Displayed like state and count, which are the base for the next toggle.
     */
    private boolean mLiked;
    private int mLikeCount;
    private Animation mRotateAnimation;
    /**
     * Lets a late like answer skip redrawing a detached row.
     */
    private boolean mAttachedToWindow;
    private ImageSwitcher mIvLike;

    ICommentTreeItemClickListener mItemClickListener;


    public UGCCommentItemView(Context context) {
        this(context, null);
    }

    public UGCCommentItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCCommentItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.ugc_comment_list_item, this);
        setBackgroundResource(com.calbenor.base.R.drawable.ripple_selector);

        mCoverImg = (ImageView) findViewById(R.id.iv_comment_cover);
        mAuthor = findViewById(R.id.author);
        mCommentNameTv = (TextView) findViewById(R.id.tv_comment_name);
        mTimeTv = (TextView) findViewById(R.id.tv_comment_time);
        mContentTv = (TextView) findViewById(R.id.tv_comment_content);
        mStatusImg = (ImageView) findViewById(R.id.iv_status);
        mLikeLayout = (LinearLayout) findViewById(R.id.ll_comment_like);
        mIvLike = ViewUtils.setupImageSwitcher((ImageSwitcher) mLikeLayout.findViewById(R.id.iv_comment_like));

        mDividerHead = findViewById(R.id.dividerHead);
        mDividerFoot = findViewById(R.id.dividerFoot);

        mCoverWidth = ScreenUtils.dpToPx(24.0F);
        mCoverHeight = mCoverWidth;
    }

    /**
     * prevType and nextType are the comment types of the neighbouring rows. videoOwnerId and the
     * item's content must be non-null, since equals and trim are called on them. When item is null
     * the listeners are still replaced, and the views keep their old content.
     */
    public void renderView(CommentItem item, int position, String videoOwnerId, ICommentTreeItemClickListener itemClickListener, int prevType, int nextType) {
        mCommentBean = item;
        mPosition = position;
        this.mItemClickListener = itemClickListener;
        setClickListener();        // 设置点击事件
        if (mCommentBean == null) return;

        //加载图片
        ImageBinder.loadWithResPlaceholder(mCoverImg,
                ImageUrlUtils.resizeUrl(mCommentBean.getAvatarUrl(), mCoverWidth, mCoverHeight), R.drawable.ugc_user_default_avatar);

        mTimeTv.setText(UgcUtils.formatRelativeTime(getContext(), mCommentBean.getTime()));
        //用户名
        mAuthor.setVisibility(videoOwnerId.equals(item.getUserId()) ? VISIBLE : GONE);
        mCommentNameTv.setText(mCommentBean.getUserName());
        //评论
        mContentTv.setText(mCommentBean.getContent().trim());

        // The head divider is hidden when the previous row's type is 0 or -1.
        if (prevType == 0 || prevType == -1) {
            mDividerHead.setVisibility(GONE);
        } else {
            mDividerHead.setVisibility(VISIBLE);
        }

        // The foot divider shows before a root, a -1 type or an end marker (type 4), so the last
        // row of each group gets one.
        if (nextType == 0 || nextType == -1 || nextType == 4) {
            mDividerFoot.setVisibility(VISIBLE);
        } else {
            mDividerFoot.setVisibility(GONE);
        }

        updateLikeStatus(mCommentBean.isLiked(), mCommentBean.getLikeCount());

        // Stops any spin left from a sending row that this view showed before.
        mStatusImg.clearAnimation();
        switch (mCommentBean.getPublishStatus()) {
            case CommentItem.PUBLISH_STATUS_FAIL:
                // publishing failed
                mStatusImg.setVisibility(VISIBLE);
                mLikeLayout.setVisibility(GONE);
                mStatusImg.setImageResource(R.drawable.ugc_comment_send_fail);
                mTimeTv.setVisibility(GONE);
                break;
            case CommentItem.PUBLISH_STATUS_ING:
                // still sending
                mLikeLayout.setVisibility(GONE);
                mStatusImg.setVisibility(VISIBLE);
                mStatusImg.setImageResource(R.drawable.ugc_comment_sending);
                // The rotate animation is loaded once per view and reused.
                if (mRotateAnimation == null) {
                    mRotateAnimation = AnimationUtils.loadAnimation(getContext(), com.ali.android.R.anim.rotate_auto);
                }
                mStatusImg.startAnimation(mRotateAnimation);
                mTimeTv.setVisibility(GONE);
                break;
            default:
                mStatusImg.setVisibility(GONE);
                // Rows with ref text hide the like control even after publishing.
                if (TextUtils.isEmpty(mCommentBean.getRefText())) {
                    mLikeLayout.setVisibility(VISIBLE);
                } else {
                    mLikeLayout.setVisibility(GONE);
                }
                mTimeTv.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
    }

    /**
     * Without a network only a toast is shown and nothing changes. Otherwise the toggle shows at
     * once: a liked row with 5 likes turns unliked with 4.
     */
    private void onLikeBtnClick() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(getContext(), com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        final boolean newLiked = !mLiked;
        final int newLikeCount = mLiked ? mLikeCount - 1 : mLikeCount + 1;
        updateLikeStatus(newLiked, newLikeCount);

        final CommentItem likedItem = mCommentBean;
        // mLiked already holds the new state because updateLikeStatus ran first, so the listener
        // receives the state after the tap. likedItem is captured so the answer can tell whether
        // this row was rebound in the meantime.
        mItemClickListener.onItemLikeClick(mPosition, mLiked, mCommentBean, (com, watcher) -> {
                    // The returned state replaces the optimistic one only when watcher is false
                    // and the row is still attached and still bound to the same comment.
                    if (!watcher && mAttachedToWindow && likedItem == mCommentBean) {
                        updateLikeStatus(com.isLiked(), com.getLikeCount());
                    }
                }
        );
    }


    /**
     * Negative counts are shown as 0, and the clamped values become the base for the next tap. The
     * count TextView is looked up on every call.
     */
    private void updateLikeStatus(boolean isLiked, int likeCount) {
        TextView tvLikeCount = (TextView) mLikeLayout.findViewById(R.id.iv_comment_like_count);
        if (likeCount < 0) likeCount = 0;
        tvLikeCount.setText(UgcUtils.getStringById(likeCount));
        tvLikeCount.setTextColor(getResources().getColor(isLiked ? com.vaka.message.R.color.app_red : com.vaka.message.R.color.app_black_50_p));

        mIvLike.setImageResource(isLiked ? R.drawable.detail_liked : R.drawable.detail_like_black);
        mLiked = isLiked;
        mLikeCount = likeCount;
    }

    /**
     * Runs on every render, replacing the earlier handlers.
     */
    private void setClickListener() {
        setOnClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClickListener(mPosition, mCommentBean);
            }
        });
        // The long click is consumed only when a listener is set.
        setOnLongClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemLongClickListener(mPosition, UGCCommentItemView.this, mCommentBean);
                return true;
            }
            return false;
        });

        // Avatar and name taps report the same user click.
        mCoverImg.setOnClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onCommentUserClickListener(mPosition, mCommentBean, true);
            }
        });

        mCommentNameTv.setOnClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onCommentUserClickListener(mPosition, mCommentBean, true);
            }
        });

        // A tap on the status icon acts only for a failed publish and is passed to the long-click
        // handler.
        mStatusImg.setOnClickListener(v -> {
            if (mCommentBean.getPublishStatus() == CommentItem.PUBLISH_STATUS_FAIL && mItemClickListener != null) {
                mItemClickListener.onItemLongClickListener(mPosition, UGCCommentItemView.this, mCommentBean);
            }
        });

        mLikeLayout.setOnClickListener(v -> onLikeBtnClick());
    }

}
