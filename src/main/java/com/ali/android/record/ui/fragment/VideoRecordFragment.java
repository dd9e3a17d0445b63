/*
 * Records a video as a series of clips from a camera preview, with filter, speed, countdown,
 * flash, camera switching, background music and magic effects. UI events go to a RecordController,
 * which reports back through mVideoRecordListener; those callbacks update the time bar, the
 * buttons and the persisted state. Each time a clip is kept, a snapshot is saved to shared
 * preferences so the next view creation can restore the clips; otherwise a draft passed in the
 * activity intent can be loaded. Finishing combines the clips behind a process dialog, and
 * onCombineStop then opens the editor or saves a draft, depending on mState.
 */
package com.ali.android.record.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.android.R;
import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.EmptyMagicInfo;
import com.ali.android.record.bean.FilterOption;
import com.ali.android.record.bean.MagicInfo;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.RecordVideoInfo;
import com.ali.android.record.bean.activity.BannerPos;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.config.RecordConfig;
import com.ali.android.record.listener.OnRecordTouchListener;
import com.ali.android.record.listener.UIChangeListener;
import com.ali.android.record.listener.VideoRecordListener;
import com.ali.android.record.magic.MagicBoardPresenter;
import com.ali.android.record.magic.OnMagicListener;
import com.ali.android.record.manager.DialogManager;
import com.ali.android.record.permission.PermissionHelper;
import com.ali.android.record.controller.RecordController;
import com.ali.android.record.helper.MagicFiles;
import com.ali.android.record.ui.activity.BannerPosHolder;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.ali.android.record.ui.widget.ChangeMusicDialog;
import com.ali.android.record.ui.widget.CountdownView;
import com.ali.android.record.ui.widget.DualTextAnimator;
import com.ali.android.record.ui.widget.FilterView;
import com.ali.android.record.ui.widget.MusicTextView;
import com.ali.android.record.ui.widget.PublishProcessDialog;
import com.ali.android.record.ui.widget.RecordGuideLayout;
import com.ali.android.record.ui.widget.RecordSpeedBoard;
import com.ali.android.record.ui.widget.RoundRecordTimeBar;
import com.ali.android.record.utils.ActivityNavigator;
import com.ali.android.record.utils.RecordFileUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garbeto.media.codec.BitmapLoader;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.record.RenderCameraView;
import com.garbeto.media.facade.record.VideoClip;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.ProduceLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.MainThreadUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.SystemUtil;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.image.ImageBinder;
import com.calbenor.base.util.thread.BackgroundScheduler;
import com.calbenor.base.util.thread.WorkThreadPool;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.widget.ThemeDrawables;
import com.uc.falcon.base.model.Input;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as the OnMagicListener for the MagicBoardPresenter it creates, so board show and hide,
 * face detection and effect selection arrive through the overrides near the end. The setters for
 * music, magic, topic and log info must run before onViewCreated to take effect at startup,
 * because initRecorder and addMusicInfo read those fields there. updateParams reapplies the music
 * later.
 */
public class VideoRecordFragment extends Fragment implements OnMagicListener {

    /**
     * Error code compared in onRecordError; when the recorder reports it, the toast picks an
     * unsupported-device message or a missing-microphone-permission message by checking whether
     * the microphone is available.
     */
    private static final int AUDIO_ERROR = 2;
    /**
     * Set by a cast in onAttach, so the host must be a VideoRecordActivity. It is used for
     * selectTab, exitActivity, the draft bundle in its intent, and as the context for dialogs and
     * toasts.
     */
    private VideoRecordActivity mActivity;
    /**
     * Optional, so every use is null-checked. Tabs are hidden once recording or a countdown begins
     * and shown again when the recorded duration is back to zero.
     */
    private UIChangeListener mUIChangeListener;
    public void setUIChangeListener(UIChangeListener listener){
        this.mUIChangeListener = listener;
    }

    private ViewGroup mRootView;
    private View mBtnComplete;//完成按钮

    private ImageView mBtnDeletePart;//删除段按钮
    private ImageView mBtnClose;//关闭按钮
    private TextView mBtnOpenLight;//打开闪光灯按钮
    private TextView mBtnSwitchCamera;//切换摄像头按钮
    private TextView mBtnSpeed;//查看更多按钮
    private TextView mBtnTimeCounter;//倒计时按钮
    private TextView mBtnMusic;//音乐按钮
    private TextView mTvDuration;//当前时长
    private View mControllerLayout;//控制按钮容器
    private ImageView mIvBanner;//Banner图
    //--------------------------------------视频录制--------------------------------
    private RenderCameraView mRecordPreview;
    private RoundRecordTimeBar mBtnRecord;//录制按钮
    private CountdownView mCountdownView;//倒计时
    ////--------------------------------------滤镜--------------------------------
    private View mBtnFilter;//滤镜选择按钮
    private ImageView mIvFilter;//当前滤镜
    private ImageView mIvFilterNext;//下一个滤镜
    private DualTextAnimator mFilterTextAnimator;//滤镜文本切换动画
    private FilterView mFilterView;//滤镜选择页面
    private TextView mLastFilterName;//滤镜动画：上一个滤镜名称
    private TextView mNextFilterName;//滤镜动画：下一个滤镜名称
    //-------------------------------------魔法----------------------------------
    private MagicBoardPresenter mMagicController;//魔法面板控制器
    private ImageView mIvMagic;//魔法按钮
    //----------------------------------------魔法引导--------------------------------
    private TextView mTvMagicGuide;
    private RecordGuideLayout mGlGuide;
    //-----------------------------------------音乐--------------------------------
    private MusicTextView mMusicTextView;//当有音乐时的文字
    //----------------------------------------变速布局--------------------------------
    private RecordSpeedBoard mSpeedView;//更多变速布局
    private PublishProcessDialog mProcessDialog;
    /**
     * Filled from the tag picker result in onActivityResult; it is cleared first, so an empty or
     * missing list leaves it empty.
     */
    private ArrayList<String> mTagList = new ArrayList<>();//视频标签
    /**
     * Current filter; never null, because initRecordState falls back to NONE when the stored index
     * maps to no type.
     */
    private FilterType mFilterType = FilterType.NONE;

    /**
     * Created in initRecorder, released and set to null in onDestroyView; methods that delayed
     * callbacks can reach check it for null.
     */
    private RecordController mRecordPresenter;

    /**
     * Becomes true after the first clip stops (onRecordStop), after which starting a clip logs
     * "resume" instead of "begin".
     */
    private boolean isResumeRecord;
    /**
     * 变速面板是否显示
     */
    private boolean mSpeedShowing;
    /**
     * 日志参数
     */
    private BaseLogInfo mSessionLogInfo;

    /**
     * 变速(默认1.0f正常)
     */
    private float mCurrentSpeed = 1.0f;
    /**
     * 是否需要合成视频
     */
    private boolean isCombine;
    /**
     * Countdown length in seconds, only ever 0 or 5: initRecordState maps any non-zero stored
     * preference to 5, and clickTimeCounter toggles between the two.
     */
    private int mCurrentCountDown = 0;
    /**
     * 音乐时长，有值时作为最大录制时长
     */
    private long mMusicDuration;
    /**
     * 是否开启美颜
     */
    private boolean isBeauty;

    /**
     * 是否正在录制
     */
    private boolean isRecording;
    /**
     * Guards reachMax so its stop-and-combine sequence runs once per recording; onRecordStart
     * clears it again.
     */
    private boolean isReachMax;
    /**
     * Read by onCombineStop and onCombineError to choose the follow-up; dismissProcessDialog sets
     * it back to 0 when it closes a showing dialog.
     */
    private int mState;//1: 合成后进入编辑，2: 保存草稿
    /**
     * 可以开始下一步进入编辑页
     */
    private boolean mReachMin;
    /**
     * 背景音乐
     */
    private MusicInfo mMusicInfo;
    /**
     * Created on demand by whichever path needs it first. The same object is passed to every
     * addClip call with the current filter and speed, carries the music fields, and is written as
     * JSON in onRecordStop.
     */
    private RecordVideoInfo mRecordVideoInfo;//录制状态缓存
    /**
     * Session metadata passed to the editor and saved with drafts. addMusicInfo writes the music
     * title into stickerPath, the music id into cropIndex and the music start time into
     * createTime, and logArgs reads them back under the music keys.
     */
    private RecordInfo mRecordInfo = new RecordInfo();

    /**
     * 音频Tab
     */
    private int mTabId;
    /**
     * When true, onResume and onPause send page show and hide log events; otherwise that lifecycle
     * logging is skipped.
     */
    private boolean isCurrentMe;

    private MagicInfo mMagicInfo;
    private DialogManager mDialogManager;//记录需要弹出的弹框
    private DraftVideoInfo mDraftVideo;//用于编辑状态，拍摄内容缓存
    /**
     * Set only when a top banner exists, so the paths that show the tabs again can also show the
     * banner that recording hid.
     */
    private boolean mShowBanner;//是否显示Banner

    public static VideoRecordFragment newInstance() {
        return new VideoRecordFragment();
    }

    public void setSessionLogInfo(BaseLogInfo baseLogInfo){
        this.mSessionLogInfo = baseLogInfo;
    }

    /**
     * Stored in mRecordInfo.effectPath, which onRecordStop copies into the saved snapshot and
     * draft saving copies into the draft's topic title.
     */
    public void setTopicTitle(String topic){
        mRecordInfo.effectPath = topic;
    }

    /**
     * Only stores the values; the music is applied by addMusicInfo in onViewCreated or in
     * updateParams.
     */
    public void setMusicInfo(MusicInfo musicInfo,String extraJson){
        this.mMusicInfo = musicInfo;
        mRecordInfo.extraJson = extraJson;
    }

