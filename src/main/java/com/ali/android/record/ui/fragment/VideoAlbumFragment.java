/*
 * Shows the device's videos in a grid and turns a tapped video into input for the video editor or
 * the crop screen. Media arrives on two paths. readLocalMedia runs on resume once storage
 * permission is held. A MediaStore observer re-queries on every change and posts
 * mUpdateMediaRunnable. Both paths write mLocalMediaList and switch between the grid and the empty
 * view. The public setters fill mRecordInfo before any navigation. startPreview then picks by
 * duration between a too-short toast, an in-place transcode followed by the editor, or the crop
 * screen.
 */
package com.ali.android.record.ui.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ali.android.R;
import com.ali.android.record.bean.FunctionConfig;
import com.ali.android.record.bean.LocalMedia;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.manager.LocalMediaLoader;
import com.ali.android.record.ui.activity.BannerPosHolder;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.ali.android.record.ui.adapter.PictureImageGridAdapter;
import com.ali.android.record.ui.widget.SpaceItemDecoration;
import com.ali.android.record.ui.widget.TitleTextDialog;
import com.ali.android.record.ui.widget.UploadProgressDialog;
import com.ali.android.record.utils.ActivityNavigator;
import com.ali.android.record.utils.RecordFileUtil;
import com.ali.android.record.utils.VideoSizeUtil;
import com.garbeto.media.facade.VideoInfoReader;
import com.garbeto.media.facade.transcode.ITranscodeCallback;
import com.garbeto.media.facade.transcode.ITranscoder;
import com.garbeto.media.facade.transcode.TranscoderFactory;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.fragment.PermissionSupportFragment;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.Permission;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.log.DebugLog;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 视频专辑
 */

public class VideoAlbumFragment extends PermissionSupportFragment {

    public static final String TAG = "VideoAlbumFragment";

    private View mRootView;
    private FragmentActivity mActivity;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    /**
     * Written by both the loader callback and the content observer; the last writer wins, and the
     * grid shows whichever list was set last.
     */
    private List<LocalMedia> mLocalMediaList;

    private TitleTextDialog mDialog;
    private UploadProgressDialog mProgressDialog;

    private View mBack;

    private PictureImageGridAdapter mAdapter;
    /**
     * Non-null only while a load is in flight; readLocalMedia uses it as a guard so overlapping
     * calls start just one load, and the callback clears it on every exit.
     */
    private LocalMediaLoader mMediaLoader;

    /**
     * Supplies the minimum and maximum durations that startPreview compares each tapped video
     * against.
     */
    private FunctionConfig config = new FunctionConfig();

    /**
     * Passed unchanged to LocalMediaLoader as the media type to load.
     */
    private int type = 2;
    private int maxSelectNum = 0;

    private int spanCount = 3;
    private int selectMode = 2;
    private boolean enablePreview = false;
    private boolean enablePreviewVideo = true;
    private int cb_drawable = 0;
    private boolean is_checked_num = false;

    private String mRefer;
    private String mTransformOutPath;
    private ITranscoder mTranscoder;

    private RecordInfo mRecordInfo;
    private BaseLogInfo mSessionLogInfo;
    /**
     * Gates loading in onResume, so media is read only when the host has marked this page as
     * current.
     */
    private boolean isCurrentMe;
    private MusicInfo mMusicInfo;

    private ContentResolver contentResolver;
    private VideoContentObserver videoContentObserver;

