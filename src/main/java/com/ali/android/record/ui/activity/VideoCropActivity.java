/*
 * Lets the user choose a window of a local video and transcodes that window into a new file, which
 * is then handed to the video editor. onCreate reads the intent, builds a horizontal thumbnail
 * strip filled by an IFrameLoader, places a RangeSeekBar over it and starts a looping VideoView
 * preview. The chosen window lives in startTime and endTime: the seek bar supplies times within
 * the visible strip, and scrolling the strip adds scrollOffsetTime to both. Preview playback, the
 * moving position marker and a once-a-second tick all restart from startTime. Confirming stops the
 * preview, runs an ITranscoder over the window, opens the editor when it finishes, and closes this
 * screen when the editor returns result code 7 or 9.
 */
package com.ali.android.record.ui.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ali.android.R;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.VideoCropInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.ui.adapter.VideoCropAdapter;
import com.ali.android.record.ui.widget.FirstLastSpacingDecoration;
import com.ali.android.record.ui.widget.RangeSeekBar;
import com.ali.android.record.ui.widget.UploadProgressDialog;
import com.ali.android.record.utils.ActivityNavigator;
import com.ali.android.record.utils.RecordFileUtil;
import com.ali.android.record.utils.VideoDurationReader;
import com.ali.android.record.utils.VideoSizeUtil;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.frame.FrameLoaderFactory;
import com.garbeto.media.facade.frame.IFrameCallback;
import com.garbeto.media.facade.frame.IFrameLoader;
import com.garbeto.media.facade.transcode.ITranscodeCallback;
import com.garbeto.media.facade.transcode.ITranscoder;
import com.garbeto.media.facade.transcode.TranscoderFactory;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.util.BitmapUtils;
import com.calbenor.base.util.ScreenUtils;

import java.io.File;
import java.util.Locale;

public class VideoCropActivity extends FullScreenBaseFragmentActivity {
    private static final String TAG = VideoCropActivity.class.getSimpleName();
    /**
     * Number of thumbnails that fill the visible strip; the strip shows at most 15 seconds, so a
     * longer video gets proportionally more thumbnails.
     */
    private static final int MAX_SEEK_FRAME_COUNT = 10;

    private View backButton;
    private View confirmButton;
    private TextView timeText;
    private RecyclerView frameRecyclerView;
    private LinearLayout seekBarLayout;
    private Handler handler = new Handler();

    private VideoView videoView;
    private ImageView positionIcon;

    private ValueAnimator progressAnimator;
    private Context context;

    /**
     * Milliseconds the thumbnail strip has been scrolled past its start; it is added to the seek
     * bar's values to get absolute video times.
     */
    private long scrollOffsetTime;
    /**
     * Scroll offset at the last scroll that moved at least touchSlop pixels; smaller moves leave
     * it unchanged, so they add up until they pass the slop.
     */
    private int lastScrollX;
    private int touchSlop;

    /**
     * Width in pixels of the left frame-handle drawable; used as the strip's start margin and
     * subtracted twice from the usable width.
     */
    private int frameLeftPadding;



    private IFrameLoader frameLoader;
    private ITranscoder transcoder;

    private RecordInfo recordInfo;
    private VideoDurationReader mediaInfoReader;

    /**
     * Absolute window bounds in milliseconds, used for preview looping, the marker animation and
     * the transcode range.
     */
    private long startTime;
    private long endTime;
    /**
     * Length of the source in milliseconds as read by VideoDurationReader; originalDuration keeps
     * the same value for the crop log.
     */
    private long duration;
    private long originalDuration;
    /**
     * Screen width minus 32dp of side spacing and both frame handles; this is the pixel width that
     * represents the visible 15-second (or shorter) span.
     */
    private int usableWidth;

    private String localPath, outputPath;
    /**
     * Holds the wall-clock start time in milliseconds while transcoding, then is overwritten with
     * the elapsed whole seconds in onFinish.
     */
    private long transcodeStartTime;

