/*
 * Screen for one hashtag topic. It builds a TopicModel from each incoming intent, lets
 * TopicViewManager bind the template and detail views, and answers that manager's click callbacks.
 * onCreate and onNewIntent both go through parseIntent, which replaces topicModel; on success, the
 * music info is rewritten to a local path, the views are bound and TopicSession is updated.
 * Recording first checks whether the topic's music and magic zip are on disk; missing files are
 * downloaded behind a LoadingDialog, and closing that dialog runs onDismiss, which opens the
 * recorder with whatever files exist. Page-view start and end events are logged in onResume and
 * onPause.
 */
package com.calbenor.android.ui.ugc.topic;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;

import com.ali.android.record.bean.MagicInfo;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.helper.MagicFiles;
import com.ali.android.record.listener.DownloadListener;
import com.ali.android.record.manager.BatchDownloader;
import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.eventbus.BaseEventBusFragmentActivity;
import com.calbenor.android.core.manager.ActivityMgr;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.entity.hashtag.TopicDetailResponse;
import com.calbenor.android.manager.share.ShareApi;
import com.calbenor.android.ui.widgets.loading.LoadingDialog;
import com.calbenor.android.ui.widgets.uploadheader.UGCUploadingHeader;
import com.calbenor.base.analytics.AnalyticsManager;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicActivity extends BaseEventBusFragmentActivity implements DialogInterface.OnDismissListener, TopicViewManager.TopicViewClickCallBack {
    /**
     * Created once by the first initView call; initView uses its null state to decide whether the
     * layout still needs inflating.
     */
    private TopicViewManager viewManager;
    /**
     * Replaced with a new TopicModel on every parseIntent call, so the callbacks and click
     * handlers read the model for the latest intent.
     */
    private TopicModel topicModel;
    private UGCUploadingHeader uploadingHeader;
    private LoadingDialog loadingDialog;
    /**
     * Created lazily by prepareRecord and reused for later downloads; onDismiss and onDestroy
     * clear it, so the next download builds a fresh one.
     */
    private DownloadListener downloadListener;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is made transparent before content is set. parseIntent runs before initView
        // so that topicModel is already assigned when bindTemplate reads it. A success callback
        // that arrives while viewManager is still null returns without binding.
        super.onCreate(savedInstanceState);
        initWindow();
        parseIntent(getIntent());
        initView();
    }

    private void initWindow() {
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
    }

    private void initView() {
        // The first call inflates the layout and builds the manager; later calls skip this and
        // only rebind the template for the current model.
        if (viewManager == null) {
            setContentView(R.layout.ugc_video_topic_layout_new);
            uploadingHeader = (UGCUploadingHeader) findViewById(R.id.ugc_uploading_layout);
            viewManager = new TopicViewManager(this);
            ParallaxBackLayout parallaxBackLayout = ParallaxBackHelper.getParallaxBackLayout(this, true);
            if (parallaxBackLayout != null) {
                parallaxBackLayout.setSlideCallback(new ParallaxBackLayout.ParallaxSlideCallback() {
                    @Override
                    public void onPositionChanged(float position) {

                    }

                    @Override
                    public void onStateChanged(int state) {

                    }

                    @Override
                    public void onSlideFinish() {
                        logExitClick();
                    }
                });
            }
        }
        viewManager.bindTemplate(topicModel);
    }

    private void parseIntent(Intent intent) {
        topicModel = new TopicModel();
        topicModel.parseIntent(intent, new ITopicModelListener() {
            @Override
            public void onIntentParseSuccess() {
                // Returns early when the views are not built yet, so a result that arrives before
                // initView is not bound here.
                if (viewManager == null || topicModel == null) return;

                TopicDetailResponse detail = topicModel.getDetail();
                // The music path and duration are rewritten before binding; prepareRecord and
                // onDismiss later check that same path on disk.
                if (detail != null && detail.getMusicInfo() != null)
                    fixMusicInfo(detail.getMusicInfo());
                // The views are rebound only while the activity is valid, and isLoaded() decides
                // whether bindTopicDetail builds the list fragments. TopicSession is updated
                // either way.
                if (ActivityUtils.isActivityValid(TopicActivity.this)) {
                    initView();
                    String referrer = topicModel.getReferrer();
                    viewManager.bindTopicDetail(detail, referrer, topicModel.isLoaded());
                }
                TopicSession.setHashTagId(topicModel.getHashTagId());
                TopicSession.setTopicTitle(topicModel.getHashTag());
                // onPause and buildLogParams send the same "offical" and "user" strings for the
                // hashtag type.
                TopicSession.setHashTagType(topicModel.isHost() ? "offical" : "user");
            }

            @Override
            public void onIntentParseFail() {
                Log.d("TopicActivity", "intent parse fail");
                // initView is called first so that viewManager exists before hideContent swaps the
                // content for the error view.
                TopicActivity.this.initView();
                viewManager.hideContent();
            }
        });
    }

    private void fixMusicInfo(MusicInfo musicInfo) {
        // Mutates the MusicInfo held by the detail in place. For md5 "abc" the path becomes the
        // music directory, a separator, then "abc"; a duration of 15 becomes 15000.
        if (musicInfo == null) return;
        musicInfo.path = AppStorage.getInstance().getMusicDir() + File.separator + musicInfo.md5;
        musicInfo.duration *= 1000;
    }

    @Override
    public void onActivityShow() {
    }

    @Override
    public void onBackIconClick() {
        finish();
        logExitClick();
    }

    @Override
    public void onShareIconClick() {
        // Shares the current model, then logs a "top"/"activeshare" click that carries the hashtag
        // and creator fields from buildLogParams.
        ShareApi.shareUgcTopic(this, topicModel);

        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setModule("top");
        clickLogInfo.setAction("activeshare");
        clickLogInfo.putArgs(buildLogParams());
        LogDispatcher.logClick(clickLogInfo);
    }

    @Override
    public void onCreatorInfoClick() {
        // Reads the detail and its user detail without null checks. TopicViewManager routes this
        // click here only after enableClick() reports a valid user.
        String uid = topicModel.getDetail().getUserDetail().getUid();
        Navigation.openUserInfo(this, uid, "topic");

    }

    @Override
    public void onRecordViewClick() {
        // The click starts with module "pop" and action "record". When the model carries log info,
        // that info's module replaces "pop" and its args are added, while the action stays
        // "record".
        BaseLogInfo logInfo = topicModel.getLogInfo();
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setModule("pop");
        clickLogInfo.setAction("record");
        if (logInfo != null) {
            clickLogInfo.setModule(logInfo.getModule());
            clickLogInfo.putArgs(logInfo.getArgs());
        }
        LogDispatcher.logClick(clickLogInfo);
        prepareRecord();
    }

    private void prepareRecord() {
        // Nothing happens until the topic detail is loaded.
        if (topicModel == null || topicModel.getDetail() == null) return;
        TopicDetailResponse detail = topicModel.getDetail();
        // Only files missing on disk are queued: the music goes to the path set by fixMusicInfo,
        // and the magic zip goes to MagicFiles.zipPath. For example, music already on disk with
        // the zip missing gives one item.
        List<BatchDownloader.DownloadItem> items = new ArrayList<>();
        MusicInfo music = detail.getMusicInfo();
        if (music != null && !FileUtil.exists(music.path)) {
            items.add(new BatchDownloader.DownloadItem(music.url, music.path));
        }
        MagicInfo magic = detail.getMagicInfo();
        if (magic != null) {
            String path = MagicFiles.zipPath(magic);
            if (!FileUtil.exists(path)) {
                items.add(new BatchDownloader.DownloadItem(magic.zip, path));
            }
        }
        String hashtag = detail.getHashTag();
        // With nothing to download, the recorder opens at once. Otherwise it is opened from
        // onDismiss after the loading dialog closes.
        if (items.isEmpty()) {
            BaseLogInfo logInfo = topicModel.getLogInfo();
            // 直接开启录制
            Navigation.startRecorder(AppHolder.getContext(), hashtag, music, magic, logInfo);
        } else {
            // 首先下载音乐和特效
            showLoadingDialog();
            if (downloadListener == null)
                downloadListener = createDownloadListener();
            BatchDownloader.downloadAll(downloadListener, items);
        }
    }

    private DownloadListener createDownloadListener() {
        // Success and failure both just dismiss the dialog. The dismissal runs onDismiss, which
        // opens the recorder in either case.
        return new DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
                updateProgress(progress);
            }

            @Override
            public void onSuccess() {
                dismissLoadingDialog();
            }

            @Override
            public void onFail(Exception e) {
                dismissLoadingDialog();
            }
        };
    }

    private void showLoadingDialog() {
        // The dialog is built once and reused. Touching outside it does not close it, and this
        // activity receives its dismissal.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, R.style.DialogFullscreen);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setOnDismissListener(this);
        }
        loadingDialog.show();
    }

    private void updateProgress(int progress) {
        // Progress is forwarded only while the dialog is on screen.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.setProgress(progress);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    @Override
    public boolean enableClick() {
        return topicModel.hasValidUser();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // 话题退出，设置参数，当前话题退出
        if (viewManager != null && topicModel != null) {
            Map<String, String> maps = new HashMap<>();
            maps.put("hashtag_id", topicModel.getHashTagId());
            AnalyticsManager.getInstance().setConfig(maps);

            PvLogInfo logInfo = new PvLogInfo();
            logInfo.setPage("hashtag");
            logInfo.putParam("hashtag_id", topicModel.getHashTagId());
            logInfo.putParam("hashtag_name", topicModel.getHashTag());
            logInfo.putParam("hashtag_type", topicModel.isHost() ? "offical" : "user");

            LogDispatcher.logPageEnd(logInfo);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // topicModel needs no null check here because parseIntent in onCreate assigns it before
        // the first onResume. The referrer module and args come from the model's log info when
        // present.
        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage("hashtag");
        logInfo.putParam("hashtag_id", topicModel.getHashTagId());
        BaseLogInfo baseLogInfo = topicModel.getLogInfo();
        if (baseLogInfo != null) {
            logInfo.setReferModule(baseLogInfo.getModule());
            logInfo.putArgs(baseLogInfo.getArgs());
        }

        LogDispatcher.logPageStart(logInfo);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. The main screen is then opened when ActivityMgr
        // reports a single activity.
        super.onBackPressed();
        logExitClick();

        if (ActivityMgr.getInstance().hasSingleActivity()) {
            Navigation.openMain(this);
        }
    }

    private Map<String, String> buildLogParams() {
        // Creator fields are added only when the detail and its user detail are loaded; with no
        // model, the map is empty.
        Map<String, String> params = new HashMap<>();
        if (topicModel != null) {
            if (topicModel.getDetail() != null && topicModel.getDetail().getUserDetail() != null) {
                params.put("avatar_id", topicModel.getDetail().getUserDetail().getUid());
                params.put("avatar_title", topicModel.getDetail().getUserDetail().getUsername());
            }
            params.put("hashtag_id", topicModel.getHashTagId());
            params.put("hashtag_name", topicModel.getHashTag());
            params.put("hashtag_type", topicModel.isHost() ? "offical" : "user");
        }
        return params;
    }

    private void logExitClick() {
        // Shared exit event for the back icon, the back key and swipe-back.
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setModule("top");
        clickLogInfo.setAction("exit");
        LogDispatcher.logClick(clickLogInfo);
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing also runs onDismiss. The upload header
        // observer is unregistered before super.onDestroy.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (uploadingHeader != null)
            uploadingHeader.unregisterUploadObserver();
        downloadListener = null;
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs whenever the loading dialog closes. The listener is dropped so the next download
        // builds a new one. Each file is then re-checked on disk and missing ones are passed as
        // null; for example, a failed music download with the zip present opens the recorder with
        // magic only.
        downloadListener = null;

        if (topicModel == null) return;
        TopicDetailResponse detail = topicModel.getDetail();
        if (detail == null) return;
        MusicInfo music = detail.getMusicInfo();
        if (music != null && !FileUtil.exists(music.path)) {
            music = null;
        }
        MagicInfo magic = detail.getMagicInfo();
        if (magic != null) {
            String path = MagicFiles.zipPath(magic);
            if (!FileUtil.exists(path)) {
                magic = null;
            }
        }
        String hashtag = detail.getHashTag();
        BaseLogInfo logInfo = topicModel.getLogInfo();
        Navigation.startRecorder(AppHolder.getContext(), hashtag, music, magic, logInfo);
    }

}
