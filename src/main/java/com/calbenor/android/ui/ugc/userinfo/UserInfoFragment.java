/*
 * Shows one user's profile page, with a detail header run by UserDetailPresenter and a video list
 * run by UserVideoPresenter, both built for the user id and refer value. In normal mode, onCreate
 * reads the arguments, onCreateView inflates the layout and onActivityCreated builds the
 * presenters. In delayed mode, onCreateView returns an empty FrameLayout, and doDelayInit later
 * supplies the id, inflates the layout into it and builds the presenters. On the signed-in user's
 * own profile, an upload header is inflated from a stub and wired in onPageInit so upload results
 * refresh both presenters. Main-thread EventBus subscribers and a red-point observer forward
 * changes to the presenters, and onDestroyView releases the header, presenters and observers,
 * nulling the fields the handlers test.
 */
package com.calbenor.android.ui.ugc.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.common.eventbus.BaseEventBusFragment;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.core.redpoint.RedPointImpl;
import com.calbenor.android.entity.event.CommonEvent;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.entity.event.UGCVideoLikeEvent;
import com.calbenor.android.entity.event.UserEvent;
import com.calbenor.android.entity.event.UserInfoSyncEvent;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.ui.ugc.userinfo.userdetail.UserDetailHeader;
import com.calbenor.android.ui.ugc.userinfo.userdetail.UserDetailLoader;
import com.calbenor.android.ui.ugc.userinfo.userdetail.UserDetailPresenter;
import com.calbenor.android.ui.ugc.userinfo.userdetail.UserViewCallback;
import com.calbenor.android.ui.ugc.userinfo.uservideos.UserVideoPresenter;
import com.calbenor.android.ui.ugc.userinfo.uservideos.UserVideosView;
import com.calbenor.android.ui.widgets.uploadheader.UGCUploadingHeader;
import com.calbenor.android.ui.widgets.uploadheader.UploadHeaderListener;
import com.calbenor.base.analytics.AnalyticsManager;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.util.layout.LayoutBuilders;
import com.calbenor.base.util.log.DebugLog;