    private BaseLogInfo logInfo;
    private VideoCropAdapter thumbnailAdapter;
    private UploadProgressDialog loadingDialog;

    /**
     * When true, a completed seek does not restart playback, so dragging or scrolling only
     * previews a frame.
     */
    private boolean isUserScrolling;
    /**
     * True once a scroll has moved at least touchSlop; a later drag start then pauses the preview.
     */
    private boolean isScrollSeeking;
    private FirstLastSpacingDecoration frameSpacingDecoration;
    private MusicInfo musicInfo;
    private RangeSeekBar rangeSeekBar;
    /**
     * Milliseconds of video per pixel of total strip width (duration / width), used to turn a
     * scroll offset in pixels into scrollOffsetTime.
     */
    private float pixelsPerFrameScale;
    /**
     * Pixels per millisecond across the visible strip, used to place the position marker; for
     * example 1000 px over 15000 ms gives about 0.067.
     */
    private float pixelsPerMs;

    private IFrameCallback frameCallback = new IFrameCallback() {

        @Override
        public void onFrame(Bitmap bitmap, long time, int index) {
            // Frames that fail the validity check are dropped, so the strip may end up with fewer
            // thumbnails than requested.
            if(BitmapUtils.isBitmapInvalid(bitmap)) {
                return;
            }

            // Each thumbnail is stored as JPEG bytes rather than the Bitmap itself; a failed
            // encode skips the frame.
            byte[] bytes = BitmapUtils.toJpegBytes(bitmap);
            if (bytes == null) {
                return;
            }
            final VideoCropInfo info = new VideoCropInfo();
            info.bytes = bytes;
            // 加入Adapter中
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addFrame(info);
                }
            });

        }

        @Override
        public void onFail() {

        }

        private void addFrame(VideoCropInfo info){
            // 加入Adapter中
            if (thumbnailAdapter != null) {
                thumbnailAdapter.addItem(info);
            }
        }
    };


    private ITranscodeCallback transcodeCallback = new ITranscodeCallback() {

        @Override
        public void onFinish() {
            // Turns the stored start timestamp into elapsed time, then into whole seconds by
            // integer division; a 2500 ms transcode records 2.
            transcodeStartTime = System.currentTimeMillis() - transcodeStartTime;
            transcodeStartTime = transcodeStartTime / 1000;

            recordInfo.shareText = String.valueOf(transcodeStartTime);

            finishLoading();

            File inputFile = new File(localPath);
            File outputFile = new File(outputPath);

            // Records the source duration and the cropped length in whole seconds, and both file
            // sizes in megabytes rounded up: 5,000,000 bytes gives 5000000/1024 = 4882, plus 1 is
            // 4883, 4883/1024 = 4, plus 1 is 5.
            recordInfo.longitude = String.valueOf(originalDuration / 1000);
            recordInfo.cityName = String.valueOf((endTime - startTime) / 1000);
            recordInfo.shareUrl = String.valueOf((inputFile.length() / 1024 + 1) / 1024 + 1);
            recordInfo.shareTitle = String.valueOf((outputFile.length() / 1024 + 1) / 1024 + 1);
            // Opens the editor with request code 1, which onActivityResult checks.
            openEditor(outputPath, true);
            RecordBridge.getInstance().getLog().recLocalCropStatusBegin(recordInfo.longitude, recordInfo.cityName,
                    recordInfo.shareUrl, recordInfo.shareTitle);
        }

        @Override
        public void onCancel() {
            // On cancel the partial output file is removed and the preview resumes.
            finishLoading();
            deleteOutputFile();

            if (!videoView.isPlaying()) {
                videoView.start();
            }
        }

        @Override
        public void onProgress(final int progress) {
            // Progress updates are posted to the UI thread before they touch the dialog.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.updateProgress(progress);
                    }
                }
            });
        }
    };

    private final RangeSeekBar.OnRangeSeekBarChangeListener rangeChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue,
                                                long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
            // The seek bar reports times within the visible strip, so the scroll offset is added
            // to get absolute times; with the strip scrolled 3000 ms and thumbs at 2000 and 12000,
            // the window becomes 5000 to 15000.
            startTime = minValue + scrollOffsetTime;
            endTime = maxValue + scrollOffsetTime;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    isUserScrolling = false;
                    // Touching a thumb stops the preview and hides the position marker.
                    pausePlayback();
                    break;

                case MotionEvent.ACTION_UP:
                    isUserScrolling = false;
                    // On release, seeking to the new start with isUserScrolling false makes the
                    // seek-complete listener call startPlayback, so the loop restarts from the new
                    // window.
                    videoView.seekTo((int) startTime);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // While dragging, isUserScrolling stays true so each seek only shows the frame
                    // under the moving thumb instead of restarting playback.
                    isUserScrolling = true;
                    videoView.seekTo((int) (pressedThumb == RangeSeekBar.Thumb.MIN ? startTime
                            : endTime));
                    break;
            }
            updateDurationText();
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any state other than idle counts as user scrolling; playback is paused only if the
            // previous scroll step had already passed the touch slop.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isUserScrolling = false;
            } else {
                isUserScrolling = true;

                if (isScrollSeeking && videoView != null && videoView.isPlaying()) {
                    pausePlayback();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            isUserScrolling = false;
            int scrolled = getFrameScrollOffset();
            // Scroll steps smaller than the system touch slop are ignored, and lastScrollX is not
            // updated, so small steps add up until they exceed the slop.
            if (Math.abs(lastScrollX - scrolled) < touchSlop) {
                isScrollSeeking = false;
                return;
            }
            isScrollSeeking = true;

            // The strip's first item starts after a 16dp decoration, so an offset of -16dp means
            // the strip is at its start and no time offset applies.
            if(scrolled == -ScreenUtils.dpToPx(16.0F)){
                scrollOffsetTime = 0;
            } else {
                // pausePlayback resets isUserScrolling, so the flag must be set to true after the
                // pause; otherwise the seek below would restart playback.
                if (null != videoView && videoView.isPlaying()) {
                    pausePlayback();
                }
                isUserScrolling = true;
                // The offset in pixels is measured from the -16dp rest position and converted to
                // time; with 16dp = 48px, scrolled = 152 and 15 ms per pixel, (48 + 152) * 15
                // gives 3000 ms.
                scrollOffsetTime = (long)(pixelsPerFrameScale * (ScreenUtils.dpToPx(16.0F) + scrolled));
                startTime = rangeSeekBar.getSelectedMinValue() + scrollOffsetTime;
                endTime = rangeSeekBar.getSelectedMaxValue() + scrollOffsetTime;
                // Seeks to the new start while isUserScrolling is true, so the preview shows that
                // frame without playing.
                videoView.seekTo((int) startTime);
            }

            lastScrollX = scrolled;
        }
    };

    /**
     * Reposts itself every second until removed; startPlayback removes any pending copy first, so
     * only one chain runs at a time.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            onPlaybackTick();
            handler.postDelayed(progressRunnable, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag is set before super.onCreate and the content view so it applies
        // for the whole preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lf_activity_video_edit);
        context = this;
        MetaDataBuilder.getInstance().putParent("key_desc_parent_transcode", "local-trans");
        // The left handle bitmap is decoded only to learn its width, which readIntentData and
        // initViews need, so this must run first.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_frame_left);
        frameLeftPadding = bitmap.getWidth();

        // Any failure during setup, for example a missing localPath extra making new File(null)
        // throw, only shows the file-not-found message.
        try {
            readIntentData();

            initViews();
            bindClickListeners();

            setupTimeline();
            setupVideoView();

        } catch (Throwable throwable) {
            Toast.makeText(VideoCropActivity.this, R.string.lf_ugc_album_file_not_exist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecordBridge.getInstance().getLog().recLocalCropPageShow();
        if (videoView != null) {
            // Starting and then seeking to startTime triggers the seek-complete listener, which
            // calls startPlayback to restart the marker and tick.
            videoView.start();
            videoView.seekTo((int) startTime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RecordBridge.getInstance().getLog().recLocalCropPageHide();
        if (videoView != null && videoView.isPlaying()) {
            pausePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the marker animation, player, duration reader, any running transcode and frame
        // loading, then clears every pending handler callback so no tick runs after destruction.
        super.onDestroy();
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (mediaInfoReader != null) {
            mediaInfoReader.release();
        }
        if (transcoder != null) {
            transcoder.stop();
        }
        if (frameRecyclerView != null) {
            frameRecyclerView.removeOnScrollListener(scrollListener);
        }
        if (frameLoader != null) {
            frameLoader.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one openEditor uses; result codes 7 and 9 both end this screen
        // with RESULT_OK, and any other result leaves it open.
        if (requestCode == 1) {
            if (resultCode == 7) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (resultCode == 9) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void readIntentData() {

        recordInfo = new RecordInfo();
        // Intent extras are copied into a fresh RecordInfo that is later passed on to the editor.
        recordInfo.effectPath = getIntent().getStringExtra("topic_title");
        recordInfo.extraJson = getIntent().getStringExtra("music_from");

        localPath = getIntent().getStringExtra("localPath");

        musicInfo = getIntent().getParcelableExtra("music_info");

        if (musicInfo != null) {
            recordInfo.stickerPath = musicInfo.title;
            recordInfo.cropIndex = musicInfo.id;
            recordInfo.musicPath = musicInfo.path;
            recordInfo.stickerName = musicInfo.thumbnail;
            recordInfo.musicDuration = musicInfo.duration;
            // reversed is set true only when the music entry has a non-empty path.
            recordInfo.reversed = !TextUtils.isEmpty(recordInfo.musicPath);
        }

        logInfo = getIntent().getParcelableExtra("log_info");
        // finish() does not return from this method, so the width and slop below are still
        // computed even when the file is missing or too short.
        if (!new File(localPath).exists()) {
            Toast.makeText(VideoCropActivity.this, R.string.lf_ugc_album_file_not_exist, Toast.LENGTH_LONG).show();
            finish();
        } else {
            mediaInfoReader = new VideoDurationReader(localPath);
            duration = mediaInfoReader.getDuration();
            originalDuration = duration;
            // Sources under 3000 ms are rejected; 3000 ms is also the seek bar's minimum cut
            // length.
            if (duration < 3000) {
                Toast.makeText(VideoCropActivity.this, R.string.ugc_album_select_too_short_tips, Toast.LENGTH_LONG).show();
                finish();
            }
        }

        usableWidth = ScreenUtils.getDefaultWidth() - ScreenUtils.dpToPx(32.0F) - frameLeftPadding * 2;
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
    }

    private void initViews() {
        seekBarLayout = (LinearLayout) findViewById(R.id.id_seekBarLayout);
        backButton = findViewById(R.id.id_iv_back);
        confirmButton = findViewById(R.id.ugc_album_crop_confirm);
        videoView = (VideoView) findViewById(R.id.uVideoView);
        positionIcon = (ImageView) findViewById(R.id.positionIcon);
        frameRecyclerView = (RecyclerView) findViewById(R.id.id_rv_id);
        frameRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false));
        // Each thumbnail is one tenth of the usable width, so exactly MAX_SEEK_FRAME_COUNT
        // thumbnails fill the visible strip.
        thumbnailAdapter = new VideoCropAdapter(this, (ScreenUtils.getDefaultWidth() - ScreenUtils.dpToPx(32.0F) - frameLeftPadding * 2) / MAX_SEEK_FRAME_COUNT);
        frameRecyclerView.setAdapter(thumbnailAdapter);
        frameRecyclerView.addOnScrollListener(scrollListener);

        updateFrameMargin();
        timeText = (TextView) findViewById(R.id.ugc_crop_time_text);
    }

    /**
     * Shifts the strip right by the handle width so thumbnails line up inside the left handle; the
     * start margin is used from API 17 onward, the left margin before that.
     */
    public void updateFrameMargin() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameRecyclerView
                .getLayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            layoutParams.setMarginStart(frameLeftPadding);
        }else{
            layoutParams.leftMargin = frameLeftPadding;
        }
        frameRecyclerView.setLayoutParams(layoutParams);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview is paused before startCrop, which then stops the player completely.
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                startCrop();
                RecordBridge.getInstance().getLog().localAlbumCrop();
            }
        });
    }

    private void setupTimeline() {
        int width = 0, frameNum = 0;
        boolean isLongVideo = false;
        // Videos of 15 s or less show 10 thumbnails across the usable width; longer ones scale the
        // count, for example 45000 ms gives 45000/15000 * 10 = 30 thumbnails over (usableWidth /
        // 10) * 30 pixels.
        if (duration <= 15000L) {
            isLongVideo = false;
            frameNum = MAX_SEEK_FRAME_COUNT;
            width = usableWidth;
        } else {
            isLongVideo = true;
            // the visible strip covers 15 s, longer videos get proportionally more frames
            float seekScale = duration * 1.0f / 15000.0f;
            float value = seekScale * MAX_SEEK_FRAME_COUNT;
            frameNum = (int) value;
            width = (usableWidth / MAX_SEEK_FRAME_COUNT) * frameNum;
        }

        // A previous decoration is removed and the adapter cleared so that a repeated call does
        // not stack spacing or keep old thumbnails.
        if(frameSpacingDecoration != null){
            frameRecyclerView.removeItemDecoration(frameSpacingDecoration);
        }
        frameSpacingDecoration = new FirstLastSpacingDecoration(ScreenUtils.dpToPx(16.0F), frameNum);

        thumbnailAdapter.clear();
        frameRecyclerView.addItemDecoration(frameSpacingDecoration);

        // For long videos the seek bar always spans 0 to 15000 ms and the rest is reached by
        // scrolling; short videos span their full duration with no scrolling offset.
        if (isLongVideo) {
            rangeSeekBar = new RangeSeekBar(this, 0L, 15000L, 48);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(15000L);
        } else {
            rangeSeekBar = new RangeSeekBar(this, 0L, duration, 48);
            rangeSeekBar.setSelectedMinValue(0L);
            rangeSeekBar.setSelectedMaxValue(duration);
        }

        // The seek bar enforces a window of at least 3000 ms and reports values while a thumb is
        // dragged, which the MOVE preview depends on.
        rangeSeekBar.setMinCutTime(3000);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeChangeListener);

        seekBarLayout.removeAllViews();
        seekBarLayout.addView(rangeSeekBar);

        // Milliseconds per pixel of the whole strip; for 45000 ms over 3000 px this is 15.
        pixelsPerFrameScale = duration * 1.0f / width * 1.0f;

        // Thumbnails arrive asynchronously through frameCallback, one per requested frame, at 39dp
        // by 48dp.
        frameLoader = FrameLoaderFactory.create(localPath);
        frameLoader.setCount(frameNum);
        frameLoader.setImageSize(ScreenUtils.dpToPx(39.0F), ScreenUtils.dpToPx(48.0F));
        frameLoader.setFrameCallback(frameCallback);
        frameLoader.start();

        startTime = 0;
        // The initial window covers the whole visible strip, so pixelsPerMs maps exactly
        // usableWidth pixels onto it.
        endTime = isLongVideo ? 15000L : duration;
        pixelsPerMs = usableWidth * 1.0f / (endTime - startTime);
        updateDurationText();
    }

    private void updateDurationText() {
        long durationMs = endTime - startTime;
        // Formats the window length in seconds with one decimal and the English locale so the
        // separator is always a dot; 12345 ms shows as "12.3s".
        String durationStr = String.format(Locale.ENGLISH, "%.1f", durationMs / 1000.0) + "s";
        timeText.setText(durationStr);
    }

    private void setupVideoView() {
        videoView.setVideoPath(localPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Every completed seek restarts playback unless the user is dragging or scrolling,
                // so most seeks in this class also restart the preview loop.
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        if (!isUserScrolling) {
                            startPlayback();
                        }
                    }
                });
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // If the file ends before the tick sees endTime, playback wraps back to the window
                // start.
                videoView.seekTo((int) startTime);
                videoView.start();
            }
        });

        startPlayback();
    }

    private int getFrameScrollOffset() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) frameRecyclerView
                .getLayoutManager();
        // Derives the horizontal scroll offset from the first visible child, which assumes every
        // thumbnail has that child's width; with 50px items and child 3 at left -20, this gives 3
        // * 50 + 20 = 170.
        int position = linearLayoutManager.findFirstVisibleItemPosition();
        View firstVisibleChildView = linearLayoutManager.findViewByPosition(position);
        if(null != firstVisibleChildView){
            int itemWidth = firstVisibleChildView.getWidth();
            int itemPosition = position;
            return (itemPosition) * itemWidth - firstVisibleChildView.getLeft();
        }

        // Returns 0 when no child is laid out yet, such as before any thumbnail arrives.
        return 0;
    }

    private void startProgressAnimation() {
        Log.d(TAG,"--anim--onProgressUpdate---->>>>>>>"+videoView.getCurrentPosition());
        if (positionIcon.getVisibility() == View.GONE) {
            positionIcon.setVisibility(View.VISIBLE);
        }
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) positionIcon
                .getLayoutParams();
        // Moves the marker linearly from the window start to its end in real time; with 16dp =
        // 48px, a 30px handle, seek-bar start 3000 ms and 0.067 px/ms it starts at 48 + 30 + 200 =
        // 278px.
        progressAnimator = ValueAnimator.ofInt(
                (int) (ScreenUtils.dpToPx(16.0F)+ frameLeftPadding + (startTime - scrollOffsetTime) * pixelsPerMs),
                (int) (ScreenUtils.dpToPx(16.0F)+ frameLeftPadding + (endTime - scrollOffsetTime) * pixelsPerMs))
                .setDuration(endTime - startTime);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The marker is positioned by rewriting its left margin on each frame rather than
                // by a view translation.
                params.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                positionIcon.setLayoutParams(params);
            }
        });
        progressAnimator.start();
    }

    /**
     * Restarts video, marker and tick together; a running animator is cancelled first so two
     * animations never drive the marker at once.
     */
    private void startPlayback() {
        videoView.start();
        positionIcon.clearAnimation();
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        startProgressAnimation();
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    private void onPlaybackTick() {
        int position = videoView.getCurrentPosition();
        // Checked once per tick, so playback may go up to about a second past endTime before it is
        // rewound and the marker restarted.
        if (position >= endTime) {
            videoView.seekTo((int) startTime);
            positionIcon.clearAnimation();
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
            startProgressAnimation();
        }
    }

    private void pausePlayback() {
        // Clears isUserScrolling; callers that want seeks not to restart playback set it again
        // after calling this.
        isUserScrolling = false;
        if (null != videoView && videoView.isPlaying()) {
            videoView.pause();
            // The tick is removed only if the video was playing; the marker is hidden and its
            // animator cancelled in every case.
            handler.removeCallbacks(progressRunnable);
        }
        if (positionIcon.getVisibility() == View.VISIBLE) {
            positionIcon.setVisibility(View.GONE);
        }
        positionIcon.clearAnimation();
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
    }

    private void startCrop() {
        showLoadingDialog(getString(R.string.ugc_edit_process));

        try {
            // The preview is paused and the player stopped before transcoding; a failure here is
            // only logged so the crop still starts.
            pausePlayback();
            if (videoView != null) {
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            Log.e("VideoCrop", Log.getStackTraceString(e));
        }

        transcodeStartTime = System.currentTimeMillis();
        recordInfo.shareText = String.valueOf(transcodeStartTime);

        outputPath = RecordFileUtil.createVideoFile(this).getAbsolutePath();
        transcoder = TranscoderFactory.create(this);
        transcoder.setPath(localPath, outputPath);
        // Window bounds are multiplied by 1000 before reaching the transcoder, so 3000 to 18000 ms
        // becomes 3,000,000 to 18,000,000.
        transcoder.setTime(startTime * 1000, endTime * 1000, true);
        VideoSizeUtil.VideoSize videoSize = VideoSizeUtil.getVideoSize();
        // Output size and bitrate limits come from VideoSizeUtil and are passed to the transcoder
        // as maximums.
        transcoder.setMaxSize(videoSize.getWidth(), videoSize.getHeight());
        transcoder.setMaxBitrate(videoSize.getBitrate());
        transcoder.setTranscodeCallback(transcodeCallback);
        try {
            int ret = transcoder.start();
            // Any start result other than 10000 goes to showCropError, which dismisses the dialog
            // and resumes the preview.
            if (ret != 10000) {
                showCropError(ret);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            finishLoading();
            // The player was stopped above, so the video is loaded again; the seek completion
            // restarts the loop from startTime.
            videoView.setVideoPath(localPath);
            videoView.start();
            videoView.seekTo((int) startTime);
        }
    }

    private void showCropError(int ret) {
        // Maps each known failure code to its own message; codes outside 10001 to 10007 show no
        // message but still dismiss the dialog and resume playback.
        switch (ret) {
            case 10001:
                Toast.makeText(VideoCropActivity.this, R.string.lf_ugc_album_crop_error_path,
                        Toast.LENGTH_LONG).show();
                break;
            case 10002:
                Toast.makeText(VideoCropActivity.this, R.string.lf_ugc_album_crop_error_time,
                        Toast.LENGTH_LONG).show();
                break;
            case 10003:
                Toast.makeText(VideoCropActivity.this, R.string.lf_ugc_album_crop_error_size,
                        Toast.LENGTH_LONG).show();
                break;
            case 10004:
                Toast.makeText(VideoCropActivity.this, R.string.lf_ugc_album_crop_error_no_track,
                        Toast.LENGTH_LONG).show();
                break;
            case 10005:
                Toast.makeText(VideoCropActivity.this, R.string.lf_ugc_album_crop_error_decoder,
                        Toast.LENGTH_LONG).show();
                break;
            case 10006:
                Toast.makeText(VideoCropActivity.this, R.string.lf_ugc_album_crop_error_encoder,
                        Toast.LENGTH_LONG).show();
                break;
            case 10007:
                Toast.makeText(VideoCropActivity.this, R.string.lf_ugc_album_crop_error_muxer,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

        finishLoading();
        if (!videoView.isPlaying()) {
            videoView.start();
        }
    }

    private void deleteOutputFile() {
        // Nothing to delete when no crop has set outputPath yet.
        if (TextUtils.isEmpty(outputPath)) {
            return;
        }
        File file = new File(outputPath);
        if (file.exists()) {
            file.delete();
        }
    }

    private void openEditor(String videoPath, boolean isNewEditor) {
        // The editor receives the accumulated RecordInfo with draftName fixed to "album" and
        // beautyEnabled set from the flag.
        recordInfo.draftName = "album";
        recordInfo.beautyEnabled = isNewEditor;
        // Uses request code 1 so the editor's result reaches onActivityResult here.
        ActivityNavigator.startVideoEdit((Activity) context, videoPath, recordInfo, logInfo, 1);
    }

    private void finishLoading() {
        dismissLoadingDialog();
    }

    private void showLoadingDialog(String text) {
        if (loadingDialog == null) {
            loadingDialog = new UploadProgressDialog(this);
        }
        loadingDialog.show();
        loadingDialog.updateTitle(text);
    }

    private void dismissLoadingDialog() {
        // Dismissal is posted to the UI thread so transcode callbacks can call it whatever thread
        // they run on; a dialog that is not showing is left alone.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
            }
        });
    }

}
