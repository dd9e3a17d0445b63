/*
 * Lets the user remove a span from a video and preview the result, repeating cuts on each new
 * output. A range seek bar over a horizontal strip of ten frame thumbnails selects the span as
 * cutStart and cutEnd in milliseconds. The seek bar listener, the strip scroll listener, the
 * playback position poller and the transcoder all read those two fields. Each successful transcode
 * appends its output to pathList and reloads it as the working video, the return button undoes the
 * newest cut, and confirm hands the current path back to the caller in the result intent. onCreate
 * must run initViews, loadVideoInfo, setupRangeSeekBar, setupVideoView and bindListeners in that
 * order, because each step uses views or values set by the one before.
 */
package com.ali.android.record.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ali.android.R;
import com.ali.android.record.bean.VideoCropInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.manager.DialogManager;
import com.ali.android.record.ui.adapter.VideoCropAdapter;
import com.ali.android.record.ui.widget.RangeSeekBar;
import com.ali.android.record.ui.widget.UploadProgressDialog;
import com.ali.android.record.utils.RecordFileUtil;
import com.ali.android.record.utils.VideoDurationReader;
import com.garbeto.media.facade.frame.FrameLoaderFactory;
import com.garbeto.media.facade.frame.IFrameCallback;
import com.garbeto.media.facade.frame.IFrameLoader;
import com.garbeto.media.facade.transcode.ITranscodeCallback;
import com.garbeto.media.facade.transcode.ITranscoder;
import com.garbeto.media.facade.transcode.TranscoderFactory;
import com.calbenor.base.util.BitmapUtils;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 裁剪视频
 */
public class VideoCutActivity extends FullScreenBaseFragmentActivity {

    private static final String TAG = "Video-Cut-Activity";
    private RecyclerView recyclerView;
    private RangeSeekBar rangeSeekBar;
    private VideoView videoView;
    private VideoDurationReader metadata;
    private LinearLayout seekBarLayout;
    private TextView timeText;
    private int videoWidth;
    private int videoHeight;
    private View backButton;
    private View confirmButton;
    private long videoDuration;
    private long cutStart;
    private long cutEnd;
    private String videoPath;
    private VideoCropAdapter thumbnailAdapter;
    private View cutButton;
    private IFrameLoader frameLoader;
    private ITranscoder transcoder;
    private Handler handler = new Handler();
    private UploadProgressDialog progressDialog;
    private String outputPath;
    private int touchSlop;
    private int lastScrollX;
    private boolean scrolling;
    /**
     * Milliseconds added to the seek bar's values to turn them into positions in the whole video.
     * It stays 0 while the strip rests at its start.
     */
    private long scrollOffset = 0;
    private View returnButton;
    private View playButton;
    /**
     * Set after a poll that lands inside the cut span. While it stays set, each later poll still
     * inside the span pushes its skip target 100 ms further per step.
     */
    private boolean seekPending = false;
    /**
     * When false, pauseVideo pauses even if the player is not yet playing, and playVideo seeks to
     * the first position after the span. The click handlers set it to true after a pause and to
     * false after a play.
     */
    private boolean surfaceReady;
    private int seekStep = 0;
    private int seekBarWidth;
    /**
     * Every file produced in this session. Index 0 is the video passed in, and the last entry is
     * the file being edited. Entries from index 1 on are deleted when they are dropped.
     */
    private List<String> pathList = new ArrayList<>();
    /**
     * Milliseconds of video per pixel of seek bar width. For example, a 60000 ms video on a 1000
     * px bar gives 60 ms per pixel.
     */
    private float msPerPixel;
    private String cutDuration;
    private String durationText;
    private String fromSource;
    private String startTimeText;
    private String endTimeText;


    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {


        }

