/*
 * Wraps one sticker ImageView and keeps its translation, scale and rotation in public fields
 * mirrored onto the view. showSticker builds the view from the paster controller, adds it to the
 * container and links the controller back to this wrapper. Every later transform, hit test and
 * size query reads stickerView, so showSticker must run first. Edit start and end are forwarded to
 * the controller, and removal takes the view out of the container and can notify a callback with
 * the controller.
 */
package com.ali.android.record.manager;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ali.android.R;
import com.ali.android.record.listener.IPasterController;
import com.ali.android.record.ui.widget.StickerContainer;

/**
 * StickerViewImpl — wraps a single ImageView representing a sticker/effect paster.
 * Handles adding, moving, scaling, rotating, and removing
 * the sticker inside a container.
 */
public class StickerViewImpl {
    private final String TAG = "sticker";

    public float translateX = 0f;
    public float translateY = 0f;
    public float scale = 1f;
    public float rotation = 0f;
    private IPasterController controller;
    private ImageView stickerView;
    private Context context;
    private StickerContainer container;
    private StickerRemoveCallback removeCallback;
    private boolean editing = false;
    private boolean removed = false;

    public StickerViewImpl(Context context, StickerContainer container,
                           IPasterController controller, StickerRemoveCallback removeCallback) {
        this.context = context;
        this.container = container;
        this.controller = controller;
        this.removeCallback = removeCallback;
    }

    // --- Getters ---

    public ImageView getStickerView() {
        return stickerView;
    }

    // --- Main operations ---

    public void showSticker() {
        stickerView = controller.createPasterImg(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                controller.getPasterWidth(), controller.getPasterHeight());
        stickerView.setLayoutParams(params);
        // The tag lets code that holds only the ImageView find this wrapper.
        stickerView.setTag(R.id.sticker_view_impl, this);
        container.addView(stickerView);
        // Editing starts in a posted task, after the view has been added and can be brought to the
        // front, while the rotation below is applied right away.
        stickerView.post(new Runnable() {
            @Override
            public void run() {
                startEdit();
            }
        });
        controller.setPasterView(this);
        setRotation(controller.getPasterRotation());
    }

    public void startEdit() {
        // Repeat calls do nothing while editing, so the controller sees one editStart per editing
        // session.
        if (editing) return;
        editing = true;
        stickerView.bringToFront();
        controller.editStart();
    }

    public void endEdit() {
        // If the paster no longer exists, the call returns without clearing editing, so the
        // sticker stays in the editing state.
        if (!editing || !hasValidPaster()) return;
        editing = false;
        if (controller != null) {
            controller.editCompleted();
        }
    }

    public void removeSticker() {
        // The flag is set before the controller removes its paster. The view itself is detached
        // only when both container and view exist.
        removed = true;
        controller.removePaster();
        if (container != null && stickerView != null) {
            container.removeView(stickerView);
        }
    }