    /**
     * Receives transcoder events for the current transcodeLocalVideo run; onDestroy detaches it
     * from the transcoder so no late onFinish can navigate.
     */
    private ITranscodeCallback mTransListener = new ITranscodeCallback() {
        @Override
        public void onFinish() {
            // The progress dialog closes before the editor opens, on both finish and cancel.
            dismissUpload();
            mRecordInfo.draftName = "album";
            ActivityNavigator.startVideoEdit(mActivity, mTransformOutPath, mRecordInfo, mSessionLogInfo, 1);
        }


        @Override
        public void onCancel() {
            dismissUpload();
        }

        @Override
        public void onProgress(final int progress) {
            // The dialog is touched only on the UI thread; the null check covers the case where no
            // dialog was ever created.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.updateProgress(progress);
                    }
                }
            });
        }
    };
    /**
     * Set in the constructor, so the cost logged in readLocalMedia spans construction to load
     * completion.
     */
    private long mLaunchTime;

    /**
     * Posted by the content observer after it replaces mLocalMediaList.
     */
    private Runnable mUpdateMediaRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.debug(TAG, "mUpdateMediaRunnable");
            // The views are nulled in onDestroy and clearData, so a post that arrives late returns
            // here instead of touching released views.
            if (mEmptyView == null || mRecyclerView == null) {
                return;
            }
            // An empty or missing list shows the empty view and hides the grid.
            if(!FP.isEmpty(mLocalMediaList)) {
                mEmptyView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                if (mAdapter != null) {
                    mAdapter.setMediaList(mLocalMediaList);
                }
            }else{
                mEmptyView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
        }
    };

    private PictureImageGridAdapter.OnPhotoSelectChangedListener mOnPhotoSelectChangedListener = new PictureImageGridAdapter.OnPhotoSelectChangedListener() {
        @Override
        public void onChange(List<LocalMedia> selectImages) {
        }

        @Override
        public void onPictureClick(LocalMedia media, int position) {
            startPreview(mAdapter.getMediaList(), position);
            RecordBridge.getInstance().getLog().localAlbumSelect();
        }

        @Override
        public void onTakePhoto() {
        }
    };

    private void readLocalMedia() {
        if (mMediaLoader != null) {
            return;
        }
        // The loading dialog appears only while the fragment is visible, but dismiss() still runs
        // on completion either way.
        if (isVisible()) {
            showDialog(getActivity().getResources().getString(R.string.player_loading));
        }
        mMediaLoader = new LocalMediaLoader(mActivity, type);
        // The lambda parameter shadows the field, so the field changes only through the explicit
        // this. assignment and only when the list is non-empty.
        mMediaLoader.load(mLocalMediaList -> {
            dismiss();
            // If the fragment was destroyed mid-load, the guard is released and the result is
            // dropped.
            if (mAdapter == null || mRecyclerView == null) {
                mMediaLoader = null;
                return;
            }
            if(!FP.isEmpty(mLocalMediaList)) {
                mEmptyView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                this.mLocalMediaList = mLocalMediaList;
                mAdapter.setMediaList(mLocalMediaList);
            }else{
                mEmptyView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
            // Example: with construction at 1000 and completion at 1800 elapsed-realtime,
            // albumLoad receives 800.
            long costTime = SystemClock.elapsedRealtime() - mLaunchTime;
            RecordBridge.getInstance().getLog().albumLoad(costTime);
            mMediaLoader = null;
        });
    }

    /**
     * Returns the stored music or a fresh empty instance; the new instance is not kept.
     */
    private MusicInfo getMusicInfoNotNull() {
        return mMusicInfo != null ? mMusicInfo : new MusicInfo();
    }

    public void setSessionLogInfo(BaseLogInfo logInfo) {
        this.mSessionLogInfo = logInfo;
    }

    public void setTopicTitle(String title) {
        // Writes the title into mRecordInfo.effectPath, which startPreview passes on to the crop
        // screen.
        mRecordInfo.effectPath = title;
    }

    public void setRefer(String refer) {
        this.mRefer = refer;
    }

    public void setMusicInfo(MusicInfo musicInfo, String extraJson) {
        this.mMusicInfo = musicInfo;
        updateRecordMusicInfo(extraJson);
    }

    /**
     * Copies the music fields into mRecordInfo under the field names shown. reversed becomes true
     * only when the music path is non-empty. extraJson is written even when no music is set.
     */
    private void updateRecordMusicInfo(String extraJson) {
        if (mMusicInfo != null) {
            mRecordInfo.stickerPath = mMusicInfo.title;
            mRecordInfo.cropIndex = mMusicInfo.id;
            mRecordInfo.musicPath = mMusicInfo.path;
            mRecordInfo.stickerName = mMusicInfo.thumbnail;
            mRecordInfo.musicDuration = mMusicInfo.duration;
            mRecordInfo.reversed = !TextUtils.isEmpty(mRecordInfo.musicPath);
        }
        mRecordInfo.extraJson = extraJson;
    }

    public void setCurrentMe(boolean currentMe) {
        isCurrentMe = currentMe;
    }

    /**
     * mRecordInfo is built here, so the setters work before any view exists.
     */
    public VideoAlbumFragment() {
        mLaunchTime = SystemClock.elapsedRealtime();
        mRecordInfo = new RecordInfo();
    }

    public static VideoAlbumFragment newInstance() {
        return new VideoAlbumFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_video_album, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assigned before initView and initData because both read mActivity.
        this.mActivity = getActivity();
        initView();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // ensureReadLocalMedia needs the adapter from initData, which onActivityCreated has
        // already run by this point.
        if (isCurrentMe) {
            ensureReadLocalMedia();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        RecordBridge.getInstance().getLog().localPageShow();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        RecordBridge.getInstance().getLog().localPageHide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending observer update first, so it cannot run after the views below are
        // released.
        AppHolder.getHandler().removeCallbacks(mUpdateMediaRunnable);
        clearData();
        // The dialogs' cancel() only starts their hide animation, which would outlive the window,
        // so they are dismissed at once here.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Stopping the transcoder and clearing its callback keeps a finishing transcode from
        // opening the editor after destroy.
        if (mTranscoder != null) {
            mTranscoder.stop();
            mTranscoder.setTranscodeCallback(null);
            mTranscoder = null;
        }
        mTransListener = null;
        // Balances the registration in initData.
        contentResolver.unregisterContentObserver(videoContentObserver);
        videoContentObserver = null;
        this.mRootView = null;
        this.mBack = null;
        this.mEmptyView = null;
        this.mActivity = null;
    }

    private void initView() {
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
        mEmptyView = mRootView.findViewById(R.id.lay_empty);
        mBack = mRootView.findViewById(R.id.id_iv_back);
        mBack.setOnClickListener(v -> {
            if(mActivity instanceof VideoRecordActivity) {
                ((VideoRecordActivity) mActivity).toggleTab();
            }
        });
    }

    private void initData() {
        // Registers for all external video changes without descendants; each change triggers a
        // full re-query in VideoContentObserver.
        contentResolver = mActivity.getContentResolver();
        videoContentObserver = new VideoContentObserver(mActivity, AppHolder.getHandler());
        contentResolver.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoContentObserver);

        mRecyclerView.setHasFixedSize(true);
        // One dp in pixels; the decoration hands out half of it by integer division, so 3px
        // becomes 1 and 1px becomes 0.
        int itemDecorationSpacing = ScreenUtils.dpToPx(1.0F);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, spanCount);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mAdapter = new PictureImageGridAdapter(mActivity, BannerPosHolder.getInstance().getBottomBanner(), maxSelectNum, selectMode, enablePreview, enablePreviewVideo, cb_drawable, is_checked_num);
        mRecyclerView.setAdapter(mAdapter);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // items of type 1 take the whole row
                if (mAdapter.getItemViewType(position) == 1) {
                    return spanCount;
                }
                return 1;
            }
        });
        // For full-row items (view type 1), spacing is half a unit only when the first argument is
        // 8, otherwise 0. Other items get 0 when SpaceItemDecoration reports a start or end edge,
        // and half a unit elsewhere.
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(15, (spacing, column, viewType) -> {
            if (mAdapter.getItemViewType(column) == 1) {
                return spacing == 8 ? itemDecorationSpacing / 2 : 0;
            } else {
                boolean firstLine = SpaceItemDecoration.isStartEdge(viewType, spacing, 2);
                boolean lastLine = !firstLine && SpaceItemDecoration.isEndEdge(viewType, spacing, 2);
                return (firstLine || lastLine) ? 0 : itemDecorationSpacing / 2;
            }
        }));
        mAdapter.setPhotoSelectListener(mOnPhotoSelectChangedListener);
        mRecyclerView.addOnScrollListener(mOnScrollListener);
    }

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                default:
                    break;
            }
        }
    };

    /**
     * Without permission it asks first. A grant loads the media. A denial shows a toast and
     * switches the host's tab away when the host is VideoRecordActivity.
     */
    public void ensureReadLocalMedia() {
        if (!EasyPermissions.hasPermissions(getActivity(), Permission.storagePermissions)) {
            requestPermission(new Permission.Callback() {
                @Override
                public void onAllGranted() {
                    readLocalMedia();
                }

                @Override
                public void onSomeDenied(List<String> deniedPermissionList) {
                    showToast(getActivity().getResources().getString(R.string.lf_ugc_album_sd_no_permission));
                    if(mActivity instanceof VideoRecordActivity){
                        ((VideoRecordActivity)mActivity).toggleTab();
                    }
                }
            }, Permission.storagePermissions);
        }else{
            // With permission held, it reloads only when the adapter's list exists and is empty; a
            // null list or an already filled grid triggers no load.
            if(mAdapter.getMediaList() != null && mAdapter.getMediaList().isEmpty()){
                readLocalMedia();
            }
        }
    }

    /**
     * start preview
     *
     * @param allMedia data source
     * @param position The gallery index of the current media
     */
    public void startPreview(List<LocalMedia> allMedia, int position) {
        // Only items of type 2 are acted on; taps on other types do nothing.
        LocalMedia media = allMedia.get(position);
        if (media.getType() == 2) {
            long videoDuration = media.getDuration();
            // A stored duration of 0 is read from the file itself. If that still yields 0 or less,
            // neither positive-duration branch matches and the video goes to the crop screen.
            if (videoDuration == 0){
                VideoInfoReader videoInfoReader = new VideoInfoReader(media.getSourcePath());
                videoDuration = videoInfoReader.getDuration();
            }
            // Example: with a maximum of M, a duration of M+300 is transcoded in place, while
            // M+600 exceeds the 500 allowance and goes to the crop screen.
            if (videoDuration < config.getSelectVideoMinDuration() && videoDuration > 0) {
                ToastUtils.show(mActivity, getActivity().getResources().getString(R.string.ugc_album_select_too_short_tips));
            } else if (videoDuration <= config.getCutVideoMaxDuration() + 500 && videoDuration > 0) {
                transcodeLocalVideo(media);
            } else {
                ActivityNavigator.startVideoCrop(mActivity, media.getSourcePath(), mMusicInfo, mRecordInfo.extraJson, mRecordInfo.effectPath, mRefer, mSessionLogInfo, 3);
            }
        }
    }

    /**
     * The dialog is shown before start() so that onProgress has something to update. Each call
     * creates a new output file and a new transcoder and overwrites the previous fields.
     */
    private void transcodeLocalVideo(LocalMedia media) {
        showUploadDialog(getString(R.string.ugc_edit_process));
        // onFinish passes this path to the video editor.
        mTransformOutPath = RecordFileUtil.createVideoFile(mActivity).getAbsolutePath();

        mTranscoder = TranscoderFactory.create(mActivity);
        VideoSizeUtil.VideoSize videoSize = VideoSizeUtil.getVideoSize();
        mTranscoder.setMaxSize(videoSize.getWidth(), videoSize.getHeight());
        mTranscoder.setMaxBitrate(videoSize.getBitrate());
        mTranscoder.setPath(media.getSourcePath(), mTransformOutPath);
        mTranscoder.setTranscodeCallback(mTransListener);
        int result = mTranscoder.start();
        // 10000 means the transcoder started without error
        if (result != 10000) {
            handleTransformerPrepareErrors(result);
        }
    }

    /**
     * Shows a toast for each listed code; any other code shows none. The progress dialog is
     * dismissed in every case.
     */
    private void handleTransformerPrepareErrors(int originalCode) {
        switch (originalCode) {
            case 10001:
                Toast.makeText(mActivity, R.string.lf_ugc_album_crop_error_path, Toast.LENGTH_LONG).show();
                break;
            case 10002:
                Toast.makeText(mActivity, R.string.lf_ugc_album_crop_error_time, Toast.LENGTH_LONG).show();
                break;
            case 10003:
                Toast.makeText(mActivity, R.string.lf_ugc_album_crop_error_size, Toast.LENGTH_LONG).show();
                break;
            case 10004:
                Toast.makeText(mActivity, R.string.lf_ugc_album_crop_error_no_track, Toast.LENGTH_LONG).show();
                break;
            case 10005:
                Toast.makeText(mActivity, R.string.lf_ugc_album_crop_error_decoder, Toast.LENGTH_LONG).show();
                break;
            case 10006:
                Toast.makeText(mActivity, R.string.lf_ugc_album_crop_error_encoder, Toast.LENGTH_LONG).show();
                break;
            case 10007:
                Toast.makeText(mActivity, R.string.lf_ugc_album_crop_error_muxer, Toast.LENGTH_LONG).show();
                break;
        }
        dismissUpload();
    }

    /**
     * Hops to the UI thread because transcoder callbacks also call this; it cancels only a dialog
     * that is showing.
     */
    private void dismissUpload() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
            }
        });
    }

    /**
     * One progress dialog is created and reused across transcodes; the title is set after show on
     * every call.
     */
    private void showUploadDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new UploadProgressDialog(mActivity);
        }
        mProgressDialog.show();
        mProgressDialog.updateTitle(msg);
    }

    /**
     * Creates a new dialog on every call and replaces the reference, so dismiss() reaches only the
     * latest one.
     */
    private void showDialog(String text) {
        mDialog = new TitleTextDialog(mActivity);
        mDialog.updateTitle(text);
        mDialog.show();
    }

    private void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
    }

    /**
     * Detaches the listener and adapter and nulls the fields. The null checks in
     * mUpdateMediaRunnable and the loader callback depend on these fields being null after this.
     */
    private void clearData() {
        if (mAdapter != null) {
            mAdapter.setPhotoSelectListener(null);
            mAdapter = null;
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
    }

    /**
     * Built with the shared AppHolder handler, so onChange and the posted update are delivered
     * through that handler.
     */
    private class VideoContentObserver extends ContentObserver {
        private Handler handler;
        private Context context;

        public VideoContentObserver(Context c, Handler handler) {
            super(handler);
            this.handler = handler;
            context = c;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            DebugLog.error(TAG, "selfChange：" + selfChange);

            ContentResolver cr = context.getContentResolver();
            // Re-queries only video/mp4 rows, newest first by the third projection column, and
            // parses them with type 2 as in the initial load.
            Cursor data = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, LocalMediaLoader.videoProjection, "mime_type=?", new String[]{"video/mp4"}, LocalMediaLoader.videoProjection[2] + " DESC");
            LocalMediaLoader.loadFromCursor(data, 2, new LocalMediaLoader.LocalMediaLoadListener() {
                @Override
                public void loadComplete(List<LocalMedia> medias) {
                    // Replaces the list even when the query yields nothing; the posted runnable
                    // then shows the empty view.
                    mLocalMediaList = medias;
                    handler.post(mUpdateMediaRunnable);
                }
            });
        }
    }

    public void setType() {
    }

    private void showToast(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
    }
}
