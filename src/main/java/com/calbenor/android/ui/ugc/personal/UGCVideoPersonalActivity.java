/*
 * Hosts the current user's video list in a UserVideoNewFragment. onCreate inflates the layout, and
 * initViews wires up the title bar, back button, record button, upload header and swipe-back
 * callback before adding the fragment. A finished upload refreshes the fragment, and a tap on the
 * title bar scrolls it to the top. An exit is logged for the back button, system back and a
 * completed swipe-back gesture. Page-view start and end are logged in onResume and onPause, and
 * onDestroy unregisters the upload header's observer.
 */
package com.calbenor.android.ui.ugc.personal;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.common.eventbus.BaseEventBusFragmentActivity;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.UgcVideoEvent;
import com.calbenor.android.ui.ugc.userinfo.uservideos.UserVideoNewFragment;
import com.calbenor.android.ui.widgets.RecordEnterLottieView;
import com.calbenor.android.ui.widgets.uploadheader.UGCUploadingHeader;
import com.calbenor.android.ui.widgets.uploadheader.UploadHeaderListener;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description: 个人【我的视频】
 */

public class UGCVideoPersonalActivity extends BaseEventBusFragmentActivity implements View.OnClickListener {

    private View titleBar;
    private View backImage;
    private RecordEnterLottieView recordButton;

    private FragmentManager fragmentManager;
    /**
     * Null until showVideoFragment runs at the end of initViews; the upload listener and onClick
     * both check for null before using it.
     */
    private UserVideoNewFragment videoFragment;
    private UGCUploadingHeader uploadHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ugc_video_personal_activity);
        initViews();
    }

    private void initViews() {
        titleBar = findViewById(R.id.title_bar);
        titleBar.setOnClickListener(this);
        backImage = findViewById(R.id.back_img);
        backImage.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_tv)).setText(com.calbenor.base.R.string.me_page_my_videos);
        recordButton = (RecordEnterLottieView) findViewById(R.id.img_record);
        recordButton.setOnClickListener(this);
        // The record button is shown only when UgcUtils.isCodecSupported() returns true.
        if (UgcUtils.isCodecSupported()) {
            recordButton.setVisibility(View.VISIBLE);
        } else {
            recordButton.setVisibility(View.GONE);
        }
        // This listener only logs a record click in the "pop" area.
        recordButton.setCustomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ClickLogInfo logInfo = new ClickLogInfo();
                logInfo.setArea("pop");
                logInfo.setElement("record");
                LogDispatcher.logClick(logInfo);
            }
        });
        uploadHeader = (UGCUploadingHeader) findViewById(R.id.ugc_uploading_layout);
        // uploadListener is a field initializer, so it already exists when onCreate runs and is
        // never null here.
        uploadHeader.setUploadHeaderListener(uploadListener);
        // getParallaxBackLayout may return null, and then swipe-back exits are not logged; only
        // onSlideFinish does anything.
        ParallaxBackLayout layout = ParallaxBackHelper.getParallaxBackLayout(this, true);
        if (layout != null) {
            layout.setSlideCallback(new ParallaxBackLayout.ParallaxSlideCallback() {
                @Override
                public void onSlideFinish() {
                    logExit();
                }

                @Override
                public void onStateChanged(int state) {

                }

                @Override
                public void onPositionChanged(float positionOffset) {

                }
            });
        }

        showVideoFragment();
    }

    private void showVideoFragment() {
        fragmentManager = getSupportFragmentManager();
        // The current uid is read once here, so the fragment keeps showing that user's videos.
        videoFragment = UserVideoNewFragment.newInstance(UserManager.getCurrentUid(),
                "UGCVideoPersonal");
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, videoFragment, videoFragment.getClass().getSimpleName());
        // commitAllowingStateLoss lets the transaction commit even after the state has been saved.
        // The fragment is tagged with its simple class name, and replace removes anything already
        // in the container.
        transaction.commitAllowingStateLoss();
    }


    /**
     * Only uploadFinish acts, calling refresh(false) on the list so a newly uploaded video can
     * appear.
     */
    UploadHeaderListener uploadListener = new UploadHeaderListener() {

        @Override
        public void uploadFinish(Model model) {
            if (videoFragment !=
                    null) {
                videoFragment.refresh(false);
            }
        }

        @Override
        public void uploadError(Model model) {

        }

        @Override
        public void continueUpload(Model model) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with logPageEnd in onPause; both use the page name "myvideo".
        LogDispatcher.logPageView("myvideo");
    }

    @Override
    protected void onPause() {
        super.onPause();

        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage("myvideo");
        LogDispatcher.logPageEnd(logInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uploadHeader != null) {
            // Null-guarded because uploadHeader is assigned only inside initViews.
            uploadHeader.unregisterUploadObserver();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoEventMainThread(final UgcVideoEvent event) {
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields stored in initViews.
        if (view == titleBar) {
            if (videoFragment != null) {
                videoFragment.scrollToTop();
            }
        } else if (view == backImage) {
            // finish() only schedules the close, so the exit log after it still runs.
            finish();
            logExit();
        }
    }

    @Override
    public void onBackPressed() {
        // Every system back press logs an exit after the default handling.
        super.onBackPressed();
        logExit();
    }

    /**
     * Shared by the back button, system back and swipe-back paths, so all three exits log the same
     * area and element.
     */
    private void logExit() {
        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setArea("top");
        logInfo.setElement("exit");
        LogDispatcher.logClick(logInfo);
    }
}
