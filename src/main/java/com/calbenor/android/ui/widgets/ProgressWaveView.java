/*
 * Paints a filled water shape whose top edge is a sine curve, one full period across the view
 * width. waterLevelRatio sets the mean height of the surface and amplitudeRatio its swing.
 * waveShiftRatio, advanced by the animator from start(), sets its phase. onDraw draws two such
 * shapes with one shared path. Nothing is drawn while showWave is false, and the animator then
 * skips invalidation.
 */
package com.calbenor.android.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Upload progress shown as water filling the view from the bottom. The surface is two sine waves
 * (a behind and a front colour) that drift sideways once started. The water level and the wave
 * height are ratios of the view height.
 */
public class ProgressWaveView extends View {

    private static final float DEFAULT_AMPLITUDE_RATIO = 0.05f;

    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();

    /**
     * At 0 the surface sits at the bottom edge and at 1 at the top; the setter keeps it in that
     * range.
     */
    private float waterLevelRatio;
    private float amplitudeRatio = DEFAULT_AMPLITUDE_RATIO;
    /** Horizontal shift of the waves, 0..1 of one wave length. */
    private float waveShiftRatio;
    private boolean showWave;
    private ValueAnimator shiftAnimator;

    public ProgressWaveView(Context context) {
        this(context, null);
    }

    public ProgressWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        behindPaint.setStyle(Paint.Style.FILL);
        frontPaint.setStyle(Paint.Style.FILL);
    }

    public void setWaveColor(int behindColor, int frontColor) {
        behindPaint.setColor(behindColor);
        frontPaint.setColor(frontColor);
        invalidate();
    }

    /**
     * While false nothing is drawn, so an upload that has not reported progress shows no water.
     */
    public void setShowWave(boolean show) {
        showWave = show;
        invalidate();
    }

    public float getWaterLevelRatio() {
        return waterLevelRatio;
    }

    public void setWaterLevelRatio(float ratio) {
        // Values outside 0..1 are clamped, so 1.3 gives a full view.
        waterLevelRatio = Math.max(0f, Math.min(1f, ratio));
        invalidate();
    }

    public void setAmplitudeRatio(float ratio) {
        amplitudeRatio = ratio;
        invalidate();
    }

    /**
     * Starts the endless sideways drift of the waves. It stops when the view is detached.
     */
    public void start() {
        if (shiftAnimator != null) {
            shiftAnimator.cancel();
        }
        shiftAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Runs 0..1 each second at even speed and repeats, so the waves move one wave length per
        // second; the phase grows, so the crests move leftward.
        shiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shiftAnimator.setDuration(1000);
        shiftAnimator.setInterpolator(new LinearInterpolator());
        shiftAnimator.addUpdateListener(animation -> {
            waveShiftRatio = (float) animation.getAnimatedValue();
            if (showWave) {
                invalidate();
            }
        });
        shiftAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (shiftAnimator != null) {
            shiftAnimator.cancel();
            // Cleared so a later start() builds a new animator; after the view is reattached,
            // start() must be called again.
            shiftAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showWave || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The behind wave is offset by a quarter wave length so both stay visible.
        drawWave(canvas, behindPaint, waveShiftRatio + 0.25f);
        drawWave(canvas, frontPaint, waveShiftRatio);
    }

    private void drawWave(Canvas canvas, Paint paint, float shift) {
        int width = getWidth();
        int height = getHeight();
        // With height 200, level ratio 0.3 and amplitude ratio 0.05, the mean surface is at y 140
        // and swings 10px up and down.
        float level = height * (1f - waterLevelRatio);
        float amplitude = height * amplitudeRatio;
        // One full sine period spans the width, and a shift of 0.25 adds a quarter period, pi/2,
        // to the phase.
        double angular = 2 * Math.PI / width;
        wavePath.reset();
        // The path starts at the bottom-left, follows the curve every 2px, then drops to the
        // bottom-right and closes, filling everything below the surface.
        wavePath.moveTo(0, height);
        for (int x = 0; x <= width; x += 2) {
            float y = (float) (level + amplitude * Math.sin(angular * x + 2 * Math.PI * shift));
            wavePath.lineTo(x, y);
        }
        wavePath.lineTo(width, height);
        wavePath.close();
        canvas.drawPath(wavePath, paint);
    }
}