    public boolean hasValidPaster() {
        return controller != null && controller.isPasterExists();
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isActiveAt(long timeMs) {
        long start = controller.getPasterStartTime();
        long end = start + controller.getPasterDuration();
        // Both ends are inclusive: a start of 1000 and a duration of 500 make the sticker active
        // from 1000 through 1500 ms.
        return timeMs >= start && timeMs <= end;
    }

    public boolean isIdle() {
        return !editing;
    }

    // --- Hit testing ---

    public boolean hitTest(float x, float y) {
        // Scaled visual width and height
        float w = getStickerWidth() * scale;
        float h = getStickerHeight() * scale;

        // Scaling grows the box around the view's centre, so each side moves out by half the size
        // change. A 100 px wide view at scale 1.5 is 150 wide, and each side moves out 25 px.
        // Rotation is not taken into account, so the test is axis-aligned.
        float deltaW = (w - getStickerWidth()) / 2.0f;
        float deltaH = (h - getStickerHeight()) / 2.0f;

        float left = stickerView.getLeft() - deltaW + translateX;
        float top = stickerView.getTop() - deltaH + translateY;
        float right = stickerView.getRight() + deltaW + translateX;
        float bottom = stickerView.getBottom() + deltaH + translateY;

        Log.d(TAG, "shouldCapture x=" + x + " y=" + y + " left=" + left + " top=" + top
                + " right=" + right + " bottom=" + bottom);

        return x >= left && x <= right
                && y >= top && y <= bottom;
    }

    // --- Transform ---

    public void setTranslation(float offsetX, float offsetY) {
        Log.d(TAG, "moveSticker offsetScollX=" + offsetX + " offsetScollY=" + offsetY);
        translateX = offsetX;
        translateY = offsetY;
        stickerView.setTranslationX(translateX);
        stickerView.setTranslationY(translateY);
    }

    public void setScale(float s) {
        Log.d(TAG, "scaleSticker scaleFactor=" + s);
        scale = s;
        stickerView.setScaleX(scale);
        stickerView.setScaleY(scale);
    }

    public void setRotation(float d) {
        Log.d(TAG, "rotateSticker rotation=" + d);
        this.rotation = d;
        stickerView.setRotation(rotation);
    }

    public void centerSticker() {
        // Posted so the parent has been laid out and reports its size. The translation is the
        // offset of the controller's point from the parent's centre: x 300 in a 400-wide parent
        // gives 100, and w / 2 is integer division.
        stickerView.post(new Runnable() {
            @Override
            public void run() {
                int x = controller.getPasterCenterX();
                int y = controller.getPasterCenterY();
                int w = ((ViewGroup) stickerView.getParent()).getWidth();
                int h = ((ViewGroup) stickerView.getParent()).getHeight();
                setTranslation(x - w / 2, y - h / 2);
            }
        });
    }

    public float getRotation() {
        return rotation;
    }

    // --- Sizes & center ---

    public int getStickerWidth() {
        return stickerView.getWidth();
    }

    public int getStickerHeight() {
        return stickerView.getHeight();
    }

    public int getScaledWidth() {
        // Truncates toward zero, so a width of 101 at scale 0.5 gives 50.
        return (int) (getStickerWidth() * scale);
    }

    public int getScaledHeight() {
        return (int) (getStickerHeight() * scale);
    }

    public float[] getContainerCenter() {
        float cw = container.getWidth();
        float ch = container.getHeight();

        // Returns null until the container has been measured; getCenterX and getCenterY turn that
        // into 0.
        if (cw == 0 || ch == 0) return null;

        // The centre is the container's midpoint shifted by the current translation.
        return new float[]{cw / 2f + translateX, ch / 2f + translateY};
    }

    public int getCenterY() {
        float[] center = getContainerCenter();
        if (stickerView == null || center == null) return 0;
        return (int) center[1];
    }

    public int getCenterX() {
        float[] center = getContainerCenter();
        if (stickerView == null || center == null) return 0;
        return (int) center[0];
    }

    public float getTranslationX() {
        return translateX;
    }

    public float getTranslationY() {
        return translateY;
    }

    // --- Remove with callback ---

    public void removeAndNotify() {
        removeSticker();
        // The callback runs after the view has been removed and is skipped when null.
        if (removeCallback != null) {
            removeCallback.onRemove(controller);
        }
    }

    // --- Callback interfaces ---

    public interface StrickerShouldDrag {
        boolean shouldDrag();
    }

    public interface StickerGestureCallback {
        boolean needGestureCallback();

        void onStickerScroll();

        void switchNextFilter();

        void switchLastFilter();

        void switchCamera();

        void stickerToggle(StickerViewImpl stickerViewImpl);
    }

    /**
     * Called after a sticker has been removed, passing the controller of the removed paster.
     */
    public interface StickerRemoveCallback {
        void onRemove(IPasterController controller);
    }
}
