/*
 * Rotates the current sticker as two fingers twist. onRotateBegin asks the shared should-drag
 * callback whether to act and reads the sticker's current rotation. onRotate then adds each step
 * to that angle and applies it. With no callback, or a false answer, the rotation steps are
 * ignored.
 */
package com.ali.android.record.listener;

import android.util.Log;

import com.ali.android.record.manager.RotateGestureDetector;
import com.ali.android.record.manager.StickerViewImpl;

public class StickerRotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
    private StickerViewImpl sticker;
    private StickerViewImpl.StrickerShouldDrag shouldDragCallback;
    private float rotation = 0f;
    private boolean dragging = false;

    public StickerRotateListener(StickerViewImpl sticker, StickerViewImpl.StrickerShouldDrag strickerShouldDrag) {
        this.sticker = sticker;
        this.shouldDragCallback = strickerShouldDrag;
    }

    public void setSticker(StickerViewImpl sticker) {
        this.sticker = sticker;
    }

    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        Log.d("Gesture", "Merge onRotateBegin");
        if (this.shouldDragCallback != null) {
            // The decision is made once per gesture; later steps read dragging.
            dragging = shouldDragCallback.shouldDrag();
        } else {
            dragging = false;
        }
        if (!dragging) {return super.onRotateBegin(detector);}
        if (this.sticker != null) {
            rotation = sticker.rotation;
        }
        return super.onRotateBegin(detector);
    }

    @Override
    public boolean onRotate(RotateGestureDetector detector) {
        Log.d("Gesture", "Merge onRotate");
        if (!dragging) {return super.onRotate(detector);}
        // The detector's degrees are negated before adding. Java's % keeps the sign: 350 plus 20
        // gives 370 % 360 = 10, and -370 % 360 gives -10.
        rotation += (-detector.getRotationDegrees());
        rotation = rotation%360;
        if (sticker != null) {
            sticker.setRotation(rotation);
        }
        Log.d("GestureListener", "onRotate: " + detector.getRotationDegrees() + "----" + rotation);
        return true;
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
        Log.d("Gesture", "Merge onRotate");
        super.onRotateEnd(detector);
    }
}
