/*
 * Shows the signed-in user's notice messages in a list that can be pulled to refresh and loads
 * more pages from a footer. requestNotice fetches with a message id cursor and
 * requestNoticeCallback merges the result. mFetchDataScene, shared by both, chooses between the
 * first load, a refresh and a load-more, and isRequesting blocks overlapping fetches. When opened
 * with a MessageModel extra, exit click logs carry push-source parameters. It also listens on
 * EventBus for follow changes and updates the follow flag on matching follow notices.
 */
package com.calbenor.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.analytics.MessageLogInfo;
import com.calbenor.android.base.common.BaseFragmentActivity;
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
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.NetworkUtils;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;
import com.vaka.message.service.MessageModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoticeActivity extends BaseFragmentActivity implements AbsListView.OnScrollListener {

    /**
     * Scene values for mFetchDataScene: the first load shows the full-screen loader, a refresh
     * replaces the list, and a load-more appends the next page using the last message id.
     */
    private static final int SCENE_INIT = 0;
    private static final int SCENE_REFRESH = 1;
    private static final int SCENE_LOAD_MORE = 2;

    private HeaderView mHeaderView;
    private PullRefreshLayoutLottie mPullRefreshLayout;
    private ListView mListView;

    private List<Msg> mListMsg = new ArrayList<>();
    private NoticeAdapter noticeAdapter;
    private View loadingView;
    private View loadEmpty;
    private View loadMoreLayout;
    private View loadingBar;
    private int mFetchDataScene = SCENE_INIT;
    /**
     * Adapter position of the last visible row, updated in onScroll; the footer sits at the
     * position equal to the adapter's count.
     */
    private int lastVisibleItem;
    /**
     * True from the start of a fetch until its success or failure callback, so pull-to-refresh and
     * load-more do not overlap.
     */
    private boolean isRequesting;

    private MessageModel mMessage;

    /**
     * Last response that held messages; its last message id is the cursor for the next load-more,
     * and empty responses leave it unchanged.
     */
    private MsgDataListApiModel msgResponse = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        // initData must run before initViews because the adapter is built with mMessage.
        initData();
        initViews();
        requestNotice();

        ParallaxBackLayout pbl = ParallaxBackHelper.attach(this, true);
        if (pbl != null) {
            pbl.setSlideCallback(new ParallaxBackLayout.ParallaxSlideCallback() {
                @Override
                public void onPositionChanged(float position) {
                }

                @Override
                public void onStateChanged(int state) {
                }

                @Override
                public void onSlideFinish() {
                    ClickLogInfo clickLogInfo = new ClickLogInfo();
                    clickLogInfo.setElement("exit");
                    clickLogInfo.setArea("top");
                    appendExtraLog(clickLogInfo);
                    LogDispatcher.logClick(clickLogInfo);
                }
            });
        }

        // Registered last in onCreate and unregistered in onDestroy, so follow events reach this
        // screen only while it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogDispatcher.logPageView("notice");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PvLogInfo pvLogInfo = new PvLogInfo();
        pvLogInfo.setPage("notice");
        LogDispatcher.logPageEnd(pvLogInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setElement("exit");
        clickLogInfo.setArea("top");
        appendExtraLog(clickLogInfo);
        LogDispatcher.logClick(clickLogInfo);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // Stays null when there are no extras or no MessageModel, and appendExtraLog then adds
        // nothing.
        mMessage = extras.getParcelable(MessageModel.class.getName());
    }

    private void initViews() {

        mHeaderView = (HeaderView) findViewById(R.id.header_view);
        mHeaderView.setTitleRes(com.calbenor.base.R.string.me_page_notice);
        mHeaderView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                ClickLogInfo clickLogInfo = new ClickLogInfo();
                clickLogInfo.setElement("exit");
                clickLogInfo.setArea("top");
                appendExtraLog(clickLogInfo);
                LogDispatcher.logClick(clickLogInfo);
            }
        });

        mPullRefreshLayout = (PullRefreshLayoutLottie) findViewById(R.id.pullRefreshLayout);
        mPullRefreshLayout.setOnRefreshListener(new PullRefreshLayoutLottie.OnRefreshListener() {

            @Override
            public void onRefresh(int reason) {
                // A refresh is refused while a fetch runs or the network is down, and the spinner
                // is reset straight away in that case.
                if (!isRequesting && NetworkUtils.NetworkUtil.isNetworkAvailable(NoticeActivity.this)) {
                    mFetchDataScene = SCENE_REFRESH;
                    // Load-more removes the footer once a page comes back empty, so a refresh puts
                    // it back to allow paging again.
                    if (mListView.getFooterViewsCount() == 0) {
                        mListView.addFooterView(loadMoreLayout);
                    }
                    requestNotice();
                } else {
                    if (mPullRefreshLayout != null) {
                        mPullRefreshLayout.setRefreshing(false, -1);
                    }
                }
            }
        });

        mListView = (ListView) findViewById(R.id.lvNotice);
        mListView.setOnScrollListener(this);
        loadingView = findViewById(R.id.loadingProgressBar);
        // The load-more footer is added before setAdapter, and its loadingBar is shown only during
        // a load-more fetch.
        loadMoreLayout = getLayoutInflater().inflate(R.layout.loading_more_lottie, null);
        loadingBar = loadMoreLayout.findViewById(R.id.loading_view);
        mListView.addFooterView(loadMoreLayout);
        noticeAdapter = new NoticeAdapter(this, mListMsg, mMessage);
        mListView.setAdapter(noticeAdapter);
        loadEmpty = findViewById(R.id.lay_empty);
    }

    /**
     * Does nothing without a current user, leaving isRequesting false. The first load and a
     * refresh send a message id of 0; a load-more sends the last message id of the most recent
     * non-empty response.
     */
    private void requestNotice() {
        if (UserManager.getCurrentUser() == null) {
            return;
        }
        isRequesting = true;
        // The empty view is hidden at the start of every fetch and shown again by
        // requestNoticeCallback only if the list is still empty.
        loadEmpty.setVisibility(View.GONE);
        long msgId = 0;
        if (mFetchDataScene == SCENE_INIT) { // first load
            loadingView.setVisibility(View.VISIBLE);
       } else if (mFetchDataScene == SCENE_LOAD_MORE) {
            loadingBar.setVisibility(View.VISIBLE);
            if (msgResponse != null) {
                msgId = msgResponse.getMsgIdForLastMessage();
            }
        }

        MGHttpManager.getInstance().fetchMessages(msgId, new MGHttpCallback() {
            @Override
            public void handleResponse(Object response) {
                handleMsgResponse((MsgDataListApiModel)response);
            }

            public void handleMsgResponse(MsgDataListApiModel msgResponse) {
                isRequesting = false;
                if (msgResponse != null && !CollectionUtils.isEmpty(msgResponse.getData())) {
                    NoticeActivity.this.msgResponse = msgResponse;
                }

                // A null response and a failure both arrive as null, while an empty page arrives
                // as an empty list; requestNoticeCallback treats these two cases differently.
                requestNoticeCallback(msgResponse != null ? msgResponse.getData() : null);
            }


            @Override
            public void onResponseFail(Throwable error) {
                isRequesting = false;
                requestNoticeCallback(null);
            }
        });
    }

    private void requestNoticeCallback(List<Msg> message) {
        if (mFetchDataScene == SCENE_REFRESH) { // refresh
            if (mPullRefreshLayout != null) {
                mPullRefreshLayout.setRefreshing(false, -1);
            }
            // The old list is cleared only when the refresh returned messages, so a failed or
            // empty refresh keeps what was shown.
            if (message != null && !message.isEmpty()) {
                mListMsg.clear();
            }
        } else if (mFetchDataScene == SCENE_LOAD_MORE) { // nextpage
            loadingBar.setVisibility(View.INVISIBLE);
            // Only an empty page, not a failure, removes the footer, so after a failure scrolling
            // to the end can try the same page again.
            if (message != null && message.isEmpty() && mListView.getFooterViewsCount() > 0) {
                mListView.removeFooterView(loadMoreLayout);
            }
        } else {
            loadingView.setVisibility(View.GONE);
        }
        if (message != null && !message.isEmpty()) {
            // Messages are filtered before they are added, so a page made only of unsupported
            // types adds nothing and may leave the empty view showing.
            mListMsg.addAll(filterUnsupportedMsg(message));
        }
        noticeAdapter.notifyDataSetChanged();
        if (noticeAdapter.getCount() <= 0) {
            loadEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the input itself when it is null or empty; otherwise returns a new list of only the
     * messages whose notice type Msg.isSupportedType accepts.
     */
    private List<Msg> filterUnsupportedMsg(List<Msg> messages) {
        if (CollectionUtils.isEmpty(messages)) {
            return messages;
        }
        List<Msg> upMsgs = new ArrayList<>();
        for (Msg msg : messages) {
            if (Msg.isSupportedType(msg.getNoticeType())) {
                upMsgs.add(msg);
            }
        }
        return upMsgs;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling stops with the footer as the last visible row; for example, with 10
        // messages the footer is at position 10, and rows 3 to 10 visible give a lastVisibleItem
        // of 10, which matches the count.
        if (noticeAdapter != null
                && lastVisibleItem == noticeAdapter.getCount()
                && scrollState == SCROLL_STATE_IDLE) {
            // A visible loadingBar means a load-more is already showing, which gives a second
            // guard beside isRequesting.
            if (!isRequesting && loadingBar.getVisibility() != View.VISIBLE) {
                if (NetworkUtils.NetworkUtil.isConnected()) {
                    mFetchDataScene = SCENE_LOAD_MORE;
                    requestNotice();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 8 rows visible from position 3, this stores 3 + 8 - 1 = 10.
        lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
    }

    /**
     * Marks the log as coming from outside through a push and adds parameters built from the push
     * message, but only when a MessageModel came with the intent.
     */
    public void appendExtraLog(BaseLogInfo logInfo) {
        if (mMessage == null) {
            return;
        }

        Map<String, String> extras = MessageLogInfo.buildLogParams(mMessage);
        logInfo.setSource("outside");
        logInfo.setMedium("push");
        logInfo.addParams(extras);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        if (event == null) {
            return;
        }
        String mUesrId =  event.mUesrId;
        if (TextUtils.isEmpty(mUesrId)) {
            return;
        }

        if (mListMsg == null || mListMsg.isEmpty()) {
            return;
        }

        for (Msg msg : mListMsg) {
            // Only notice type 5 entries are checked, and only the first user detail of each one
            // is compared with the event's user id.
            if (msg == null || msg.getNoticeType() != 5) {
                continue;
            }
            List<MsgUserDetail> msgUserDetailList = msg.getUserDetailList();
            if (msgUserDetailList == null || msgUserDetailList.isEmpty()) {
                continue;
            }

            MsgUserDetail userDetail = msgUserDetailList.get(0);
            if (userDetail == null) {
                continue;
            }
            // The flag is written only when the user id matches and the flag differs; the adapter
            // is notified once after the loop in any case.
            if (mUesrId.equals(userDetail.getUid()) && userDetail.getFollowFlag() != event.mFollowFlag) {
                userDetail.setFollowFlag(event.mFollowFlag);
            }
        }

        if (noticeAdapter!=null) {
            noticeAdapter.notifyDataSetChanged();
        }

    }
}
