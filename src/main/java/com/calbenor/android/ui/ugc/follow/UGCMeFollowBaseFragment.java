/*
 * Shows a paged list of follow entries for the user whose id arrives as the user_id argument, with
 * pull-to-refresh, a load-more footer and empty, error and content states. Subclasses supply the
 * title, the scene and the Observable that fetches one page. requestData builds the page query,
 * subscribes to that Observable, and routes results through handleSuccessResponse into showResult
 * or showErrorResult. A request type travels through every step: 0 for the first load or a retry,
 * 1 for pull-to-refresh, and 3 for loading the next page. The flags isRequesting and hasMore and
 * the counter mNextPageNum gate new requests, and follow-state events from the EventBus update
 * matching rows in place.
 */
package com.calbenor.android.ui.ugc.follow;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.entity.follow.UGCFollow;
import com.calbenor.android.entity.follow.UGCFollowModel;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.android.ui.widgets.pullrefersh.PullRefreshLayoutLottie;
import com.calbenor.android.ui.widgets.recycleview.RecyclerViewWithHeaderAndFooter;
import com.calbenor.android.ui.widgets.recycleview.decoration.TopOffsetDecoration;
import com.calbenor.android.ui.widgets.recycleview.layoutmanager.WrapContentLinearLayoutManager;
import com.calbenor.android.ui.widgets.statelayout.MultipleStatusView;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.crypto.NetworkUtil;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class UGCMeFollowBaseFragment extends BaseFragment {
    /**
     * Sent as pageSize on every request; paging itself follows the page number and hasMore flag
     * from each response, not this count.
     */
    protected static final int                        DEFAULT_PAGE_SIZE = 20;
    /**
     * Page to ask for next. It is reset to 1 for types 0 and 1 and set to the response page plus
     * one after each success, so a reply for page 2 makes it 3.
     */
    protected int                                     mNextPageNum      = 1;
    /**
     * Taken from each successful response; when false, a type 3 request is refused before any
     * network call and the footer is hidden.
     */
    protected boolean                                 hasMore           = true;
    protected PullRefreshLayoutLottie                 mPullRefreshLayout;
    protected MultipleStatusView                      mMultipleStatusView;
    protected View                                    mMainView;
    protected RecyclerViewWithHeaderAndFooter         mRecyclerView;
    protected RecyclerView.LayoutManager              mRecyclerViewLayoutManager;
    protected FollowListAdapter                       mListAdapter;
    /**
     * Local copy of the shown rows, replaced on types 0 and 1 and appended on type 3; follow
     * events search it by user id.
     */
    protected List<UGCFollow>                         mUGCFollows;
    /**
     * True from the start of a request until its success or error callback runs; retry,
     * pull-to-refresh and load-more all refuse to start while it is set.
     */
    protected boolean                                 isRequesting;
    /**
     * Footer added to the adapter; the visibility of its loading bar doubles as the sign that a
     * load-more is in flight, which requestLoadMoreData checks.
     */
    protected View                                    mLoadMoreLayout;
    protected View                                    mLoadingBar;
    /**
     * Set in onDestroyView so that responses arriving after the view is gone leave the UI
     * untouched.
     */
    protected boolean                                 isDestroy;
    protected Activity                                mActivity;
    protected HeaderView                              mHeaderView;
    protected String                                  mUid;
    protected String                    mRefer = "UGCMe";

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.ugc_me_follow_fragment, container, false);
        mActivity = getActivity();

        // Without arguments mUid stays null; it is still sent as targetUid and decides in initView
        // whether the contacts button shows.
        if (getArguments() != null) {
            mUid = getArguments().getString("user_id");
        }
        initView();
        // Registered here and unregistered in onDestroyView, so onUGCFollowEventMainThread only
        // receives events while the view exists.
        EventBus.getDefault().register(this);
        return mMainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isDestroy = false;
        // Created before the first request so handleSuccessResponse and getPosByUserId have a list
        // to work on.
        mUGCFollows = new ArrayList<>();

        mMultipleStatusView = (MultipleStatusView) mMainView.findViewById(R.id.state_layout);

        mMultipleStatusView.setOnMultipleStatusListener(new MultipleStatusView.OnMultipleStatusListener() {
            @Override
            public void OnEmptyViewListener(View emptyView) {
                Log.w("devlog", "OnEmptyViewListener");
                setEmptyStatus(emptyView);
            }

            @Override
            public void onErrorViewListener(View errorView) {
                Log.w("devlog", "onErrorViewListener");
                // Retry repeats a first load (type 0), which shows the loading state and restarts
                // at page 1; a tap during a running request is ignored.
                errorView.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isRequesting) {
                            requestData(0, "retry");
                        }
                    }
                });
            }

            @Override
            public void onContentViewListener(View contentView) {
                Log.w("devlog", "onContentViewListener");
                // mPullRefreshLayout and mRecyclerView are assigned only here, so the setup
                // further down needs this callback to have run for the content view.
                mPullRefreshLayout = (PullRefreshLayoutLottie) contentView.findViewById(R.id.pullRefreshLayout);
                mRecyclerView = (RecyclerViewWithHeaderAndFooter) contentView.findViewById(R.id.rv_ugc_videos);
            }
        });
        // Cycling through empty, error and content once is what the code relies on to let each
        // listener callback above wire its view; content comes last so the list and refresh layout
        // are in place for the lines that follow.
        mMultipleStatusView.showEmpty();
        mMultipleStatusView.showError();
        mMultipleStatusView.showContent();
        // The footer is inflated without a parent, so its layout params are set explicitly before
        // it is added to the adapter.
        mLoadMoreLayout = LayoutInflater.from(getContext()).inflate(R.layout.loading_more_lottie, null);
        mLoadingBar = mLoadMoreLayout.findViewById(R.id.loading_view);

        mRecyclerViewLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        mRecyclerView.addItemDecoration(new TopOffsetDecoration(ActivityUtils.dpToPx(1f, mActivity), 0));
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(300L);
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.setHasFixedSize(true);

        mListAdapter = new FollowListAdapter(getScene(), mRefer);
        mListAdapter.setItemEventListener((follow, pos) -> {
            // Opens the profile only for another real user: a null id, the id "0" and the
            // signed-in user's own id are ignored, and no click is logged for them.
            if (mActivity != null && follow != null && follow.mUserId != null  && !"0".equals(follow.mUserId) && !CurrentUserUtils.isCurrentUserId(follow.mUserId)) {
                Navigation.openUserInfo(mActivity, follow.mUserId, getScene());
                ClickLogInfo logInfo = new ClickLogInfo();
                logInfo.setClickArea("content");
                logInfo.setClickType("avatar");
                logInfo.addExtra("avatar_id", follow.mUserId);
                logInfo.addExtra("avatar_title",follow.mUserName);
                // pos is zero-based, so the first row logs feed_pos 1.
                logInfo.addExtra("feed_pos", "" + (pos + 1));//从1开始计数
                LogDispatcher.logClick(logInfo);
            }
        });
        mLoadMoreLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mListAdapter.addFooterView(mLoadMoreLayout);
        mRecyclerView.setAdapter(mListAdapter);

        mRecyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrollUp(RecyclerView recycleView, int scrollY) {

            }

            @Override
            public void onScrollDown(RecyclerView recyclerView, int scrollY) {

            }

            // Fires before the list reaches its end so the next page can load ahead;
            // requestLoadMoreData filters out repeated calls.
            @Override
            public void onBeforeScrollToBottom() {
                requestLoadMoreData("scroll_to_bottom");
            }

            @Override
            public void onScrollToBottom() {

            }

            @Override
            public void onScrollToTop() {

            }
        });

        // When a request is already running or there is no network, the spinner is stopped at once
        // rather than left spinning.
        mPullRefreshLayout.setOnRefreshListener(pullType -> {
            if (!isRequesting && NetworkUtil.isNetworkAvailable()) {
                requestData(1, "pull");
            } else if (mPullRefreshLayout != null) {
                mPullRefreshLayout.setRefreshing(false, -1);
            }
        });
        mPullRefreshLayout.setOnPullDownListener(() -> {
            return true;
        });
        // Initial load as type 0: shows the loading state and asks for page 1.
        requestData(0, "normal");
    }

    private void initView() {
        //设置Header
        mHeaderView = (HeaderView) mMainView.findViewById(R.id.header_view);
        mHeaderView.setTitle(getTitle());
        mHeaderView.setBackClickListener(v -> {
            if (getActivity() != null) {
                // 返回上一页
                getActivity().finish();

                ClickLogInfo logInfo = new ClickLogInfo();
                logInfo.setClickArea("top");
                logInfo.setClickType("exit");
                LogDispatcher.logClick(logInfo);
            }
        });
        // 是本人再显示给别人通讯录按钮
        if (CurrentUserUtils.isCurrentUserId(mUid)) {
            mHeaderView.setEnd1Visibility(View.VISIBLE);
            mHeaderView.setEnd1ImageResource(R.drawable.ic_contacts_entrance);
            mHeaderView.setOnEnd1ClickListener(v -> {
                ClickLogInfo logInfo = new ClickLogInfo();
                logInfo.setClickArea("content");
                logInfo.setClickType("friend");
                LogDispatcher.logClick(logInfo);

                Navigation.openContacts(mActivity);
            });

        } else {
            mHeaderView.setEnd1Visibility(View.GONE);
        }

    }

    /**
     * Hook for subclasses to adjust the empty view; does nothing here.
     */
    protected void setEmptyStatus(View emptyView) {}

    public abstract String getScene();

    public abstract String getTitle();

    /**
     * 返回true表示需要主动开启请求
     */
    protected boolean updateLoadingLayoutWhenPreLoadData(int type) {
        // Type 0 shows the full loading state and type 1 leaves the pull spinner as it is; both
        // restart at page 1. Type 3 shows the footer bar, or when hasMore is false hides the whole
        // footer and returns false so requestData stops. Any other type changes nothing and
        // returns true.
        switch (type) {
            case 0:
                if (mMultipleStatusView != null) {
                    mMultipleStatusView.showLoading();
                }
                mNextPageNum = 1;
                break;
            case 1:
                mNextPageNum = 1;
                break;
            case 3:
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.VISIBLE);
                }
                if (!hasMore) {
                    if (mLoadingBar != null) {
                        mLoadingBar.setVisibility(View.GONE);
                    }
                    if (mLoadMoreLayout != null) {
                        mLoadMoreLayout.setVisibility(View.GONE);
                    }
                    return false;
                }
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.VISIBLE);
                }
                if (mLoadMoreLayout != null) {
                    mLoadMoreLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
        return true;
    }

    /**
     * Types 0, 1 and 3 all reach the footer update below, while other types leave the footer
     * alone. For example, a last page with 0 rows and hasMore false hides the footer, but a page
     * of 5 rows keeps it visible with an invisible bar even if hasMore is now false.
     */
    protected void updateLoadingLayoutWhenFinishLoadData(int type, int size) {
        boolean needHiddenLoadingBar = false;
        switch (type) {
            case 0:
                needHiddenLoadingBar = true;
                break;
            case 1:
                if (mPullRefreshLayout != null) {
                    mPullRefreshLayout.setRefreshing(false, -1);
                }
                needHiddenLoadingBar = true;
                break;
            case 3:
                // Taking the bar out of the visible state is what lets requestLoadMoreData accept
                // the next scroll-triggered request.
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.INVISIBLE);
                }
                needHiddenLoadingBar = true;
                break;
        }
        if (needHiddenLoadingBar) {
            if (size <= 0 && !hasMore) {
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.GONE);
                }
                if (mLoadMoreLayout != null) {
                    mLoadMoreLayout.setVisibility(View.GONE);
                }
            } else {
                if (mLoadingBar != null) {
                    mLoadingBar.setVisibility(View.INVISIBLE);
                }
                if (mLoadMoreLayout != null) {
                    mLoadMoreLayout.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    protected void requestData(final int type, String from) {
        if (!updateLoadingLayoutWhenPreLoadData(type)) {
            return;
        }
        // Set before subscribing and cleared only in the success or error callbacks.
        isRequesting = true;
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("page", mNextPageNum + "");
        paramMap.put("pageSize", DEFAULT_PAGE_SIZE + "");
        // targetUid is the fragment's user_id argument, which may be null.
        paramMap.put("targetUid", mUid);
        getUGCFollowObservable(paramMap)
                .subscribe(new Consumer<UGCFollowModel>() {
                    @Override
                    public void accept(UGCFollowModel model) throws Exception {
                        try {
                            // The type is stored on the model so handleSuccessResponse knows
                            // whether to replace or append.
                            model.requestType = type;
                            handleSuccessResponse(model);
                        } catch (Exception e) {
                            e.printStackTrace();
                            isRequesting = false;
                            if (!isDestroy) {
                                showErrorResult(type);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // isRequesting is cleared even after destroy, so no later call stays
                        // blocked.
                        isRequesting = false;
                        if (!isDestroy) {
                            showErrorResult(type);
                        }
                    }
                });
    }

    @NonNull
    protected abstract io.reactivex.Observable<UGCFollowModel> getUGCFollowObservable(Map<String, String> paramMap);

    private void handleSuccessResponse(UGCFollowModel model) {
        isRequesting = false;
        // Responses arriving after onDestroyView are dropped, because the status view has been
        // released by then.
        if (isDestroy) {
            return;
        }

        if (model != null) {
            try {
                int requestType = model.requestType;
                List<UGCFollow> videos = new ArrayList<>();
                // A missing data block is treated as an empty page, while hasMore and the page
                // number still come from the model.
                if (model.getData() != null) {
                    videos = model.getData().followList;
                }
                mNextPageNum = model.getPage() + 1;
                hasMore = model.isHasMore();
                // First loads and refreshes replace the list; any other type appends the new rows
                // to both the local list and the adapter.
                if ((requestType == 0) || (1 == requestType)) {
                    mUGCFollows.clear();
                    if (videos != null) {
                        mUGCFollows.addAll(videos);
                    }
                    mListAdapter.setItems(mUGCFollows);
                } else {
                    if (videos != null) {
                        mUGCFollows.addAll(videos);
                        mListAdapter.appendItems(videos);
                    }
                }
                // A null follow list counts as zero rows for the footer logic.
                showResult(requestType, videos!=null?videos.size():0);

            } catch (Exception e) {
                // If applying the page fails, the screen state and footer are recomputed as if
                // zero rows had arrived.
                showResult(model.requestType, 0);
            }
        } else {
            // 错误
            showErrorResult(model.requestType);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        if (event != null) {
            // The follow flag is updated on the matching entry during the search, and then only
            // that row is redrawn; an empty or unknown id changes nothing.
            int pos = getPosByUserId(event.mUesrId, event.mFollowFlag);
            if (pos != -1) {
                mListAdapter.refreshItem(pos);
            }
        }
    }

    protected void showResult(int requestType, int size) {
        if (mListAdapter != null && mMultipleStatusView != null) {
            // 下拉刷新以及初始化两种情况下会清空列表
            if (mListAdapter.getDataCount() <= 0) {
                // 列表为空 展示空页面
                mMultipleStatusView.showEmpty();
            } else {
                // 列表不为空 展示内容页面
                mMultipleStatusView.showContent();
            }
        }
        updateLoadingLayoutWhenFinishLoadData(requestType, size);
    }

    protected void showErrorResult(int requestType) {
        if (mListAdapter != null && mMultipleStatusView != null) {
            // The error screen replaces the list only when no rows are shown; rows that are
            // already present stay, and only the toast reports the failure.
            if (mListAdapter.getDataCount() <= 0) {
                mMultipleStatusView.showError();
            } else {
                mMultipleStatusView.showContent();
            }
        }
        updateLoadingLayoutWhenFinishLoadData(requestType, 0);
        Toast.makeText(getContext(), com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Skips the request when one is running, when the footer bar is missing or already visible (a
     * load-more in flight), or when the network is down.
     */
    protected synchronized void requestLoadMoreData(String refer) {
        if (isRequesting) {
            return;
        }
        if (mLoadingBar == null || mLoadingBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (NetworkUtil.isNetworkAvailable()) {
            requestData(3, refer);
        }
    }

    /**
     * Returns the index in mUGCFollows of the first entry whose id matches, and that index is
     * handed straight to the adapter; later duplicates of the same user are not updated.
     */
    private int getPosByUserId(String userId, int followFlag) {
        if (TextUtils.isEmpty(userId)) {
            return -1;
        }
        for (int i = 0, size = mUGCFollows.size(); i < size; i++) {
            UGCFollow follow = mUGCFollows.get(i);
            if (follow != null && userId.equals(follow.mUserId)) {
                follow.setFollowFlag(followFlag);
                return i;
            }
        }
        return -1;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Marking the fragment destroyed keeps late Rx callbacks from touching views; the status
        // view and root view are dropped so they are no longer held.
        isDestroy = true;
        mMultipleStatusView = null;
        mMainView = null;
    }

}
