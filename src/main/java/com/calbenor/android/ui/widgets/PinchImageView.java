/*
 * Displays a drawable fitted into the view and lets the user zoom and pan it. Every change goes
 * through applyMatrix, which rebuilds the drawn matrix from a fixed fit-center placement followed
 * by outerMatrix. outerMatrix's scale is therefore relative to the fitted size, where 1 means
 * fitted. Touches feed a pinch detector that scales outerMatrix around the focus and a gesture
 * detector that pans, double-taps and clicks. outerMatrixTo and zoomMaskTo each animate their
 * value with their own animator and cancel any previous run.
 */
package com.calbenor.android.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Full-screen picture viewer. The picture is fitted into the view and can then be pinch-zoomed,
 * dragged and double-tapped; a single tap is a click. The user's zoom and drag form the "outer"
 * matrix, and drawing can be clipped to a "mask" rectangle; both can be animated, which lets the
 * picture grow out of a thumbnail and shrink back into it.
 */
public class PinchImageView extends AppCompatImageView {

    /**
     * Largest outer scale a pinch can reach, as a multiple of the fitted size.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * Outer scale a double tap zooms to when the picture is at or below the fitted size.
     */
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix outerMatrix = new Matrix();
    /**
     * The fit matrix composed with outerMatrix, rebuilt on every applyMatrix and handed to the
     * view.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Clip rectangle in view coordinates; null means no clipping.
     */
    private RectF mask;
    private ValueAnimator maskAnimator;
    private ValueAnimator matrixAnimator;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getOuterScale();
                // A pinch may go down to half the fitted size, and onTouchEvent springs it back to
                // 1 when the fingers lift. From 3.8 with factor 1.1, the product 4.18 is clamped
                // to 4.
                float target = Math.max(0.5f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                outerMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector deliver the scroll, tap and double
                // tap that follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning works only when zoomed in and not during a pinch. distanceX is the
                // previous position minus the current one, so it is negated to move the picture
                // with the finger.
                if (!scaleDetector.isInProgress() && getOuterScale() > 1f) {
                    outerMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This callback waits until a double tap is ruled out, so a click never fires on
                // the first tap of a double tap.
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Matrix target = new Matrix();
                // At or below the fitted size, zooms to twice around the tap point. Otherwise the
                // untouched target is the identity, which animates back to the fitted size.
                if (getOuterScale() <= 1f) {
                    target.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                outerMatrixTo(target, 200);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The fit depends on the new drawable's intrinsic size.
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    private float getOuterScale() {
        float[] values = new float[9];
        outerMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Fits the picture into the view, then applies the outer matrix on top.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        // The super constructor can set a drawable before this class's fields exist.
        if (outerMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF fitRect = new RectF();
        // Places the drawable's intrinsic rectangle fit-center inside the view; a 2000x1000
        // picture in a 1080x1920 view becomes 1080x540, starting at y 690.
        ImageRectUtil.computeFitRect(new RectF(0, 0, getWidth(), getHeight()),
                drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), ScaleType.FIT_CENTER, fitRect);
        ImageRectUtil.computeMatrix(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                fitRect, drawMatrix);
        // postConcat applies outerMatrix after the fit, so its translations and scale focus points
        // are in view coordinates.
        drawMatrix.postConcat(outerMatrix);
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees each event first, so isInProgress is current when the scroll
        // callback checks it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getOuterScale() < 1f) {
            // Zoomed out below the fitted size: spring back.
            outerMatrixTo(new Matrix(), 200);
        }
        return true;
    }

    /**
     * Animates the outer matrix (the user's zoom and drag) to target over duration ms; 0 sets it
     * at once.
     */
    public void outerMatrixTo(Matrix target, long duration) {
        // Cancelling the running animation stops its listener from overwriting the new value,
        // including a value set at once below.
        if (matrixAnimator != null) {
            matrixAnimator.cancel();
        }
        if (duration <= 0) {
            outerMatrix.set(target);
            applyMatrix();
            return;
        }
        // Start and end values are copied, so later changes to target do not affect the run.
        final float[] from = new float[9];
        final float[] to = new float[9];
        outerMatrix.getValues(from);
        target.getValues(to);
        final float[] now = new float[9];
        matrixAnimator = ValueAnimator.ofFloat(0f, 1f);
        matrixAnimator.setDuration(duration);
        matrixAnimator.addUpdateListener(animation -> {
            float f = animation.getAnimatedFraction();
            for (int i = 0; i < 9; i++) {
                // Each of the nine values moves linearly; halfway from the identity to a 2x scale,
                // the scale value is 1.5. now is reused for every frame.
                now[i] = from[i] + (to[i] - from[i]) * f;
            }
            outerMatrix.setValues(now);
            applyMatrix();
        });
        matrixAnimator.start();
    }

    /**
     * Animates the clip rectangle, in view coordinates, to target over duration ms; 0 sets it at
     * once.
     */
    public void zoomMaskTo(RectF target, long duration) {
        if (maskAnimator != null) {
            maskAnimator.cancel();
        }
        // With no current mask there is nothing to animate from, so the first call always sets the
        // target at once.
        if (duration <= 0 || mask == null) {
            mask = new RectF(target);
            invalidate();
            return;
        }
        // The copies keep the run fixed if the caller later changes target, while mask itself is
        // updated in place each frame.
        final RectF from = new RectF(mask);
        final RectF to = new RectF(target);
        maskAnimator = ValueAnimator.ofFloat(0f, 1f);
        maskAnimator.setDuration(duration);
        maskAnimator.addUpdateListener(animation -> {
            float f = animation.getAnimatedFraction();
            mask.set(from.left + (to.left - from.left) * f, from.top + (to.top - from.top) * f,
                    from.right + (to.right - from.right) * f, from.bottom + (to.bottom - from.bottom) * f);
            invalidate();
        });
        maskAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mask != null) {
            // save and restore keep the clip from reaching anything drawn after this view's
            // content.
            canvas.save();
            canvas.clipRect(mask);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Where a picture lands inside a container under a given scale type, and the matrix that
     * moves one rectangle onto another.
     */
    public static class ImageRectUtil {

        /**
         * Writes into result the rectangle that a width x height picture takes inside container
         * under scaleType.
         */
        public static void computeFitRect(RectF container, float width, float height,
                                          ScaleType scaleType, RectF result) {
            // Degenerate sizes fall back to the whole container.
            if (width <= 0 || height <= 0 || container.isEmpty()) {
                result.set(container);
                return;
            }
            float sx = container.width() / width;
            float sy = container.height() / height;
            float scale;
            switch (scaleType) {
                // FIT_XY stretches the picture to the container, so no scale or offset is needed.
                case FIT_XY:
                    result.set(container);
                    return;
                case CENTER:
                    scale = 1f;
                    break;
                case CENTER_CROP:
                    scale = Math.max(sx, sy);
                    break;
                case CENTER_INSIDE:
                    // CENTER_INSIDE never enlarges: a 100x100 picture in a 1080x1920 box keeps
                    // scale 1.
                    scale = Math.min(1f, Math.min(sx, sy));
                    break;
                default:
                    // The remaining types, including FIT_CENTER, FIT_START, FIT_END and MATRIX,
                    // take the largest scale that fits both edges.
                    scale = Math.min(sx, sy);
                    break;
            }
            float w = width * scale;
            float h = height * scale;
            float left;
            float top;
            // FIT_START aligns to the top-left and FIT_END to the bottom-right; every other type
            // is centred, so CENTER_CROP overhangs equally on both sides of its longer axis.
            if (scaleType == ScaleType.FIT_START) {
                left = container.left;
                top = container.top;
            } else if (scaleType == ScaleType.FIT_END) {
                left = container.right - w;
                top = container.bottom - h;
            } else {
                left = container.centerX() - w / 2f;
                top = container.centerY() - h / 2f;
            }
            result.set(left, top, left + w, top + h);
        }

        /**
         * Writes into result the matrix that maps from onto to.
         */
        public static void computeMatrix(RectF from, RectF to, Matrix result) {
            // FILL scales each axis on its own; given a fit rectangle of the same aspect ratio, as
            // applyMatrix passes, the two scales match.
            result.setRectToRect(from, to, Matrix.ScaleToFit.FILL);
        }
    }
}
