/*
 * Lets the user choose a video frame as the cover, optionally lay a text bubble over it, and
 * return the result to the caller. A RecordInfo from the intent drives everything: videoLength
 * holds the picked time, volume holds the picker position, musicTitle holds the path of a paster
 * image and bubbleState holds a previously saved bubble. The picker seeks the preview and the
 * bubble selector opens a text dialog. Confirm either extracts one frame through an IFrameLoader
 * or reuses the existing cover, then finishWithResult merges the bubble in and sets the result.
 * Back compares the current edits against the saved state and asks before discarding changes.
 */
package com.ali.android.record.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.bubble.BubbleItem;
import com.ali.android.record.bean.bubble.BubbleState;
import com.ali.android.record.bean.bubble.BubbleTextSelector;
import com.ali.android.record.bean.bubble.IBubble;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.manager.DialogManager;
import com.ali.android.record.ui.widget.VideoCoverPicker;
import com.garbeto.media.codec.BitmapLoader;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.frame.CoverFrameView;
import com.garbeto.media.facade.frame.FrameLoaderFactory;
import com.garbeto.media.facade.frame.IFrameCallback;
import com.garbeto.media.facade.frame.IFrameLoader;
import com.calbenor.base.util.BitmapUtils;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.widget.KeyboardLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCoverActivity extends FullScreenBaseFragmentActivity implements KeyboardLayout.KeyboardLayoutListener {

    /**
     * When false, confirm skips frame extraction and returns the existing cover file, with only
     * the bubble merged into it.
     */
    private boolean shouldGenerateImage;

    private RecordInfo recordInfo;

    private View backButton;
    private View confirmButton;

    private CoverFrameView coverView;
    private VideoCoverPicker coverPicker;

    /**
     * Decoded from the musicTitle path and the filter's lookup asset, then passed to both the
     * preview and the frame loader. Either one stays null when its source is absent or fails to
     * load.
     */
    private Bitmap pasterBitmap;
    private Bitmap lookupBitmap;

    private ViewGroup coverEditLayout;

    private BubbleTextSelector bubbleSelector;

    private DialogManager dialogManager;
    private Dialog inputDialog;

    private KeyboardLayout keyboardLayout;

    private boolean bubbleChanged;
    /**
     * Type of the last chosen bubble background. It defaults to 0, which getCoverTypeName maps to
     * an empty class name.
     */
    private int bubbleBgIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while the user scrubs and edits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_cover);
        initialize();
    }

    private void initialize() {
        // If the intent data is invalid, the activity finishes without setting a result, so the
        // caller gets RESULT_CANCELED. Order matters: views must exist before listeners are bound,
        // and bitmaps must be loaded before setupCoverView hands them to the preview.
        if (!loadRecordInfo()) {
            finish();
        } else {
            findViews();
            bindListeners();
            setupPicker();
            loadBitmaps();
            setupCoverView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecordBridge.getInstance().getLog().recEditCoverPageShow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        RecordBridge.getInstance().getLog().recEditCoverPageHide();
    }

    @Override
    protected void onDestroy() {
        // The picker is null when initialize finished early, before findViews ran.
        if (coverPicker != null)
            coverPicker.release();
        super.onDestroy();
    }

    private void findViews() {
        backButton = findViewById(R.id.id_iv_back);
        confirmButton = findViewById(R.id.ugc_album_crop_confirm);

        coverPicker = (VideoCoverPicker) findViewById(R.id.coverPicker);
        coverView = (CoverFrameView) findViewById(R.id.videoCoverView);

        // Inflated against coverView only for layout params and not attached here. setupCoverView
        // later hands it to coverView as the overlay layer.
        coverEditLayout = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.ucg_cover_edit_layout, coverView, false);
        bubbleSelector = new BubbleTextSelector(getApplicationContext(),
                (RecyclerView) findViewById(R.id.coverTextBgList),
                coverEditLayout);
        dialogManager = new DialogManager(this);

        keyboardLayout = (KeyboardLayout) findViewById(R.id.kl_main);
        keyboardLayout.setKeyboardListener(this);
    }

    private void bindListeners() {
        backButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);

        coverPicker.setPickTimeListener(pickTimeListener);
        coverView.setOnSurfaceListener(surfaceListener);
        bubbleSelector.setBubbleBgListener(bubbleBgListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.id_iv_back) {
                onBackPressed();
            } else if (v.getId() == R.id.ugc_album_crop_confirm) {
                generateCover();
                RecordBridge.getInstance().getLog().recSelectCoverAction("confirm", recordInfo.draftName);
            }
        }
    };

    private VideoCoverPicker.PickTimeListener pickTimeListener = new VideoCoverPicker.PickTimeListener() {
        @Override
        public void onPickTime(long startTime) {
            // The picked time both moves the preview and is stored in recordInfo.videoLength. From
            // there it becomes the frame loader's start time and the returned image time.
            coverView.seekTo(startTime);
            recordInfo.videoLength = startTime;
            RecordBridge.getInstance().getLog().recSelectCoverAction("picture", recordInfo.draftName);
        }
    };

    /**
     * 视频封面编辑View的SurfaceView回调
     */
    private CoverFrameView.OnSurfaceListener surfaceListener = new CoverFrameView.OnSurfaceListener() {

        @Override
        public void onSurfaceCreated() {
            // Once the surface exists, seeks to the stored time so the preview opens on the
            // previously chosen cover.
            coverView.seekTo(recordInfo.videoLength);
        }

        @Override
        public void onSizeChanged(int width, int height) {
            // Leaves a 32dp margin on each side. For example, a 1080px wide view at density 3
            // gives 1080 - 96 * 2 = 888px as the bubble's maximum width.
            bubbleSelector.getBubbleCache().setMaxWidth(width - ScreenUtils.dpToPx(32.0F) * 2);
            // Restores a bubble saved by an earlier session, sized to the new surface.
            if (recordInfo.bubbleState != null) {
                bubbleSelector.showBubble(recordInfo.bubbleState, width, height);
            }
            Log.e("CoverFrameView", "width:" + width + " height:" + height);
            bubbleSelector.collapseCovers(height);
        }
    };

    private BubbleTextSelector.OnBubbleBgChangedListener bubbleBgListener = new BubbleTextSelector.OnBubbleBgChangedListener() {
        @Override
        public void onBubbleBgChanged(BubbleItem bubbleItem) {
            bubbleChanged = true;
            bubbleBgIndex = bubbleItem.type;

            // The text and bubble are captured before the dialog opens so that the dismiss handler
            // can tell whether either one changed.
            final String text = bubbleSelector.getBubbleCache().getText();
            final IBubble lastBubble = bubbleSelector.getBubbleCache().getBubble();
            showInputDialog(text, new OnInputListener() {
                @Override
                public void onDismiss(String msg) {
                    // The bubble covers stay visible only if the bubble now has text.
                    bubbleSelector.setCoversVisible(!TextUtils.isEmpty(bubbleSelector.getBubbleCache().getText()));
                    // The bubble's position, rotation and scale reset only when the current text
                    // or bubble is non-null and differs from its value before the dialog. A
                    // cleared text or bubble keeps the old transform.
                    if ((bubbleSelector.getBubbleCache().getText() != null && !bubbleSelector.getBubbleCache().getText().equals(text))
                            || bubbleSelector.getBubbleCache().getBubble() != null && !bubbleSelector.getBubbleCache().getBubble().equals(lastBubble)) {
                        bubbleSelector.resetTransform();
                    }
                    // Ends the forced visibility that showInputDialog turned on, then stores the
                    // trimmed final text.
                    bubbleSelector.setForceVisible(false);
                    bubbleSelector.setBubbleText(msg);
                }
            });

            RecordBridge.getInstance().getLog().recSelectCoverAction("select", recordInfo.draftName);
        }

        @Override
        public void deleteBubble() {
            RecordBridge.getInstance().getLog().recSelectCoverAction("delete", recordInfo.draftName);
        }
    };

    private boolean loadRecordInfo() {
        recordInfo = getIntent().getParcelableExtra("record_video");
        // A missing extra defaults to true, so by default confirm extracts a fresh frame.
        shouldGenerateImage = getIntent().getBooleanExtra("key_param_should_generate_image", true);
        // Valid only when the video file exists and a cover path is given. Otherwise initialize
        // closes the activity.
        return FileUtil.isValidFile(recordInfo.videoPath) && !TextUtils.isEmpty(recordInfo.coverPath);
    }

    private void setupPicker() {
        coverPicker.setItemHeight(56);
        coverPicker.setVideoPath(recordInfo.videoPath);
        // Restores the picker position saved in recordInfo.volume. onBackPressed compares against
        // that same value to detect a change.
        coverPicker.setCurrent(recordInfo.volume);
    }

    private void setupCoverView() {
        coverView.setDataSource(recordInfo.videoPath);
        coverView.setLookup(lookupBitmap);
        coverView.setPaster(pasterBitmap);
        coverView.setCoverView(coverEditLayout);
        // Only the first GLSurfaceView child gets a 1dp padding and the framed background. The
        // loop stops there.
        int childCount = coverView.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childView = coverView.getChildAt(index);
            if (childView instanceof GLSurfaceView) {
                int padding = ScreenUtils.dpToPx(1.0F);
                ((GLSurfaceView) childView).setPadding(padding, padding, padding, padding);
                ((GLSurfaceView) childView).setBackgroundResource(R.drawable.video_cover_picker_preview_bg);
                break;
            }
        }
    }

    private void loadBitmaps() {
        // musicTitle is read as the path of the paster image. A missing file skips decoding, and
        // any decode exception leaves pasterBitmap as it was.
        if (!TextUtils.isEmpty(recordInfo.musicTitle) && FileUtil.isFileExist(recordInfo.musicTitle)) {
            try {
                pasterBitmap = BitmapFactory.decodeFile(recordInfo.musicTitle);
            } catch (Exception e) {
                // ignored
            }
        }
        // A lookup bitmap is loaded only for recordings with a filter. A load failure leaves
        // lookupBitmap as it was.
        if (recordInfo.filterId != FilterType.NONE.getIndex()) {
            FilterType filterType = FilterType.fromIndex(recordInfo.filterId);
            try {
                lookupBitmap = BitmapLoader.loadBitmap(this, filterType.getPath());
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private void generateCover() {
        if (shouldGenerateImage) {
            // Shows progress, then deletes the old cover so the extracted frame is written to the
            // same path. muted is cleared here and set again in finishWithResult.
            dialogManager.showProgress(getString(R.string.ugc_edit_process), true);
            FileUtil.deleteFile(recordInfo.coverPath);
            recordInfo.muted = false;
            loadBitmaps();
            IFrameLoader frameLoader = FrameLoaderFactory.create(recordInfo.videoPath);
            // Asks for one frame into one path. The start time is the picked time multiplied by
            // 1000, so a pick of 2500 passes 2500000.
            frameLoader.setCount(1);
            List<String> imagePathList = new ArrayList<>();
            imagePathList.add(recordInfo.coverPath);
            frameLoader.setImagePath(imagePathList);
            frameLoader.setStartTime(recordInfo.videoLength * 1000L);
            frameLoader.setPaster(pasterBitmap);
            frameLoader.setLookup(lookupBitmap);
            frameLoader.setFrameCallback(new IFrameCallback() {

                @Override
                public void onFrame(Bitmap bitmap, long seekTime, int index) {
                    // On success the dialog closes and the result is returned. On failure only a
                    // toast is shown and the activity stays open, so confirm can be pressed again.
                    dialogManager.dismiss();
                    finishWithResult();
                }

                @Override
                public void onFail() {
                    dialogManager.dismiss();
                    ToastUtils.showShortToast(VideoCoverActivity.this, R.string.ugc_edit_cover_choose_error);
                }
            });
            frameLoader.start();
        } else {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        // The sticker container is captured as a bitmap and merged onto the cover only when the
        // bubble has text. Without text, the cover file is returned unchanged.
        Bitmap bubbleBitmap = BitmapUtils.captureView(bubbleSelector.getStickerContainer());
        if (!TextUtils.isEmpty(bubbleSelector.getBubbleCache().getText())) {
            Bitmap bitmap = bubbleSelector.getBubbleCache().composeImage(recordInfo.coverPath, bubbleBitmap);
            // Overwrites the cover at JPEG quality 100, then frees the merged bitmap. A missing or
            // undecodable cover gives no merged bitmap and is left as it is.
            FileUtil.saveBitmap(Bitmap.CompressFormat.JPEG, 100, bitmap, recordInfo.coverPath);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // A cover picked at time 0 reports no pick. For example, videoLength 0 gives false and
        // 1500 gives true under key_param_pick_cover.
        recordInfo.muted = recordInfo.videoLength > 0;
        Intent data = new Intent();
        data.putExtra("key_param_image_path", recordInfo.coverPath);
        data.putExtra("key_param_image_time", recordInfo.videoLength);
        data.putExtra("key_param_pick_cover", recordInfo.muted);
        data.putExtra("key_param_cover_current", coverPicker.getCurrent());
        // The position is sent as the background type in string form, and the class is its name
        // from getCoverTypeName.
        data.putExtra("key_param_cover_pos", String.valueOf(bubbleBgIndex));
        data.putExtra("key_param_cover_class", getCoverTypeName(bubbleBgIndex));
        data.putExtra("key_param_cover_name", bubbleSelector.getBubbleText().toString());
        // Bubble state is saved only when there is text. Just the X scale is stored, so a rebuilt
        // bubble takes one scale for both axes.
        if (!TextUtils.isEmpty(bubbleSelector.getBubbleCache().getText())) {
            BubbleState bubbleState = new BubbleState();
            bubbleState.bubbleText = bubbleSelector.getBubbleText();
            bubbleState.bubbleImg = bubbleSelector.getBubbleCache().getBubble().getId();
            bubbleState.bubbleName = bubbleSelector.getBubbleCache().getBubble().toString();
            bubbleState.offsetx = bubbleSelector.getBubbleView().getTranslationX();
            bubbleState.offsety = bubbleSelector.getBubbleView().getTranslationY();
            bubbleState.rotate = bubbleSelector.getBubbleView().getRotation();
            bubbleState.scale = bubbleSelector.getBubbleView().getScaleX();
            data.putExtra("key_param_bubble_state", (Parcelable) bubbleState);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void showInputDialog(final String text, OnInputListener listener) {
        // Keeps the bubble shown while its text is being edited. The dismiss handler in the bubble
        // listener turns this off again.
        bubbleSelector.setForceVisible(true);
        // The dialog is created once and reused. Each call sets its content anew, so the views,
        // watcher and dismiss listener come from the latest call. The content is set after show()
        // because AlertDialog builds its own layout when first shown.
        if (inputDialog == null) {
            inputDialog = new AlertDialog.Builder(this, R.style.InputDialogFullscreenNoDim).create();
        }
        inputDialog.setCancelable(true);
        inputDialog.setCanceledOnTouchOutside(true);
        inputDialog.show();
        inputDialog.setContentView(R.layout.ugc_cover_input_dialog);
        Window window = inputDialog.getWindow();
        // Clearing these flags lets the dialog's EditText take focus and the soft keyboard, which
        // the input mode then keeps open and resizes around.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        RelativeLayout layout = (RelativeLayout) inputDialog.findViewById(R.id.ugc_cover_input_dialog_container);
        final TextView count = (TextView) inputDialog.findViewById(R.id.ugc_cover_input_count);
        final EditText input = (EditText) inputDialog.findViewById(R.id.ugc_cover_input_msg);
        // The counter shows 40 minus the text length, for example 35 for "hello". Nothing here
        // stops input past 40, so the count can go negative.
        if (!FP.isEmpty(text)) {
            input.setText(text);
            input.setSelection(text.length());
            count.setText(String.valueOf(40 - text.length()));
        }
        // Adds the emoji filter after the initial text is set, so only later input passes through
        // it.
        addEmojiFilter(input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignored
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignored
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims the text and turns carriage returns into spaces before counting it and
                // updating the bubble live. For example, "  hi " counts as 2, showing 38.
                String msg = s.toString().trim().replaceAll("[\\r]"," ");
                count.setText(String.valueOf(40 - msg.length()));
                bubbleSelector.setBubbleText(msg);
            }
        });
        // Tapping the dialog container closes it, which triggers the dismiss listener below.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
            }
        });

        // The listener gets the trimmed text. Any carriage returns remain here, because the
        // replacement happens only in the live watcher.
        inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    String msg = input.getText().toString().trim();
                    listener.onDismiss(msg);
                }
            }
        });
    }

    public void addEmojiFilter(EditText et) {
        InputFilter inputFilter = new InputFilter() {
            // Checks each inserted chunk against two surrogate-pair ranges and one symbol block.
            // Any match anywhere rejects the whole chunk, so pasted text containing one emoji is
            // dropped entirely.
            Pattern pattern = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]",
                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Matcher matcher = pattern.matcher(source);
                if (matcher.find()) {
                    // Returning an empty string drops the insertion. Returning null keeps it as
                    // typed.
                    return "";
                }
                return null;
            }
        };
        // Appends the new filter to the existing ones, so filters already on the field, such as a
        // length limit, still apply.
        InputFilter[] oldFilters = et.getFilters();
        InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
        newFilters[oldFilters.length] = inputFilter;
        et.setFilters(newFilters);
    }

    @Override
    public void onBackPressed() {
        // No saved state counts as empty text and bubble id 0. The transform is compared only when
        // a saved state exists. Leaving is immediate only if the picker position, text, bubble id
        // and transform all match the saved values.
        BubbleState bubbleState = recordInfo.bubbleState;
        String bubbleState_bubbleText = (bubbleState == null ? "" : bubbleState.bubbleText);
        final String bubbleSelector_bubbleText = bubbleSelector.getBubbleText() == null ? "" : bubbleSelector.getBubbleText();
        final int bubbleState_bubbleImg = bubbleState == null ? 0 : bubbleState.bubbleImg;
        final int bubbleSelector_bubbleImg = bubbleSelector.getBubbleCache().getBubble() == null ? 0 : bubbleSelector.getBubbleCache().getBubble().getId();
        final boolean isOffset = bubbleState != null && (bubbleState.offsetx != bubbleSelector.getBubbleView().getTranslationX() || bubbleState.offsety != bubbleSelector.getBubbleView().getTranslationY()
                || bubbleState.scale != bubbleSelector.getBubbleView().getScaleX() || bubbleState.rotate != bubbleSelector.getBubbleView().getRotation());
        if (recordInfo.volume == coverPicker.getCurrent() && bubbleState_bubbleText.equals(bubbleSelector_bubbleText) && bubbleSelector_bubbleImg == bubbleState_bubbleImg && !isOffset) {
            super.onBackPressed();
        } else {
            dialogManager.showQuitConfirm(getString(R.string.ugc_cover_edit_quit), true, new DialogManager.OnDialogClickListener() {
                @Override
                public void onConfirm() {
                    // Qualified super so the confirm callback runs the base back handling,
                    // including the task-root relaunch, rather than this override again.
                    VideoCoverActivity.super.onBackPressed();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onDismiss() {
                }

                @Override
                public void onNeutral() {

                }
            });
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adding the layout listener on attach and removing it on detach keeps keyboard tracking
        // tied to the window's lifetime.
        keyboardLayout.addOnGlobalLayoutListener();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        keyboardLayout.removeOnGlobalLayoutListener();
    }

    @Override
    public void onKeyboardStateChanged(boolean shown, int height) {
        // When the keyboard hides, the bars are hidden again and the input dialog is closed.
        // Closing the keyboard therefore also commits the text through the dismiss listener.
        if (!shown) {
            setImmersiveMode();
            if (inputDialog != null) {
                inputDialog.dismiss();
            }
        }
    }

    private interface OnInputListener {
        void onDismiss(String msg);
    }

    /**
     * Maps the bubble background type to the class name sent back in the result. Types outside 1
     * to 6, including the default 0, give an empty string.
     */
    private String getCoverTypeName(int position) {
        String mCoverType;
        switch (position) {
            case 6:
                mCoverType = "frame";
                break;
            case 5:
                mCoverType = "gap";
                break;
            case 4:
                mCoverType = "up";
                break;
            case 3:
                mCoverType = "left";
                break;
            case 2:
                mCoverType = "blue";
                break;
            case 1:
                mCoverType = "blank";
                break;
            default:
                mCoverType = "";
        }
        return mCoverType;
    }


}