    public void setMagicInfo(MagicInfo magicInfo) {
        this.mMagicInfo = magicInfo;
    }
    public void setCurrentMe(boolean currentMe){
        this.isCurrentMe = currentMe;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (VideoRecordActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater
                .inflate(R.layout.fragment_video_record,container,false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //初始化操作
        initView();
        // Order matters: the listeners need the views from initView, and both the delayed filter
        // in initRecordState and restoreRecord use the controller that initRecorder creates.
        initListener();
        initRecorder();
        initRecordState();
        restoreRecord();
        showNewGuide();
        tryShowBannerView();
        // Applies music passed through setMusicInfo; addMusicInfo returns at once when mMusicInfo
        // is null.
        addMusicInfo(mMusicInfo);

    }

    /**
     * Reapplies the music held in mMusicInfo, for callers that set a new music after the view
     * exists.
     */
    public void updateParams(){
        addMusicInfo(mMusicInfo);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isCurrentMe){
            RecordBridge.getInstance().getLog().recordPageShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(isCurrentMe){
            RecordBridge.getInstance().getLog().recordPageHide();
        }
        // An active recording is stopped with the same stop-view-then-pause sequence as the other
        // stop paths, and a running countdown is stopped so it cannot start a clip while the page
        // is hidden.
        if (mRecordPresenter != null && mRecordPresenter.isRecording()) {
            handleRecordStopView();
            mRecordPresenter.pauseRecording();
        }

        if (mCountdownView != null) {
            mCountdownView.stopCountdown();
        }
    }

    /**
     * 初始化页面
     */
    private void initView() {
        mIvBanner = (ImageView) mRootView.findViewById(R.id.iv_banner);
        mGlGuide = (RecordGuideLayout) mRootView.findViewById(R.id.rl_guide_layout);
        mTvMagicGuide = (TextView) mRootView.findViewById(R.id.tv_record_magic_guide);
        mTvDuration = (TextView) mRootView.findViewById(R.id.ugc_record_duration);
        mRecordPreview = (RenderCameraView) mRootView.findViewById(R.id.record_preview);
        mControllerLayout = mRootView.findViewById(R.id.record_controller_layout);
        mBtnClose = (ImageView) mRootView.findViewById(R.id.record_btn_close);
        mBtnOpenLight = (TextView) mRootView.findViewById(R.id.record_open_light);
        mBtnSwitchCamera = (TextView) mRootView.findViewById(R.id.record_switch_camera);
        mBtnSpeed = (TextView) mRootView.findViewById(R.id.record_switch_speed);
        mBtnTimeCounter = (TextView) mRootView.findViewById(R.id.record_time_counter);
        mBtnMusic = (TextView) mRootView.findViewById(R.id.ugc_record_btn_music);

        mBtnRecord = (RoundRecordTimeBar) mRootView.findViewById(R.id.ugc_record_start);
        mBtnDeletePart = (ImageView) mRootView.findViewById(R.id.record_delete_btn);
        mBtnFilter = mRootView.findViewById(R.id.record_btn_filter);
        mIvFilter = (ImageView) mRootView.findViewById(R.id.iv_filter);
        mIvFilterNext = (ImageView) mRootView.findViewById(R.id.iv_filter_next);
        mIvMagic = (ImageView) mRootView.findViewById(R.id.record_magic);
        mLastFilterName = (TextView) mRootView.findViewById(R.id.record_filter_text_last);
        mNextFilterName = (TextView) mRootView.findViewById(R.id.record_filter_text_next);
        mMusicTextView = (MusicTextView) mRootView.findViewById(R.id.record_music);
        mBtnComplete = mRootView.findViewById(R.id.record_complete_btn);
        mSpeedView = (RecordSpeedBoard) mRootView.findViewById(R.id.btn_record_speed);
        // The complete button starts half transparent; later it switches between 0.3 and 1 alpha,
        // depending on whether the minimum duration has been reached.
        mBtnComplete.setBackground(ThemeDrawables.createGradientDrawable(getContext(), ScreenUtils.dpToPx(16f)));
        mBtnComplete.setAlpha(0.5f);

        // Its back key is handled by mOnKeyListener, attached in initListener, which cancels
        // processing on the controller.
        mProcessDialog = new PublishProcessDialog(mActivity, R.style.alert_dialog_full);
        mFilterTextAnimator = new DualTextAnimator(mActivity, mLastFilterName, mNextFilterName);

        mDialogManager = new DialogManager(mActivity);
        //初始化变速显示
        initSpeedView();
    }

    /**
     * 初始化事件监听
     */
    private void initListener() {
        mBtnClose.setOnClickListener(mOnClickListener);
        mBtnOpenLight.setOnClickListener(mOnClickListener);
        mBtnSwitchCamera.setOnClickListener(mOnClickListener);
        mBtnSpeed.setOnClickListener(mOnClickListener);
        mBtnTimeCounter.setOnClickListener(mOnClickListener);
        mBtnMusic.setOnClickListener(mOnClickListener);
        mBtnComplete.setOnClickListener(mOnClickListener);
        mBtnDeletePart.setOnClickListener(mOnClickListener);
        mBtnRecord.setRecordListener(mProgressListener);
        mBtnFilter.setOnClickListener(mOnClickListener);
        mProcessDialog.setOnKeyListener(mOnKeyListener);
        mRecordPreview.setOnTouchListener(mOnTouchListener);
        mBtnRecord.setOnRecordTouchListener(mOnRecordTouchListener);
        mIvMagic.setOnClickListener(mOnClickListener);
        // Only onChangeParams has an effect: the new speed is read at the next addClip, in logArgs
        // and in draft saving, so a change applies to clips started afterwards.
        mSpeedView.setListener(new RecordSpeedBoard.OnMoreDialogDismiss() {
            @Override
            public void onDismissStart() {
            }

            @Override
            public void onChangeParams(float speed) {//speed
                mCurrentSpeed = speed;
            }
        });
    }

    /**
     * 初始化录制控制器
     */
    private void initRecorder() {
        // The magic presenter is created first because RecordController takes it as a constructor
        // argument; scheduleLoad then starts loading its content.
        mMagicController = new MagicBoardPresenter(getContext(), mRootView, mMagicInfo, this);
        mRecordPresenter = new RecordController(mActivity, mRecordPreview, mVideoRecordListener, mMagicController);
        mMagicController.scheduleLoad();
    }

    /**
     * 初始化录制配置参数
     */
    private void initRecordState() {
        // Defaults to 1, which this class treats as the front camera (logArgs reports it as
        // "front"); on it the flash button is hidden, and switchTorch ignores clicks.
        mCameraFace = SharedPrefsUtils.getInt2("pre_key_last_camera", 1);
        if(mCameraFace == 1){
            mBtnOpenLight.setVisibility(View.INVISIBLE);
        }else{
            mBtnOpenLight.setVisibility(View.VISIBLE);
        }
        isBeauty = SharedPrefsUtils.getBoolean2("pre_key_last_beauty", true);

        // A stored 1 gives a 5-second countdown before each tap-started clip; a stored 0 starts
        // the clip at once.
        mCurrentCountDown = SharedPrefsUtils.getInt2("pre_key_last_time_counter", 0) == 0 ? 0 : 5;
        if (mCurrentCountDown == 0) {
            mBtnTimeCounter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ugc_icon_time_counter,0,0);
        }else{
            mBtnTimeCounter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ugc_time_counter_on,0,0);
        }
        // Speed is stored as text; empty means normal speed 1.0, and non-numeric text makes
        // parseFloat throw NumberFormatException.
        String localSpeed = SharedPrefsUtils.getString2("pre_key_last_speed", "");
        if(TextUtils.isEmpty(localSpeed)){
            mCurrentSpeed = 1f;
        }else{
            mCurrentSpeed = Float.parseFloat(localSpeed);
        }
        mSpeedView.setSpeed(mCurrentSpeed);

        // With nothing stored, the JAPAN filter index is used. The icon and record info take the
        // raw index even when fromIndex returns null and mFilterType falls back to NONE.
        int lastFilterName = SharedPrefsUtils.getInt2("pre_key_last_filter", FilterType.JAPAN.getIndex());
        FilterType filterType = FilterType.fromIndex(lastFilterName);
        mFilterType = filterType == null? FilterType.NONE : filterType;
        mIvFilter.setBackgroundResource(FilterOption.getFilterIcon(lastFilterName));
        mRecordInfo.filterId = lastFilterName;
        mRecordInfo.topicId = FilterOption.getFilterName(lastFilterName);
        //延迟设置滤镜
        MainThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if(mRecordPresenter != null) {
                    mRecordPresenter.setFilterType(mFilterType);
                }
            }
        },500);

    }
    /**
     * 进入录制准备录制（如果有数据则恢复数据）
     */
    private void restoreRecord(){
        // State 1 is written by onRecordStop when a clip is kept, and reset to 0 on quit, reshoot
        // or when the duration reaches zero. With state 1, the JSON snapshot is restored;
        // otherwise a draft from the intent is tried, and temp files are cleared only if neither
        // exists.
        int record_state = SharedPrefsUtils.getInt2("pre_key_record_state", 0);
        if(record_state == 1){
            mRecordVideoInfo = RecordVideoInfo.fromJson(SharedPrefsUtils.getString2("pre_key_record_info", ""));
            mRecordInfo.effectPath = mRecordVideoInfo.topicTitle;
            mRecordPresenter.setClips(mRecordVideoInfo.videoClips);//设置录制片段
            // Restored music continues where the last clip ended: the stored start time is
            // advanced by every clip's duration, e.g. a start of 3000 ms with clips of 2000 and
            // 1500 ms gives 6500 ms. Looping is on, and original audio is neither saved nor played
            // while music is used.
            if(!TextUtils.isEmpty(mRecordVideoInfo.musicPath)){
                mRecordInfo.musicPath = mRecordVideoInfo.musicPath;
                mRecordInfo.cropIndex = mRecordVideoInfo.musicId;
                mRecordInfo.createTime = mRecordVideoInfo.musicStartTime;
                mRecordInfo.stickerName = mRecordVideoInfo.musicThumbnailPath;
                mRecordInfo.stickerPath = mRecordVideoInfo.musicTitle;
                mRecordInfo.reversed = !TextUtils.isEmpty(mRecordVideoInfo.musicPath);
                mTabId = mRecordVideoInfo.musicTabId;

                mMusicTextView.setVisibility(View.VISIBLE);
                mMusicTextView.setMusicTitle(mRecordInfo.stickerPath);

                for(int index = 0; index<mRecordVideoInfo.videoClips.size();index++){
                    mRecordInfo.createTime+= mRecordVideoInfo.videoClips.get(index).duration;
                }

                mRecordPresenter.setMusicPath(mRecordInfo.musicPath);
                mRecordPresenter.setMusicStartTime(mRecordInfo.createTime);
                mRecordPresenter.setAudioFilePath(mRecordVideoInfo.aacFilePath);
                mRecordPresenter.setMusicLoop(true);
                mRecordPresenter.setSaveOriginalAudio(false);
                mRecordPresenter.setMutedVideo(true);
            }
            // Runs after all music settings so the recording session is prepared with them.
            mRecordPresenter.prepareRecordingSession();

            // mReachMin is derived from the restored clips before handleRecordStopView, which uses
            // it for the complete button alpha; delete and complete are then shown because content
            // exists.
            mReachMin = mRecordPresenter.isMinDurationReached();
            handleRecordStopView();
            mBtnComplete.setVisibility(View.VISIBLE);
            mBtnDeletePart.setVisibility(View.VISIBLE);
            // Restores the clip boundary markers on the time bar, matching the restored clips.
            mBtnRecord.setGapList(mRecordVideoInfo.gapList);
            //隐藏Tab
            if(mUIChangeListener != null) {
                mUIChangeListener.hideTab();
            }
        } else if (!restoreFromDraft()){
            //异步删除临时文件
            WorkThreadPool.executeWithPriority(this::deleteTempFiles, false);
        }
    }

    /**
     * 从草稿恢复状态
     */
    private boolean restoreFromDraft() {
        // Returns false, touching no state, when the intent has no bundle, the bundle has no
        // draft, or no temp file can be obtained. The draft video is copied into the temp file,
        // and that copy becomes the only clip, replacing any clips already set.
        if (mActivity != null && mActivity.getIntent() != null && mActivity.getIntent().getBundleExtra("bundle") != null) {
            mDraftVideo = mActivity.getIntent().getBundleExtra("bundle").getParcelable("draft_video");
            if (mDraftVideo == null) {
                return false;
            }
            File imageFile = BitmapLoader.getTempFile(mActivity);
            if (imageFile == null) {
                return false;
            }
            FileUtil.copyFileByPath(mDraftVideo.path, imageFile.getPath());
            mRecordInfo.effectPath = mDraftVideo.topicTitle;
            mRecordInfo.extraJson = mDraftVideo.musicFrom;
            //草稿有视频全部替换
            List<VideoClip> clips = new ArrayList<>();
            VideoClip clip = new VideoClip();
            clip.duration = mDraftVideo.duration;
            clip.filePath = imageFile.getAbsolutePath();
            clips.add(clip);
            mRecordPresenter.setClips(clips);
            if (!TextUtils.isEmpty(mDraftVideo.musicPath)) {
                mRecordInfo.musicPath = mDraftVideo.musicPath;
                mRecordInfo.cropIndex = mDraftVideo.bgMusicId;
                mRecordInfo.createTime = mDraftVideo.musicStartTime;
                mRecordInfo.stickerName = mDraftVideo.musicThumbnail;
                mRecordInfo.stickerPath = mDraftVideo.musicTitle;
                mRecordInfo.reversed = !TextUtils.isEmpty(mDraftVideo.musicPath);
                mTabId = mDraftVideo.musicTab;

                mMusicTextView.setVisibility(View.VISIBLE);
                mMusicTextView.setMusicTitle(mRecordInfo.stickerPath);

                // The single clip is the whole draft, so e.g. a draft of 8000 ms with a music
                // start of 2000 ms resumes the music at 10000 ms.
                for (int index = 0; index < clips.size(); index++) {
                    mRecordInfo.createTime += clips.get(index).duration;
                }

                mRecordPresenter.setMusicPath(mRecordInfo.musicPath);
                mRecordPresenter.setMusicStartTime(mRecordInfo.createTime);
                mRecordPresenter.setAudioFilePath(mDraftVideo.aacFilePath);
                mRecordPresenter.setMusicLoop(true);
                mRecordPresenter.setSaveOriginalAudio(false);
                mRecordPresenter.setMutedVideo(true);
            }
            // Prepared after the music settings, as in restoreRecord.
            mRecordPresenter.prepareRecordingSession();

            mReachMin = mRecordPresenter.isMinDurationReached();
            handleRecordStopView();
            mBtnComplete.setVisibility(View.VISIBLE);
            mBtnDeletePart.setVisibility(View.VISIBLE);
            //设置草稿视频分段
            List<Long> gapList = new ArrayList<>();
            gapList.add(mDraftVideo.duration);
            mBtnRecord.setGapList(gapList);
            //隐藏Tab
            if (mUIChangeListener != null) {
                mUIChangeListener.hideTab();
            }
            return true;
        }
        return false;
    }

    /**
     * 删除临时目录缓存
     */
    private void deleteTempFiles() {
        // Called from a worker thread by restoreRecord when there is neither a saved session nor a
        // draft.
        RecordFileUtil.clearAll(mActivity);
    }

    private void tryShowBannerView() {
        // Only a non-null top banner makes the banner visible; its click, handled in
        // mOnClickListener, opens tab 0 and logs a produce event.
        BannerPos.Banner banner = BannerPosHolder.getInstance().getTopBanner();
        if (banner != null) {
            mShowBanner = true;
            mIvBanner.setVisibility(View.VISIBLE);
            ImageBinder.loadWithPlaceholder(mIvBanner, banner.getCoverUrl(), null);
            mIvBanner.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * 显示魔法引导
     */
    private void showNewGuide() {
        // The guide shows until the magic panel has been opened once; clickMagicPanel sets the
        // flag that shouldShowMagicTipsGuide reads.
        if (shouldShowMagicTipsGuide()) {
            mTvMagicGuide.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 触发录制
     */
    private void triggerRecord() {
        // A tap toggles recording. When starting with no countdown the clip begins at once; with a
        // countdown, the clip is added later in onCountdownOver. The begin or resume event is
        // logged either way.
        if (mRecordPresenter == null) {
            return;
        }
        // Throughout this class an active recording is ended by handleRecordStopView followed by
        // pauseRecording.
        if (mRecordPresenter.isRecording()) {
            handleRecordStopView();
            mRecordPresenter.pauseRecording();
            RecordBridge.getInstance().getLog().recordAction("pause",logArgs(),mSessionLogInfo);
        } else {
            // At the maximum duration the record-full toast shows instead of a new clip.
            if (mRecordPresenter.isMaxDurationReached()) {
                Toast.makeText(mActivity, R.string.lf_ugc_record_full, Toast.LENGTH_SHORT).show();
            }else {
                if (mCurrentCountDown == 0) {
                    mSpeedView.hide();
                    handleRecordStartView();
                    // Filter and speed are set just before addClip, which receives this same
                    // object, so they reflect the state at the moment the clip starts.
                    if(mRecordVideoInfo == null){
                        mRecordVideoInfo = new RecordVideoInfo();
                    }
                    mRecordVideoInfo.filter = mFilterType.getIndex();
                    mRecordVideoInfo.speed = mCurrentSpeed;
                    mRecordPresenter.addClip(mRecordVideoInfo);
                } else {
                    // The speed board is hidden without its normal animation before the countdown
                    // overlay is added.
                    mSpeedView.hideRecordMoreDialogImmediate();
                    countDownToRecord();
                }
                RecordBridge.getInstance().getLog().recordAction(isResumeRecord ?"resume" : "begin" ,logArgs(),mSessionLogInfo);
            }
        }
    }

    /**
     * Starts a clip as a tap does but always skips the countdown; while already recording it does
     * nothing.
     */
    private void longPressRecord(){
        if (mRecordPresenter == null) {
            return;
        }
        if(mRecordPresenter.isRecording()){

        }else if(mRecordPresenter.isMaxDurationReached()){
            Toast.makeText(mActivity, R.string.lf_ugc_record_full, Toast.LENGTH_SHORT).show();
        }else{
            mSpeedView.hide();
            handleRecordStartView();
            if(mRecordVideoInfo == null){
                mRecordVideoInfo = new RecordVideoInfo();
            }
            mRecordVideoInfo.filter = mFilterType.getIndex();
            mRecordVideoInfo.speed = mCurrentSpeed;
            mRecordPresenter.addClip(mRecordVideoInfo);
            RecordBridge.getInstance().getLog().recordAction(isResumeRecord ?"resume" : "begin" ,logArgs(),mSessionLogInfo);
        }
    }

    /**
     * Relies on isRecording, which only mProgressListener sets to true when the time bar polls for
     * progress, so a lift before the first progress report does not pause. At the maximum, only
     * the flag is cleared, because reachMax has already paused.
     */
    private void longLiftRecord(){
        if (mRecordPresenter == null) {
            return;
        }
        if(mRecordPresenter.isMaxDurationReached()){
            isRecording = false;
        }else if(isRecording){
            handleRecordStopView();
            mRecordPresenter.pauseRecording();
            isRecording = false;
            RecordBridge.getInstance().getLog().recordAction("pause",logArgs(),mSessionLogInfo);
        }
    }

    /**
     * The caller ensures the minimum duration is reached. When recording, isCombine defers
     * combining to onRecordStop, after the pause; otherwise combining starts now. "next" is logged
     * in both cases.
     */
    private void clickComplete(){
        if (!mRecordPresenter.isRecording()) {
            combineVideos();
        } else {
            isCombine = true;
            handleRecordStopView();
            mRecordPresenter.pauseRecording();
        }
        RecordBridge.getInstance().getLog().recordAction("next",logArgs(),mSessionLogInfo);
    }

    /**
     * Builds a new map on each call, so entries added to a returned map reach only that map;
     * values taken from mRecordInfo may be null.
     */
    private Map<String, String> logArgs(){
        Map<String,String> args = new HashMap<>();
        args.put("camera",mCameraFace == 1 ? "front" : "rear");
        args.put("light",mLightState == 1 ? "1" : "0");
        args.put("fair",isBeauty ? "1" : "0");
        args.put("speed",String.valueOf(mCurrentSpeed));
        args.put("time",String.valueOf(mCurrentCountDown));
        args.put("filter_name",FilterOption.getFilterName(mFilterType.getIndex()));
        args.put("filter_pos",String.valueOf(mFilterType.getIndex()));
        args.put("music_class",mRecordInfo.filterName);
        args.put("music_name",mRecordInfo.stickerPath);
        args.put("music_cate",mRecordInfo.beautyPreset);
        args.put("music_pos",mRecordInfo.stickerTitle);
        args.put("music_start",mRecordInfo.locationName);
        args.put("music_end",mRecordInfo.latitude);
        args.put("music_from",mRecordInfo.extraJson);
        args.put("magic_name",mRecordInfo.videoMd5);
        args.put("music_id",String.valueOf(mRecordInfo.cropIndex));
        return args;
    }
    /**
     * 删除最后一个片段
     */
    private void deleteLastRecordPart() {
        // Called from the delete dialog's confirm callback after the time bar leaves its delete
        // mark. It removes the clip and its gap marker, then refreshes the button alpha and the
        // duration label.
        mRecordPresenter.deleteLastClip();
        // Reaching the minimum is re-derived from the duration the remaining clips add up to.
        mReachMin = mRecordPresenter.isMinDurationReached();
        //标识区域恢复
        mBtnRecord.deleteGap();
        mBtnComplete.setAlpha(mReachMin ? 1 : 0.3f);
        String duration = getDuration(mRecordPresenter.getDuration());
        mTvDuration.setText(duration);
    }

    /**
     * 合成视频
     */
    private void combineVideos() {
        // mState 1 makes onCombineStop open the editor; the dialog is shown after the combine has
        // been started.
        mState = 1;
        mRecordPresenter.combineClips();
        showProcessDialog();
    }

    /**
     * Hides or shows the button's parent container; the guide text is shown along with it only
     * while the tips flag is unset.
     */
    private void setMagicBtnVisibility(int visibility) {
        ((ViewGroup) mIvMagic.getParent()).setVisibility(visibility);
        if (visibility == View.VISIBLE && shouldShowMagicTipsGuide()) {
            mTvMagicGuide.setVisibility(View.VISIBLE);
        } else {
            mTvMagicGuide.setVisibility(View.GONE);
        }
    }

    /**
     * 处理录制开始后的界面变化
     */
    private void handleRecordStartView() {
        // The maximum is the music duration when one is set, otherwise longClipMaxDuration,
        // applied to both the time bar and the controller so they stop together. The complete
        // button stays visible but at 0.3 alpha until the minimum is reached.
        mIvBanner.setVisibility(View.GONE);
        if (mUIChangeListener != null) {
            mUIChangeListener.hideTab();
        }
        mTvDuration.setVisibility(View.VISIBLE);
        updateTopVisiable(View.GONE);
        mBtnRecord.setSelected(true);
        if(mMusicDuration > 0L){
            mBtnRecord.setMaxTime(mMusicDuration);
            mRecordPresenter.setMaxDuration(mMusicDuration);
        }else{
            mBtnRecord.setMaxTime(RecordConfig.longClipMaxDuration);
            mRecordPresenter.setMaxDuration(RecordConfig.longClipMaxDuration);
        }
        mBtnRecord.start();
        setMagicBtnVisibility(View.GONE);
        mBtnDeletePart.setVisibility(View.GONE);
        mBtnComplete.setVisibility(View.VISIBLE);
        mBtnComplete.setAlpha(mReachMin ? 1 : 0.3f);
        handleMusicView(false);
    }

    /**
     * 处理录制停止后的界面变化
     */
    private void handleRecordStopView() {
        // Keeps the delete button hidden; onRecordStop shows it when the controller reports the
        // stop. The speed board reopens if it was open before recording.
        updateTopVisiable(View.VISIBLE);
        mBtnRecord.setSelected(false);
        mBtnRecord.pause();
        setMagicBtnVisibility(View.VISIBLE);
        mBtnDeletePart.setVisibility(View.GONE);
        mBtnComplete.setAlpha(mReachMin ? 1 : 0.3f);
        handleMusicView(true);

        if (mSpeedShowing) {
            mSpeedView.show();
        }
    }

    /**
     * Once any duration is recorded, the music button is hidden and the title dimmed to 0.5 even
     * when showMusic is true, so the music cannot be changed after recording began; selectMusic
     * checks this too.
     */
    private void handleMusicView(boolean showMusic) {
        if (showMusic) {

            if (!TextUtils.isEmpty(mRecordInfo.musicPath)) {
                mMusicTextView.setVisibility(View.VISIBLE);
            } else {
                mMusicTextView.setVisibility(View.GONE);
            }
            mBtnMusic.setVisibility(View.VISIBLE);
        } else {
            mMusicTextView.setVisibility(View.GONE);
            mBtnMusic.setVisibility(View.GONE);
        }
        if (mRecordPresenter.getDuration() > 0) {
            mMusicTextView.setAlpha(0.5f);
            mBtnMusic.setVisibility(View.GONE);
        } else {
            mMusicTextView.setAlpha(1f);
        }
    }

    private void countDownToRecord() {
        handleStartCountdown();
        startCountdown(mCurrentCountDown);
    }

    /**
     * The record button is disabled so taps cannot start a second clip during the countdown;
     * bottom and top controls are hidden.
     */
    private void handleStartCountdown() {
        if (mUIChangeListener != null) {
            mUIChangeListener.hideTab();
        }
        updateTopVisiable(View.GONE);
        updateBottomVisibility(View.GONE);
        mBtnRecord.setSelected(true);
        mBtnRecord.setEnabled(false);
        mBtnComplete.setVisibility(View.GONE);
        mBtnMusic.setVisibility(View.GONE);
        mBtnDeletePart.setVisibility(View.GONE);
        mMusicTextView.setVisibility(View.GONE);
    }

    /**
     * Used when a countdown is interrupted. Tabs and the banner return only when nothing has been
     * recorded (time bar at 0); otherwise the delete button is shown.
     */
    private void handleStopCountdown() {
        updateTopVisiable(View.VISIBLE);
        updateBottomVisibility(View.VISIBLE);
        mBtnRecord.setSelected(false);
        mBtnRecord.setEnabled(true);
        mBtnComplete.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(mRecordInfo.musicPath)) {
            mMusicTextView.setVisibility(View.VISIBLE);
        }
        if (mBtnRecord.getCurrentTime() == 0) {
            if (mUIChangeListener != null) {
                mUIChangeListener.showTab();
                if (mShowBanner) {
                    mIvBanner.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mBtnDeletePart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 录制倒计时
     */
    private void startCountdown(int maxCount) {
        // The overlay is built on demand. Its container consumes every touch and blocks focus for
        // its children, so nothing underneath reacts during the countdown. Both callbacks remove
        // the container and null mCountdownView, so each countdown builds a new overlay.
        if (mCountdownView == null) {
            mCountdownView = new CountdownView(mActivity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            final RelativeLayout countdownContainer = new RelativeLayout(mActivity);
            countdownContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            countdownContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //拦截，不可点击
                    return true;
                }
            });
            mRootView.addView(countdownContainer, params);
            countdownContainer.addView(mCountdownView, params);
            mCountdownView.setCountdownOverCallback(new CountdownView.OnCountdownOverCallback() {
                @Override
                public void onCountdownInterrupt() {
                    mRootView.removeView(countdownContainer);
                    handleStopCountdown();
                    mCountdownView = null;
                }

                @Override
                public void onCountdownOver() {
                    // Returns early if the activity is finishing, leaving the overlay in place;
                    // otherwise it restores the record button and starts a clip as triggerRecord's
                    // direct path does.
                    if (mActivity.isFinishing()) {
                        return;
                    }
                    updateBottomVisibility(View.VISIBLE);
                    mBtnRecord.setEnabled(true);
                    mBtnRecord.setSelected(true);
                    mRootView.removeView(countdownContainer);
                    mCountdownView = null;
                    handleRecordStartView();
                    if(mRecordVideoInfo == null){
                        mRecordVideoInfo = new RecordVideoInfo();
                    }
                    mRecordVideoInfo.speed = mCurrentSpeed;
                    mRecordVideoInfo.filter = mFilterType.getIndex();
                    mRecordPresenter.addClip(mRecordVideoInfo);
                }
            });
        }
        // The count is set on every start; triggerRecord passes mCurrentCountDown, which is 5 on
        // this path.
        mCountdownView.setMaxCountNumber(maxCount);
        mCountdownView.startCountDown();
    }

    /**
     * Flash, camera, filter, speed and timer buttons plus close share one visibility; the speed
     * board is reopened only when showing and it was open before.
     */
    private void updateTopVisiable(int visibility) {
        mBtnClose.setVisibility(visibility);
        mBtnOpenLight.setVisibility(visibility);
        mBtnSwitchCamera.setVisibility(visibility);
        mBtnFilter.setVisibility(visibility);
        mBtnSpeed.setVisibility(visibility);
        if (visibility == View.VISIBLE && mSpeedShowing) {
            mSpeedView.show();
        }
        mBtnTimeCounter.setVisibility(visibility);
    }


    /**
     * Record button and magic button (with its guide) share the bottom visibility.
     */
    private void updateBottomVisibility(int visibility) {
        mBtnRecord.setVisibility(visibility);
        setMagicBtnVisibility(visibility);
    }

    /**
     * 显示处理框
     */
    private void showProcessDialog() {
        if (mProcessDialog != null) {
            mProcessDialog.show();
        }
    }

    /**
     * 取消处理框
     */
    private void dismissProcessDialog() {
        // Posted through AppHolder rather than run inline; mState is reset to 0 only if the dialog
        // was still showing when the post runs.
        AppHolder.post(() -> {
            if (mProcessDialog != null && mProcessDialog.isShowing()) {
                mProcessDialog.cancel();
                mState = 0;
            }
        });
    }

    /**
     * 删除片段
     */
    private void clickDeletePart() {
        // markDeleteClip highlights the last segment while the dialog is open. Confirm calls
        // quitMarkDeleteClip(true, ...) with a callback that deletes the clip; the back key, the
        // cancel button or cancelling the dialog unmark it with false and keep the clip.
        RecordBridge.getInstance().getLog().recordAction("delete",logArgs(),mSessionLogInfo);
        mDialogManager.showQuitConfirm(mActivity.getString(R.string.ugc_dialog_title_delete_clip), true, new DialogManager.OnDialogClickExtListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mBtnRecord.quitMarkDeleteClip(false, null);
                }
                return false;
            }

            @Override
            public void onConfirm() {
                RecordBridge.getInstance().getLog().recordAction("confirm",logArgs(),mSessionLogInfo);
                mBtnRecord.quitMarkDeleteClip(true, this::deleteLastPart);
            }

            private void deleteLastPart() {
                deleteLastRecordPart();
            }

            @Override
            public void onCancel() {
                RecordBridge.getInstance().getLog().recordAction("cancel",logArgs(),mSessionLogInfo);
                mBtnRecord.quitMarkDeleteClip(false, null);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                RecordBridge.getInstance().getLog().recordAction("cancel",logArgs(),mSessionLogInfo);
                mBtnRecord.quitMarkDeleteClip(false, null);
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onDismiss() {
            }
        });
        mBtnRecord.markDeleteClip();
    }

    private void logMagicClick(String drawable) {
        // The id is kept in mRecordInfo.videoMd5, which logArgs reports as magic_name in later
        // events.
        mRecordInfo.videoMd5 = drawable;
        logArgs().put("magic_name", drawable);
        RecordBridge.getInstance().getLog().produce("status", "magic_click", "video", logArgs(), mSessionLogInfo);
    }

    private void clickMagicPanel() {
        // This flag hides the magic guide for good, since shouldShowMagicTipsGuide checks it.
        RunTime.putBoolean("magic_tips_showed", true);
        RecordBridge.getInstance().getLog().produce("status", "panel_click", "video", logArgs(), mSessionLogInfo);
        mTvMagicGuide.setVisibility(View.GONE);
        mMagicController.show();
    }

    /**
     * 1 is the front camera and 0 the rear, as logArgs and initRecordState read them; persisted
     * nowhere in this class.
     */
    private int mCameraFace;//摄像头位置
    /**
     * Tracked only here, since onLightClick takes no argument; switchCamera resets it to 0.
     */
    private int mLightState; //闪光灯状态（0：关闭，1：开启）

    /**
     * Text：切换摄像头
     */
    private void switchCamera() {
        // Switching to rear shows the flash button only when not recording. Either way the flash
        // button's selected state and the light state are cleared, as the camera opens with the
        // torch off.
        if(mCameraFace == 1) {
            mCameraFace = 0;
            if(!mRecordPresenter.isRecording()){
                mBtnOpenLight.setVisibility(View.VISIBLE);
            }
            RecordBridge.getInstance().getLog().switchCamera("rear");
        }else{
            mCameraFace =  1;
            mBtnOpenLight.setVisibility(View.GONE);
            RecordBridge.getInstance().getLog().switchCamera("front");
        }
        mBtnOpenLight.setSelected(false);
        mLightState = 0;
        mRecordPresenter.onCameraClick(mCameraFace);
    }

    /**
     * Light：开关闪光灯
     */
    private void switchTorch() {
        // Ignored on the front camera. The button state and mLightState flip first, then the
        // controller is notified.
        if (mCameraFace==1){
            return;
        }
        if(mLightState == 1){
            mLightState = 0;
            mBtnOpenLight.setSelected(false);
            RecordBridge.getInstance().getLog().switchLight("close");
        }else{
            mLightState = 1;
            mBtnOpenLight.setSelected(true);
            RecordBridge.getInstance().getLog().switchLight("open");
        }
        mRecordPresenter.onLightClick();
    }

    /**
     * 切换音乐
     */
    private void selectMusic() {
        // Music can be chosen only before anything is recorded and not on a fast repeat click;
        // with music already set (reversed true) a change-or-delete dialog shows, otherwise tab 2
        // opens.
        RecordBridge.getInstance().getLog().produce("status", "music", "video", logArgs(), mSessionLogInfo);
        if (mBtnRecord.getCurrentTime() == 0) {//录制未开始
            if (!SystemUtil.isFastClick()) {
                if(mRecordInfo.reversed){
                    changeMusic();
                } else {
                    clickMusic();
                    RecordBridge.getInstance().getLog().switchMusic("open");
                }
            }
        }
    }

    /**
     * 更换音乐(如果已选择音乐：更换/删除)
     */
    private void changeMusic() {
        // Deleting clears the music and mMusicDuration, so the next clip uses the default maximum;
        // changing reopens tab 2.
        if (mBtnRecord.getCurrentTime() == 0) {
            DialogManager.showChangeMusicDialog(getContext(), new ChangeMusicDialog.OnChangeMusicListener() {
                @Override
                public void onDeleteMusic() {
                    clickCloseMusic();
                    mMusicDuration = 0;
                    RecordBridge.getInstance().getLog().switchMusic("delete");
                }

                @Override
                public void onChangeMusic() {
                    clickMusic();
                    RecordBridge.getInstance().getLog().switchMusic("change");
                }
            });
        }
    }

    private void clickMusic() {
        mActivity.selectTab(2);
    }

    /**
     * 取消已选背景音乐
     */
    private void clickCloseMusic() {
        // Clears every music field, with -1 as "no music id" and an empty extraJson; resetBgm then
        // prepares the session again with original audio kept and unmuted. The snapshot's music
        // fields are cleared too, so a later save does not bring the music back.
        mRecordInfo.musicPath = null;
        mRecordInfo.createTime = 0;
        mRecordInfo.stickerName = null;
        mRecordInfo.stickerPath = null;
        mRecordInfo.reversed = false;
        mRecordInfo.cropIndex = -1;
        mRecordInfo.beautyPreset = null;
        mRecordInfo.filterName = null;
        mRecordInfo.latitude = null;
        mRecordInfo.musicDuration = 0;
        mRecordInfo.stickerTitle = null;
        mRecordInfo.locationName = null;
        mRecordInfo.clipCount = 0;
        mRecordInfo.extraJson = "";
        mMusicTextView.setVisibility(View.GONE);
        resetBgm();
        if (mRecordVideoInfo == null) {
            mRecordVideoInfo = new RecordVideoInfo();
        }
        mRecordVideoInfo.musicPath = null;
        mRecordVideoInfo.musicStartTime = 0;
        mRecordVideoInfo.musicThumbnailPath = null;
        mRecordVideoInfo.musicTabId = 0;
        mRecordVideoInfo.musicTitle = null;
        mRecordVideoInfo.musicId = -1;
    }

    /**
     * Resets the controller's music settings and prepares the session again; skipped once the
     * controller has been released.
     */
    private void resetBgm() {
        if (mRecordPresenter != null) {
            mRecordPresenter.setMusicPath("");
            mRecordPresenter.setMusicStartTime(0);
            mRecordPresenter.setAudioFilePath("");
            mRecordPresenter.setSaveOriginalAudio(true);
            mRecordPresenter.setMutedVideo(false);
            mRecordPresenter.prepareRecordingSession();
        }
    }

    /**
     * 速度view
     */

    private void initSpeedView() {
        // A stored value of -1 or 1 opens the speed board at startup; any other value keeps it
        // closed.
        int value = RunTime.getInt("record_speed_switch");
        if (value == -1 || value == 1) {
            updateSpeedView(true);
        } else {
            updateSpeedView(false);
        }
    }

    private void clickSpeedView() {
        // Toggles from the board's current state and stores 1 when opening or 0 when closing,
        // which initSpeedView reads on the next creation.
        boolean openSpeed = mSpeedView != null && !mSpeedView.isShowing();
        int value = openSpeed ? 1 : 0;
        RunTime.putInt("record_speed_switch", value);
        updateSpeedView(value != 0);
        RecordBridge.getInstance().getLog().clickMore();
    }

    private void updateSpeedView(boolean show) {
        if (show) {
            mSpeedShowing = true;
            mSpeedView.show();
            mBtnSpeed.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ugc_icon_speed_on,0,0);
        } else {
            mSpeedShowing = false;
            mSpeedView.hide();
            mBtnSpeed.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ugc_icon_speed_off,0,0);
        }
    }


    /**
     * 进度监听器
     */
    private RoundRecordTimeBar.RecordProcessListener mProgressListener = new RoundRecordTimeBar.RecordProcessListener() {
        @Override
        public long updateCurrentTime() {
            isRecording = true;
            long currentTime = mRecordPresenter.getDuration();
            String duration = getDuration(currentTime);
            mTvDuration.setText(duration);
            return mRecordPresenter.getDuration();
        }
    };
    //------------------------------------滤镜布局-------------------------------------

    /**
     * 选择滤镜
     */
    private void selectFilter() {
        // Fades out the controls (and the tabs when nothing is recorded) before showing the filter
        // page.
        updateContentVisiable(View.GONE);
        showFilterView();
        RecordBridge.getInstance().getLog().switchFilter("open");
    }

    /**
     * The view is created on demand with the current filter index and added to the root only if it
     * is not already a child.
     */
    private void showFilterView() {
        if (mFilterView == null) {
            mFilterView = new FilterView(mActivity);
            mFilterView.setFilterIndex(mFilterType.getIndex());
            mFilterView.setFilterViewListener(mFilterViewListener);
        }
        if(mRootView.indexOfChild(mFilterView) == -1){
            mFilterView.setVisibility(View.VISIBLE);
            mRootView.addView(mFilterView);
        }
        mFilterView.showFilterView();
    }


    /**
     * Every callback applies the filter and persists its index; only TYPE_CLICK sets both icons
     * directly, other types leave the icons as they are. onHide removes and discards the view, so
     * the next open rebuilds it with the current index.
     */
    private FilterView.OnFilterViewListener mFilterViewListener = new FilterView.OnFilterViewListener() {
        @Override
        public void onFilterClick(int type, FilterOption option) {
            mFilterType = option.filterType;
            mRecordPresenter.setFilterType(mFilterType);
            RecordBridge.getInstance().getLog().switchFilter("select");
            if (FilterView.OnFilterViewListener.TYPE_CLICK == type) {
                mIvFilter.setImageResource(option.iconRes);
                mIvFilterNext.setImageResource(option.iconRes);
            }
            //更新默认滤镜
            SharedPrefsUtils.putInt("pre_key_last_filter", mFilterType.getIndex());
            mRecordInfo.filterId = option.getTypeIndex();
            mRecordInfo.topicId = option.label;
        }

        @Override
        public void onSureClick() {
            updateContentVisiable(View.VISIBLE);
        }

        @Override
        public void onHide() {
            if(mFilterView != null){
                ViewGroup parent = (ViewGroup) mFilterView.getParent();
                if(parent != null){
                    parent.removeView(mFilterView);
                }
                mFilterView = null;
            }
        }
    };

    /**
     * 点击事件
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The controller is told about the close first; the activity exits only when
            // closeRecord returns true, i.e. nothing needed closing and nothing was recorded.
            if (v.getId() == R.id.record_btn_close) {
                mRecordPresenter.onCloseClick();
                if (closeRecord()) {
                    mActivity.exitActivity();
                }
            } else if (v.getId() == R.id.record_magic) {
                clickMagicPanel();
            } else if (v.getId() == R.id.record_open_light) {
                switchTorch();
            } else if (v.getId() == R.id.record_switch_camera) {
                switchCamera();
            } else if (v.getId() == R.id.record_switch_speed) {
                clickSpeedView();
            } else if (v.getId() == R.id.record_time_counter) {
                clickTimeCounter();
            } else if (v.getId() == R.id.ugc_record_btn_music) {
                selectMusic();
            } else if (v.getId() == R.id.record_btn_filter) {
                selectFilter();
            } else if (v.getId() == R.id.record_complete_btn) {
                // Below the minimum duration, the complete button only shows a too-short toast.
                if (!mReachMin) {
                    ToastUtils.showToast(mActivity, mActivity.getString(R.string.ugc_record_too_short_tips));
                    return;
                }
                clickComplete();
            } else if ((v.getId() == R.id.record_delete_btn)) {
                clickDeletePart();
            } else if ((v.getId() == R.id.iv_banner)) {
                mActivity.selectTab(0);
                ProduceLogInfo logInfo = new ProduceLogInfo();
                logInfo.setType("local");
                logInfo.setSubType("local");
                logInfo.setTab("rec_home");
                logInfo.setEntry("record_banner");
                LogDispatcher.logProduce(logInfo);
            }
        }
    };

    /**
     * Back on the processing dialog triggers cancelProcessing, only on the first key event of a press
     * (repeat count 0). Returning false lets the dialog still apply its own back handling.
     */
    private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // getRepeatCount() == 0 limits this to the first key event of a press.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                mRecordPresenter.cancelProcessing();
            }
            return false;
        }
    };
    /**
     * Preview touches go to mPreviewDetector for swipe filter changes and double-tap camera
     * switching.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mPreviewDetector.onTouchEvent(event);
        }
    };

    private OnRecordTouchListener mOnRecordTouchListener = new OnRecordTouchListener() {
        // True until the first tap or long press, so recStatusBegin is logged once per listener
        // instance.
        private boolean beginLogged = true;
        @Override
        public void onClick() {
            triggerRecord();
            if(beginLogged){
                RecordBridge.getInstance().getLog().recStatusBegin(logArgs());
                beginLogged = false;
            }
        }

        @Override
        public void onLongPress() {
            longPressRecord();
            if(beginLogged){
                RecordBridge.getInstance().getLog().recStatusBegin(logArgs());
                beginLogged = false;
            }
        }

        @Override
        public void onLongLift() {
            longLiftRecord();
        }
    };

    /**
     * Created with mActivity as its context argument when the fragment object is constructed.
     */
    private GestureDetector mPreviewDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A fling counts as horizontal when |dx| is at least twice |dy|, e.g. dx=200, dy=80
            // passes (200 >= 160). More than 120 px to the right selects the previous filter, more
            // than 120 px to the left the next one, with the two swapped in right-to-left layouts.
            // Any non-zero velocity qualifies.
            float xDistance = e2.getX() - e1.getX();
            float yDistance = e2.getY() - e1.getY();
            float xSpeed = Math.abs(velocityX);
            // The filter view is created hidden if missing, so swipes can step through filters
            // without the picker being open.
            if (mFilterView == null) {
                mFilterView = new FilterView(mActivity);
                mFilterView.setFilterIndex(mFilterType.getIndex());
                mFilterView.setFilterViewListener(mFilterViewListener);
                mFilterView.setVisibility(View.GONE);
            }
            boolean rtl = ActivityUtils.isRtl();
            if (Math.abs(xDistance) >= Math.abs(yDistance) * 2) {
                if (xDistance > 120 && Math.abs(xSpeed) > 0) {
                    String oldName = mFilterView.getCurrentFilterName();
                    int oldIconRes = mFilterView.getCurrentFilterResId();
                    if (rtl) {
                        mFilterView.switchNextFilter();
                    } else {
                        mFilterView.switchLastFilter();
                    }
                    String newName = mFilterView.getCurrentFilterName();
                    int newIconesId = mFilterView.getCurrentFilterResId();
                    // Argument order and the final flag differ between the two directions, so the
                    // text and icon animations move the matching way.
                    mFilterTextAnimator.showTexts(newName, oldName, false);
                    mFilterTextAnimator.switchImages(mIvFilter, mIvFilterNext, oldIconRes, newIconesId, false);

                } else if (xDistance < -120 && Math.abs(xSpeed) > 0) {
                    String oldName = mFilterView.getCurrentFilterName();
                    int oldIconId = mFilterView.getCurrentFilterResId();
                    if (rtl) {
                        mFilterView.switchLastFilter();
                    } else {
                        mFilterView.switchNextFilter();
                    }
                    String newName = mFilterView.getCurrentFilterName();
                    int newIconId = mFilterView.getCurrentFilterResId();
                    mFilterTextAnimator.showTexts(oldName, newName, true);
                    mFilterTextAnimator.switchImages(mIvFilter, mIvFilterNext, oldIconId, newIconId, true);
                }
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap on the preview switches the camera, as the camera button does.
            switchCamera();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }
    });

    /**
     * 依次关闭倒计时、滤镜、魔法面板；已有录制内容时弹出退出确认框。返回是否可以直接退出
     */
    private boolean closeRecord() {
        //倒计时
        if (mCountdownView != null && mCountdownView.isCountDown()) {
            // Each early return keeps the page open and closes only the topmost layer per back or
            // close action.
            mCountdownView.stopCountdown();
            return false;
        }
        //滤镜
        if(mFilterView != null && mFilterView.isShowing()){
            mFilterView.hideFilterView();
            return false;
        }
        //魔法
        if (mMagicController.isShowing()) {
            mMagicController.hide();
            return false;
        }
        //录制中
        if (mRecordPresenter.isRecording()) {
            handleRecordStopView();
            mRecordPresenter.pauseRecording();
        }
        //时长可保存弹框
        if (mBtnRecord.getCurrentTime() > 0) {
            // With recorded time, a dialog asks what to do and false is returned. Quit clears the
            // saved state and exits; reshoot deletes all clips; cancel only logs.
            mDialogManager.createBuilder()
                    .setTitle(R.string.record_quit_title)
                    .setMessage(R.string.ugc_record_quit_tips)
                    .setPositiveButton(R.string.record_quit_exit)
                    .setNegativeButton(R.string.record_quit_cancel)
                    .setNeutralButton(R.string.record_quit_reshoot)
                    .setClickListener(new DialogManager.OnDialogClickExtListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                        }

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                }
                            }
                            return false;
                        }

                        @Override
                        public void onConfirm() {
                            SharedPrefsUtils.putInt("pre_key_record_state", 0);
                            RecordBridge.getInstance().getLog().recExitAction("quit",logArgs());
                            mActivity.exitActivity();
                        }

                        @Override
                        public void onCancel() {
                            RecordBridge.getInstance().getLog().recExitAction("cancel",logArgs());
                        }

                        @Override
                        public void onNeutral() {
                            // The clip count is read once and deleteLastClip is called that many
                            // times, then reachZero restores the empty-state UI and clears the
                            // saved state.
                            mBtnRecord.reset();
                            List<VideoClip> clips = mRecordPresenter.getClips();
                            if(clips != null && !clips.isEmpty()){
                                int size = clips.size();
                                for(int num=0;num<size; num++){
                                    mRecordPresenter.deleteLastClip();
                                }
                            }
                            mVideoRecordListener.reachZero();
                            RecordBridge.getInstance().getLog().recExitAction("reshoot",logArgs());
                        }

                        @Override
                        public void onDismiss() {
                        }

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            RecordBridge.getInstance().getLog().recExitAction("cancel",logArgs());
                        }
                    })
                    .create(true);
            RecordBridge.getInstance().getLog().recExitAction("open",logArgs());
            return false;
        } else {
            // Nothing recorded: quit is logged, the saved state is cleared and true lets the
            // caller exit.
            RecordBridge.getInstance().getLog().recExitAction("quit",logArgs());
            SharedPrefsUtils.putInt("pre_key_record_state", 0);
        }
        return true;
    }

    /**
     * 保存到草稿
     */
    private void onSaveToDraft(final String videoPath) {
        // The copy runs on BackgroundScheduler, while dismissProcessDialog below is posted at
        // once, not after the copy. Files are named by the current time, e.g. 1700000000000.vdraft
        // plus a matching .icache path. A failed copy deletes any partial file and saves no draft;
        // the activity exits either way.
        BackgroundScheduler.getInstance().post(() -> {
            String fileName = String.valueOf(System.currentTimeMillis());
            File draftDir = AppStorage.getInstance().getDraftDir();
            //拷贝视频
            String resultPath = draftDir.getAbsolutePath() + File.separator + fileName + ".vdraft";
            String imagePath = draftDir.getAbsolutePath() + File.separator + fileName + ".icache";
            boolean state = true;
            try {
                FileUtil.copyFile(new File(videoPath), new File(resultPath));
            } catch (IOException e) {
                state = false;
                e.printStackTrace();
                File file = new File(resultPath);
                if (file.exists()) {
                    file.delete();
                }
                Toast.makeText(mActivity, R.string.ugc_edit_save_draft_error, Toast.LENGTH_LONG).show();
            }
            if (state) {
                DraftVideoInfo draftVideoInfo = new DraftVideoInfo();
                draftVideoInfo.path = resultPath;
                draftVideoInfo.topicTitle = mRecordInfo.effectPath;
                draftVideoInfo.imagePath = imagePath;
                draftVideoInfo.musicPath = mRecordInfo.musicPath;
                draftVideoInfo.musicThumbnail = mRecordInfo.stickerName;
                draftVideoInfo.musicTitle = mRecordInfo.stickerPath;
                draftVideoInfo.musicTab = mTabId;
                draftVideoInfo.bgMusicId = mRecordInfo.cropIndex;
                draftVideoInfo.bgMusicTitle = mRecordInfo.stickerPath;
                draftVideoInfo.musicFrom = mRecordInfo.extraJson;
                draftVideoInfo.duration = mBtnRecord.getCurrentTime();
                draftVideoInfo.filterIndex = mFilterType.getIndex();
                draftVideoInfo.speed = mCurrentSpeed;
                draftVideoInfo.aacFilePath = mRecordPresenter.getAudioFilePath();
                draftVideoInfo.recordWithMusic = mRecordInfo.reversed;

                RecordBridge.getInstance().getDraft().saveToDraft(draftVideoInfo);
                Toast.makeText(mActivity, R.string.ugc_edit_save_draft_succ, Toast.LENGTH_LONG).show();
            }
            mActivity.exitActivity();
        });
        dismissProcessDialog();
    }

    /**
     * 退出操作
     */
    public boolean onBackPressed() {
        // Returns true when the fragment handled back (something was closed or a dialog shown),
        // false when the activity may exit.
        return !closeRecord();
    }

    /**
     * Clamped to the music duration or the default maximum, then shown as seconds and hundredths:
     * 12345 ms below the cap gives "12:34", 5070 ms gives "05:07".
     */
    private String getDuration(long duration) {
        DebugLog.debug("duration:" + duration);
        //达到最大时长
        if(mMusicDuration > 0L){//有音乐最大为音乐时长
            duration = Math.min(mMusicDuration, duration);
        }else{//无音乐，最大为默认时长
            duration = Math.min(RecordConfig.longClipMaxDuration, duration);
        }
        int second= (int) (duration/1000);
        int millisecond= (int) (duration % 1000 /10);
        return (second < 10 ? "0" + second : second) + ":" + (millisecond < 10 ? ("0" + millisecond) : millisecond);
    }

    /**
     * 单击Text：时间倒计时按钮
     */
    private void clickTimeCounter() {
        // Toggles between 0 and 5 seconds and stores 0 or 1, the form initRecordState reads back.
        mCurrentCountDown = mCurrentCountDown == 5 ? 0 : 5;
        if (mCurrentCountDown == 0) {
            mBtnTimeCounter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ugc_icon_time_counter,0,0);
            SharedPrefsUtils.putInt("pre_key_last_time_counter", 0);
        } else {
            mBtnTimeCounter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ugc_time_counter_on,0,0);
            RecordBridge.getInstance().getLog().switchTime("confirm");
            SharedPrefsUtils.putInt("pre_key_last_time_counter", 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 2 is the music picker and applies only on RESULT_OK; request 1 returns tags,
        // which are read only on RESULT_CANCELED.
        if (requestCode == 2) {//选择音乐返回
            if (resultCode == Activity.RESULT_OK) {
                addMusicInfo(data);
            }
        } else if (requestCode == 1) {//选择标签返回
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data == null) {
                    return;
                }
                ArrayList<String> list = data.getStringArrayListExtra("key_param_video_tags");
                mTagList.clear();
                if (list == null || list.isEmpty()) {
                    return;
                }
                mTagList.addAll(list);
            }
        }
    }

    /**
     * 添加音乐信息
     */
    public void addMusicInfo(Object object) {
        // resetBgm runs first, clearing the controller's previous music. An Intent result keeps
        // its start time and tab (default -2); a MusicInfo starts at 0, uses tab -1 and "0" for
        // the position fields. whenSelectMusicShowTips may reset mMusicDuration to 0 when it is
        // out of range.
        if (object == null) {
            return;
        }
        resetBgm();
        if (object instanceof Intent) {
            Intent intent = (Intent) object;
            mRecordInfo.stickerName = intent.getStringExtra("music_thumbnail");//缩略图
            mRecordInfo.filterName = intent.getStringExtra("music_class");//一级分类
            mRecordInfo.stickerPath = intent.getStringExtra("music_title");//音乐名
            mRecordInfo.beautyPreset = intent.getStringExtra("music_cate");//二级分类
            mRecordInfo.musicPath = intent.getStringExtra("music_path");
            mRecordInfo.cropIndex = intent.getIntExtra("music_id", -1);
            mRecordInfo.createTime = intent.getIntExtra("music_start_time", 0);
            mRecordInfo.stickerTitle = intent.getStringExtra("music_pos");
            mRecordInfo.locationName = intent.getStringExtra("music_start");
            mRecordInfo.latitude = intent.getStringExtra("music_end");
            String musicFrom = intent.getStringExtra("music_from");
            // An empty music_from keeps the previous extraJson instead of clearing it.
            if(!TextUtils.isEmpty(musicFrom)) {
                mRecordInfo.extraJson = musicFrom;
            }
            mRecordInfo.reversed = !TextUtils.isEmpty(mRecordInfo.musicPath);
            mTabId = intent.getIntExtra("key_tab_id",-2);
            mMusicDuration = intent.getIntExtra("music_duration", 0);
            whenSelectMusicShowTips(getActivity());

        } else if (object instanceof MusicInfo) {
            MusicInfo newMusicInfo = (MusicInfo) object;
            mRecordInfo.stickerName = newMusicInfo.thumbnail;//缩略图
            mRecordInfo.filterName = newMusicInfo.srcPosition;//一级分类
            mRecordInfo.stickerPath = newMusicInfo.title;//音乐名
            mRecordInfo.beautyPreset = newMusicInfo.srcType;//二级分类
            mRecordInfo.musicPath = newMusicInfo.path;
            mRecordInfo.cropIndex = newMusicInfo.id;
            mRecordInfo.createTime = 0;
            mRecordInfo.stickerTitle = "0";
            mRecordInfo.locationName = "0";
            mRecordInfo.latitude = "0";
            mRecordInfo.reversed = !TextUtils.isEmpty(mRecordInfo.musicPath);
            mMusicDuration = newMusicInfo.duration;
            mTabId = -1;
            whenSelectMusicShowTips(getActivity());
        }
        if (mMusicTextView != null) {
            mMusicTextView.setVisibility(View.VISIBLE);
            mMusicTextView.setMusicTitle(mRecordInfo.stickerPath);
        }
        // Mirrors the music fields into the snapshot so onRecordStop saves them with the clips.
        if(mRecordVideoInfo == null){
            mRecordVideoInfo = new RecordVideoInfo();
        }
        mRecordVideoInfo.musicPath = mRecordInfo.musicPath;
        mRecordVideoInfo.musicStartTime = mRecordInfo.createTime;
        mRecordVideoInfo.musicThumbnailPath = mRecordInfo.stickerName;
        mRecordVideoInfo.musicTabId = mTabId;
        mRecordVideoInfo.musicTitle = mRecordInfo.stickerPath;
        mRecordVideoInfo.musicId = mRecordInfo.cropIndex;
        //写入元数据
        try {
            // Any exception from the metadata writes is caught and ignored, so music selection
            // still completes.
            MetaDataBuilder.getInstance().put("rec-music","st",mRecordInfo.createTime);
            MetaDataBuilder.getInstance().put("rec-music","title",mRecordInfo.stickerPath);
            MetaDataBuilder.getInstance().put("rec-music","tabId",mTabId);
            MetaDataBuilder.getInstance().put("rec-music","id",mRecordInfo.cropIndex);
        } catch (Exception e) {

        }

    }

    private void whenSelectMusicShowTips(Activity activity) {
        long duration;
        // A duration outside [shortClipMinDuration, longClipMaxDuration) is reset to 0 and the
        // default maximum is announced; otherwise the music duration becomes the controller's
        // maximum. The toast shows whole seconds, e.g. 14500 ms as 14.
        if (mMusicDuration >= RecordConfig.longClipMaxDuration || mMusicDuration < RecordConfig.shortClipMinDuration) {
            mMusicDuration = 0;
            duration = RecordConfig.longClipMaxDuration;
        } else {
            if (mRecordPresenter != null) {
                mRecordPresenter.setMaxDuration(mMusicDuration);
            }
            duration = mMusicDuration;
        }
        if (activity != null) {
            String strDuration = String.format(Locale.ENGLISH, activity.getString(R.string.record_music_time_tips), duration / 1000);
            Toast toast = Toast.makeText(activity, strDuration, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached from the time bar and the controllers are released and nulled, so
        // later callbacks see null and skip their work.
        if(mBtnRecord != null){
            mBtnRecord.setOnRecordTouchListener(null);
        }
        if (mRecordPresenter != null) {
            mRecordPresenter.release();
            mRecordPresenter = null;
        }
        if (mMagicController != null) {
            mMagicController.release();
            mMagicController = null;
        }
        if (mBtnRecord != null) {
            mBtnRecord.setRecordListener(null);
        }
        // cancel() only starts the hide animation, which would outlive the window.
        if (mProcessDialog != null) {
            mProcessDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onMagicBoardShown() {
        // Skipped when isFragmentValid reports false; otherwise the controls fade out while the
        // magic board is open.
        if (!ActivityUtils.isFragmentValid(this)) {
            return;
        }
        updateContentVisiable(View.GONE);
    }

    @Override
    public void onMagicBoardHidden() {
        // Skipped when isFragmentValid reports false; otherwise the controls fade back in.
        if (!ActivityUtils.isFragmentValid(this)) {
            return;
        }
        updateContentVisiable(View.VISIBLE);
    }

    @Override
    public void onFaceDetected(boolean faceDetected) {
        if (!ActivityUtils.isFragmentValid(this)) {
            return;
        }
        // The guide may still be an unset field here, so it is inflated from the stub before use.
        inflateGuideIfNeed();
        if (faceDetected) {
            mGlGuide.hideFaceDetect();
        } else {
            mGlGuide.showFaceDetect();
        }
    }

    @Override
    public void onMagicSelected(MagicInfo magicInfo) {
        if(magicInfo == null || mIvMagic == null){
            return;
        }
        // Only a downloaded effect is applied, as its unzipped file prefixed with the FILE input
        // type; any other status clears the effect with null.
        if (magicInfo.status == MagicInfo.Status.DOWNLOADED) {
            String unzippedFile = MagicFiles.findUnzippedFile(magicInfo);
            if(mRecordPresenter != null) {
                mRecordPresenter.setEffect(Input.Type.FILE.value() + unzippedFile);
            }
        } else {
            if(mRecordPresenter != null) {
                mRecordPresenter.setEffect(null);
            }
        }
        // The empty choice restores the default magic icon and hides face detection; a real effect
        // logs its id, loads its image into the button and shows its tips after 2000 ms unless the
        // fragment is detached by then.
        if (magicInfo instanceof EmptyMagicInfo) {
            inflateGuideIfNeed();
            mGlGuide.hideFaceDetect();
            mIvMagic.setImageResource(R.drawable.video_record_magic);
        } else {
            logMagicClick(magicInfo.id);
            Glide.with(this).asBitmap().load(magicInfo.img).into(mIvMagic);
            String tips = magicInfo.getInteractTips();
            if (!TextUtils.isEmpty(tips)) {
                AppHolder.postDelayed(() -> {
                    if (isDetached()) {
                        return;
                    }
                    inflateGuideIfNeed();
                    if (mGlGuide != null) {
                        mGlGuide.showActionTips(tips);
                    }
                }, 2000);
            }
        }
    }

    /**
     * mGlGuide is normally found in initView; the stub is inflated only when that lookup gave
     * null.
     */
    private void inflateGuideIfNeed() {
        if (mGlGuide == null) {
            mGlGuide = (RecordGuideLayout) ((ViewStub) mRootView.findViewById(R.id.stub_record_guide)).inflate();
        }
    }

    @Override
    public void onMagicShowGuide(MagicInfo magicInfo) {
        if (!ActivityUtils.isContextValid(getContext())) {
            return;
        }
        // submit() loads without a view target; returning true from onResourceReady marks the
        // result as handled, and the bitmap goes to the guide animation instead.
        Glide.with(this).asBitmap().load(magicInfo.img).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                startMagicGuideAnim(resource);
                return true;
            }
        }).submit();
    }

    /**
     * Shrinks the magic button to zero over 200 ms, swaps in the bitmap when that ends, then grows
     * it back over 200 ms with an overshoot.
     */
    private void startMagicGuideAnim(final Bitmap bitmap) {
        AnimatorSet set1 = new AnimatorSet();
        set1.setDuration(200);
        set1.playTogether(ObjectAnimator.ofFloat(mIvMagic, "scaleX", 1, 0), ObjectAnimator.ofFloat(mIvMagic, "scaleY", 1, 0));
        set1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mIvMagic != null) {
                    mIvMagic.setImageBitmap(bitmap);
                }
            }
        });
        AnimatorSet set2 = new AnimatorSet();
        set2.setDuration(200);
        set2.playTogether(ObjectAnimator.ofFloat(mIvMagic, "scaleX", 0, 1), ObjectAnimator.ofFloat(mIvMagic, "scaleY", 0, 1));
        set2.setInterpolator(new OvershootInterpolator());
        AnimatorSet all = new AnimatorSet();
        all.playSequentially(set1, set2);
        all.start();
    }

    public void updateContentVisiable(int visiable) {
        updateViewWithAnim(mControllerLayout, visiable);
        // Tabs and the banner follow the controls only while nothing is recorded; once content
        // exists the tabs stay hidden.
        if(mUIChangeListener != null && mRecordPresenter != null && mRecordPresenter.getDuration() <= 0L) {
            if (visiable == View.VISIBLE) {
                mUIChangeListener.showTab();
                if (mShowBanner) {
                    mIvBanner.setVisibility(View.VISIBLE);
                }
            } else {
                mUIChangeListener.hideTab();
            }
        }
    }

    /**
     * Over 300 ms, alpha goes from 0 to 1 when fading in, or from 1 to 0 when fading out. The view
     * is made visible at the start so a fade-out can be seen, and gets its final visibility at the
     * end.
     */
    private void updateViewWithAnim(final View view, int visibility) {
        final boolean fadeIn = visibility == View.VISIBLE;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        animator.addUpdateListener(animation -> {
            float value = animation.getAnimatedFraction();
            float alpha = fadeIn ? value : 1f - value;
            view.setAlpha(alpha);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private boolean shouldShowMagicTipsGuide() {
        // True until clickMagicPanel stores the flag in RunTime.
        return !RunTime.getBoolean("magic_tips_showed", false);
    }

    private VideoRecordListener mVideoRecordListener = new VideoRecordListener() {
        @Override
        public void onRecordStart() {
            // Clears the max guard so each new recording can trigger reachMax once.
            isReachMax = false;
        }

        @Override
        public void onRecordStop(boolean saveLastPart) {
            // When the last clip is dropped, its marker is removed and an empty recording returns
            // the UI to its start state. When it is kept, state 1 and a JSON snapshot of clips,
            // gaps, filter, speed, topic and audio path are saved for restoreRecord. A pending
            // isCombine then starts combining.
            isResumeRecord = true;
            mBtnDeletePart.setVisibility(View.VISIBLE);
            if(!saveLastPart){//最后一个片段不保存（true点击保存）
                mBtnRecord.deleteGap();//手动删除
                if(mRecordPresenter != null && mRecordPresenter.getDuration() == 0){//片段已全部删除
                    reachZero();
                }
            }else{
                SharedPrefsUtils.putInt("pre_key_record_state", 1);
                if(mRecordVideoInfo == null){
                    mRecordVideoInfo = new RecordVideoInfo();
                }
                mRecordVideoInfo.topicTitle = mRecordInfo.effectPath;
                List<Long> gapList = mBtnRecord.getGapList();
                mRecordVideoInfo.gapList = gapList;
                List<VideoClip> videoClips = mRecordPresenter.getClips();
                mRecordVideoInfo.videoClips = videoClips;
                mRecordVideoInfo.filter = mFilterType.getIndex();
                mRecordVideoInfo.speed = mCurrentSpeed;
                mRecordVideoInfo.aacFilePath = mRecordPresenter.getAudioFilePath();
                SharedPrefsUtils.putString("pre_key_record_info", RecordVideoInfo.toJson(mRecordVideoInfo));
            }

            if(isCombine){
                isCombine = false;
                combineVideos();
            }
        }

        @Override
        public void reachMin() {
            // Enables the complete button fully; its click handler checks mReachMin.
            mReachMin = true;
            mBtnComplete.setAlpha(1);
        }

        @Override
        public void reachMax() {
            // Runs once per recording: it fills the time bar, marks isCombine so onRecordStop
            // combines automatically, and pauses.
            if(!isReachMax){
                mBtnRecord.setReachMaxTime();
                isCombine = true;
                handleRecordStopView();
                mRecordPresenter.pauseRecording();
                isReachMax = true;
                RecordBridge.getInstance().getLog().recordAction("enough_15s",logArgs(),mSessionLogInfo);
            }
        }


        @Override
        public void reachZero() {
            // Returns to the empty-state UI, clears the saved session state and mReachMin, and
            // shows tabs and the banner again.
            mBtnComplete.setAlpha(0.3f);
            mBtnDeletePart.setVisibility(View.GONE);
            mBtnComplete.setVisibility(View.GONE);
            mTvDuration.setText("00:00");
            mTvDuration.setVisibility(View.INVISIBLE);
            handleMusicView(true);
            SharedPrefsUtils.putInt("pre_key_record_state", 0);
            mReachMin = false;
            if (mUIChangeListener != null) {
                mUIChangeListener.showTab();
                if (mShowBanner) {
                    mIvBanner.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onCombineStop(String media) {
            // mState 1 opens the editor with the combined media, record info and any draft; mState
            // 2 saves the media as a draft; any other value does nothing.
            if (mState == 1) {
                dismissProcessDialog();
                mRecordInfo.draftName = "record";
                ActivityNavigator.startVideoEditWithDraft(mActivity, media, mRecordInfo, mDraftVideo, mSessionLogInfo, 1);
                RecordBridge.getInstance().getLog().recordAction("auto",logArgs(),mSessionLogInfo);
            } else if (mState == 2) {
                onSaveToDraft(media);
            }

        }

        @Override
        public void onCombineError(int error) {
            // Stays on the page with a failure toast when combining for the editor; in any other
            // state the activity exits.
            dismissProcessDialog();
            if (mState == 1) {
                Toast.makeText(mActivity, R.string
                        .lf_ugc_record_combine_failed, Toast.LENGTH_SHORT).show();
            } else {
                mActivity.exitActivity();
            }
        }

        @Override
        public void onRecordError(int errorCode) {
            // Restores the stopped UI and shows complete only when recorded time exists.
            handleRecordStopView();
            mBtnComplete.setVisibility(mBtnRecord.getCurrentTime() > 0 ? View.VISIBLE : View.GONE);
            if (errorCode == AUDIO_ERROR) {
                boolean audioStatus = PermissionHelper.isMicrophoneAvailable();
                ToastUtils.showLongToast(getContext().getApplicationContext(),audioStatus ? R.string.record_camera_not_support : R.string.record_no_audio_permission);
            }
        }

    };
}
