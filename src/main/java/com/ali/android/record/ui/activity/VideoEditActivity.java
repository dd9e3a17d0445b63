/*
 * Runs the video editing screen: it builds an editable RecordInfo from the launching Intent and,
 * for drafts, from a DraftVideoInfo, fills in timestamped output paths, and previews the video in
 * a MagicPlayerView with filter, time effect, background music and volume settings. Stickers are
 * made by a PasterManager, shown as StickerViewImpl objects inside a StickerContainer, and moved
 * by gesture, scale and rotate detectors that all follow whichever sticker is currently selected.
 * One debounced click listener opens the in-screen panels or starts the music (2), effect (4), cut
 * (6) and post (9) screens, and onActivityResult copies each result back into recordInfo.
 * onCreate's order matters: views are looked up before listeners are bound, and initData fills
 * recordInfo before applyEditState and the music refresh read it.
 */
package com.ali.android.record.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.EffectPaster;
import com.ali.android.record.bean.FilterOption;
import com.ali.android.record.bean.PasterDescriptor;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.VideoEffectInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.cache.RecordCacheManager;
import com.ali.android.record.helper.VideoEffectFactory;
import com.ali.android.record.listener.IPasterController;
import com.ali.android.record.listener.StickerGestureListener;
import com.ali.android.record.listener.StickerRotateListener;
import com.ali.android.record.listener.StickerScaleListener;
import com.ali.android.record.manager.DialogManager;
import com.ali.android.record.manager.JsonStreamParser;
import com.ali.android.record.manager.PasterControllerBaseImpl;
import com.ali.android.record.manager.PasterManager;
import com.ali.android.record.manager.PasterSourceWrapper;
import com.ali.android.record.manager.RotateGestureDetector;
import com.ali.android.record.manager.StickerViewImpl;
import com.ali.android.record.manager.StreamParser;
import com.ali.android.record.controller.MagicPlayerWrapper;
import com.ali.android.record.ui.widget.FilterView;
import com.ali.android.record.ui.widget.MusicTextView;
import com.ali.android.record.ui.widget.MusicVolumeBoard;
import com.ali.android.record.ui.widget.PasterBoard;
import com.ali.android.record.ui.widget.StickerContainer;
import com.ali.android.record.utils.ActivityNavigator;
import com.ali.android.record.utils.AudioFocusHelper;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.effect.TimeRemapper;
import com.garbeto.media.facade.effect.TransitionConfig;
import com.garbeto.media.facade.play.MagicPlayerView;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.BitmapUtils;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.MainThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoEditActivity extends FullScreenBaseFragmentActivity {
    /**
     * elapsedRealtime of the last click that got through the debounce in clickListener; 0 means no
     * click has been accepted yet, so the first click is never dropped.
     */
    private long lastClickTime;

    /**
     * Edit state shared by every handler in this activity and handed, as the copyOf result, to the
     * post screen. Several fields hold values other than their names: musicTitle, musicId and
     * musicAuthor track the current paster's uri, index and content, speed is the original-audio
     * volume, and reversed marks that background music is in use.
     */
    private RecordInfo recordInfo;
    private BaseLogInfo logInfo;
    /**
     * Draft being edited. In the draft flow it may stay null if the Intent has no bundle; in every
     * other flow initData creates an empty one.
     */
    private DraftVideoInfo draftInfo;
    /**
     * Created in the constructor so it already exists when initData wraps it in a
     * PasterSourceWrapper for the PasterManager.
     */
    private StreamParser pasterSource;
    /**
     * Owns the paster controllers; its getControllers list decides whether a snapshot of the
     * sticker layer is cached when posting.
     */
    private PasterManager pasterController;
    private StickerGestureListener gestureListener;
    private StickerScaleListener scaleListener;
    private StickerRotateListener rotateListener;

    private MagicPlayerView playerView;
    private MagicPlayerWrapper playbackController;
    private ImageView backButton;
    private ImageView deleteButton;
    private TextView filterButton;
    private TextView musicButton;
    private TextView effectButton;
    private TextView pasterButton;
    private TextView cutButton;
    private View deleteMusicView;
    private MusicTextView musicTitleView;
    private FilterView filterView;
    private ViewGroup topButtons;
    private MusicVolumeBoard musicVolumeBoard;
    private View musicDownButton;
    private PasterBoard pasterBoard;
    private View postButton;

    /**
     * Sticker that is currently selected; whenever it changes, the gesture, scale and rotate
     * listeners have to be pointed at the new one.
     */
    private StickerViewImpl stickerView;
    private FrameLayout stickerLayoutParent;
    private StickerContainer stickerContainer;
    private FrameLayout deleteRegion;

    private ProgressBar progressBar;

    private DialogManager dialogManager;

    /**
     * Filter last chosen in the FilterView, or the one restored from a draft; NONE until either
     * happens.
     */
    private FilterType filterType = FilterType.NONE;

    public VideoEditActivity() {
        // Only the paster source is set up here; everything that needs views or the Intent waits
        // for onCreate.
        pasterSource = new JsonStreamParser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the preview plays and the user edits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_edit);
        // initViews must run first, because bindListeners and initData both use the views it looks
        // up.
        initViews();
        bindListeners();
        initData(savedInstanceState);
        // applyEditState needs recordInfo and draftInfo from initData, and ends by applying the
        // music and volume state to the player.
        applyEditState();
        initEditor();
        // Audio focus taken here is given back in onDestroy.
        AudioFocusHelper.requestFocus(this);
    }

    /**
     * Saves the six generated path fields so that, when the activity is recreated, initData reads
     * them back before filling defaults and reuses the same files instead of making new
     * timestamped names.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mImagePath", recordInfo.coverPath);
        outState.putString("mTempPasterPath", recordInfo.musicTitle);
        outState.putString("mUploadPath", recordInfo.textColor);
        outState.putString("mUploadImagePath", recordInfo.textFont);
        outState.putString("mDraftPath", recordInfo.effectName);
        outState.putString("mDraftImagePath", recordInfo.textContent);
    }

    private void initViews() {
        playerView = (MagicPlayerView) findViewById(R.id.record_player_view);
        backButton = (ImageView) findViewById(R.id.edit_btn_back);
        deleteButton = (ImageView) findViewById(R.id.edit_btn_delete);
        filterButton = (TextView) findViewById(R.id.edit_btn_filter);
        musicButton = (TextView) findViewById(R.id.edit_btn_music);
        effectButton = (TextView) findViewById(R.id.edit_btn_effect);
        pasterButton = (TextView) findViewById(R.id.edit_btn_paster);
        musicTitleView = (MusicTextView) findViewById(R.id.edit_music);
        topButtons = (ViewGroup) findViewById(R.id.edit_top_buttons);
        musicDownButton = findViewById(R.id.ugc_edit_music_down);
        musicVolumeBoard = new MusicVolumeBoard(this, findViewById(R.id.edit_music_volume_board));
        filterView = (FilterView) findViewById(R.id.ugc_record_filterview);
        pasterBoard = new PasterBoard(this, findViewById(R.id.ugc_edit_paster_board));
        stickerContainer = (StickerContainer) findViewById(R.id.paster_view);
        deleteRegion = (FrameLayout) findViewById(R.id.paster_delete_region);
        progressBar = (ProgressBar) findViewById(R.id.progressSave);
        postButton = findViewById(R.id.ll_post);
        dialogManager = new DialogManager(this);
        deleteMusicView = findViewById(R.id.tv_del_music);
        cutButton = (TextView) findViewById(R.id.iv_video_cut);
        // The effect entry is shown only on API 21 and above; below that the button is GONE and so
        // never receives clicks.
        effectButton.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);
    }

    private void bindListeners() {
        cutButton.setOnClickListener(clickListener);
        postButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);
        musicButton.setOnClickListener(clickListener);
        effectButton.setOnClickListener(clickListener);
        pasterButton.setOnClickListener(clickListener);
        musicDownButton.setOnClickListener(clickListener);
        filterView.setFilterViewListener(filterListener);
        musicVolumeBoard.getView().setOnClickListener(clickListener);
        musicVolumeBoard.setListener(musicVolumeListener);
        findViewById(R.id.tv_del_music).setOnClickListener(clickListener);
        findViewById(R.id.tv_change_music).setOnClickListener(clickListener);
        pasterBoard.setListener(pasterBoardListener);

        // No sticker has been assigned yet at this point, so the listeners start without one;
        // addPaster and stickerToggle give them the real sticker later.
        gestureListener = new StickerGestureListener(this, stickerContainer, stickerView, deleteRegion, stickerGestureCallback);
        GestureDetectorCompat detectorCompat = new GestureDetectorCompat(this, gestureListener);
        // Long press is turned off, so a finger held still on a sticker produces no long-press
        // callback.
        detectorCompat.setIsLongpressEnabled(false);
        scaleListener = new StickerScaleListener(stickerView, stickerDragCallback);
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, scaleListener);
        rotateListener = new StickerRotateListener(stickerView, stickerDragCallback);
        final RotateGestureDetector rotateGestureDetector = new RotateGestureDetector(this, rotateListener);
        // Every touch on the container is consumed, which keeps MOVE and UP events coming to this
        // listener for the whole gesture.
        stickerContainer.setOnTouchListener((v, event) -> {
            // UP and CANCEL are reported to the gesture listener before the detectors see the
            // event, so it can finish a drag even when a detector reacts to the same event.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                gestureListener.onActionUp();
            }
            // All three detectors see every event, so a two-finger gesture can scale and rotate at
            // the same time.
            detectorCompat.onTouchEvent(event);
            scaleGestureDetector.onTouchEvent(event);
            rotateGestureDetector.onTouchEvent(event);
            return true;
        });
    }

    /**
     * Builds recordInfo from the Intent, merges draft data or starts a new draft record, restores
     * saved paths after a recreate, and then gives each output path that is still empty a default
     * built from one shared timestamp.
     */
    private void initData(Bundle savedInstanceState) {
        pasterController = new PasterManager(new PasterSourceWrapper(pasterSource));
        // restorePasters reads the container's width and height; posting it with a 200 ms delay
        // runs it after onCreate returns, by which time the container has had a chance to be laid
        // out.
        stickerContainer.postDelayed(this::restorePasters, 200);
        String timeStamp = String.valueOf(System.currentTimeMillis());
        recordInfo = getIntent().getParcelableExtra("record_video");
        // Without a parcelled RecordInfo, a new one is made and the "from" extra becomes
        // draftName, which selects the draft or non-draft path below.
        if (recordInfo == null) {
            recordInfo = new RecordInfo();
            String from = getIntent().getStringExtra("from");
            recordInfo.draftName = from;
        }
        recordInfo.uploadTime = System.currentTimeMillis();
        logInfo = getIntent().getParcelableExtra("log_info");
        if (getIntent().getBundleExtra("bundle") != null) {
            draftInfo = getIntent().getBundleExtra("bundle").getParcelable("draft_video");
        }

        // Draft flow: draft fields are copied into recordInfo under its reused field names, and
        // only in this branch does the delete button become visible.
        if ("draft".equals(recordInfo.draftName)) {
            if (draftInfo != null) {
                recordInfo.cropIndex = draftInfo.bgMusicId;
                recordInfo.effectPath = draftInfo.topicTitle;
                recordInfo.videoPath = draftInfo.path;
                recordInfo.effectName = draftInfo.path;
                recordInfo.textContent = draftInfo.imagePath;
                recordInfo.muted = draftInfo.selfCoverImage;
                recordInfo.videoLength = draftInfo.imageTime;
                recordInfo.deleted = false;
                recordInfo.reversed = draftInfo.recordWithMusic;
                recordInfo.stickerName = draftInfo.musicThumbnail;
                recordInfo.stickerPath = draftInfo.musicTitle;
                // Music is cleared here on purpose; applyEditState puts it back from
                // draftInfo.musicPath when the draft has one.
                recordInfo.musicPath = null;
                recordInfo.speed = draftInfo.audioVolume;
                recordInfo.musicVolume = draftInfo.musicVolume;
                recordInfo.musicTitle = draftInfo.tempPasterPath;
                recordInfo.musicId = draftInfo.tempPasterPosition;
                recordInfo.musicAuthor = draftInfo.tempPasterName;
                recordInfo.extraJson = draftInfo.musicFrom;
                // Draft tags are appended to any tags the RecordInfo already carries, so
                // duplicates are not removed.
                if (draftInfo.tags != null) {
                    if (recordInfo.tags == null) {
                        recordInfo.tags = new ArrayList<>();
                    }
                    Collections.addAll(recordInfo.tags, draftInfo.tags);
                }
                deleteButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Non-draft flow: draftInfo is always made non-null here, so the post and delete paths
            // have an object to work with.
            if (draftInfo == null) {
                draftInfo = new DraftVideoInfo();
            }
            draftInfo.source = recordInfo.draftName;
            // A music path survives only when the source is "album"; every other source starts
            // without background music.
            recordInfo.musicPath = "album".equals(recordInfo.draftName) ? recordInfo.musicPath : null;
            recordInfo.videoPath = getIntent().getStringExtra("localPath");
            draftInfo.recordWithMusic = recordInfo.reversed;

            pasterBoard.setSource(recordInfo.draftName);
        }
        // Saved values take precedence over what the Intent gave; a missing key yields null, which
        // the empty checks below then replace.
        if (savedInstanceState != null) {
            recordInfo.coverPath = savedInstanceState.getString("mImagePath");
            recordInfo.musicTitle = savedInstanceState.getString("mTempPasterPath");
            recordInfo.textColor = savedInstanceState.getString("mUploadPath");
            recordInfo.textFont = savedInstanceState.getString("mUploadImagePath");
            recordInfo.effectName = savedInstanceState.getString("mDraftPath");
            recordInfo.textContent = savedInstanceState.getString("mDraftImagePath");
        }
        File imageDir = AppStorage.getInstance().getImageDir();
        File imageCacheDir = AppStorage.getInstance().getStorageDir(imageDir, "cache");
        // Each path is filled only when empty, so values from the Intent or the saved state are
        // kept.
        if (TextUtils.isEmpty(recordInfo.coverPath)) {
            recordInfo.coverPath = imageCacheDir.getAbsolutePath() + File.separator + timeStamp + ".icache";
        }
        if (TextUtils.isEmpty(recordInfo.musicTitle)) {
            recordInfo.musicTitle = imageCacheDir.getAbsolutePath() + File.separator + timeStamp + ".temppaster";
        }
        if (TextUtils.isEmpty(recordInfo.textColor)) {
            File videoDir = AppStorage.getInstance().getUploadDir();
            recordInfo.textColor = videoDir.getAbsolutePath() + File.separator + timeStamp + ".mp4";
        }
        if (TextUtils.isEmpty(recordInfo.textFont)) {
            File imageUploadDir = AppStorage.getInstance().getUploadDir();
            recordInfo.textFont = imageUploadDir.getAbsolutePath() + File.separator + timeStamp + ".icache";
        }
        File draftDir = AppStorage.getInstance().getDraftDir();
        if (TextUtils.isEmpty(recordInfo.effectName)) {
            recordInfo.effectName = draftDir.getAbsolutePath() + File.separator + timeStamp + ".vdraft";
        }
        // With an existing draft image, that image is copied onto coverPath, so the cover cache
        // starts from the draft's picture; otherwise a fresh draft image path is generated.
        if (TextUtils.isEmpty(recordInfo.textContent)) {
            recordInfo.textContent = draftDir.getAbsolutePath() + File.separator + timeStamp + ".icache";
        } else {
            FileUtil.copyFile(recordInfo.textContent, recordInfo.coverPath);
        }
    }

    /**
     * Sets the paster screen size from the laid-out container, then tries to re-add the paster
     * whose uri, index and content are held in musicTitle, musicId and musicAuthor.
     */
    private void restorePasters() {
        pasterController.setScreenSize(stickerContainer.getWidth(), stickerContainer.getHeight());
        addPaster(recordInfo.musicId, recordInfo.musicTitle, recordInfo.musicAuthor);
    }

    /**
     * playbackController is created after applyEditState, so the draft filter, effect and music
     * state are applied straight to playerView, not through the wrapper.
     */
    private void initEditor() {
        playbackController = new MagicPlayerWrapper(this, playerView);
    }

    /**
     * Pushes the stored volumes, and for drafts also the filter, time effect, background music and
     * pasters, onto the player and views; for any other source it only decides whether the filter
     * button is shown.
     */
    private void applyEditState() {
        if (playerView != null) {
            playerView.setVolume(recordInfo.speed);
            playerView.setMusicVolume(recordInfo.musicVolume);
        }
        if ("draft".equals(recordInfo.draftName) && draftInfo != null) {
            recordInfo.title = draftInfo.title;
            // An index of 0 means no filter, so only positive indices change the player and the
            // FilterView.
            if (draftInfo.filterIndex > 0) {
                filterType = FilterType.fromIndex(draftInfo.filterIndex);
                playerView.setFilterType(filterType);
                filterView.setFilterIndex(draftInfo.filterIndex);
            }
            // The repeat and slow points are copied into clipStart and clipEnd before applyEffect,
            // because applyEffect reads them from recordInfo.
            if (draftInfo.effectType > 0) {
                recordInfo.clipStart = draftInfo.repeatEffectPoint;
                recordInfo.clipEnd = draftInfo.slowEffectPoint;
                recordInfo.privacyLevel = draftInfo.effectType;
                applyEffect(draftInfo.effectType);
            }

            // Restoring draft music also sets reversed to true, which refreshMusicState treats as
            // music mode and which mutes the original audio.
            if (draftInfo.musicPath != null) {
                recordInfo.musicPath = draftInfo.musicPath;
                recordInfo.createTime = draftInfo.musicStartTime;
                recordInfo.updateTime = draftInfo.musicEndTime;
                recordInfo.stickerName = draftInfo.musicThumbnail;
                recordInfo.stickerPath = draftInfo.musicTitle;
                recordInfo.clipCount = draftInfo.musicTab;
                recordInfo.cropIndex = draftInfo.bgMusicId;
                recordInfo.reversed = true;
            }
            if (draftInfo.pasters != null && draftInfo.pasters.size() > 0) {
                // Delayed 300 ms, which puts it after the 200 ms restorePasters post that sets the
                // paster screen size.
                MainThreadUtils.runOnMainThreadDelayed(this::restoreDraftPasters, 300);
            }

            setFilterButtonVisible(VideoEffectFactory.isAlbumDraft(draftInfo));
        } else {
            setFilterButtonVisible(VideoEffectFactory.isAlbumRecord(recordInfo));
        }
        // Runs for drafts and non-drafts alike and decides the final player volumes and music
        // panel state from musicPath and reversed.
        refreshMusicState();
    }

    private void restoreDraftPasters() {
        addPasters(draftInfo.pasters);
    }

    private void setFilterButtonVisible(boolean visible) {
        filterButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Snapshots the player's current effects for the post screen; startIndex comes from the slow
     * effect and endIndex from the repeat effect, and either is left at its default when that
     * effect is absent.
     */
    private VideoEffectInfo buildEffectInfo() {
        VideoEffectInfo info = new VideoEffectInfo();
        info.mirrored = playerView.hasEffect();
        info.reversedEffect = playerView.isReverse();
        TimeRemapper slow = playerView.getSlowEffect();
        if (slow != null) {
            info.startIndex = slow.getIndex();
        }
        TransitionConfig repeat = playerView.getRepeatEffect();
        if (repeat != null) {
            info.endIndex = repeat.getIndex();
        }
        return info;
    }

    /**
     * Opening the panel is logged; closing it goes through hideMusicBoard, which may show the
     * music title again.
     */
    private void toggleMusicPanel() {
        if (!musicVolumeBoard.isShowing()) {
            musicVolumeBoard.show();
            RecordBridge.getInstance().getLog().recEditOpenMore(recordInfo.draftName);
        } else {
            hideMusicBoard();
        }
    }

    /**
     * Called after clearBgMusic, which has already set reversed to false, so after a delete the
     * else branch runs: the music slider is disabled and the original-volume slider enabled.
     */
    private void resetMusicViews() {

        musicVolumeBoard.setChangeMusicState(false);
        deleteMusicView.setAlpha(0.3f);
        deleteMusicView.setEnabled(false);
        if (recordInfo.reversed) {
            musicVolumeBoard.setMusicVolumeEnabled(false);
            musicVolumeBoard.setOriginalVolumeEnabled(false);
        } else {
            musicVolumeBoard.setMusicVolumeEnabled(false);
            musicVolumeBoard.setOriginalVolumeEnabled(true);
        }
    }

    /**
     * Does nothing when the panel is already hidden; the title view comes back only when a music
     * path exists and isPublic is set.
     */
    private void hideMusicBoard() {
        if (musicVolumeBoard.isShowing()) {
            musicVolumeBoard.dismiss();
            if (!TextUtils.isEmpty(recordInfo.musicPath) && recordInfo.isPublic) {
                musicTitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Request code 2 is the one onActivityResult matches to read the chosen music.
     */
    private void openMusicPicker() {
        RecordBridge.getInstance().getLog().recEditOpenMusic(recordInfo.draftName);
        ActivityNavigator.startMusicSelect(this, playerView.getDuration(), 2, true, false);
    }

    /**
     * Clears every music field, including the ones buildLogParams reports, and removes the track
     * from the player. Original volume becomes 0 if music mode was on and 1 otherwise, and only
     * then is reversed cleared.
     */
    private void clearBgMusic() {
        recordInfo.extraJson = "";
        recordInfo.musicPath = null;
        recordInfo.createTime = 0;
        recordInfo.stickerName = null;
        recordInfo.stickerPath = null;
        recordInfo.cropIndex = -1;
        recordInfo.beautyPreset = null;
        recordInfo.filterName = null;
        recordInfo.latitude = null;
        recordInfo.updateTime = 0;
        recordInfo.stickerTitle = null;
        recordInfo.locationName = null;
        recordInfo.clipCount = 0;
        musicTitleView.setVisibility(View.GONE);
        if (playerView != null) {
            playerView.setBgMusic(null, 0, 0);
            if (recordInfo.reversed) {
                recordInfo.speed = 0;
                playerView.setVolume(recordInfo.speed);
            } else {
                recordInfo.speed = 1;
                playerView.setVolume(recordInfo.speed);
            }
        }
        recordInfo.reversed = false;
    }

    /**
     * Syncs the player and music panel with recordInfo. In music mode (reversed true) the original
     * audio is muted (speed 0), delete is enabled and only the music slider works; otherwise speed
     * is 1 and only the original slider works. For example, a draft with music gives setVolume(0)
     * and setVolumes(0, musicVolume).
     */
    private void refreshMusicState() {

        if (!TextUtils.isEmpty(recordInfo.musicPath)) {
            playerView.setBgMusic(recordInfo.musicPath, recordInfo.createTime, recordInfo.updateTime);
        } else {
            playerView.setBgMusic(null, 0, 0);
        }
        // Any speed already stored in recordInfo is overwritten here by 0 or 1, depending only on
        // reversed.
        if (recordInfo.reversed) {
            recordInfo.speed = 0;
            if (!TextUtils.isEmpty(recordInfo.stickerPath)) {
                musicTitleView.setVisibility(View.VISIBLE);
                musicTitleView.setMusicTitle(recordInfo.stickerPath);
            } else {
                musicTitleView.setVisibility(View.GONE);
            }
            deleteMusicView.setAlpha(1f);
            deleteMusicView.setEnabled(true);
            musicVolumeBoard.setMusicVolumeEnabled(true);
            musicVolumeBoard.setOriginalVolumeEnabled(false);
        } else {
            recordInfo.speed = 1;
            deleteMusicView.setAlpha(0.3f);
            deleteMusicView.setEnabled(false);
            musicVolumeBoard.setMusicVolumeEnabled(false);
            musicVolumeBoard.setOriginalVolumeEnabled(true);
        }
        playerView.setVolume(recordInfo.speed);
        musicVolumeBoard.setVolumes(recordInfo.speed, recordInfo.musicVolume);
        musicVolumeBoard.setChangeMusicState(recordInfo.reversed);
    }

    /**
     * Applies newly picked music to the player and title view; the title is hidden when
     * stickerPath is empty.
     */
    private void applyMusicMeta() {
        if (!TextUtils.isEmpty(recordInfo.musicPath)) {
            playerView.setBgMusic(recordInfo.musicPath, recordInfo.createTime, recordInfo.updateTime);
        }
        if (!TextUtils.isEmpty(recordInfo.stickerPath)) {
            musicTitleView.setVisibility(View.VISIBLE);
            musicTitleView.setMusicTitle(recordInfo.stickerPath);
        } else {
            musicTitleView.setVisibility(View.GONE);
        }
        // Music metadata is recorded only for a positive music id; an exception from
        // MetaDataBuilder is swallowed, so the edit goes on without that metadata.
        if (recordInfo.cropIndex > 0) {
            try {
                MetaDataBuilder.getInstance().put("edt-music", "st", recordInfo.createTime);
                MetaDataBuilder.getInstance().put("edt-music", "et", recordInfo.updateTime);
                MetaDataBuilder.getInstance().put("edt-music", "id", recordInfo.cropIndex);
                MetaDataBuilder.getInstance().put("edt-music", "tabId", recordInfo.clipCount);
                MetaDataBuilder.getInstance().put("edt-music", "title", recordInfo.stickerPath);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Maps effect types to the player: 0 none, 1 repeat at clipStart, 2 reverse, 3 slow at
     * clipEnd. A point of -1 falls back to no effect, and any other type leaves the player as it
     * was.
     */
    private void applyEffect(int effectType) {
        switch (effectType) {
            case 0:
                playerView.setNoneEffect();
                break;
            case 1:
                if (recordInfo.clipStart != -1) {
                    TransitionConfig transitionConfig = new TransitionConfig();
                    transitionConfig.setIndex(recordInfo.clipStart);
                    playerView.setRepeatEffect(transitionConfig);
                } else {
                    playerView.setNoneEffect();
                }
                break;
            case 2:
                playerView.setReverseEffect();
                break;
            case 3:
                if (recordInfo.clipEnd != -1) {
                    TimeRemapper timeRemapper = new TimeRemapper();
                    timeRemapper.setIndex(recordInfo.clipEnd);
                    playerView.setSlowEffect(timeRemapper);
                } else {
                    playerView.setNoneEffect();
                }
                break;
        }
    }

    /**
     * Every sticker gets the same controller callback, which forwards effect pasters to
     * pasterController, and is shown as soon as it is built.
     */
    private StickerViewImpl createStickerView(IPasterController controller) {
        controller.setControllerCallback(pasterControllerCallback);
        StickerViewImpl stickerView = new StickerViewImpl(this, stickerContainer, controller, stickerRemoveCallback);
        stickerView.showSticker();
        return stickerView;
    }

    /**
     * Re-creates draft pasters: each gets start time and duration 0, leaves edit mode and is
     * centred. If any controller comes back null, the method returns and the remaining descriptors
     * are not added.
     */
    private void addPasters(List<PasterDescriptor> descList) {
        if (descList == null) {
            return;
        }
        for (int i = 0; i < descList.size(); i++) {
            PasterDescriptor desc = descList.get(i);
            // The parent layout is looked up once and centred; later calls reuse the cached field.
            if (stickerLayoutParent == null) {
                stickerLayoutParent = (FrameLayout) findViewById(R.id.sticker_layout_parent);
                ((FrameLayout.LayoutParams) stickerLayoutParent.getLayoutParams()).gravity = Gravity.CENTER;
            }
            IPasterController controller = pasterController.createControllerFromDescriptor(desc);
            if (controller == null) {
                return;
            }
            controller.setPasterStartTime(0);
            controller.setPasterDuration(0);
            stickerView = createStickerView(controller);
            stickerView.endEdit();
            stickerView.centerSticker();
        }
    }

    /**
     * Leaving with RESULT_CANCELED still passes the current tag list back to the caller.
     */
    private void setResultTags() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("key_param_video_tags", recordInfo.tags);
        setResult(RESULT_CANCELED, intent);
    }

    /**
     * On confirm the draft is deleted through the bridge, the tags are returned and the screen
     * closes; every other dialog callback does nothing.
     */
    private void confirmDeleteDraft() {
        final DialogManager.OnDialogClickExtListener dialogClickExt = new DialogManager.OnDialogClickExtListener() {
            @Override
            public void onConfirm() {
                RecordBridge.getInstance().getDraft().deleteDraftVideo(draftInfo);
                setResultTags();
                finish();
            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onShow(DialogInterface dialog) {

            }

            @Override
            public void onCancel(DialogInterface dialog) {

            }

            @Override
            public void onDismiss() {

            }

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        };
        // The true flag is passed straight to DialogManager.showQuitConfirm together with the
        // title.
        dialogManager.showQuitConfirm(getString(R.string.ugc_edit_dialog_title_delete_draft), true, dialogClickExt);
    }

    /**
     * Back-exit dialog: on confirm the exit is logged with the joined tags, the tags are returned
     * and the activity finishes; cancelling keeps the user on the screen.
     */
    private void confirmExit() {
        dialogManager.createBuilder().setMessage(R.string.video_edit_back_dialog_message)
                .setPositiveButton(R.string.video_edit_continue)
                .setNegativeButton(R.string.video_edit_cancel).
                setClickListener(new DialogManager.OnDialogClickExtListener() {
                    @Override
                    public void onConfirm() {
                        String tags = joinTags(recordInfo.tags);
                        RecordBridge.getInstance().getLog().recEditExit(recordInfo, tags, null, null);
                        setResultTags();
                        finish();
                    }

                    @Override
                    public void onNeutral() {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onShow(DialogInterface dialog) {

                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }

                    @Override
                    public void onDismiss() {

                    }

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return false;
                    }
                }).create(true);
    }

    /**
     * Builds the analytics map for the post action from recordInfo fields under fixed keys; null
     * string fields are stored as null values, and length is the player duration divided by 1000.
     */
    private Map<String, String> buildLogParams() {
        Map<String, String> logParams = new HashMap<String, String>();
        logParams.put("tap", recordInfo.topicName);
        logParams.put("camera", recordInfo.fontPath);
        logParams.put("light", recordInfo.fontName);
        logParams.put("fair", recordInfo.watermarkPath);
        logParams.put("speed", recordInfo.watermarkName);
        logParams.put("time", recordInfo.topicTitle);
        logParams.put("filter_name", recordInfo.topicId);
        logParams.put("filter_pos", String.valueOf(recordInfo.filterId));
        logParams.put("music_class", recordInfo.filterName);
        logParams.put("music_name", recordInfo.stickerPath);
        logParams.put("music_cate", recordInfo.beautyPreset);
        logParams.put("music_pos", recordInfo.stickerTitle);
        logParams.put("music_start", recordInfo.locationName);
        logParams.put("music_end", recordInfo.latitude);

        logParams.put("music_id", String.valueOf(recordInfo.cropIndex));
        logParams.put("local_prelen", recordInfo.longitude);
        logParams.put("local_postlen", recordInfo.cityName);
        logParams.put("local_presize", recordInfo.shareUrl);
        logParams.put("local_postsize", recordInfo.shareTitle);
        logParams.put("local_process", recordInfo.shareText);
        logParams.put("duang_name", recordInfo.shareImagePath);
        logParams.put("duang_pos", recordInfo.shareChannel);

        logParams.put("vol_sound", String.valueOf(recordInfo.speed));
        logParams.put("vol_music", String.valueOf(recordInfo.musicVolume));
        logParams.put("emotion_name", recordInfo.draftPath);
        logParams.put("emotion_pos", recordInfo.uploadToken);
        logParams.put("cut", recordInfo.stabilized ? "1" : "0");
        logParams.put("cover_class", recordInfo.uploadUrl);
        logParams.put("cover_name", recordInfo.uploadMd5);
        logParams.put("cover_pos", recordInfo.coverMd5);
        logParams.put("cover_picture", recordInfo.muted ? "1" : "0");
        logParams.put("is_save", recordInfo.pickCover ? "1" : "0");
        logParams.put("length", String.valueOf(playerView.getDuration() / 1000));
        logParams.put("title", recordInfo.title);
        logParams.put("hashtag_name", joinTags(recordInfo.tags));
        logParams.put("magic_name", recordInfo.videoMd5);
        return logParams;
    }

    /**
     * Prefixes each non-empty tag with "#" and ends it with a space: ["a", "", "b"] becomes "#a #b
     * ". A null or empty list gives "".
     */
    private static String joinTags(List<String> lables) {
        StringBuilder sb = null;
        if (lables != null && !lables.isEmpty()) {
            sb = new StringBuilder();
            for (int i = 0; i < lables.size(); i++) {
                String label = lables.get(i);
                if (!TextUtils.isEmpty(label)) {
                    sb.append("#" + label + " ");
                }
            }
        }
        // sb stays null only when the list was null or empty; a list of only empty labels returns
        // "" through an empty builder.
        return null != sb ? sb.toString() : "";
    }

    /**
     * Adds one paster from a uri. When the controller can't be created, recordInfo and the current
     * selection stay unchanged. Otherwise the uri, id and author are stored in musicTitle, musicId
     * and musicAuthor, the previous sticker leaves edit mode, and the new one becomes the target
     * of all three gesture listeners.
     */
    private void addPaster(int id, String fileUri, String author) {
        if (stickerLayoutParent == null) {
            stickerLayoutParent = (FrameLayout) findViewById(R.id.sticker_layout_parent);
            ((FrameLayout.LayoutParams) stickerLayoutParent.getLayoutParams()).gravity = Gravity.CENTER;
        }
        IPasterController controller = pasterController.createControllerForUri(fileUri);
        if (controller == null) {
            return;
        }
        recordInfo.musicTitle = fileUri;
        recordInfo.musicId = id;
        recordInfo.musicAuthor = author;
        controller.setPasterStartTime(0);
        controller.setPasterDuration(0);
        StickerViewImpl stickerView = createStickerView(controller);
        // A sticker that was already removed is skipped, so endEdit is never called on it.
        if (this.stickerView != null && !this.stickerView.isRemoved()) {
            this.stickerView.endEdit();
        }
        this.stickerView = stickerView;
        gestureListener.setStickerView(stickerView);
        scaleListener.setStickerView(stickerView);
        rotateListener.setSticker(stickerView);
        // The rotate listener gets no emotion data; only the gesture and scale listeners receive
        // the source, author and id.
        gestureListener.setEmotionData(recordInfo.draftName, author, id);
        scaleListener.setEmotionData(recordInfo.draftName, author, id);
    }

    /**
     * The data source is set again on every resume, because onPause stops playback; it also picks
     * up a new videoPath written by the cut result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (RecordBridge.getInstance().getLog() != null) {
            RecordBridge.getInstance().getLog().recEditPageShow();
        }
        playbackController.setDataSource(recordInfo.videoPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (RecordBridge.getInstance().getLog() != null) {
            RecordBridge.getInstance().getLog().recEditPageHide();
        }
        playbackController.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player, then the audio focus taken in onCreate, then any open dialog.
        playbackController.release();
        AudioFocusHelper.abandonFocus(this);
        dialogManager.dismiss();
    }

    /**
     * Back closes the paster board first, then the music panel, and asks for exit confirmation
     * only when neither is showing.
     */
    @Override
    public void onBackPressed() {
        if (pasterBoard.isShowing()) {
            pasterBoard.dismiss();
        } else if (musicVolumeBoard.isShowing()) {
            musicVolumeBoard.dismiss();
        } else {
            confirmExit();
        }
    }

    /**
     * Dispatches on request code: 2 music pick, 4 effect, 6 cut, 9 post. A code other than
     * RESULT_OK leaves the state unchanged, except for the post result codes 7 and 9.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                recordInfo.filterName = data.getStringExtra("music_class");
                recordInfo.beautyPreset = data.getStringExtra("music_cate");
                recordInfo.stickerTitle = data.getStringExtra("music_pos");
                recordInfo.locationName = data.getStringExtra("music_start");
                recordInfo.latitude = data.getStringExtra("music_end");
                recordInfo.musicPath = data.getStringExtra("music_path");
                recordInfo.createTime = data.getIntExtra("music_start_time", 0);
                recordInfo.updateTime = data.getIntExtra("music_end_time", 0);
                recordInfo.stickerName = data.getStringExtra("music_thumbnail");
                recordInfo.stickerPath = data.getStringExtra("music_title");
                // A missing tab id becomes -2 and a missing music id -1; applyMusicMeta writes
                // metadata only when the id is positive.
                recordInfo.clipCount = data.getIntExtra("key_tab_id", -2);
                recordInfo.cropIndex = data.getIntExtra("music_id", -1);
                recordInfo.extraJson = data.getStringExtra("music_from");
                deleteMusicView.setAlpha(1f);
                deleteMusicView.setEnabled(true);
                musicVolumeBoard.setMusicVolumeEnabled(true);
                musicVolumeBoard.setChangeMusicState(true);
                // When music mode is already on, the original audio is muted at once and the
                // stored music volume is applied again.
                if (recordInfo.reversed) {
                    recordInfo.speed = 0;
                    if (playerView != null) {
                        playerView.setVolume(0);
                        playerView.setMusicVolume(recordInfo.musicVolume);
                    }
                }
                applyMusicMeta();
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                recordInfo.shareImagePath = data.getStringExtra("key_param_effect_name");
                recordInfo.shareChannel = data.getStringExtra("key_param_effect_pos");
                recordInfo.privacyLevel = data.getIntExtra("key_param_effect_type", 0);
                recordInfo.clipStart = data.getIntExtra("key_param_repeat_point", -1);
                recordInfo.clipEnd = data.getIntExtra("key_param_slow_point", -1);
                // The effect is applied from the freshly read points, because applyEffect reads
                // clipStart and clipEnd from recordInfo.
                applyEffect(recordInfo.privacyLevel);
                // Records the effect as "type:repeat:slow"; type 3 with clipStart -1 and clipEnd
                // 12 gives "3:-1:12".
                MetaDataBuilder.getInstance().put("edt-eff", recordInfo.privacyLevel + ":" + recordInfo.clipStart + ":" + recordInfo.clipEnd);
            }
        } else if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                recordInfo.stabilized = data.getBooleanExtra("is_cutted", false);
                recordInfo.deleted = data.getBooleanExtra("delete", false);
                recordInfo.videoPath = data.getStringExtra("localPath");
                // The new clip is loaded at once, and onResume loads the same path again.
                playbackController.setDataSource(recordInfo.videoPath);
            }
        } else if (requestCode == 9) {
            // Post result codes 7 and 9 are passed on to this activity's caller, and the screen
            // closes; any other code keeps the user editing.
            if (resultCode == 7) {
                setResult(7);
                finish();
            } else if (resultCode == 9) {
                setResult(9);
                finish();
            }
        }
    }

    /**
     * The chosen content and index are stored in draftPath and uploadToken, which buildLogParams
     * reports as emotion_name and emotion_pos, before the paster is added.
     */
    private PasterBoard.PasterBoardListener pasterBoardListener = new PasterBoard.PasterBoardListener() {
        @Override
        public void onPasterSelected(int index, String coverUri, String content) {
            recordInfo.draftPath = content;
            recordInfo.uploadToken = String.valueOf(index);
            addPaster(index, coverUri, content);
        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * A filter tap updates the filter type and the id and label reported in analytics, and applies
     * the filter through the playback wrapper.
     */
    private FilterView.OnFilterViewListener filterListener = new FilterView.OnFilterViewListener() {
        @Override
        public void onFilterClick(int type, FilterOption filterOption) {
            filterType = filterOption.filterType;
            recordInfo.filterId = filterOption.getTypeIndex();
            recordInfo.topicId = filterOption.label;
            playbackController.setFilterType(filterType);
            RecordBridge.getInstance().getLog().recEditSelectFilter("select");
        }

        @Override
        public void onSureClick() {

        }

        @Override
        public void onHide() {

        }
    };

    /**
     * The music slider works differently in music mode: without a musicPath it drives the original
     * volume (speed), and with one it keeps the original audio at 0 and sets only the music
     * volume.
     */
    private MusicVolumeBoard.MusicVolumeBoardListener musicVolumeListener = new MusicVolumeBoard.MusicVolumeBoardListener() {
        @Override
        public void onMusicVolumeChanged(float volume) {
            recordInfo.musicVolume = volume;
            if (playbackController != null) {
                if (recordInfo.reversed) {
                    if (recordInfo.musicPath == null) {
                        playbackController.setVolume(volume);
                        recordInfo.speed = volume;
                    } else {
                        recordInfo.speed = 0;
                        playbackController.setMusicVolume(recordInfo.musicVolume);
                        playbackController.setVolume(recordInfo.speed);
                    }
                } else {
                    playbackController.setMusicVolume(recordInfo.musicVolume);
                }
            }
        }

        @Override
        public void onMusicVolumeStopTrack(float volume) {
            RecordBridge.getInstance().getLog().recEditChangeVolume("music", recordInfo.draftName);
        }

        // Original-volume changes are stored as speed, which buildLogParams reports as vol_sound.
        @Override
        public void onOriginalVolumeChanged(float volume) {
            recordInfo.speed = volume;
            if (playbackController != null) {
                playbackController.setVolume(recordInfo.speed);
            }
        }

        @Override
        public void onOriginalVolumeStopTrack(float volume) {
            RecordBridge.getInstance().getLog().recEditChangeVolume("sound", recordInfo.draftName);
        }

        @Override
        public void onDismiss() {
            RecordBridge.getInstance().getLog().recEditChangeVolume("confirm", recordInfo.draftName);
        }
    };

    /**
     * Effect pasters reported by any sticker's controller are handed to the shared PasterManager.
     */
    private PasterControllerBaseImpl.PasterControllerCallback pasterControllerCallback = new PasterControllerBaseImpl.PasterControllerCallback() {
        @Override
        public void addEffectPaster(EffectPaster effect) {
            pasterController.addEffectPaster(effect);
        }
    };

    /**
     * Removing a sticker drops its controller and clears musicAuthor and musicId, but musicTitle
     * keeps the last uri.
     */
    private StickerViewImpl.StickerRemoveCallback stickerRemoveCallback = new StickerViewImpl.StickerRemoveCallback() {
        @Override
        public void onRemove(IPasterController controller) {
            pasterController.removeController(controller);
            recordInfo.musicAuthor = null;
            recordInfo.musicId = -1;
        }
    };

    /**
     * Only stickerToggle acts: it makes the toggled sticker current for the scale and rotate
     * listeners; the other callbacks are empty or return false.
     */
    private StickerViewImpl.StickerGestureCallback stickerGestureCallback = new StickerViewImpl.StickerGestureCallback() {
        @Override
        public void onStickerScroll() {

        }

        @Override
        public void stickerToggle(StickerViewImpl sv) {
            stickerView = sv;
            scaleListener.setStickerView(stickerView);
            rotateListener.setSticker(stickerView);
        }

        @Override
        public boolean needGestureCallback() {
            return false;
        }

        @Override
        public void switchLastFilter() {

        }

        @Override
        public void switchNextFilter() {

        }

        @Override
        public void switchCamera() {

        }
    };

    /**
     * Scaling and rotating are allowed only once the gesture listener exists and reports gestures
     * as enabled.
     */
    private StickerViewImpl.StrickerShouldDrag stickerDragCallback = new StickerViewImpl.StrickerShouldDrag() {
        @Override
        public boolean shouldDrag() {
            if (gestureListener != null) {
                return gestureListener.isGestureEnabled();
            }
            return false;
        }
    };

    /**
     * Single handler for every button, debounced so that clicks less than 500 ms after the last
     * accepted one are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored clicks don't reset the timer: accepted at 10000 ms, a click at 10300 is
            // dropped and one at 10600 is accepted.
            if (lastClickTime > 0 && SystemClock.elapsedRealtime() - lastClickTime < 500) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            if (v.getId() == R.id.edit_btn_back) {
                confirmExit();
            } else if (v.getId() == R.id.edit_btn_delete) {
                confirmDeleteDraft();
            } else if (v.getId() == R.id.edit_btn_filter) {

                // Opening one panel closes the others first, so the filter, music and paster
                // panels are never shown together through these buttons.
                hideMusicBoard();
                pasterBoard.dismiss();

                filterView.showFilterView();

                RecordBridge.getInstance().getLog().recEditSelectFilter("open");
            } else if (v.getId() == R.id.edit_btn_music) {
                // open music pannel
                filterView.hideFilterView();
                pasterBoard.dismiss();
                toggleMusicPanel();
            } else if (v.getId() == R.id.tv_del_music) {
                // remove music
                clearBgMusic();
                RecordBridge.getInstance().getLog().switchMusic("delete");
                resetMusicViews();
            } else if (v.getId() == R.id.tv_change_music) {
                openMusicPicker();
                RecordBridge.getInstance().getLog().switchMusic("change");
            } else if (v.getId() == R.id.edit_btn_effect) {
                RecordBridge.getInstance().getLog().recEditOpenEffect(recordInfo.draftName);
                ActivityNavigator.startVideoEffect(VideoEditActivity.this, recordInfo, 4);
            } else if (v.getId() == R.id.edit_btn_paster) {
                filterView.hideFilterView();
                hideMusicBoard();
                pasterBoard.show();
                RecordBridge.getInstance().getLog().recEditEmotionAction("open", recordInfo.draftName);
            } else if (v.getId() == R.id.edit_music_volume_board) {
                if (musicVolumeBoard != null) {
                    musicVolumeBoard.dismiss();
                }
            } else if (v.getId() == R.id.ugc_edit_music_down) {
                hideMusicBoard();
            } else if (v.getId() == R.id.iv_video_cut) {
                hideMusicBoard();
                ActivityNavigator.startVideoCut(VideoEditActivity.this, recordInfo.videoPath, recordInfo.draftName, 6);
                RecordBridge.getInstance().getLog().recEditOpenCut(recordInfo.draftName);
            } else if (v.getId() == R.id.ll_post) {
                hideMusicBoard();
                // A sticker still being edited is ended first, so it is no longer in edit mode
                // when the sticker layer is captured below.
                if (stickerView != null && !stickerView.isIdle()) {
                    stickerView.endEdit();
                }

                RecordBridge.getInstance().getLog().produce("status", "edit_next", "video", buildLogParams(), logInfo);

                // Duration and video width and height are put into draftId, bubbleIndex and
                // bubbleCount of the object returned by copyOf, which is what the post screen
                // receives.
                RecordInfo info = RecordInfo.copyOf(recordInfo);
                info.draftId = playerView.getDuration();
                info.bubbleIndex = playerView.getVideoWidth();
                info.bubbleCount = playerView.getVideoHeight();
                VideoEffectInfo effectInfo = buildEffectInfo();

                // The sticker layer is captured as a bitmap only when at least one paster
                // controller exists.
                if (!pasterController.getControllers().isEmpty()) {
                    // cache a snapshot of the sticker layer
                    RecordCacheManager.cacheBitmap(BitmapUtils.captureView(stickerContainer));
                }
                // Request code 9; onActivityResult finishes this screen when the post screen
                // returns 7 or 9.
                ActivityNavigator.startVideoPost(VideoEditActivity.this, info, draftInfo, effectInfo, logInfo, 9);
            }
        }
    };
}
