/*
 * Shows the signed-in user's notices in a ListView and loads them from the server in pages. A
 * scene value selects between the first load, a pull-to-refresh and a load-more at the end of the
 * list. That choice decides which spinner shows and whether results replace or extend the list.
 * requestNotice sends the fetch, with the last message id when loading more. Both callbacks clear
 * isRequesting and pass the result to requestNoticeCallback, which drops unsupported types and
 * appends the rest. Follow events arriving on the EventBus update the follow flag on matching
 * follow notices already shown.
 */
package com.calbenor.android.ui.ugc.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.analytics.MessageLogInfo;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.entity.msg.Msg;
import com.calbenor.android.entity.msg.MsgDataListApiModel;
import com.calbenor.android.entity.msg.MsgUserDetail;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.adapter.NoticeAdapter;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.android.ui.widgets.pullrefersh.PullRefreshLayoutLottie;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.vaka.message.service.MessageModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private static final int SCENE_INIT = 0;
    private static final int SCENE_REFRESH = 1;
    private static final int SCENE_LOAD_MORE = 2;
    protected View mMainView;
    private HeaderView mHeaderView;
    private PullRefreshLayoutLottie mPullRefreshLayout;
    private ListView mListView;
    private View loadingView;
    private View loadMoreLayout;
    private View loadingBar;
    /**
     * Index of the last visible row, counting the footer, as computed in onScroll.
     */
    private int lastVisibleItem;
    private NoticeAdapter noticeAdapter;
    private List<Msg> mListMsg = new ArrayList<Msg>();
    private MessageModel mMessage;
    private View loadEmpty;
    /**
     * Set in requestNotice and cleared in both callbacks; it blocks a refresh or load-more while a
     * fetch is running.
     */
    private boolean isRequesting;
    /**
     * Set to SCENE_REFRESH or SCENE_LOAD_MORE just before those requests and not reset afterwards,
     * so it keeps the last scene for later callbacks.
     */
    private int mFetchDataScene = SCENE_INIT;
    /**
     * Holds the latest response with non-empty data; an empty response does not overwrite it, so
     * load-more keeps paging from the last real page.
     */
    private MsgDataListApiModel msgResponse = null;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.activity_notice, container, false);
        return mMainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before initViews because the adapter built there receives mMessage.
        if (getActivity() != null) {
            initData(getActivity().getIntent());
        }
        // Views must exist before requestNotice, which changes loadEmpty and loadingView.
        initViews();
        requestNotice();
        // onViewCreated can run again for the same fragment when its view is recreated, and
        // EventBus throws on a second register of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        LogDispatcher.logPageStart("notice");
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPageName("notice");
        LogDispatcher.log(logInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initData(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle b = intent.getExtras();
        if (b == null) {
            return;
        }
        // The extra is keyed by the class name; mMessage stays null when it is absent.
        mMessage = b.getParcelable(MessageModel.class.getName());
    }

    private void initViews() {

        mPullRefreshLayout = (PullRefreshLayoutLottie) mMainView.findViewById(R.id.pullRefreshLayout);
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayoutLottie.OnRefreshListener() {
            @Override
            public void onRefresh(int pullType) {
                if (NetworkUtil.isNetworkAvailable(getContext()) && !isRequesting) {
                    mFetchDataScene = SCENE_REFRESH;

                    // A load-more that returned an empty page removed the footer, so a refresh
                    // puts it back to allow paging again.
                    if (mListView.getFooterViewsCount() == 0) {
                        mListView.addFooterView(loadMoreLayout);
                    }
                    requestNotice();
                } else {
                    // Without a network, or while a request is running, stop the pull spinner at
                    // once because no request is made.
                    if (mPullRefreshLayout != null) {
                        mPullRefreshLayout.setRefreshing(false, -1);
                    }
                }
            }
        });

        mListView = (ListView) mMainView.findViewById(R.id.lvNotice);
        mListView.setOnScrollListener(this);
        loadingView = mMainView.findViewById(R.id.loadingProgressBar);
        loadMoreLayout = getLayoutInflater().inflate(R.layout.loading_more_lottie, null);
        loadingBar = loadMoreLayout.findViewById(R.id.loading_view);
        // The footer is added before setAdapter, which older Android versions require for ListView
        // footers.
        mListView.addFooterView(loadMoreLayout);

        // The adapter is given mListMsg itself, so adding to that list and calling
        // notifyDataSetChanged updates the rows.
        noticeAdapter = new NoticeAdapter(getContext(), mListMsg, mMessage);
        mListView.setAdapter(noticeAdapter);
        loadEmpty = mMainView.findViewById(R.id.lay_empty);
    }

    private void requestNotice() {

        // With no signed-in user it returns before changing any flag or view.
        if (UserManager.getCurrentUser() == null) {
            return;
        }
        isRequesting = true;
        loadEmpty.setVisibility(View.GONE);
        // The first load and a refresh send 0, while load-more sends the last message id of the
        // latest non-empty response.
        long msg_id = 0;
        if (mFetchDataScene == SCENE_INIT) {
            loadingView.setVisibility(View.VISIBLE);
        } else if (mFetchDataScene == SCENE_LOAD_MORE) {
            loadingBar.setVisibility(View.VISIBLE);
            if (msgResponse != null) {
                msg_id = msgResponse.getMsgIdForLastMessage();
            }
        }
        MGHttpManager.getInstance().fetchMessages(msg_id, new MGHttpCallback() {
            @Override
            public void handleResponse(Object response) {
                onModelResponse((MsgDataListApiModel) response);
            }

            @Override
            public void onResponseFail(Throwable t) {
                isRequesting = false;
                requestNoticeCallback(null);
            }

            public void onModelResponse(MsgDataListApiModel response) {
                isRequesting = false;
                // Only non-empty pages become the paging anchor.
                if (response != null && !CollectionUtils.isEmpty(response.getData())) {
                    msgResponse = response;
                }
                // A failure and a null response both reach the callback as null.
                requestNoticeCallback(response != null ? response.getData() : null);
            }
        });
    }

    private void requestNoticeCallback(List<Msg> mListMsgResult) {
        if (mFetchDataScene == SCENE_REFRESH) {
            if (mPullRefreshLayout != null) {
                mPullRefreshLayout.setRefreshing(false, -1);
            }
            // The old rows are cleared only when the refresh brought data, so a failed or empty
            // refresh keeps what was shown.
            if (mListMsgResult != null && !mListMsgResult.isEmpty()) {
                mListMsg.clear();
            }
        } else if (mFetchDataScene == SCENE_LOAD_MORE) {
            loadingBar.setVisibility(View.INVISIBLE);
            // A null result from a failure keeps the footer so scrolling to the end can retry;
            // only an empty page removes it.
            if (mListMsgResult != null && mListMsgResult.isEmpty()) {
                //没有更多数据了，移除FootView
                if (mListView.getFooterViewsCount() > 0) {
                    mListView.removeFooterView(loadMoreLayout);
                }
            }
        } else {
            // Any other scene is the first load, which hides the full-screen progress view.
            loadingView.setVisibility(View.GONE);
        }
        // After a refresh has cleared the list this fills it again; a load-more appends to the
        // end.
        if (mListMsgResult != null && !mListMsgResult.isEmpty()) {
            // 过滤掉不支持的通知类型, 不显示在列表中
            mListMsgResult = filterUnsupportedMsg(mListMsgResult);
            mListMsg.addAll(mListMsgResult);
        }
        noticeAdapter.notifyDataSetChanged();

        // The filter can drop every item, so even a non-empty response can lead to the empty view.
        if (noticeAdapter.getCount() <= 0) {
            loadEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 过滤掉不支持的通知类型, 不显示在列表中
     */
    private List<Msg> filterUnsupportedMsg(List<Msg> list) {
        if (CollectionUtils.isEmpty(list)) {
            return list;
        }
        // Builds a new list in the original order; the input list is not changed.
        List<Msg> result = new ArrayList<>();
        for (Msg msg : list) {
            if (Msg.isSupportedType(msg.getNoticeType())) {
                result.add(msg);
            }
        }
        return result;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The footer is the row after the last adapter row, so lastVisibleItem equals getCount
        // exactly when the footer is visible. Example: with 20 rows the footer has index 20. Once
        // the footer is removed, the highest index is 19, so no further load-more starts.
        if ((noticeAdapter != null) && (lastVisibleItem == noticeAdapter.getCount()) && (scrollState == SCROLL_STATE_IDLE)) {
            // A visible loading bar also counts as a request in progress.
            if (!isRequesting && loadingBar.getVisibility() != View.VISIBLE && NetworkUtil.isNetworkConnected()) {
                mFetchDataScene = SCENE_LOAD_MORE;
                requestNotice();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: the first visible row is 15 and 6 rows are visible, so lastVisibleItem is 20.
        lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Adds the push-source fields only when the page was opened with a MessageModel; otherwise the
     * log is left unchanged.
     */
    public void appendExtraLog(BaseLogInfo log) {
        if (mMessage == null) {
            return;
        }
        Map<String, String> extra = MessageLogInfo.buildLogParams(mMessage);
        log.setFrom("outside");
        log.setSubFrom("push");
        log.putExtras(extra);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        if (event == null) {
            return;
        }
        String mUesrId = event.mUesrId;
        if (TextUtils.isEmpty(mUesrId)) {
            return;
        }
        if (mListMsg == null || mListMsg.isEmpty()) {
            return;
        }
        for (Msg msg : mListMsg) {
            if (msg == null) {
                continue;
            }
            int noticeType = msg.getNoticeType();
            // notice type 5: follow notice
            if (noticeType == 5) {
                List<MsgUserDetail> userDetailList = msg.getUserDetailList();
                if (userDetailList == null || userDetailList.isEmpty()) {
                    continue;
                }
                // Only the first user detail of a follow notice is compared with the event's user
                // id.
                MsgUserDetail detail = userDetailList.get(0);
                if (detail == null) {
                    continue;
                }
                String uid = detail.getUid();
                if (!mUesrId.equals(uid)) {
                    continue;
                }
                int followFlag = detail.getFollowFlag();
                // The flag is copied only when it differs, and the adapter is refreshed afterwards
                // even if no notice matched.
                if (followFlag != event.mFollowFlag) {
                    detail.setFollowFlag(event.mFollowFlag);
                }
            }
        }
        if (noticeAdapter != null) {
            noticeAdapter.notifyDataSetChanged();
        }
    }
}
