/*
 * Runs the screen shown after recording, where the user edits the title and hashtags, picks a
 * cover and privacy level, then saves a draft or publishes. onCreate needs the "record_video"
 * extra and otherwise finishes at once; the other extras fill recordInfo, draftVideoInfo, logInfo
 * and effectInfo, which the rest of the class reads and changes in place. Saving a draft goes
 * guest login, then syncInfoFromViews, then fillDraftInfo, then a background file copy and the
 * draft bridge. Publishing goes login, then finishPublish, then the effect processor, whose
 * listener finishes the activity and hands saving and upload to worker threads. syncInfoFromViews
 * must run before draft or upload data is built, so that the title, tags and save flag are
 * current.
 */
package com.ali.android.record.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.android.R;
import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bean.VideoEffectInfo;
import com.ali.android.record.bean.bubble.BubbleState;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.bridge.inter.LoginCallbackAdapter;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.ali.android.record.bridge.upload.task.CopyVideoSaver;
import com.ali.android.record.bridge.upload.task.WatermarkVideoSaver;
import com.ali.android.record.cache.RecordCacheManager;
import com.ali.android.record.helper.HashTagParser;
import com.ali.android.record.helper.VideoEffectFactory;
import com.ali.android.record.ui.widget.HashTagEditText;
import com.ali.android.record.ui.widget.HashTagSuggestLayout;
import com.ali.android.record.ui.widget.UploadProgressDialog;
import com.ali.android.record.utils.VideoSizeUtil;
import com.ali.android.record.utils.ActivityNavigator;
import com.appsflyer.AppsFlyerLib;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.effect.VideoEffectProcessor;
import com.garbeto.media.facade.frame.FrameLoaderFactory;
import com.garbeto.media.facade.frame.IFrameCallback;
import com.garbeto.media.facade.frame.IFrameLoader;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.model.video.UGCVideoTag;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.Permission;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.SystemUtil;
import com.calbenor.base.util.ViewOutlineUtils;
import com.calbenor.base.util.thread.BackgroundScheduler;
import com.calbenor.base.util.thread.WorkThreadPool;
import com.calbenor.base.widget.KeyboardLayout;
import com.ut.device.UTDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 视频保存页
 */
