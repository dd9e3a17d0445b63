/*
 * Lets the user frame a square region of a bitmap for cropping. Setting a bitmap or resizing the
 * view places the frame and fits the picture under it. Drags and pinches then change one matrix,
 * and keepFrameCovered shifts that matrix afterwards so the frame stays covered. minScale, set by
 * the fit, bounds every zoom, and getCroppedBitmap inverts the same matrix to turn the frame back
 * into bitmap pixels. The frame is placed only once the view has a size, so a bitmap set earlier
 * is fitted on the first onSizeChanged.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.calbenor.base.util.ScreenUtils;

/**
 * Shows a picture under a square crop frame. The picture can be dragged and pinch-zoomed but
 * always covers the frame; getCroppedBitmap returns the part of the picture inside the frame.
 */
public class CropImageView extends AppCompatImageView {

    /**
     * Zoom can grow to this multiple of minScale, the scale at which the picture just covers the
     * frame.
     */
    private static final float MAX_SCALE_FACTOR = 5f;

    /**
     * Maps bitmap pixels to view coordinates. It only ever holds scale and translation, so its X
     * scale is the zoom.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * The crop frame in view coordinates; empty until the view has a size.
     */
    private final RectF cropRect = new RectF();
    /**
     * Scratch rectangle reused by keepFrameCovered, so no rectangle is allocated on each move.
     */
    private final RectF imageRect = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private float minScale;
    /**
     * Last position of the dragging pointer, so each move adds only the change since the previous
     * event.
     */
    private float lastX;
    private float lastY;
    /**
     * Id of the pointer that drives the drag; -1 until the first touch.
     */
    private int activePointerId = -1;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The MATRIX scale type makes the view draw with imageMatrix exactly as given.
        setScaleType(ScaleType.MATRIX);
        dimPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xffffffff);
        framePaint.setStrokeWidth(ScreenUtils.dpToPx(1f));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Kept for its pixel size and for cropping; the fit runs only after super has the new
        // image.
        bitmap = bm;
        super.setImageBitmap(bm);
        fitImageToFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImageToFrame();
    }

    /**
     * Places the frame in the middle of the view and scales the picture so it just covers it.
     */
    private void fitImageToFrame() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // The frame is a square whose side is the shorter view edge minus 20dp on each side. Say
        // the view is 400x600 and 20dp is 40px: side is 320 and the frame is (40,140)-(360,460).
        float side = Math.min(width, height) - 2 * ScreenUtils.dpToPx(20f);
        cropRect.set((width - side) / 2f, (height - side) / 2f, (width + side) / 2f, (height + side) / 2f);
        if (bitmap == null) {
            return;
        }
        // The larger ratio makes both edges at least side long. For a 640x480 bitmap, max(0.5,
        // 0.667) is 0.667, giving 426.7x320, which fills the frame's height and overhangs its
        // width by 53.3.
        minScale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
        imageMatrix.reset();
        imageMatrix.postScale(minScale, minScale);
        // Centres the scaled picture on the frame; in the example x is 200 - 213.3 = -13.3 and y
        // is 300 - 160 = 140.
        imageMatrix.postTranslate(cropRect.centerX() - bitmap.getWidth() * minScale / 2f,
                cropRect.centerY() - bitmap.getHeight() * minScale / 2f);
        setImageMatrix(imageMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = currentScale();
        // Clamps the wanted scale into minScale..5*minScale. With minScale 0.5, scale 2.4 and
        // factor 1.1, the product 2.64 becomes 2.5, so the matrix is scaled by 2.5/2.4 around the
        // pinch focus.
        float target = Math.max(minScale, Math.min(minScale * MAX_SCALE_FACTOR, scale * factor));
        imageMatrix.postScale(target / scale, target / scale, focusX, focusY);
        // Scaling around the focus can open a gap at an edge when zooming out.
        keepFrameCovered();
    }

    private float currentScale() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Moves the picture back so that no part of the frame is left uncovered.
     */
    private void keepFrameCovered() {
        if (bitmap == null) {
            return;
        }
        // Maps the whole bitmap into view coordinates so it can be compared with the frame.
        imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(imageRect);
        float dx = 0;
        float dy = 0;
        // Scale never drops below minScale, so the picture is at least as wide and tall as the
        // frame and only one edge per axis can lie inside it. If the picture's left edge is at 60
        // and the frame's at 40, dx is -20.
        if (imageRect.left > cropRect.left) {
            dx = cropRect.left - imageRect.left;
        } else if (imageRect.right < cropRect.right) {
            dx = cropRect.right - imageRect.right;
        }
        if (imageRect.top > cropRect.top) {
            dy = cropRect.top - imageRect.top;
        } else if (imageRect.bottom < cropRect.bottom) {
            dy = cropRect.bottom - imageRect.bottom;
        }
        imageMatrix.postTranslate(dx, dy);
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        // The detector sees every event, including the drag's, so a two-finger pinch is
        // recognised.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When the dragging finger lifts, the drag follows another one still down.
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    // Picks the other of the first two pointers as the new driver.
                    int newIndex = upIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                // No drag while a pinch is in progress, since the pinch already moves the picture
                // around its focus.
                if (index >= 0 && !scaleDetector.isInProgress()) {
                    imageMatrix.postTranslate(event.getX(index) - lastX, event.getY(index) - lastY);
                    keepFrameCovered();
                }
                // The last position is still tracked during a pinch, so the picture does not jump
                // when the pinch ends and dragging resumes.
                if (index >= 0) {
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                }
                break;
            }
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect.isEmpty()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // Dims around the frame. The top and bottom strips span the full width, and the side
        // strips only the frame's height, so no area is darkened twice.
        canvas.drawRect(0, 0, width, cropRect.top, dimPaint);
        canvas.drawRect(0, cropRect.bottom, width, height, dimPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect, framePaint);
    }

    /**
     * The part of the picture inside the frame, in the picture's own pixels, or null when there
     * is no picture or no frame yet.
     */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null || cropRect.isEmpty()) {
            return null;
        }
        Matrix inverse = new Matrix();
        // The inverse maps the frame from view coordinates back to bitmap pixels; in the example
        // it gives x 80..560 and y 0..480, a 480px square.
        if (!imageMatrix.invert(inverse)) {
            return null;
        }
        RectF source = new RectF(cropRect);
        inverse.mapRect(source);
        // Rounding can land just past the bitmap, so each edge is clamped into it.
        int left = Math.max(0, Math.round(source.left));
        int top = Math.max(0, Math.round(source.top));
        int right = Math.min(bitmap.getWidth(), Math.round(source.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(source.bottom));
        if (right <= left || bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }
}
