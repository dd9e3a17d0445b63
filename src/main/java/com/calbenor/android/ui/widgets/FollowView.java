/*
 * A follow button that shows, and lets the user toggle, whether the current user follows the user
 * set through setFollowState. Every state change goes through update, which picks the icon, text,
 * colors, rounded background and visibility from isFollowIng, mIconVisibile and isAlwaysVisible. A
 * click first runs the external listener. It then registers the view with EventBus and asks
 * LoginHelper for login. Once that callback runs, the view follows directly, or unfollows after a
 * confirm dialog. Network results update the view only while it is attached, and are broadcast as
 * UGCFollowEvent and to the OnFollowRequetListener.
 */
package com.calbenor.android.ui.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.DialogManager;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.entity.event.UserEvent;
import com.calbenor.android.manager.InteractionManager;
import com.calbenor.android.manager.follow.FollowManager;
import com.calbenor.android.manager.follow.FollowResponse;
import com.calbenor.android.manager.follow.FollowResponseListener;
import com.calbenor.android.ui.ugc.follow.ActivityRankHelper;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.language.widget.TextView;
import com.calbenor.base.lib.function.DelayAction;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.widget.ThemeDrawables;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FollowView extends LinearLayout {

    private ImageView mIcon;
    private TextView mTextTv;
    private String mUserId = "";
    private boolean isFollowIng;
    /**
     * Set on detach and cleared on attach. Async follow responses skip their UI updates while it
     * is true.
     */
    private boolean isDestory;
    /**
     * Corner radius in pixels for both backgrounds set in update; the constructor sets it to 100
     * dp.
     */
    private float mRadius = 0;
    private boolean mIconVisibile = true;
    /**
     * The unfollow confirm dialog, created once and then reused. It is dismissed and dropped on
     * detach.
     */
    private Dialog mDialog;

    /**
     * Scene and refer are stored and passed back into setFollowState on every follow result, so a
     * state change keeps them.
     */
    private String mScene;
    private String mRefer;
    private int mPosition;
    private boolean isAlwaysVisible = false;

    public FollowView(Context context) {
        this(context, null);
    }

    public FollowView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setHorizontalGravity(Gravity.CENTER);
        inflate(context, R.layout.view_follow, this);
        setWillNotDraw(false);
        mRadius = ScreenUtils.dpToPx(100.0F);
        mIcon = (ImageView) findViewById(R.id.follow_plus);
        mTextTv = (TextView) findViewById(R.id.follow_tv);
        // Applies the initial not-following look before any user is set; scene and refer are still
        // null at this point.
        setFollowState("", false, mScene, mRefer);
        initClickListener();
    }


    private View.OnClickListener mClickListener = null;

    public void setClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    public void setTextSize(int textSize) {
        mTextTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    public void setText(int resid) {
        mTextTv.setText(getResources().getString(resid));
    }

    public void setText(String string) {
        mTextTv.setText(string);
    }

    public void setIconVisible(boolean iconVisible) {
        // Only update reads this flag, so it takes effect on the next state change.
        mIconVisibile = iconVisible;
    }

    /**
     * 设置icon大小
     */
    public void setIconSize(int pxWidth) {
        // Edits the icon's existing layout params in place, so the new size shows once the icon is
        // laid out again.
        LinearLayout.LayoutParams params = (LayoutParams) mIcon.getLayoutParams();
        params.width = pxWidth;
        params.height = pxWidth;
    }


    public void setFollowState(String userId, boolean isFollow, String scene, String refer) {
        mUserId = userId;
        isFollowIng = isFollow;
        this.mScene = scene;
        this.mRefer = refer;
        update();
    }

    private void update() {
        // The current user's own button is hidden. The following branch below may also hide it for
        // other users.
        if (CurrentUserUtils.isCurrentUserId(mUserId)) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }

        if (isFollowIng) {
            if (mIconVisibile) {
                mIcon.setImageResource(R.drawable.userinfo_followed);
                mIcon.setVisibility(VISIBLE);
            } else {
                // Without the icon, the text is centred with no end margin so it fills the button
                // on its own.
                mTextTv.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams = (LayoutParams) mTextTv.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.setMarginEnd(0);
                mTextTv.setLayoutParams(layoutParams);
                mIcon.setVisibility(GONE);
            }
            mTextTv.setText(com.calbenor.base.R.string.follow_following);
            mTextTv.setTextColor(getResources().getColor(com.calbenor.base.R.color.textColorSecondary));
            // A followed user's button disappears unless isAlwaysVisible is set. Example:
            // following with isAlwaysVisible false ends up GONE, even for another user.
            if (!isAlwaysVisible) {
                setVisibility(GONE);
            }
        } else {
            if (mIconVisibile) {
                mIcon.setImageResource(R.drawable.userinfo_follow);
                mIcon.setVisibility(VISIBLE);
            } else {
                mTextTv.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams = (LayoutParams) mTextTv.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.setMarginEnd(0);
                mTextTv.setLayoutParams(layoutParams);
                mIcon.setVisibility(GONE);
            }
            mTextTv.setText(com.calbenor.base.R.string.follow);
            mTextTv.setTextColor(Color.WHITE);
        }
        // The followed state gets a flat rounded fill and the not-followed state gets the theme
        // gradient, both with mRadius corners.
        setBackground(isFollowIng
                ? DrawableUtil.createRoundedDrawable(ContextCompat.getColor(getContext(), R.color.app_black_5_p), mRadius)
                : ThemeDrawables.createGradientDrawable(getContext(), mRadius));
    }


    public void switchFollowState() {
        // Changes only the look. Unlike setFollowState, it keeps the user id, scene and refer and
        // makes no request.
        isFollowIng = true;
        update();
    }

    public void switchUnFollowState() {
        isFollowIng = false;
        update();
    }

    public boolean isFollowIng() {
        return isFollowIng;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isDestory = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any EventBus registration left from a pending login. It also dismisses the dialog
        // so it does not outlive the view's window.
        EventBus.getDefault().unregister(this);
        isDestory = true;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    private void initClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The external listener runs on every click, including clicks on the current
                // user's own button, before that case returns.
                reportSearchResultClickIfNeed();
                if (mClickListener != null) {
                    mClickListener.onClick(FollowView.this);
                }

                if (CurrentUserUtils.isCurrentUserId(mUserId)) {
                    return;
                }

                try {
                    // The view listens for user events while the login step runs. A thrown
                    // EventBusException (already registered) is printed and the click continues.
                    EventBus.getDefault().register(FollowView.this);
                } catch (EventBusException e) {
                    e.printStackTrace();
                }
                // The context must be an Activity for this cast. When the login step calls back,
                // the view follows or unfollows based on the state at that moment. It skips both
                // when no user id is set, and unregisters in every case.
                LoginHelper.loginWithResource((Activity) getContext(), R.drawable.login_for_follow, com.calbenor.base.R.string.login_for_follow, new DelayAction() {
                    @Override
                    public void run(boolean isSuccess) {
                        if (!TextUtils.isEmpty(mUserId)) {
                            if (isFollowIng) {
                                doUnFollow();
                            } else {
                                doAddFollow();
                            }
                        }
                        EventBus.getDefault().unregister(FollowView.this);
                    }
                });
            }
        });
    }

    private void reportSearchResultClickIfNeed() {
    }

    private void doAddFollow() {
        InteractionManager.getInstance().onInteraction(1);
        // The follow source is the rank of the top activity, taken from ActivityRankHelper.
        int followSource = ActivityRankHelper.getTopActivityRank();
        FollowManager.getInstance().follow(mUserId, followSource, new FollowResponseListener() {
            @Override
            public void onResponseSuccess(FollowResponse response) {
                if (response == null) {
                    return;
                }
                // Status 0 is success: the look updates only if the view is still attached, while
                // the event and listener fire either way. Status -30011 shows the follow-limit
                // toast; other statuses do nothing.
                if (response.getStatus() == 0) {
                    if (!isDestory) {
                        FollowView.this.setFollowState(mUserId, true, mScene, mRefer);
                    }
                    EventBus.getDefault().post(new UGCFollowEvent(mUserId, 1));
                    if (mOnFollowRequestListener != null) {
                        mOnFollowRequestListener.follow(mUserId);
                    }
                } else if (response.status == -30011) {
                    ToastUtils.showShortToast(AppHolder.getContext(), com.calbenor.base.R.string.error_follow_limit);
                }
            }

            @Override
            public void onResponseFailed(Throwable t) {
                DebugLog.error("follow", "onResponseFailed:" + t.toString());
            }
        });
    }

    /**
     * Optional callback told of successful follows and unfollows, after the EventBus post.
     */
    OnFollowRequetListener mOnFollowRequestListener;

    public void setOnFollowRequestListener(OnFollowRequetListener mOnFollowRequestListener) {
        this.mOnFollowRequestListener = mOnFollowRequestListener;
    }

    public interface OnFollowRequetListener {
        public void follow(String userId);

        public void unfollow(String userId);
    }

    private void doUnFollow() {
        // The first call builds the confirm dialog through DialogManager and keeps it. Later calls
        // show the kept dialog again when it is not already showing.
        if (mDialog == null) {
            mDialog = DialogManager.createConfirmDialog(getContext(), getResources().getString(com.calbenor.base.R.string.ugc_video_unfollow_tip), new DialogManager.OnDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    // mUserId is read when the user confirms, so a reused dialog acts on whatever
                    // id is set at that time.
                    FollowManager.getInstance().unfollow(mUserId, new FollowResponseListener() {
                        @Override
                        public void onResponseSuccess(FollowResponse response) {
                            if (response != null && response.getStatus() == 0) {
                                if (!isDestory) {
                                    FollowView.this.setFollowState(mUserId, false, mScene, mRefer);
                                    // Forced visible after an unfollow, so the button comes back
                                    // even if it had been hidden.
                                    FollowView.this.setVisibility(VISIBLE);
                                }
                                EventBus.getDefault().post(new UGCFollowEvent(mUserId, 0));
                                if (mOnFollowRequestListener != null) {
                                    mOnFollowRequestListener.unfollow(mUserId);
                                }
                            }
                        }

                        @Override
                        public void onResponseFailed(Throwable t) {
                            DebugLog.error("follow", "onResponseFailed:" + t.toString());
                        }
                    });
                }
            });
        } else if (!mDialog.isShowing()) {
            mDialog.show();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {
    }

    public boolean isAlwaysVisible() {
        return isAlwaysVisible;
    }

    /**
     * Read by update in the following state, so a change takes effect on the next state change.
     */
    public void setAlwaysVisible(boolean alwaysVisible) {
        isAlwaysVisible = alwaysVisible;
    }

}