public class VideoPostActivity extends FullScreenBaseFragmentActivity
        implements View.OnClickListener,
        HashTagEditText.StatusChangedListener, HashTagSuggestLayout.HashTagListener,
        KeyboardLayout.KeyboardLayoutListener, EasyPermissions.RationaleCallbacks {

    /**
     * Can be null when the launching intent carries no "draft_video" extra; saveDraft then does
     * nothing and fillDraftInfo returns early.
     */
    private DraftVideoInfo draftVideoInfo;
    /**
     * Central record taken from the "record_video" extra; the cover result, syncInfoFromViews and
     * overlayCoverImage change its fields, and the draft, log arguments and upload info are all
     * read from it.
     */
    private RecordInfo recordInfo;
    /**
     * Passed unchanged into every recEditStatusPost call and into UgcVideoInfo.logInfo.
     */
    private BaseLogInfo logInfo;

    private HashTagSuggestLayout hashTagSuggestLayout;
    private KeyboardLayout keyboardLayout;
    private ViewGroup menuLayout;
    private View lockLayout;
    private ImageView lockIcon;
    private TextView lockText;
    private View postButton;
    private View draftButton;
    private ImageView backButton;
    private ImageView coverImage;
    private CheckBox saveCheckBox;
    private HashTagEditText titleEditText;
    /**
     * Handed to VideoEffectFactory.createProcessor together with recordInfo when publishing.
     */
    private VideoEffectInfo effectInfo;
    private TextView addTagView;

    /**
     * updatePublicStateView shows the private look only for 2, while buildUploadInfo sends
     * "anybody" only for 1; a result for request code 10 replaces it with the returned "key_state"
     * extra, which defaults to 1.
     */
    private int publicState = 1; //1公开，2私密
    /**
     * One helper serves the save checkbox request, the permission callbacks and the settings
     * result, whose request code it supplies to onActivityResult.
     */
    private Permission permission = new Permission();
    /**
     * Keeps the listener created in startEffectProcessing referenced by the activity until
     * onDestroy clears it.
     */
    private VideoEffectProcessor.EffectProcessorListener effectListener;
    private int loginAction;
    /**
     * Created lazily by showProgress on first use and reused after that.
     */
    private UploadProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The fullscreen flag is set before setContentView, and views are bound only when the
        // required extra is present.
        super.onCreate(savedInstanceState);
        setFullScreenFlags();
        setContentView(R.layout.video_record_post_layout);
        if (hasRecordExtra(getIntent())) {
            readIntentExtras();
            initViews();
        } else {
            // Without "record_video" no view is looked up; finishActivity opens the main activity
            // first if this is the task root.
            finishActivity();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here is paired with removal in onDetachedFromWindow, so keyboard detection
        // runs only while the window is attached.
        keyboardLayout.addOnGlobalLayoutListener();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        keyboardLayout.removeOnGlobalLayoutListener();
    }

    private void setFullScreenFlags() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (RecordBridge.getInstance().getLog() != null) {
            // Page show and hide are both logged as "rec_post" and are skipped when the bridge
            // returns no logger.
            RecordBridge.getInstance().getLog().pageShow("rec_post");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (RecordBridge.getInstance().getLog() != null) {
            RecordBridge.getInstance().getLog().pageHide("rec_post");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the cached paster bitmap that finishPublish reads, so it does not outlive this
        // screen.
        RecordCacheManager.clear();
        effectListener = null;
        // cancel() only starts the hide animation, which would outlive the window, so the dialog
        // is dismissed at once here.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void readIntentExtras() {
        // Only "record_video" is checked before this runs; the other three extras can come back
        // null.
        Intent intent = getIntent();
        recordInfo = intent.getParcelableExtra("record_video");
        draftVideoInfo = intent.getParcelableExtra("draft_video");
        logInfo = intent.getParcelableExtra("log_info");
        effectInfo = intent.getParcelableExtra("video_effect_info");
    }


    private static boolean hasRecordExtra(Intent intent) {
        // A null intent counts as missing, which sends onCreate straight to finishActivity.
        return intent != null && intent.hasExtra("record_video");
    }

    private void initViews() {
        hashTagSuggestLayout = (HashTagSuggestLayout) findViewById(R.id.ll_hashtag);
        keyboardLayout = (KeyboardLayout) findViewById(R.id.kl_main);
        menuLayout = (ViewGroup) findViewById(R.id.ll_menu);
        addTagView = (TextView) findViewById(R.id.tv_add_tag);
        draftButton = findViewById(R.id.ll_draft);
        coverImage = (ImageView) findViewById(R.id.iv_cover);
        postButton = findViewById(R.id.ll_post);
        saveCheckBox = (CheckBox) findViewById(R.id.cb_save);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleEditText = (HashTagEditText) findViewById(R.id.et_title);
        lockLayout = findViewById(R.id.rl_lock);
        lockText = (TextView) findViewById(R.id.tv_locked_text);
        lockIcon = (ImageView) findViewById(R.id.iv_lock);

        hashTagSuggestLayout.setHashTagListener(this);
        backButton.setOnClickListener(this);
        draftButton.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        postButton.setOnClickListener(this);
        addTagView.setOnClickListener(this);
        lockLayout.setOnClickListener(this);
        titleEditText.setStatusChangedListener(this);
        keyboardLayout.setKeyboardListener(this);

        // A stored title wins, with the cursor put at its end; otherwise a non-empty effectPath is
        // added to the tags and shown as the title plus a space, so an effectPath of "#x" gives
        // "#x " with the cursor at 3.
        if (recordInfo != null) {
            if (!TextUtils.isEmpty(recordInfo.title)) {
                titleEditText.setText(recordInfo.title);
                titleEditText.setSelection(recordInfo.title.length());
            } else if (!TextUtils.isEmpty(recordInfo.effectPath)) {
                recordInfo.tags.add(recordInfo.effectPath);
                String title = recordInfo.effectPath + " ";
                titleEditText.setText(title);
                titleEditText.setSelection(title.length());
            }
        }

        // Order matters: the cover and checkbox need the bound views, and loadCoverPreview reads
        // recordInfo.coverPath.
        loadCoverPreview();
        initSaveCheckBox();
        updatePublicStateView();
    }

    @Override
    public void onClick(View v) {
        // Each branch matches the clicked view by identity against the fields bound in initViews.
        if (backButton == v) {
            finishActivity();
        } else if (draftButton == v) {
            saveDraft();
            // This log fires as soon as saveDraft returns, while the actual save is still waiting
            // on the login callback and the background copy.
            RecordBridge.getInstance().getLog().recEditStatusPost("save", recordInfo.draftName, buildLogArgs(), logInfo);
        } else if (coverImage == v) {
            setDraftEnabledAsync(true);//进覆盖层，允许保存草稿
            // Request code 5 is handled in onActivityResult, where the returned cover settings are
            // copied into recordInfo.
            ActivityNavigator.startVideoCover(this, recordInfo, true, 5);
            RecordBridge.getInstance().getLog().recEditOpenCover(recordInfo.draftName);
        } else if (postButton == v) {
            publish();
            RecordBridge.getInstance().getLog().recEditStatusPost("post", recordInfo.draftName, buildLogArgs(), logInfo);
        } else if (lockLayout == v) {
            Intent intent = new Intent(this, VideoPublicStateActivity.class);
            intent.putExtra("key_state", publicState);
            // Request code 10 brings back the chosen privacy state under "key_state".
            startActivityForResult(intent, 10);
        } else if (addTagView == v) {
            // "#" goes in at the cursor, so with "hi" and the cursor at 2 the text becomes "hi#";
            // if there is no editable buffer it is appended instead.
            int position = titleEditText.getSelectionStart();
            Editable text = titleEditText.getEditableText();
            if (text != null) {
                text.insert(position, "#");
            } else {
                titleEditText.append("#");
            }
            // Opens the keyboard only when it is hidden, so the user can keep typing the tag just
            // started.
            if (!KeyboardUtils.isKeyboardVisible(this)) {
                KeyboardUtils.showSoftInput2(titleEditText, titleEditText.getContext());
            }
            RecordBridge.getInstance().getLog().recEditThemeAction("open", recordInfo.draftName);
        }

    }

    private void setEditLayoutVisible(boolean visible) {
        // The null check covers calls made before initViews has bound these views.
        if (hashTagSuggestLayout == null || menuLayout == null) {
            return;
        }
        // The suggestion list and the bottom menu are never shown together; showing one hides the
        // other.
        if (visible) {
            hashTagSuggestLayout.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.GONE);
        } else {
            hashTagSuggestLayout.setVisibility(View.GONE);
            menuLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            // With RESULT_OK, data is taken as non-null and each cover extra is copied into a
            // recordInfo field.
            if (resultCode == RESULT_OK) {
                recordInfo.uploadUrl = data.getStringExtra("key_param_cover_class");
                recordInfo.uploadMd5 = data.getStringExtra("key_param_cover_name");
                recordInfo.coverMd5 = data.getStringExtra("key_param_cover_pos");
                // muted is set first from whether "key_param_image_time" is present, then
                // overwritten by "key_param_pick_cover", so only the second value stays.
                recordInfo.muted = data.hasExtra("key_param_image_time");
                recordInfo.videoLength = data.getLongExtra("key_param_image_time", 0L);
                recordInfo.volume = data.getFloatExtra("key_param_cover_current", 0.0F);
                recordInfo.muted = data.getBooleanExtra("key_param_pick_cover", false);
                //回传气泡状态信息
                if (data.hasExtra("key_param_bubble_state")) {
                    //编辑了气泡信息
                    recordInfo.bubbleState = (BubbleState) data.getSerializableExtra("key_param_bubble_state");
                } else {
                    // With no bubble extra, any bubble state from an earlier visit is cleared.
                    recordInfo.bubbleState = null;
                }
                // Saves the returned videoLength under "edt-cover" in the shared metadata.
                MetaDataBuilder.getInstance().put("edt-cover", String.valueOf(recordInfo.videoLength));
                // The cover file is decoded again so the preview matches the file, and
                // updateCoverInfo then copies it to the textFont path used for upload.
                Bitmap coverBitmap = BitmapFactory.decodeFile(recordInfo.coverPath);
                setCoverBitmap(coverImage, coverBitmap);
                updateCoverInfo();
            }
        } else if (requestCode == permission.getRequestCode()) {
            // Results from the permission settings screen are passed back to the same helper that
            // started the request.
            permission.onActivityResult(this, requestCode, resultCode, data);
        } else if (requestCode == 10) {
            // When no data comes back, for example when the user leaves without choosing, the
            // current privacy state is kept.
            if (data != null) {
                publicState = data.getIntExtra("key_state", 1);
                updatePublicStateView();
            }
        }
    }

    /**
     * A null draftVideoInfo makes this a no-op. After the guest login the draft is filled before
     * the copy is posted, since the copy reads its path.
     */
    private void saveDraft() {
        if (draftVideoInfo == null) {
            return;
        }
        // loginAction is set to 1 here and to 2 by publish.
        loginAction = 1;
        RecordBridge.getInstance().getUserLogin().runGuestLoginAction(this, 0, 0, new LoginCallbackAdapter() {

            @Override
            public void onResult(boolean isLogin) {
                // The callback ignores isLogin, so the draft is saved after the guest login flow
                // whatever its outcome.
                syncInfoFromViews();
                fillDraftInfo();
                copyDraftFilesAsync();
            }
        });
    }

    /**
     * Copies recordInfo fields one by one into the draft fields, then sets the draft tags from the
     * hashtags in the title.
     */
    private void fillDraftInfo() {
        if (draftVideoInfo == null) {
            return;
        }
        draftVideoInfo.title = recordInfo.title;
        draftVideoInfo.path = recordInfo.effectName;
        draftVideoInfo.topicTitle = recordInfo.effectPath;
        draftVideoInfo.selfCoverImage = recordInfo.muted;
        draftVideoInfo.imageTime = recordInfo.videoLength;
        draftVideoInfo.imagePath = recordInfo.textContent;
        draftVideoInfo.filterIndex = recordInfo.filterId;
        draftVideoInfo.effectType = recordInfo.privacyLevel;
        draftVideoInfo.repeatEffectPoint = recordInfo.clipStart;
        draftVideoInfo.slowEffectPoint = recordInfo.clipEnd;
        draftVideoInfo.musicPath = recordInfo.musicPath;
        draftVideoInfo.audioVolume = recordInfo.speed;
        draftVideoInfo.musicVolume = recordInfo.musicVolume;
        draftVideoInfo.musicStartTime = recordInfo.createTime;
        draftVideoInfo.musicEndTime = recordInfo.updateTime;
        draftVideoInfo.musicThumbnail = recordInfo.stickerName;
        draftVideoInfo.musicTitle = recordInfo.stickerPath;
        draftVideoInfo.musicTab = recordInfo.clipCount;
        draftVideoInfo.bgMusicId = recordInfo.cropIndex;
        draftVideoInfo.bgMusicTitle = recordInfo.stickerPath;
        draftVideoInfo.duration = recordInfo.draftId;
        draftVideoInfo.recordWithMusic = recordInfo.reversed;

        draftVideoInfo.tempPasterPath = recordInfo.musicTitle;
        draftVideoInfo.tempPasterName = recordInfo.musicAuthor;
        draftVideoInfo.tempPasterPosition = recordInfo.musicId;
        draftVideoInfo.musicFrom = recordInfo.extraJson;

        // The effectPath tag added in initViews is taken out, so hashtags ["#a", "#b"] with
        // effectPath "#a" store ["#b"].
        ArrayList<String> hashTagList = titleEditText.getHashTagList();
        if (!FP.empty(hashTagList)) {
            List<String> list = new ArrayList<>(hashTagList);
            if (!TextUtils.isEmpty(recordInfo.effectPath)) {
                list.remove(recordInfo.effectPath);
            }
            // When nothing is left after that, draftVideoInfo.tags keeps whatever value it already
            // had.
            if (!FP.empty(list)) {
                String[] tags = new String[list.size()];
                draftVideoInfo.tags = list.toArray(tags);
            }
        }

    }

    private boolean copyDraftFilesAsync() {
        // If any of the four paths is null it returns false and the save stops with no message;
        // the caller ignores the return value.
        if (recordInfo == null || recordInfo.videoPath == null
                || recordInfo.effectName == null || recordInfo.textFont == null
                || recordInfo.textContent == null) {
            return false;
        }
        // The paths are copied into final locals before posting, so the background task uses the
        // values from this moment.
        final String srcRecordFile = recordInfo.videoPath;
        final String tarVideoFile = recordInfo.effectName;
        final String srcCoverFile = recordInfo.coverPath;
        final String tarCoverFile = recordInfo.textContent;
        BackgroundScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                copyDraftFiles(srcRecordFile, tarVideoFile, srcCoverFile, tarCoverFile);
            }
        });
        return true;
    }

    /**
     * Runs on the background scheduler. The video is copied at most once per draft, guarded by
     * fileSaved, while the cover is copied on every save; a copy is skipped when source and target
     * paths are equal.
     */
    private void copyDraftFiles(String srcRecordFile, String tarVideoFile,
                                String srcCoverFile, String tarCoverFile) {
        boolean success = false;
        try {
            if (!draftVideoInfo.isFileSaved()) {
                if (!srcRecordFile.equals(tarVideoFile)) {
                    FileUtil.copyFile(new File(srcRecordFile), new File(tarVideoFile));
                }
                draftVideoInfo.fileSaved = true;
            }
            if (!srcCoverFile.equals(tarCoverFile)) {
                FileUtil.copyFile(new File(srcCoverFile), new File(tarCoverFile));
            }
            success = true;
        } catch (Exception e) {
            // After a failure the target video is deleted only if it was never saved before and is
            // a separate file, so an earlier good copy or the source itself is never removed.
            File file = new File(tarVideoFile);
            if (file.exists() && !draftVideoInfo.isFileSaved() && !srcRecordFile.equals(tarVideoFile)) {
                file.delete();
            }
            Toast.makeText(this, R.string.ugc_edit_save_draft_error, Toast.LENGTH_LONG).show();
        }

        if (success) {
            // On success the draft is stored, the record state is reset, result code 9 is set and
            // the screen closes.
            RecordBridge.getInstance().getDraft().saveToDraft(draftVideoInfo);
            Toast.makeText(this, R.string.ugc_edit_save_draft_succ, Toast.LENGTH_LONG).show();
            // This code is not on the UI thread, so the button change is posted through
            // setDraftEnabledAsync.
            setDraftEnabledAsync(false);
            clearRecordState();
            setResult(9);
            finishActivity();
        }
    }

    /**
     * Posts through runOnUiThread so both the click handler and the background copy can call it.
     */
    private void setDraftEnabledAsync(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDraftButtonEnabled(enable);
            }
        });
    }

    private void setDraftButtonEnabled(boolean enable) {
        draftButton.setEnabled(enable);
        // A disabled draft button is dimmed to 0.3 alpha and an enabled one is fully opaque.
        draftButton.setAlpha(enable ? 1f : 0.3f);
    }

    /**
     * synchronized together with the fast-click check stops a double tap from starting two publish
     * flows.
     */
    private synchronized void publish() {
        if (SystemUtil.isFastClick()) {
            return;
        }
        loginAction = 2;
        // Views are synced before the AppsFlyer report and the login, so the rest of the flow sees
        // the current title and tags.
        syncInfoFromViews();
        reportPostToAppsFlyer();
        // A toast with the file size appears only when VideoSizeUtil reports the fixed-bitrate
        // mode and a video path is set.
        if (VideoSizeUtil.isUseFixedBitrate() && !TextUtils.isEmpty(recordInfo.videoPath)) {
            Toast.makeText(this, "DebugToast:视频文件" + FileUtil.formatFileSize(new File(recordInfo.videoPath).length()), Toast.LENGTH_SHORT).show();
        }
        RecordBridge.getInstance().getUserLogin().runLoginAction(this, 0, 0, new LoginCallbackAdapter() {
            @Override
            public void onResult(boolean isLogin) {
                if (isLogin) {
                    // The "post" status was already logged in onClick; this second log is sent
                    // only when the login succeeded.
                    RecordBridge.getInstance().getLog().recEditStatusPost("post", recordInfo.draftName, buildLogArgs(), logInfo);
                }
                // State is cleared and processing starts whether or not the login succeeded.
                clearRecordState();
                finishPublish();
            }
        });
    }

    private void clearRecordState() {
        // Resets the saved record state to 0 and the saved record info to an empty string.
        SharedPrefsUtils.putInt("pre_key_record_state", 0);
        SharedPrefsUtils.putString("pre_key_record_info", "");
    }

    private void reportPostToAppsFlyer() {
        // Sends the "af_produce" event with action "post" and the device UTDID.
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_action", "post");
        String utdid = UTDevice.getUtdid(getApplicationContext());
        eventValue.put("af_utdid", utdid);
        AppsFlyerLib.getInstance().trackEvent(getBaseContext(), "af_produce", eventValue);
    }

    private void initSaveCheckBox() {
        // The box starts checked only when external storage write permission is already granted.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveCheckBox.setChecked(true);
        } else {
            saveCheckBox.setChecked(false);
        }
        ((ViewGroup) saveCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSaveCheckBox(view);
            }
        });
        saveCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveCheckClick(view);
            }
        });
    }

    private void clickSaveCheckBox(View v) {
        saveCheckBox.performClick();
    }

    /**
     * Only checking the box asks for storage permission; unchecking needs none. A refusal unchecks
     * it again, so the box matches the grant.
     */
    private void onSaveCheckClick(View view) {
        if (saveCheckBox.isChecked()) {
            permission.requestPermissions(VideoPostActivity.this, new Permission.Callback() {
                @Override
                public void onAllGranted() {
                    if (saveCheckBox != null) {
                        saveCheckBox.setChecked(true);
                    }
                }

                @Override
                public void onSomeDenied(List<String> deniedList) {
                    if (saveCheckBox != null) {
                        saveCheckBox.setChecked(false);
                    }
                }
            }, Permission.storagePermissions);
        }
    }

    /**
     * Uses the cover file when it exists and is not empty; otherwise one frame is taken from the
     * video and written to coverPath.
     */
    private void loadCoverPreview() {
        // The parent of the cover view gets 23dp rounded corners.
        ViewOutlineUtils.setRoundCorners((ViewGroup) coverImage.getParent(), ScreenUtils.dpToPx(23.0F));
        File coverFile = new File(recordInfo.coverPath);
        if (coverFile.exists() && coverFile.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(recordInfo.coverPath);
            setCoverBitmap(coverImage, bitmap);
            updateCoverInfo();
        } else {
            IFrameLoader frameLoader = FrameLoaderFactory.create(recordInfo.videoPath);
            List<String> pathList = new ArrayList<>();
            pathList.add(recordInfo.coverPath);
            frameLoader.setImagePath(pathList);
            // One frame and one target path, so the loader writes exactly one image to coverPath.
            frameLoader.setCount(1);
            frameLoader.setFrameCallback(new IFrameCallback() {
                @Override
                public void onFrame(Bitmap bitmap, long time, int index) {
                    setCoverBitmap(coverImage, bitmap);
                    updateCoverInfo();
                }

                @Override
                public void onFail() {

                }
            });
            frameLoader.start();
        }
    }

    private void updatePublicStateView() {
        // Only 2 shows the private text and locked icon; every other value shows the public look.
        if (publicState == 2) {
            lockText.setText(com.calbenor.base.R.string.state_private);
            lockIcon.setImageResource(R.drawable.ic_locked);
        } else {
            lockText.setText(com.calbenor.base.R.string.state_public);
            lockIcon.setImageResource(R.drawable.ic_lock);
        }
    }

    /**
     * Copies the coverPath file to the textFont path, which buildUploadInfo uses as the upload
     * cover and uploadVideo draws the overlay onto.
     */
    private void updateCoverInfo() {
        if (recordInfo != null) {
            FileUtil.copy(recordInfo.coverPath, recordInfo.textFont);
        }
    }

    /**
     * Null or recycled bitmaps are skipped; the rest are set through runOnUiThread, which runs at
     * once on the UI thread and posts from any other thread.
     */
    private void setCoverBitmap(final ImageView imageView, final Bitmap bitmap) {
        if (imageView == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Returns null when there is no record. It calls syncInfoFromViews first, so the title, tags
     * and is_save values are current.
     */
    private Map<String, String> buildLogArgs() {
        if (recordInfo == null) {
            return null;
        }
        syncInfoFromViews();
        Map<String, String> args = new HashMap<>();
        args.put("tap", recordInfo.topicName);
        args.put("camera", recordInfo.fontPath);
        args.put("light", recordInfo.fontName);
        args.put("fair", recordInfo.watermarkPath);
        args.put("speed", recordInfo.watermarkName);
        args.put("time", recordInfo.topicTitle);
        args.put("filter_name", recordInfo.topicId);
        args.put("filter_pos", String.valueOf(recordInfo.filterId));
        args.put("music_class", recordInfo.filterName);
        args.put("music_name", recordInfo.stickerPath);
        args.put("music_cate", recordInfo.beautyPreset);
        args.put("music_pos", recordInfo.stickerTitle);
        args.put("music_start", recordInfo.locationName);
        args.put("music_end", recordInfo.latitude);
        args.put("music_id", String.valueOf(recordInfo.cropIndex));
        // "music_from" is added only for a positive cropIndex or when extraJson is "bgm_loc".
        if (recordInfo.cropIndex > 0 ||
                "bgm_loc".equals(recordInfo.extraJson)) {
            args.put("music_from", recordInfo.extraJson);
        }
        args.put("local_prelen", recordInfo.longitude);
        args.put("local_postlen", recordInfo.cityName);
        args.put("local_presize", recordInfo.shareUrl);
        args.put("local_postsize", recordInfo.shareTitle);
        args.put("local_process", recordInfo.shareText);
        args.put("duang_name", recordInfo.shareImagePath);
        args.put("duang_pos", recordInfo.shareChannel);
        args.put("vol_sound", String.valueOf(recordInfo.speed));
        args.put("vol_music", String.valueOf(recordInfo.musicVolume));
        args.put("emotion_name", recordInfo.draftPath);
        args.put("emotion_pos", recordInfo.uploadToken);
        args.put("cut", recordInfo.stabilized ? "1" : "0");
        args.put("cover_class", recordInfo.uploadUrl);
        args.put("cover_name", recordInfo.uploadMd5);
        args.put("cover_pos", recordInfo.coverMd5);
        args.put("cover_picture", recordInfo.muted ? "1" : "0");
        args.put("is_save", recordInfo.pickCover ? "1" : "0");
        // Integer division by 1000, so a draftId of 15300 logs "15".
        args.put("length", String.valueOf(recordInfo.draftId / 1000L));
        args.put("title", recordInfo.title);
        args.put("hashtag_name", joinHashTags(recordInfo.tags));
        args.put("magic_name", recordInfo.videoMd5);
        return args;
    }

    private void syncInfoFromViews() {
        if (recordInfo == null) {
            return;
        }
        // An empty title field keeps the title already stored in recordInfo.
        if (!TextUtils.isEmpty(titleEditText.getText())) {
            recordInfo.title = titleEditText.getText().toString();
        }
        // pickCover is only ever set to true here; unchecking the box later does not clear it.
        if (saveCheckBox.isChecked()) {
            recordInfo.pickCover = true;
        }
        // Tags are replaced on every call with the hashtags parsed from the title field.
        recordInfo.tags = titleEditText.getHashTagList();
    }

    /**
     * Each non-empty tag is followed by one space, so ["#a", "", "#b"] gives "#a #b "; null or
     * empty input gives "", and buildUploadInfo trims the result.
     */
    private static String joinHashTags(List<String> tags) {
        StringBuilder sb = null;
        if (tags != null && !tags.isEmpty()) {
            sb = new StringBuilder();
            for (int i = 0; i < tags.size(); i++) {
                String tag = tags.get(i);
                if (!TextUtils.isEmpty(tag)) {
                    sb.append(tag + " ");
                }
            }
        }
        return sb != null ? sb.toString() : "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the shared Permission helper, which calls onAllGranted or onSomeDenied
        // from the save checkbox request.
        permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * An accepted rationale needs no handling here; only a denied one is passed on to the helper.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {
        permission.dispatchRationaleDenied(requestCode);
    }


    /**
     * Deletes the draft, starts processing with the cached paster bitmap, resets the record state
     * and saves filter and paster metadata; synchronized like publish.
     */
    private synchronized void finishPublish() {
        RecordBridge.getInstance().getDraft().deleteDraftVideo(draftVideoInfo);
        Bitmap overlay = RecordCacheManager.getPasterBitmap();
        startEffectProcessing(overlay);
        SharedPrefsUtils.putInt("pre_key_record_state", 0);
        MetaDataBuilder.getInstance().put("edt-filter", String.valueOf(recordInfo.filterId));
        MetaDataBuilder.getInstance().put("edt-paster", overlay != null ? "1" : "0");
    }

    private void startEffectProcessing(Bitmap overlay) {
        Bitmap overlayBitmap = null;
        if (overlay != null) {
            // A mutable copy keeps the processor and the later cover overlay on their own bitmap,
            // separate from the cache that onDestroy clears.
            overlayBitmap = overlay.copy(overlay.getConfig(), true);
        }
        final VideoEffectProcessor effectProcessor = VideoEffectFactory.createProcessor(recordInfo, effectInfo,
                overlayBitmap, recordInfo.bubbleIndex, recordInfo.bubbleCount);
        // Upload info is built from the state synced in publish, and the draft is filled right
        // after so startUpload gets current values too.
        final UgcVideoInfo info = buildUploadInfo();
        fillDraftInfo();
        // The listener is kept in a field before it is attached and processing starts.
        effectListener = createEffectListener(info, overlayBitmap);
        effectProcessor.setListener(effectListener);
        effectProcessor.start();
    }

    private VideoEffectProcessor.EffectProcessorListener createEffectListener(final UgcVideoInfo info,
                                                                              final Bitmap uploadOverlay) {
        // start records when processing began for the elapsed-time logs; active is set by onStart
        // and onProgress and cleared by onError and onInterrupted.
        return new VideoEffectProcessor.EffectProcessorListener() {
            private long start;
            private boolean active;

            @Override
            public void onStart() {
                // The progress dialog opens when processing starts, and onProgress updates it.
                showProgress();
                start = System.currentTimeMillis();
                active = true;
                RecordBridge.getInstance().getLog().effectStart(info, start);
            }

            @Override
            public void onError() {
                active = false;
                // Only an error closes the dialog here; onInterrupted leaves it alone.
                dismissProgress();
                long time = System.currentTimeMillis() - start;
                RecordBridge.getInstance().getLog().effectError(info, start, time);
            }

            @Override
            public void onFinished(final String savePath) {
                // Result code 7 is set and the activity finishes before the background work; the
                // posted tasks still read recordInfo and draftVideoInfo from it.
                setResult(7);
                finishActivity();
                if (active) {
                    long time = System.currentTimeMillis() - start;
                    RecordBridge.getInstance().getLog().effectFinish(info, start, time);
                }
                // Saving to the gallery needs both the saveToMedia flag taken from pickCover and a
                // granted storage permission at this moment.
                if (info != null && info.saveToMedia && EasyPermissions.hasPermissions(AppHolder.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    WorkThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            saveWatermark(info);
                        }
                    });
                }
                WorkThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        uploadVideo(uploadOverlay, info);
                    }
                });
            }

            // The RunTime value "rec_local_watermark", default 1, chooses a watermarked save using
            // the bubble index and count; any other value saves a plain copy.
            private void saveWatermark(UgcVideoInfo info) {
                (RunTime.getInt("rec_local_watermark", 1) == 1 ?
                        new WatermarkVideoSaver(recordInfo.bubbleIndex, recordInfo.bubbleCount) :
                        new CopyVideoSaver()).save(info.videoPath);
            }

            private void uploadVideo(Bitmap uploadOverlay, final UgcVideoInfo info) {
                // The overlay is drawn onto the cover file before the upload starts, so the
                // uploaded cover contains it.
                if (recordInfo != null && uploadOverlay != null) {
                    overlayCoverImage(uploadOverlay, recordInfo.textFont);
                }
                // active is passed to the upload manager, reporting whether processing ended with
                // no error or interruption after the last progress update.
                UploadManager.getInstance().startUpload(info, draftVideoInfo, active);
            }

            @Override
            public void onInterrupted() {
                // Records the elapsed time and clears active, which onFinished checks before
                // logging.
                active = false;
                long time = System.currentTimeMillis() - start;
                RecordBridge.getInstance().getLog().effectInterupt(info, start, time);
            }

            @Override
            public void onProgress(int progress) {
                // Each progress update sets active again and moves the dialog forward if it
                // exists.
                active = true;
                if (progressDialog != null) {
                    progressDialog.updateProgress(progress);
                }
            }

        };
    }

    private void finishActivity() {
        // When this screen is the only one in its task, the main screen is opened first so closing
        // it does not leave the app.
        if (isTaskRoot()) {
            ActivityNavigator.launchMainActivity(this);
        }
        finish();
    }

    private void showProgress() {
        // The dialog and its title are created once, and show is called only when it is not
        // already visible.
        if (progressDialog == null) {
            progressDialog = new UploadProgressDialog(this);
            progressDialog.updateTitle(getString(R.string.ugc_edit_process));
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Cancels only a dialog that exists and is showing, so calling it repeatedly is harmless.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }


    /**
     * Exits early without an overlay or target file. The decoded cover is turned into a mutable
     * ARGB_8888 copy, because a Canvas needs a mutable bitmap, then the overlay is drawn, the
     * result saved as JPEG at quality 100 to the same path, and muted set to true.
     */
    private void overlayCoverImage(final Bitmap overlay, final String targetPath) {
        if (overlay == null || !FileUtil.exists(targetPath)) {
            return;
        }
        Bitmap uploadBitmap = null;
        try {
            uploadBitmap = BitmapFactory.decodeFile(targetPath);
            if (uploadBitmap != null && !uploadBitmap.isRecycled()) {
                uploadBitmap = uploadBitmap.copy(Bitmap.Config.ARGB_8888, true);
                // The destination rect equals the overlay's own size, so it is drawn unscaled at
                // the top-left corner.
                Bitmap resultBitmap = drawBitmapOnto(uploadBitmap, overlay, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()));
                if (resultBitmap != null && !resultBitmap.isRecycled()) {
                    FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 100, resultBitmap, targetPath);
                    recordInfo.muted = true;
                }
            }
        } catch (Throwable e) {
            // Any decode, draw or save failure is only printed, and the cover file stays as it
            // was.
            e.printStackTrace();
        } finally {
            // The mutable copy is always recycled, whether or not the save worked.
            if (uploadBitmap != null && !uploadBitmap.isRecycled()) {
                uploadBitmap.recycle();
            }
        }
    }

    /**
     * Draws source, scaled from its full bounds into rect, straight onto target and returns target
     * itself. It returns null if any bitmap is null or recycled, and still returns target after a
     * caught drawing error.
     */
    public Bitmap drawBitmapOnto(Bitmap target, Bitmap source, Rect rect) {
        try {
            if (target == null || source == null || target.isRecycled() || source.isRecycled()) {
                return null;
            }
            Canvas canvas = new Canvas(target);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Rect srcRect = new Rect(0, 0, source.getWidth(), source.getHeight());
            Rect destRect = rect;
            canvas.drawBitmap(source, srcRect, destRect, paint);
            canvas.save();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return target;
    }

    private UgcVideoInfo buildUploadInfo() {
        // Tags are joined and trimmed, so ["#a", "#b"] becomes "#a #b".
        String hashTagText = joinHashTags(recordInfo.tags);
        UgcVideoInfo info = new UgcVideoInfo();
        info.from = recordInfo.draftName;
        info.pickCover = recordInfo.muted;
        info.coverPath = recordInfo.textFont;
        info.title = !TextUtils.isEmpty(recordInfo.title) ? recordInfo.title : "";
        info.hashtag = hashTagText.trim();
        info.videoPath = recordInfo.textColor;
        info.duration = recordInfo.draftId;
        info.musicId = recordInfo.cropIndex;
        info.musicTitle = recordInfo.stickerPath;
        // Reads the key of the current login user from the bridge, so a logged-in user is expected
        // here.
        info.uid = RecordBridge.getInstance().getUserLogin().getLoginUserInfo().key;
        info.duration = recordInfo.draftId;
        info.latitude = RunTime.getValue("lat");
        info.longitude = RunTime.getValue("lon");
        // fontPath "front" gives 1, "rear" gives 0, and any other value, null included, gives -1.
        info.isFrontCamera = "front".equals(recordInfo.fontPath) ? 1 : "rear".equals(recordInfo.fontPath) ? 0 : -1;
        // buildLogArgs syncs the views again before building the map, so the args match the fields
        // set above.
        info.args = buildLogArgs();
        info.logInfo = logInfo;
        info.saveToMedia = recordInfo.pickCover;
        info.privateStatus = publicState == 1 ? "anybody" : "private";
        info.draftPath = recordInfo.effectName;
        return info;
    }

    @Override
    public void onTagSelected(View v, UGCVideoTag tag) {
        RecordBridge.getInstance().getLog().recEditThemeAction("select", recordInfo.draftName);
        // Picking a tag hides the suggestions and brings back the menu before the tag is put into
        // the title.
        setEditLayoutVisible(false);
        if (tag != null && !TextUtils.isEmpty(tag.oriHashTag)) {
            titleEditText.fillTag(tag.oriHashTag);
        }
    }

    @Override
    public void onStatusChanged(int status, String newTag) {
        // STATUS_IDLE hides the suggestions. STATUS_SUGGEST shows suggestions filtered by the last
        // hashtag being typed. Other values are ignored.
        switch (status) {
            case HashTagEditText.STATUS_IDLE:
                setEditLayoutVisible(false);
                break;
            case HashTagEditText.STATUS_SUGGEST:
                String lastHashTagText = HashTagParser.getLastHashTagText(newTag);
                // The suggestion layout reports through the callback whether it has anything to
                // show, and that choice is passed to setEditLayoutVisible.
                hashTagSuggestLayout.showSuggest(lastHashTagText, visible -> setEditLayoutVisible(visible));
                break;
        }

    }

    @Override
    public void onKeyboardStateChanged(boolean isActive, int keyboardHeight) {
        // While the keyboard is up, immersive mode is turned off and the suggestion footer is
        // sized to the keyboard height; when it closes, immersive mode returns and the footer is
        // hidden.
        if (isActive) {
            clearImmersiveMode();
            hashTagSuggestLayout.showFooterViewIfNeed(keyboardHeight);
        } else {
            setImmersiveMode();
            hashTagSuggestLayout.hideFooterViewIfNeed();
        }
    }
}
