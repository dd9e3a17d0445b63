/*
 * Lists the users attached to one notice message passed in the intent, with a title that gives
 * their count for like notices (type 2) and follow notices (type 5). Tapping a user logs an avatar
 * click with the 1-based row number and opens that user's profile. The screen finishes at once
 * when the message or its user list is missing. A page view is logged on resume and a page end on
 * stop, and a slide-back gesture logs an exit click.
 */
package com.calbenor.android.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseActivity;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.entity.msg.Msg;
import com.calbenor.android.entity.msg.MsgUserDetail;
import com.calbenor.android.ui.adapter.NoticeUserListAdapter;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;

public class NoticeUserListActivity extends BaseActivity {

    private Msg userMsg;
    private HeaderView headerView;
    private ListView listView;
    private NoticeUserListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_user_list_activity);
        // The message arrives as a Serializable extra under the key "UserMsg"; without it or its
        // user list the screen closes before any view is touched.
        userMsg = (Msg) getIntent().getSerializableExtra("UserMsg");
        if (userMsg == null || userMsg.getUserDetailList() == null) {
            finish();
            return;
        }

        // Sets the title, the back action and the user list.
        initViews();

        // Attached after initViews, so the slide-back layout wraps content that is already set up.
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
                    // Unlike NoticeActivity, this exit log carries no push-source parameters.
                    ClickLogInfo clickLogInfo = new ClickLogInfo();
                    clickLogInfo.setElement("exit");
                    clickLogInfo.setArea("top");
                    LogDispatcher.logClick(clickLogInfo);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogDispatcher.logPageView("notice_avatarlist");
    }

    @Override
    protected void onStop() {
        super.onStop();
        PvLogInfo pvLogInfo = new PvLogInfo();
        pvLogInfo.setPage("notice_avatarlist");
        LogDispatcher.logPageEnd(pvLogInfo);
    }

    private void initViews() {
        headerView = (HeaderView)findViewById(R.id.header_view);
        int size = userMsg.getUserDetailList().size();
        // Types other than 2 and 5 get no title here and keep whatever the layout gives the
        // header.
        if (userMsg.getNoticeType() == 2) {
            headerView.setTitle(size + " Users likes your video");
        } else if (userMsg.getNoticeType() == 5) {
            headerView.setTitle(size + " Users followed you");
        }

        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView)findViewById(R.id.lvNotice);
        adapter = new NoticeUserListAdapter(this, userMsg.getUserDetailList());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // Any exception from the cast, the logging or the navigation is printed and the
                // tap is ignored, so a bad row cannot crash the screen.
                try {
                    MsgUserDetail userDetail = (MsgUserDetail)adapter.getItem(position);
                    // The position passed here is already 1-based: row 0 is logged with feed_pos
                    // "1".
                    logAvatarClick(userDetail, position + 1);
                    Navigation.openUserInfo(NoticeUserListActivity.this, userDetail.getUid(), "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Records the user's id and nickname together with the given position as the feed position.
     */
    private void logAvatarClick(MsgUserDetail userDetail, int position) {
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setElement("avatar");
        clickLogInfo.setArea("content");
        clickLogInfo.addParam("avatar_id", userDetail.getUid());
        clickLogInfo.addParam("avatar_title", userDetail.getNickName());
        clickLogInfo.addParam("feed_pos", position + "");
        LogDispatcher.logClick(clickLogInfo);
    }
}
