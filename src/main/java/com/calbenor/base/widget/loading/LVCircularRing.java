/*
 * Draws a loading ring in the view's top-left square: a full faint circle and a 90-degree white
 * arc on top. startAnim runs a repeating animator that moves the arc's start angle through a full
 * turn each second and redraws on every frame; stopAnim and detaching from the window cancel it,
 * and isAnimating reports whether one is running.
 */
package com.calbenor.base.widget.loading;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A faint ring with a brighter arc that turns around it while the animation runs.
 */
public class LVCircularRing extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ValueAnimator animator;
    private float startAngle;

    public LVCircularRing(Context context) {
        this(context, null);
    }

    public LVCircularRing(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LVCircularRing(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 3 dp in pixels; example density 2 gives a 6 px stroke for both paints.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        // White at alpha 80 of 255, so the full circle shows faintly behind the arc.
        ringPaint.setColor(Color.argb(80, 255, 255, 255));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        // Round caps only on the arc, so its ends look rounded against the faint ring.
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so insetting by the whole stroke width keeps it from
        // being clipped at the edges.
        float inset = ringPaint.getStrokeWidth();
        // The smaller side is used so the ring stays circular; in a wide view it sits at the left,
        // not in the centre.
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        canvas.drawArc(bounds, startAngle, 90, false, arcPaint);
    }

    public void startAnim() {
        // Cancels any running animator first, so repeated calls never leave two animators updating
        // the angle.
        stopAnim();
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        // Runs until stopAnim; the linear interpolator keeps the turning speed even.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            startAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public boolean isAnimating() {
        // Only tells whether startAnim has run since the last stop; it does not check whether the
        // view is visible.
        return animator != null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animator so it no longer invalidates, or keeps a reference to, a view
        // that is off screen.
        stopAnim();
        super.onDetachedFromWindow();
    }
}