        // Starts and then pauses at once so the surface shows a frame. surfaceReady is false
        // during the pause so it takes effect even if isPlaying is not yet true, and is set to
        // true afterwards so the next play does not seek again.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            playVideo();
            surfaceReady = false;
            pauseVideo(true);
            surfaceReady = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            pauseVideo(true);
            surfaceReady = true;

        }

    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With only the original path there is nothing to clean up. Otherwise the user must
            // confirm, because quitting deletes the cut outputs.
            if (v.getId() == R.id.id_iv_back) {
                if (pathList.size() == 1) {
                    finish();
                } else {
                    confirmQuit();
                }

            } else if (v.getId() == R.id.ugc_album_crop_confirm) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                // Keeps the original and the newest output, which goes back as localPath because
                // reloadVideo has set videoPath to it. Only the files in between are deleted.
                if (pathList.size() >= 3) {
                    // 不需要删除第一个和最后一个视频
                    for (int i = 1; i < pathList.size() - 1; i++) {
                        deleteVideoFile(pathList.get(i));
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("is_cutted", true);
                intent.putExtra("localPath", videoPath);
                intent.putExtra("delete", true);
                setResult(RESULT_OK, intent);
                finish();

                //数据统计
                long second = cutStart / 1000;
                long minute = second / 60;
                second = second % 60;
                // Formats minutes and seconds from milliseconds. For example, cutStart 75000 gives
                // 75 s, then 1 min 15 s, so "01:15".
                startTimeText = String.format("%1$02d:%2$02d", minute, second);

                second = cutEnd / 1000;
                minute = second / 60;
                second = second % 60;
                endTimeText = String.format("%1$02d:%2$02d", minute, second);
                // The return button is disabled only while pathList holds just the original, so no
                // span-related statistics are reported in that case.
                if (!returnButton.isEnabled()) {
                    durationText = null;
                    cutDuration = null;
                    startTimeText = null;
                    endTimeText = null;
                }
                RecordBridge.getInstance().getLog()
                        .recCutAction("confirm", fromSource, durationText, cutDuration, startTimeText, endTimeText);
            } else if (v.getId() == R.id.ugc_edit_cut) {
                // Rejects cuts that would leave less than 3 s. For example, a 10000 ms video with
                // an 8000 ms span leaves 2000 ms and shows the toast.
                if (videoDuration - (cutEnd - cutStart) < 3000) {
                    Toast.makeText(VideoCutActivity.this, R.string.ugc_cut_time_less_min, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                startTranscode();
                // startTranscode has already added outputPath if the transcoder started, so the
                // size check enables undo once any cut exists.
                if (pathList.size() > 1) {
                    returnButton.setAlpha(1.0f);
                    returnButton.setEnabled(true);
                }
                RecordBridge.getInstance().getLog()
                        .recCutAction("cut", fromSource, null, null, null, null);
            } else if (v.getId() == R.id.ugc_edit_return) {
                // Deletes the newest output file and reloads the entry before it. The button is
                // disabled again once only the original remains.
                int index = pathList.size() - 1;
                if (pathList.size() > 1) {
                    String removePath = pathList.get(index);
                    deleteVideoFile(removePath);
                    pathList.remove(index);
                }
                String loadPath = pathList.get(index - 1);
                reloadVideo(loadPath);

                if (pathList.size() == 1) {
                    returnButton.setAlpha(0.3f);
                    returnButton.setEnabled(false);
                }
                RecordBridge.getInstance().getLog()
                        .recCutAction("return", fromSource, null, null, null, null);
            } else if (v.getId() == R.id.ugc_cut_play_btn) {
                // After a pause, surfaceReady is true so playVideo resumes in place. Setting it to
                // false after a play makes the next pauseVideo pause unconditionally.
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        pauseVideo(false);
                        surfaceReady = true;
                    } else {
                        playVideo();
                        surfaceReady = false;
                    }
                }
            }
        }
    };
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes every touch on the video. Only lifting the finger acts: it pauses and shows
            // the play button.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                pauseVideo(false);
                surfaceReady = true;
                playButton.setVisibility(View.VISIBLE);
            }
            return true;
        }
    };
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Pauses playback while the strip is being dragged past the touch slop.
            if (newState != RecyclerView.SCROLL_STATE_IDLE && scrolling) {
                if (videoView != null && videoView.isPlaying()) {
                    pauseVideo(false);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int scrollX = getScrollPosition();
            // Moves smaller than the touch slop are ignored. lastScrollX is not updated, so small
            // moves add up until the total passes the slop.
            if (Math.abs(lastScrollX - scrollX) < touchSlop) {
                scrolling = false;
                return;
            }
            scrolling = true;

            // getScrollPosition returns minus 6 dp when the first thumbnail sits at its resting
            // left inset, so the range equals the seek bar values with no offset.
            if (scrollX == -ScreenUtils.dpToPx(6.0F)) {
                scrollOffset = 0;
                cutStart = rangeSeekBar.getSelectedMinValue();
                cutEnd = rangeSeekBar.getSelectedMaxValue();
            } else {
                if (videoView != null && videoView.isPlaying()) {
                    pauseVideo(false);
                }

                // Converts pixels scrolled past the resting position into milliseconds. For
                // example, at 60 ms/px, 100 px gives 6000 ms, so a 0–1500 selection becomes
                // 6000–7500, and the preview jumps to 6000.
                scrollOffset = (long) (msPerPixel * (scrollX + ScreenUtils.dpToPx(6.0F)));
                cutStart = rangeSeekBar.getSelectedMinValue() + scrollOffset;
                cutEnd = rangeSeekBar.getSelectedMaxValue() + scrollOffset;
                videoView.seekTo((int) cutStart);

            }

            lastScrollX = scrollX;
        }
    };
    private IFrameCallback frameCallback = new IFrameCallback() {
        @Override
        public void onFrame(Bitmap bitmap, long time, int index) {
            // Frames arrive through the loader's callback and the adapter is updated on the UI
            // thread. Invalid bitmaps and failed JPEG encodes are dropped, and the adapter
            // receives only the JPEG bytes.
            if (BitmapUtils.isBitmapInvalid(bitmap)) {
                return;
            }
            byte[] jpegData = BitmapUtils.toJpegBytes(bitmap);
            if (jpegData == null) {
                return;
            }
            final VideoCropInfo info = new VideoCropInfo();
            info.bytes = jpegData;
            runOnUiThread(() -> postFrame(info));
        }

        private void postFrame(VideoCropInfo info) {
            if (thumbnailAdapter != null) {
                thumbnailAdapter.addItem(info);
            }
        }

        @Override
        public void onFail() {

        }
    };
    /**
     * 转码回调
     */
    private ITranscodeCallback transcodeCallback = new ITranscodeCallback() {
        @Override
        public void onFinish() {
            // reloadVideo reads the new duration on the calling thread and moves its view work to
            // the UI thread itself.
            hideTranscodeProgress();
            reloadVideo(outputPath);

        }

        @Override
        public void onCancel() {
            hideTranscodeProgress();
            deleteVideoFile(outputPath);
            // Captures outputPath before posting, so a later cut that reassigns the field cannot
            // change which entry is removed. videoPath still points at the pre-cut video, so
            // playback resumes on it.
            final String cancelledPath = outputPath;
            runOnUiThread(() -> {
                pathList.remove(cancelledPath);
                if (pathList.size() == 1) {
                    returnButton.setAlpha(0.3f);
                    returnButton.setEnabled(false);
                }
                videoView.setVideoPath(videoPath);
                if (!videoView.isPlaying()) {
                    videoView.start();
                }
            });
        }

        /**
         * @param progress 转码进度
         */
        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.updateProgress(progress);
                    }
                }
            });
        }
    };
    protected DialogManager dialogManager;
    /**
     * Re-posted every 500 ms by playVideo and checkPlaybackPosition, and cancelled by pauseVideo
     * and onDestroy.
     */
    private Runnable positionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkPlaybackPosition();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video_cut);

        initViews();
        // Stops before the seek bar, player and listeners are set up when the file is missing or
        // has no usable duration.
        if (!loadVideoInfo()) {
            finish();
            return;
        }
        setupRangeSeekBar();
        setupVideoView();
        bindListeners();

    }

    private void initViews() {
        backButton = findViewById(R.id.id_iv_back);
        confirmButton = findViewById(R.id.ugc_album_crop_confirm);
        playButton = findViewById(R.id.ugc_cut_play_btn);
        videoView = findViewById(R.id.uVideoView);
        seekBarLayout = findViewById(R.id.id_seekBarLayout);
        timeText = findViewById(R.id.ugc_cut_time_text);
        recyclerView = findViewById(R.id.id_rv_id);
        cutButton = findViewById(R.id.ugc_edit_cut);
        returnButton = findViewById(R.id.ugc_edit_return);
        // Undo starts dimmed and disabled because pathList holds only the original.
        returnButton.setAlpha(0.3f);
        returnButton.setEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Each thumbnail gets a tenth of the screen width minus 12 dp, matching the ten frames
        // requested in setupRangeSeekBar.
        thumbnailAdapter = new VideoCropAdapter(this,
                (ScreenUtils.getDefaultWidth() - ScreenUtils.dpToPx(12.0F)) / 10);
        recyclerView.setAdapter(thumbnailAdapter);
        dialogManager = new DialogManager(this);
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        cutButton.setOnClickListener(clickListener);
        returnButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        videoView.setOnTouchListener(touchListener);
        // The size is known only once the player is prepared, and startTranscode passes it as the
        // transcoder's maximum size.
        videoView.setOnPreparedListener(mediaPlayer -> storeVideoSize(mediaPlayer));
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void storeVideoSize(MediaPlayer mediaPlayer) {
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
    }


    /**
     * @return true表示正确加载了视频文件，否则返回false
     */
    private boolean loadVideoInfo() {
        fromSource = getIntent().getStringExtra("key_param_video_from");
        videoPath = getIntent().getStringExtra("key_param_video_path");
        // Added before the existence check, so index 0 is always the input path, even on failure.
        pathList.add(videoPath);
        if (!FileUtil.exists(videoPath)) {
            DebugLog.error(TAG, "Video doesn't exist:" + videoPath);
            Toast.makeText(this, R.string.lf_ugc_album_file_not_exist, Toast.LENGTH_LONG).show();
            return false;
        }
        metadata = new VideoDurationReader(videoPath);
        videoDuration = metadata.getDuration();
        if (videoDuration <= 0) {
            DebugLog.error(TAG, "Video duration invalid:" + videoDuration + ", path:" + videoPath);
            return false;
        }
        // Whole seconds for statistics. For example, 65432 ms gives "65".
        durationText = String.valueOf(videoDuration / 1000L);
        seekBarWidth = ScreenUtils.getDefaultWidth() - ScreenUtils.dpToPx(12.0F);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        return true;
    }

    /**
     * Also runs from reloadVideo after each cut or undo, so it rebuilds the bar, restarts frame
     * loading for the current path and resets the range to 0–1500 ms.
     */
    private void setupRangeSeekBar() {

        long maxDuration;
        maxDuration = videoDuration;
        int size = seekBarWidth;
        rangeSeekBar = new RangeSeekBar(this, 0L,
                maxDuration, 48);

        rangeSeekBar.setSelectedMinValue(0L);
        rangeSeekBar.setSelectedMaxValue(1500L);
        rangeSeekBar.setMode(RangeSeekBar.Mode.CUT);
        // The selected span cannot shrink below 1000 ms. The preset selection of 1500 ms satisfies
        // this.
        rangeSeekBar.setMinCutTime(1000);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeChangeListener);

        seekBarLayout.addView(rangeSeekBar);

        // Uses the full duration over the bar width, so scrolling the strip by the bar's width
        // moves the span by the whole video length.
        msPerPixel = ((float) videoDuration) * 1.0f / ((float) size) * 1.0f;
        frameLoader = FrameLoaderFactory.create(videoPath);
        frameLoader.setCount(10);
        frameLoader.setImageSize(ScreenUtils.dpToPx(39.0F), ScreenUtils.dpToPx(48.0F));
        frameLoader.setFrameCallback(frameCallback);
        frameLoader.start();
        // Kept equal to the seek bar's preset selection so the duration text and preview match it
        // before any drag.
        cutStart = 0;
        cutEnd = 1500;
        updateCutDurationText();
    }

    private void setupVideoView() {
        videoView.setVideoPath(videoPath);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Shows the play button again when playback reaches the end.
                pauseVideo(true);
            }
        });
        videoView.getHolder().addCallback(surfaceCallback);
    }

    /**
     * 询问是否退出裁剪
     */
    private void confirmQuit() {
        dialogManager.showQuitConfirm(getString(R.string.ugc_dialog_title_quit_cut), true, new DialogManager.OnDialogClickExtListener() {
            @Override
            public void onConfirm() {
                // Starts at index 1 so the caller's original video is never deleted.
                for (int i = 1; i < pathList.size(); i++) {
                    deleteVideoFile(pathList.get(i));
                }
                finish();
            }

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning false leaves key events for the dialog's default handling.
                return false;
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onShow(DialogInterface dialog) {

            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
    }

    private void showProgress(String title) {
        // Created lazily and reused for later cuts, with only the title updated.
        if (progressDialog == null) {
            progressDialog = new UploadProgressDialog(this);
        }
        progressDialog.show();
        progressDialog.updateTitle(title);
    }

    private void hideProgressDialog() {
        // Runs on the UI thread because it is reached from transcoder callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }
        });
    }

    private void hideTranscodeProgress() {
        hideProgressDialog();
    }

    /**
     * 删除指定路径的视频文件
     *
     * @param deletePath 视频文件路径
     */
    private void deleteVideoFile(String deletePath) {
        // Null or empty paths are ignored, and the result of delete is not checked.
        if (TextUtils.isEmpty(deletePath)) {
            return;
        }
        File file = new File(deletePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 裁剪失败
     *
     * @param errorCode 转码错误码
     */
    private void showCropError(int errorCode) {
        // Maps each known start error code from the transcoder to its message. Any other code
        // shows nothing, and every case closes the progress dialog.
        switch (errorCode) {
            case 10001:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_path, Toast.LENGTH_LONG).show();
                break;
            case 10002:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_time, Toast.LENGTH_LONG).show();
                break;
            case 10003:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_size, Toast.LENGTH_LONG).show();
                break;
            case 10004:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_no_track, Toast.LENGTH_LONG).show();
                break;
            case 10005:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_decoder, Toast.LENGTH_LONG).show();
                break;
            case 10006:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_encoder, Toast.LENGTH_LONG).show();
                break;
            case 10007:
                Toast.makeText(this, R.string.lf_ugc_album_crop_error_muxer, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        // 裁剪失败关闭裁剪进度框
        hideTranscodeProgress();
    }

    private void startTranscode() {
        showProgress(getString(R.string.ugc_edit_process));
        try {
            // Playback is stopped before transcoding starts, and any exception from the player is
            // only logged so the transcode still proceeds.
            pauseVideo(false);
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            Log.e("VideoCrop", Log.getStackTraceString(e));
        }
        File outputFile = RecordFileUtil.createVideoFile(this);
        outputPath = outputFile.getAbsolutePath();
        transcoder = TranscoderFactory.create(this);
        transcoder.setMaxSize(videoWidth, videoHeight);
        transcoder.setPath(videoPath, outputPath);
        // Times are scaled by 1000 from the milliseconds kept here. For example, 1500 becomes
        // 1500000.
        transcoder.setTime(cutStart * 1000, cutEnd * 1000, false);
        transcoder.setMaxBitrate(2000);
        transcoder.setTranscodeCallback(transcodeCallback);
        int ret = transcoder.start();
        // 10000 表示转码已成功启动
        if (ret == 10000) {
            pathList.add(outputPath);
        } else {
            showCropError(ret);
        }
    }

    /**
     * 暂停播放
     */
    private void pauseVideo(boolean isAutoPause) {
        // Removing the pending check stops the polling that skips over the cut span.
        handler.removeCallbacks(positionCheckRunnable);
        playButton.setVisibility(View.VISIBLE);
        if (videoView != null && (videoView.isPlaying() || !surfaceReady)) {
            videoView.pause();
        }
    }

    private void checkPlaybackPosition() {
        long currentPosition = videoView.getCurrentPosition();
        // Before the span, or after it but before the end, keeps polling every 500 ms.
        if (((currentPosition >= 0) && (currentPosition < cutStart)) ||
                ((currentPosition >= cutEnd) && (currentPosition < videoDuration))) {
            handler.postDelayed(positionCheckRunnable, 500);
        }

        if (currentPosition >= videoDuration) {
            pauseVideo(true);
        }

        if (currentPosition > cutStart && currentPosition < cutEnd) {
            if (seekPending) {
                seekStep++;
            }
            // Rounds cutEnd to the nearest second and moves up one second if that falls short. For
            // example, 1500 becomes 2000 and 2300 becomes 3000. On the third consecutive poll
            // inside the span, 200 ms more is added.
            int seekEnd = Math.round(cutEnd / 1000.0f) * 1000;
            if (seekEnd < cutEnd) {
                seekEnd += 1000;

            }

            if (seekPending) {
                seekEnd += seekStep * 100;
            }

            // When the span reaches the video end, or the target is past it, there is nothing to
            // skip to, so playback stops.
            if ((cutEnd != videoDuration) && (seekEnd < videoDuration)) {
                videoView.seekTo(seekEnd);
                handler.postDelayed(positionCheckRunnable, 500);
            } else {
                pauseVideo(true);
            }

            seekPending = true;
        } else {
            // Leaving the span resets the growing skip distance for the next pass.
            seekPending = false;
            seekStep = 0;
        }
    }

    /**
     * @param path 视频路径
     */
    private void reloadVideo(String path) {
        videoPath = path;
        if (metadata != null) {
            metadata.release();
            metadata = null;
        }
        // The old reader is released first. The new duration replaces the old one before
        // setupRangeSeekBar recomputes msPerPixel from it.
        metadata = new VideoDurationReader(videoPath);
        videoDuration = metadata.getDuration();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoView.setVideoPath(videoPath);
                // A new adapter discards the thumbnails of the previous file before frames for the
                // new one arrive.
                recyclerView.setAdapter(null);
                thumbnailAdapter = null;
                thumbnailAdapter = new VideoCropAdapter(VideoCutActivity.this,
                        (ScreenUtils.getDefaultWidth() - ScreenUtils.dpToPx(12.0F)) / 10);
                recyclerView.setAdapter(thumbnailAdapter);
                seekBarLayout.removeView(rangeSeekBar);
                rangeSeekBar = null;
                setupRangeSeekBar();
            }
        });
    }

    private void playVideo() {
        videoView.start();
        playButton.setVisibility(View.INVISIBLE);
        // When surfaceReady is false, playback jumps to the rounded-up end of the span if the span
        // starts at 0, and to 0 otherwise. For example, a 0–1500 span starts at 2000.
        if (!surfaceReady) {

            int seekEnd = 0;
            if (cutStart == 0) {
                seekEnd = Math.round(cutEnd / 1000.0f) * 1000;
                if (seekEnd < cutEnd) {
                    seekEnd += 1000;
                }
            }
            videoView.seekTo(seekEnd);
        }
        // Removes any pending check first so only one polling chain runs.
        handler.removeCallbacks(positionCheckRunnable);
        handler.postDelayed(positionCheckRunnable, 500);
    }

    private final RangeSeekBar.OnRangeSeekBarChangeListener rangeChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
            // The bar reports values relative to the visible strip, so scrollOffset is added to
            // get absolute positions.
            cutStart = minValue + scrollOffset;
            cutEnd = maxValue + scrollOffset;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    pauseVideo(false);
                    break;
                case MotionEvent.ACTION_UP:
                    // On release, the preview is placed just after the span when it starts at 0,
                    // and at the start of the video otherwise.
                    if (cutStart == 0) {
                        videoView.seekTo((int) cutEnd);
                    } else {
                        videoView.seekTo(0);
                    }
                    playButton.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // While dragging, the preview follows whichever thumb is pressed.
                    if (pressedThumb == RangeSeekBar.Thumb.MIN) {
                        videoView.seekTo((int) cutStart);
                    } else {
                        videoView.seekTo((int) cutEnd);
                    }
                    break;
                default:
                    break;
            }
            updateCutDurationText();
        }
    };

    private void updateCutDurationText() {
        // Shows the length left after removing the span. For example, a 10000 ms video with 0–1500
        // selected shows "8.5s". Locale.ENGLISH keeps a dot as the decimal mark.
        double second = (double) (videoDuration - (cutEnd - cutStart)) / 1000;
        String text = String.format(Locale.ENGLISH, "%.1f", second) + "s";
        timeText.setText(text);
        cutDuration = String.valueOf(second);
    }

    private int getScrollPosition() {
        LinearLayoutManager manager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        int position = manager.findFirstVisibleItemPosition();
        View firstVisibleView = manager.findViewByPosition(position);
        if (firstVisibleView == null) {
            return lastScrollX;
        }
        // Assumes equal item widths. For example, item 2 of 100 px width with left at -30 gives
        // 230. If no view is found, lastScrollX is returned, which reads as no movement.
        return position * firstVisibleView.getWidth() - firstVisibleView.getLeft();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecordBridge.getInstance().getLog().recEditCutPageShow();
        if (videoView != null) {
            // Positions the paused player so a frame is shown: just past the span end when the
            // span starts at 0, otherwise 1 ms in.
            if (cutStart == 0) {
                videoView.seekTo((int) cutEnd + 1);
            } else {
                videoView.seekTo(1);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RecordBridge.getInstance().getLog().recEditCutPageHide();
        if (videoView != null && videoView.isPlaying()) {
            pauseVideo(false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the callbacks before stopping the player so surfaceDestroyed and completion do
        // not call back into this activity.
        if (videoView != null) {
            videoView.setOnCompletionListener(null);
            videoView.getHolder().removeCallback(surfaceCallback);
            videoView.stopPlayback();
        }
        if (metadata != null) {
            metadata.release();
        }
        if (transcoder != null) {
            transcoder.stop();
        }
        if (frameLoader != null) {
            frameLoader.cancel();
        }
        recyclerView.removeOnScrollListener(scrollListener);
        // Passing null removes all pending runnables, including the position check, so nothing
        // runs after destruction.
        handler.removeCallbacksAndMessages(null);
    }
}
