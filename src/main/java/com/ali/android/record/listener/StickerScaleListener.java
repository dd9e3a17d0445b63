/*
 * Scales the current sticker with a pinch. onScaleBegin asks the should-drag callback whether to
 * act and reads the sticker's scale. onScale multiplies each step into that value and applies it
 * only inside a range. onScaleEnd logs a zoomin or zoomout action by comparing the result with the
 * value from the previous end.
 */
package com.ali.android.record.listener;

import android.util.Log;
import android.view.ScaleGestureDetector;

import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.manager.StickerViewImpl;

public class StickerScaleListener implements ScaleGestureDetector.OnScaleGestureListener{
    private final String TAG = StickerScaleListener.class.getSimpleName();
    private StickerViewImpl sticker;
    private float scaleFactor = 1.0f;
    /**
     * Starts at 0, so the first gesture with any positive scale logs zoomin.
     */
    private float startScale;
    private boolean scaling = false;
    private String emotionName;
    private String emotionId;
    private int emotionIndex;
    private StickerViewImpl.StrickerShouldDrag shouldDragCallback;

    public StickerScaleListener(StickerViewImpl sticker, StickerViewImpl.StrickerShouldDrag callback) {
        this.sticker = sticker;
        this.shouldDragCallback = callback;
    }

    public void setEmotionData(String emotionName, String emotionId, int emotionIndex) {
        this.emotionName = emotionName;
        this.emotionId = emotionId;
        this.emotionIndex = emotionIndex;
    }

    public void setStickerView(StickerViewImpl sticker) {
        this.sticker = sticker;
    }
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false when the gesture is not allowed leaves the step uncombined, and the
        // sticker keeps its scale.
        if (!scaling) {return false;}
        // 手势缩放的逻辑，上一次乘以当前的scale，因为缩放这个状态是需要保存的
        scaleFactor *= detector.getScaleFactor();
        // Values outside 0.8–3 are kept but not applied. Example: 2.9 × 1.1 = 3.19 is not shown,
        // so the product must come back under 3 before the sticker changes again.
        if (sticker != null && scaleFactor < 3f && scaleFactor > 0.8) {
            sticker.setScale(scaleFactor);
        }
        Log.i(TAG, "onScale: " + detector.getScaleFactor() +"----"+scaleFactor);
        return true;

    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (this.shouldDragCallback != null) {
            scaling = this.shouldDragCallback.shouldDrag();
        } else {
            scaling = false;
        }
        if (!scaling) {
            return false;
        }
        if (sticker != null) {
            // view自己变化的数据
            scaleFactor = sticker.scale;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Compares with the scale at the previous end, not at this gesture's start, and then
        // stores the current scale for the next comparison.
        if (startScale - scaleFactor < 0) {
            RecordBridge.getInstance().getLog().recEditEmotionAction("zoomin", emotionName);
        } else {
            RecordBridge.getInstance().getLog().recEditEmotionAction("zoomout", emotionName);
        }
        startScale = scaleFactor;
    }
}