import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserInfoFragment extends BaseEventBusFragment implements UserViewCallback{
    public static final String TAG = "UserInfoFragment";

    /**
     * Id of the profile owner, set from arguments or by doDelayInit; it is compared with the
     * signed-in uid to choose own-profile behaviour such as the upload header and red points.
     */
    protected String mUserId;
    protected String mRefer;


    private UGCUploadingHeader mUGCHeader;
    private UploadHeaderListener mUploadHeaderListener;
    private UserViewCallback mViewActionCallback;
    private ViewGroup mRootView;
    private Activity mActivity;
    /**
     * Set only by newDelayInitInstance; when true, onCreate, onCreateView and onActivityCreated
     * skip argument reading, layout inflation and presenter creation, leaving all three to
     * doDelayInit.
     */
    protected boolean mDelayInit;

    protected UserDetailPresenter mUserDetailPresenter;
    protected UserVideoPresenter mUserVideosPresenter;

    public UserInfoFragment() {
    }

    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    /**
     * Carries no arguments; doDelayInit must then be called after onCreateView, because it uses
     * mRootView and mActivity.
     */
    public static UserInfoFragment newDelayInitInstance() {
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.mDelayInit = true;
        return fragment;
    }

    public static UserInfoFragment newInstance(String userId, String refer) {
        Bundle bundle = new Bundle();
        // These keys must match the ones read back in initArguments.
        bundle.putString("user_id", userId);
        bundle.putString("refer", refer);
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Each call builds a new listener, which onPageInit caches. A finished upload reloads the
     * profile header and refreshes all video pages, while errors and resumed uploads are passed to
     * the video presenter only.
     */
    private UploadHeaderListener getUploadHeaderListener() {
        return new UploadHeaderListener() {
            @Override
            public void uploadFinish(Model model) {
                if (null != mUserDetailPresenter) {
                    mUserDetailPresenter.loadUser();
                }
                if (mUserVideosPresenter != null) {
                    mUserVideosPresenter.refreshAll();
                }
            }

            @Override
            public void uploadError(Model model) {
                if (mUserVideosPresenter != null) {
                    mUserVideosPresenter.notifyUploadError(model);
                }
            }

            @Override
            public void continueUpload(Model model) {
                if (mUserVideosPresenter != null) {
                    mUserVideosPresenter.notifyContinueUpload(model);
                }
            }
        };
    }

    /**
     * Receives the back-button clicks forwarded by onClickBackBtn; while it is null those clicks
     * are dropped.
     */
    public void setUserViewActionCallback(UserViewCallback callback) {
        mViewActionCallback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for doDelayInit and initArguments, which use it to inflate the layout and to
        // finish the host activity.
        mActivity = getActivity();
        if (!mDelayInit) {
            initArguments();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mDelayInit) {
            // Placeholder root in delayed mode; doDelayInit later clears it and fills it with the
            // real layout.
            FrameLayout frameLayout = new FrameLayout(container.getContext());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mRootView = frameLayout;
        } else {
            mRootView = (ViewGroup) inflater.inflate(R.layout.ugc_userinfo_fragment, container, false);
            // The upload header stub is inflated only on the user's own profile, so mUGCHeader
            // stays null for other profiles, and onPageInit and onDestroyView check for that.
            if (CurrentUserUtils.isCurrentUserId(mUserId)) {
                mUGCHeader = (UGCUploadingHeader) ((ViewStub) mRootView.findViewById(R.id.ugc_uploading_layout_stub)).inflate();
            }
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mDelayInit) {
            // The presenters need mRootView and mActivity, which onCreateView and onCreate have
            // set by this point.
            initPresenter();
        }
    }

    /**
     * Does nothing unless the fragment was made delayed. The page is rebuilt only when no id is
     * set yet or the new id differs ignoring case, so a second call with "abc" after "ABC" keeps
     * the existing page.
     */
    public void doDelayInit(String userId, String refer) {
        if (!mDelayInit) return;
        if (TextUtils.isEmpty(mUserId) || !mUserId.equalsIgnoreCase(userId)) {
            mRefer = refer;
            mUserId = userId;
            // Drops the previous user's layout, so the new one does not stack on top of it.
            mRootView.removeAllViews();
            View view = mActivity.getLayoutInflater().inflate(R.layout.ugc_userinfo_fragment, mRootView, false);
            LayoutBuilders.forFrame(((FrameLayout) mRootView)).setView(view).matchParent().build();
            if (CurrentUserUtils.isCurrentUserId(mUserId)) {
                mUGCHeader = (UGCUploadingHeader) ((ViewStub) mRootView.findViewById(R.id.ugc_uploading_layout_stub)).inflate();
            }
            // The presenters are rebuilt here for the new id, since onActivityCreated skipped them
            // in delayed mode.
            initPresenter();
        }
    }

    private void initPresenter() {
        // The header view is bound to mRootView, so it must run after the layout is in place. The
        // fragment passes itself as the detail presenter's UserViewCallback.
        mUserDetailPresenter = new UserDetailPresenter(getContext(), new UserDetailLoader(), new UserDetailHeader(mActivity, mRootView, mUserId, mRefer), mUserId, this);
        mUserVideosPresenter = new UserVideoPresenter(new UserVideosView(mActivity), mUserId, mRefer);
        // Starts the video presenter's pages as soon as it is built.
        mUserVideosPresenter.initPages();
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        if (null != mUGCHeader) {
            // The listener is created once and reused if the page is initialised again.
            if (null == mUploadHeaderListener) {
                mUploadHeaderListener = getUploadHeaderListener();
            }
            mUGCHeader.setUploadHeaderListener(mUploadHeaderListener);
        }
        // The observer watches me_notice, me_drafts and me_feedback, while queryRedPointState
        // refreshes me_drafts, me_notice and me_setting.
        registerObserver();
        queryRedPointState();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        DebugLog.debug(TAG, "onPageShow");
        // Own profile: logs a "myspace" page view and shows the current video fragment. Otherwise,
        // including while the video presenter is still null, it logs an "avatar" page start with
        // the profile id.
        if (mUserVideosPresenter != null && mUserVideosPresenter.isSelfUid(mUserId)) {
            LogDispatcher.logPageView("myspace");
            mUserVideosPresenter.showCurrentFragment();
        } else {
            PvLogInfo pageStartLogInfo = new PvLogInfo();
            pageStartLogInfo.setPageName("avatar");
            pageStartLogInfo.addParam("avatar_id", mUserId);
            LogDispatcher.logPageStart(pageStartLogInfo);
        }
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        DebugLog.debug(TAG, "onPageHide");
        if (mUserVideosPresenter != null) {
            if (mUserVideosPresenter.isSelfUid(mUserId)) {
                // On the own profile, an empty map is set as the analytics config before the
                // "myspace" page end is logged.
                HashMap<String,String> paramList = new HashMap<>();
                AnalyticsManager.getInstance().setConfig(paramList);
                PvLogInfo pageEndLogInfo = new PvLogInfo();
                pageEndLogInfo.setPageName("myspace");
                LogDispatcher.logPageEnd(pageEndLogInfo);
            } else {
                PvLogInfo pageEndLogInfo = new PvLogInfo();
                pageEndLogInfo.setPageName("avatar");
                pageEndLogInfo.addParam("avatar_id", mUserId);
                // The title is empty until the profile user has loaded.
                pageEndLogInfo.addParam("avatar_title", mUserDetailPresenter.getProfileUser() == null ? "" : mUserDetailPresenter.getProfileUser().getNickname());
                LogDispatcher.logPageEnd(pageEndLogInfo);
            }
            // The current video fragment is hidden for both own and other profiles.
            mUserVideosPresenter.hideCurrentFragment();
        }
    }

    protected void initArguments() {
        Bundle args = getArguments();
        if (null != args) {
            mUserId = args.getString("user_id");
            mRefer = args.getString("refer");
        }
        // Without a user id there is no page to show, so the host activity is finished. This also
        // happens when there are no arguments at all.
        if (TextUtils.isEmpty(mUserId)) {
            mActivity.finish();
            return;
        }

    }

    @Override
    public void onClickBackBtn() {
        // Passes the back click on to the external callback, if one was set.
        if (null != mViewActionCallback) {
            mViewActionCallback.onClickBackBtn();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != mUGCHeader) {
            // Stops upload updates and drops the listener before releasing the header, so later
            // uploads no longer reach the presenters.
            mUGCHeader.unregisterUploadObserver();
            mUGCHeader.setUploadHeaderListener(null);
            mUGCHeader = null;
        }
        mUploadHeaderListener = null;

        if (null != mUserDetailPresenter) {
            // Each presenter leaves its scope and is then nulled, so the event handlers that check
            // these fields ignore events arriving after the view is gone.
            mUserDetailPresenter.onExitScope();
            mUserDetailPresenter = null;
        }

        if (null != mUserVideosPresenter) {
            mUserVideosPresenter.onExitScope();
            mUserVideosPresenter = null;
        }
        // Pairs with registerObserver in onPageInit.
        unRegisterObserver();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent ugcFollowEvent) {
        if (null == ugcFollowEvent || mUserDetailPresenter == null)
            return;
        // The follow state changes only when the event names this profile's user.
        if (ugcFollowEvent.mUesrId != null && ugcFollowEvent.mUesrId.equals(mUserId)) {
            mUserDetailPresenter.updateFollowState(ugcFollowEvent.mFollowFlag);
        }
        // On the own profile, any follow event that has a user id also updates the count through
        // updateFollowNum, whichever user was followed.
        if (ugcFollowEvent.mUesrId != null && CurrentUserUtils.isCurrentUserId(mUserId)) {
            mUserDetailPresenter.updateFollowNum(ugcFollowEvent.mFollowFlag);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserProfileUpdateSuccessEventMainThread(CommonEvent commonEvent) {
        if (null == commonEvent) {
            return;
        }

        // Only a status of 1 triggers a resync of the header from the current user.
        if (commonEvent.mStatus == 1 && mUserDetailPresenter != null) {
            mUserDetailPresenter.syncProfileFromCurrentUser();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoLikeEventMainThread(UGCVideoLikeEvent ugcVideoLikeEvent) {
        if (null == ugcVideoLikeEvent || mUserDetailPresenter == null)
            return;
        // Every like event is applied, with no check of which video or owner it concerns.
        mUserDetailPresenter.updateLikeNum(ugcVideoLikeEvent.isLike());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoDeleteSuccessEvent(VideoDataSyncEvent videoDataSyncEvent) {
        // Only DELETE events with a non-empty video id reduce the count; the video is not matched
        // against this profile.
        if (null == videoDataSyncEvent || videoDataSyncEvent.type != VideoDataSyncEvent.SyncType.DELETE
                || TextUtils.isEmpty(videoDataSyncEvent.videoId) || mUserDetailPresenter == null)
            return;
        mUserDetailPresenter.decreaseVideoNum();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {
        // Events are ignored while there is no valid session.
        if (!UserManager.checkSessionValid()) {
            return;
        }
        if (null == event || null == event.getUser() || TextUtils.isEmpty(mUserId)) {
            return;
        }
        // When the changed user is this profile's owner, the header is resynced and reloaded and
        // the video pages are started again.
        if (mUserId.equals(event.getUser().getUid()) && mUserDetailPresenter != null && mUserVideosPresenter != null) {
            mUserDetailPresenter.syncProfileFromCurrentUser();
            mUserDetailPresenter.loadUser();
            mUserVideosPresenter.initPages();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoSyncEvent(UserInfoSyncEvent event) {
        if (null == event)
            return;
        // Retries only when no profile was loaded and the last load failed. Clearing the error
        // flag afterwards means later sync events do not retry unless the flag is set again.
        if (mUserDetailPresenter != null && mUserDetailPresenter.getProfileUser() == null
                && mUserDetailPresenter.getHasError()) {
            mUserDetailPresenter.loadUser();
            mUserDetailPresenter.setHasError(false);
        }
    }

    private void queryRedPointState() {
        // Asks for a fresh state of each badge module; the results reach the presenter through
        // mIRedPointObserver.
        RedPointImpl.getInstance().refreshRedPoint("me_drafts");
        RedPointImpl.getInstance().refreshRedPoint("me_notice");
        RedPointImpl.getInstance().refreshRedPoint("me_setting");
    }

    private void registerObserver() {
        // The same observer instance is used for every module, so unRegisterObserver can remove it
        // by reference.
        RedPointImpl.getInstance().addObserver("me_notice", mIRedPointObserver);
        RedPointImpl.getInstance().addObserver("me_drafts", mIRedPointObserver);
        RedPointImpl.getInstance().addObserver("me_feedback", mIRedPointObserver);
    }

    private void unRegisterObserver() {
        RedPointImpl.getInstance().removeObserver("me_notice", mIRedPointObserver);
        RedPointImpl.getInstance().removeObserver("me_drafts", mIRedPointObserver);
        RedPointImpl.getInstance().removeObserver("me_feedback", mIRedPointObserver);
    }

    // Red point changes are only shown on the signed-in user's own profile.
    private RedPointImpl.IRedPointObserver mIRedPointObserver = (module, redPointStatus) -> {
        // Every callback is logged, before the own-profile check runs.
        DebugLog.debug(TAG, String.format(Locale.ENGLISH, "module = %s,status = %b", module, redPointStatus));
        // The presenter check skips callbacks that arrive while no detail presenter exists.
        if (CurrentUserUtils.isCurrentUserId(mUserId) && mUserDetailPresenter != null) {
            mUserDetailPresenter.notifyRefresh(module, redPointStatus);
        }
    };
}
