/*
 * Lets the user preview a recorded clip, pick one of two playback effects (none or reverse), and
 * return that choice to the caller. onCreate binds the views and listeners and reads RecordInfo
 * from the intent. It then sets up the player wrapper, starts a ten-frame thumbnail strip, loads
 * the effect icons and applies the effect already stored in recordInfo.privacyLevel. privacyLevel
 * is the shared state: 0 means no effect and 2 means reverse, and effectPosition and effectName
 * are kept in step with it. finishWithResult packs all three into the result intent, and player
 * and frame callbacks touch views only after posting to the UI thread.
 */
package com.ali.android.record.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.controller.MagicPlayerWrapper;
import com.ali.android.record.download.advance.AdvanceDownloadException;
import com.ali.android.record.download.advance.AdvanceDownloadTool;
import com.ali.android.record.ui.widget.VideoEffectSelectedView;
import com.ali.android.record.utils.NemoMediaExtractor;
import com.garbeto.media.facade.VideoInfoReader;
import com.garbeto.media.facade.frame.FrameLoaderFactory;
import com.garbeto.media.facade.frame.IFrameCallback;
import com.garbeto.media.facade.frame.IFrameLoader;
import com.garbeto.media.facade.play.MagicPlayerView;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.ImageBlurUtil;
import com.calbenor.base.util.MainThreadUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.image.ImageBinder;

import java.io.File;

public class VideoEffectActivity extends FullScreenBaseFragmentActivity {
    private RecordInfo recordInfo;
    private View backButton;
    private View nextButton;
    private View playerContainer;
    private MagicPlayerView player;
    private ImageView blurBackground;
    private LinearLayout progressBarBackground;
    private VideoEffectSelectedView progressBar;
    private ImageView noneIcon;
    private ImageView backInTimeIcon;
    private ImageView playButton;
    private ImageView textBackground;
    private TextView playText;
    private ImageView upArrow;
    private TextView effectText;
    private View noneEffectView;
    private ImageView noneLayer;
    private ImageView noneSelected;
    private View backInTimeEffectView;
    private ImageView backInTimeLayer;
    private ImageView backInTimeSelected;
    private IFrameLoader frameLoader;
    /**
     * Clip length from VideoInfoReader; onCursorProgress multiplies the bar's position by it to
     * get the seek target.
     */
    private long duration;
    /**
     * Each strip thumbnail is a tenth of the default screen width, matching the ten frames
     * requested, and 39 dp tall.
     */
    private int thumbWidth;
    private int thumbHeight;
    private MagicPlayerWrapper effectPlayerController;
    /**
     * Sent back as key_param_effect_name and key_param_effect_pos, and updated together with
     * privacyLevel: "Original"/1 for no effect, "BackInTime"/2 for reverse.
     */
    private String effectName = "Original";
    private int effectPosition = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the preview plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_effect);
        initViews();
        bindListeners();
        // Must run before the calls below, since each of them dereferences recordInfo; if the
        // intent lacks the extra, recordInfo is null and setup throws.
        readRecordInfo();
        extractCover();
        setupController();
        setupFrameLoader();
        loadEffectIcons();
        // Runs last because it drives the player and progress bar, which must already be bound and
        // configured.
        applyInitialEffect();
    }

    private void initViews() {
        backButton = findViewById(R.id.id_iv_back);
        nextButton = findViewById(R.id.ugc_edit_effect_next);
        playerContainer = findViewById(R.id.ugc_edit_effect_player_container);
        player = (MagicPlayerView) findViewById(R.id.playerView);
        blurBackground = (ImageView) findViewById(R.id.ugc_edit_effect_blur_bg);
        progressBarBackground = (LinearLayout) findViewById(R.id.ugc_edit_effect_progressbar_bg);
        progressBar = (VideoEffectSelectedView) findViewById(R.id.ugc_edit_effect_progressbar);
        noneIcon = (ImageView) findViewById(R.id.ugc_edit_effect_none_icon);
        backInTimeIcon = (ImageView) findViewById(R.id.ugc_edit_effect_backintime_icon);
        playButton = (ImageView) findViewById(R.id.ugc_edit_effect_play_btn);
        textBackground = (ImageView) findViewById(R.id.ugc_edit_effect_text_bg);
        playText = (TextView) findViewById(R.id.ugc_edit_effect_play_text);
        upArrow = (ImageView) findViewById(R.id.ugc_edit_effect_up);
        effectText = (TextView) findViewById(R.id.ugc_edit_effect_text);
        noneEffectView = findViewById(R.id.ugc_edit_effect_none);
        backInTimeEffectView = findViewById(R.id.ugc_edit_effect_backintime);
        noneLayer = (ImageView) findViewById(R.id.ugc_edit_effect_none_layer);
        noneSelected = (ImageView) findViewById(R.id.ugc_edit_effect_none_selected);
        backInTimeLayer = (ImageView) findViewById(R.id.ugc_edit_effect_backintime_layer);
        backInTimeSelected = (ImageView) findViewById(R.id.ugc_edit_effect_backintime_selected);
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        player.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        noneEffectView.setOnClickListener(clickListener);
        backInTimeEffectView.setOnClickListener(clickListener);
        player.setOnPlayListener(playListener);
        progressBar.setOnEffectSelectListener(effectSelectListener);
    }

    private void readRecordInfo() {
        recordInfo = getIntent().getParcelableExtra("record_video");
    }

    private void setupController() {
        effectPlayerController = new MagicPlayerWrapper(this, player);
        effectPlayerController.setLooping(false);
        // Hands the music track and both record times to the wrapper; the wrapper is set not to
        // loop, so playback ends and fires onComplete.
        effectPlayerController.setBgMusic(recordInfo.musicPath, recordInfo.createTime, recordInfo.updateTime);
        effectPlayerController.setDisplayType(MagicPlayerView.DISPLAY_TYPE_ROOM);

        // A reversed clip with a music track gets player volume zero, while setMusicVolume below
        // still applies; otherwise the volume passed is recordInfo.speed.
        if (recordInfo.reversed && recordInfo.musicPath != null) {
            effectPlayerController.setVolume(0.0F);
        } else {
            effectPlayerController.setVolume(recordInfo.speed);
        }
        effectPlayerController.setMusicVolume(recordInfo.musicVolume);
    }

    private void setupFrameLoader() {
        VideoInfoReader videoInfoReader = new VideoInfoReader(recordInfo.videoPath);
        duration = videoInfoReader.getDuration();
        thumbWidth = ScreenUtils.getDefaultWidth() / 10;
        thumbHeight = ScreenUtils.dpToPx((float) 39);

        frameLoader = FrameLoaderFactory.create(recordInfo.videoPath);
        // Ten frames are requested; each arrives through frameCallback and is appended to the
        // strip in the order it arrives.
        frameLoader.setCount(10);
        frameLoader.setFrameCallback(frameCallback);
        frameLoader.start();
    }

    private void extractCover() {
        // The cover frame is extracted asynchronously, and showCover posts the blur work to the UI
        // thread.
        NemoMediaExtractor.getInstance().extractFrameAsync(VideoEffectActivity.this, recordInfo.videoPath, bitmap -> showCover(bitmap));
    }

    private void showCover(Bitmap bitmap) {
        // A null bitmap is ignored and any exception while posting is swallowed, so a failed
        // extraction leaves the backdrop unset.
        try {
            if (bitmap != null) {
                runOnUiThread(() -> setBlurBackground(bitmap));
            }
        } catch (Exception e) {
        }
    }

    private void setBlurBackground(Bitmap bitmap) {
        // The blurred cover frame becomes the backdrop behind the player.
        blurBackground.setBackgroundDrawable(new BitmapDrawable(ImageBlurUtil.blur(bitmap, 10, 480, 854)));
    }

    private void applyInitialEffect() {
        // Any value other than 2 is treated as no effect, and selectNoneEffect then overwrites it;
        // for example, a stored 1 becomes 0 here.
        if (recordInfo.privacyLevel != 2) {
            selectNoneEffect();
        } else {
            selectBackInTimeEffect();
            effectPosition = 2;
            effectName = "BackInTime";
        }
    }

    private void loadEffectIcons() {
        loadEffectIcon(1, noneIcon);
        loadEffectIcon(3, backInTimeIcon);
    }

    /**
     * Shows a cached GIF for the given type, downloading it first when absent. The URL and the
     * local file share the name client_<type>.gif, so a later visit finds the file on disk and
     * skips the download.
     */
    private void loadEffectIcon(int generalType, ImageView imageView) {
        String url = "http://img.media.example/manmade/client_" + generalType + ".gif";
        String gifDir;
        gifDir = AppStorage.getInstance().getImageDir().getAbsolutePath() + File.separator + "client_" + generalType + ".gif";

        if (FileUtil.exists(gifDir)) {
            final String localPath = gifDir;
            ImageBinder.load(imageView, localPath, R.drawable.album_module_bg);
        } else {
            final String localPath = gifDir;
            AdvanceDownloadTool.getInstance().download(url, gifDir, new AdvanceDownloadTool.AdvanceDownloadListener() {
                @Override
                public void getTotalLength(long length) {
                }

                @Override
                public void onProgress(long currentCount, long total) {
                }

                @Override
                public void onSuccess() {
                    // Skips the bind if the activity is closing; otherwise the image is bound on
                    // the main thread.
                    if (!isFinishing() && !isDestroyed()) {
                        MainThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageBinder.load(imageView, localPath, R.drawable.album_module_bg);
                            }
                        });
                    }
                }

                @Override
                public void onFailed(AdvanceDownloadException e) {
                    // Binds the same local path as the success case, but only while the activity
                    // is still valid.
                    if (!ActivityUtils.isActivityValid(VideoEffectActivity.this)) {
                        return;
                    }
                    MainThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageBinder.load(imageView, localPath, R.drawable.album_module_bg);
                        }
                    });
                }

                @Override
                public void onQuit() {
                }
            });
        }
    }

    /**
     * hideEffectSelection first clears both highlights, so only the chosen effect ever shows as
     * selected. The player and progress bar are then switched to no effect.
     */
    private void selectNoneEffect() {
        hideEffectSelection();
        // privacyLevel doubles as the effect type: click handlers compare against it to ignore
        // reselection, and finishWithResult sends it as key_param_effect_type.
        recordInfo.privacyLevel = 0;
        player.setNoneEffect();
        upArrow.setVisibility(View.INVISIBLE);
        effectText.setText(getResources().getString(R.string.ugc_edit_effect_text1));
        noneLayer.setVisibility(View.VISIBLE);
        noneSelected.setVisibility(View.VISIBLE);
        progressBar.setNoneEffect();
    }

    private void selectBackInTimeEffect() {
        hideEffectSelection();
        // Unlike selectNoneEffect, the player effect is switched after the labels here; no other
        // step reads the player in between.
        recordInfo.privacyLevel = 2;
        upArrow.setVisibility(View.INVISIBLE);
        effectText.setText(getResources().getString(R.string.ugc_edit_effect_text2));
        backInTimeLayer.setVisibility(View.VISIBLE);
        backInTimeSelected.setVisibility(View.VISIBLE);
        player.setReverseEffect();
        progressBar.setBackInTimeEffect();
    }

    private void hideEffectSelection() {
        noneLayer.setVisibility(View.GONE);
        noneSelected.setVisibility(View.GONE);
        backInTimeLayer.setVisibility(View.GONE);
        backInTimeSelected.setVisibility(View.GONE);
    }

    /**
     * The position is sent as a String, e.g. "2" for reverse, while the type stays an int.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("key_param_effect_type", recordInfo.privacyLevel);
        intent.putExtra("key_param_effect_name", effectName);
        intent.putExtra("key_param_effect_pos", String.valueOf(effectPosition));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        // Sets the source on every resume, because onPause stops the player and the clip must be
        // reloaded when the page returns.
        effectPlayerController.setDataSource(recordInfo.videoPath);
        super.onResume();
        RecordBridge.getInstance().getLog().recEditEffectPageShow();
    }

    @Override
    protected void onPause() {
        effectPlayerController.stop();
        super.onPause();
        RecordBridge.getInstance().getLog().recEditEffectPageHide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The wrapper is released after super.onDestroy, and no player call follows it.
        effectPlayerController.release();
    }

    /**
     * Each decoded frame becomes a new fixed-size ImageView appended to progressBarBackground, so
     * ten frames of thumbWidth fill one screen width.
     */
    private IFrameCallback frameCallback = new IFrameCallback() {
        @Override
        public void onFrame(final Bitmap bitmap, long time, int index) {
            VideoEffectActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = new ImageView(VideoEffectActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
                    progressBarBackground.addView(imageView, layoutParams);
                }
            });
        }

        @Override
        public void onFail() {
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.id_iv_back) {
                finish();
            } else if (view.getId() == R.id.ugc_edit_effect_next) {
                // finish does not return early, so the confirm log line below still runs after the
                // result is set.
                finishWithResult();
                RecordBridge.getInstance().getLog().recEditSelectEffect("confirm", recordInfo.draftName);
            } else if (view.getId() == R.id.playerView) {
                // Tapping the video only pauses it and shows the play button; resuming goes
                // through that button.
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setVisibility(View.VISIBLE);
                }
            } else if (view.getId() == R.id.ugc_edit_effect_none) {
                // Reselecting the current effect does nothing. Otherwise the effect switches, and
                // playback restarts if stopped or resumes if paused, so the new effect is seen at
                // once.
                if (recordInfo.privacyLevel == 0) {
                    return;
                }
                selectNoneEffect();

                if (player != null) {
                    if (player.isStop()) {
                        player.restart();
                    } else if (player.isPaused()) {
                        player.resume();
                    }
                }
                effectPosition = 1;
                effectName = "Original";
                RecordBridge.getInstance().getLog().recEditSelectEffect("select", recordInfo.draftName);
            } else if (view.getId() == R.id.ugc_edit_effect_play_btn) {
                // A paused player resumes from where it was; any other state, such as stopped
                // after completion, restarts from the beginning.
                if (player.isPaused()) {
                    player.resume();
                } else {
                    player.restart();
                }
                playButton.setVisibility(View.GONE);
            } else if (view.getId() == R.id.ugc_edit_effect_backintime) {
                // Same reselection guard as the no-effect branch, but this branch does not touch
                // playback state.
                if (recordInfo.privacyLevel == 2) {
                    return;
                }
                selectBackInTimeEffect();
                effectPosition = 2;
                effectName = "BackInTime";
                RecordBridge.getInstance().getLog().recEditSelectEffect("select", recordInfo.draftName);
            }
        }
    };

    private MagicPlayerView.OnMagicPlayListener playListener = new MagicPlayerView.OnMagicPlayListener() {
        @Override
        public void onStart() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playButton.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On completion the play button returns and the bar resets to 0, so the next
                    // play starts from a clean bar.
                    playButton.setVisibility(View.VISIBLE);
                    if (null != progressBar) {
                        progressBar.setProgress(0);
                    }
                }
            });
        }

        @Override
        public void onProgress(final double progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != progressBar) {
                        progressBar.setProgress(progress);
                    }
                    // The first progress tick hides the hint text and background; they are never
                    // shown again here.
                    textBackground.setVisibility(View.GONE);
                    playText.setVisibility(View.GONE);
                }
            });
        }
    };

    private VideoEffectSelectedView.OnEffectSelectListener effectSelectListener = new VideoEffectSelectedView.OnEffectSelectListener() {
        @Override
        public void onSelect(double progress) {
            // decide whether play video or not when press touch bar
            if (player != null) {
                // A stopped player restarts and a paused one resumes; one already playing is left
                // alone, and the button is hidden either way.
                if (player.isStop()) {
                    player.restart();
                } else if (player.isPaused()) {
                    player.resume();
                }
            }
            playButton.setVisibility(View.GONE);
        }

        @Override
        public void onCursorProgress(double pro) {
            // handle seek
            if (player != null) {
                // The bar position is scaled by duration and truncated, e.g. 0.25 with a duration
                // of 12000 seeks to 3000; the play button shows again after seeking.
                player.seek((long) (pro * duration));
                playButton.setVisibility(View.VISIBLE);
            }
        }
    };
}
