/*
 * Draws a focus ring with a small meter dot, and is moved by translation rather than by layout.
 * setPosition turns a tap point in the parent's coordinates into a translation from the centre of
 * the parent. setFocusImage recolours the ring, and animateWorking shrinks it and then hides it
 * after a delay. The meter dot is drawn relative to where the ring currently is.
 */
package com.garbeto.media.camera.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The focus ring shown where the user tapped: white while focusing, with a small meter point.
 * It is centred in its parent, so positions are applied as translations from the parent's
 * centre.
 */
public class FocusPieView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint meterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means there is no meter position, and then the dot is drawn at the ring's centre. Any
     * negative coordinate counts as unset.
     */
    private float meterX = -1;
    private float meterY = -1;

    /**
     * One shared instance, so removeCallbacks can cancel a hide that is still pending.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    public FocusPieView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(Color.WHITE);
        meterPaint.setStyle(Paint.Style.FILL);
        meterPaint.setColor(Color.YELLOW);
        // Starts hidden. Nothing here makes it visible again, so the caller has to.
        setVisibility(INVISIBLE);
    }

    /**
     * x, y in the parent's coordinates.
     */
    public void setPosition(float x, float y) {
        View parent = (View) getParent();
        if (parent == null) {
            return;
        }
        // The parent size at the time of the call is used, and it is 0 before layout. For example,
        // a 1080x1920 parent tapped at (300, 500) gives translations of -240 and -460.
        setTranslationX(x - parent.getWidth() / 2f);
        setTranslationY(y - parent.getHeight() / 2f);
    }

    public void resetPosition() {
        setTranslationX(0);
        setTranslationY(0);
    }

    /**
     * The meter point, x, y in the parent's coordinates.
     */
    public void setMeterPosition(float x, float y) {
        meterX = x;
        meterY = y;
        invalidate();
    }

    public void resetMeterPosition() {
        meterX = -1;
        meterY = -1;
        invalidate();
    }

    /**
     * White while focusing, green otherwise.
     */
    public void setFocusImage(boolean focusing) {
        ringPaint.setColor(focusing ? Color.WHITE : Color.GREEN);
        invalidate();
    }

    /**
     * Shrinks the ring into place over durationMs, then hides it.
     */
    public void animateWorking(long durationMs) {
        // Cancels an earlier hide, so a new focus is not hidden partway through. The shrink takes
        // half the duration, and the view is hidden after the full duration.
        removeCallbacks(hideRunnable);
        setScaleX(1.5f);
        setScaleY(1.5f);
        animate().scaleX(1f).scaleY(1f).setDuration(durationMs / 2).start();
        postDelayed(hideRunnable, durationMs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke width is taken off, so the stroke stays inside the view. In a 100x100 view
        // with a 6 px stroke, the radius is 44 and the dot's radius is about 7.3.
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ringPaint);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring's centre in parent coordinates is getLeft() + getWidth() / 2 plus the
        // translation. The dot is moved by the meter point's offset from that centre.
        if (meterX >= 0 && meterY >= 0) {
            // The meter point relative to the ring, which sits at the same tap position.
            cx += meterX - (getLeft() + getWidth() / 2f + getTranslationX());
            cy += meterY - (getTop() + getHeight() / 2f + getTranslationY());
        }
        canvas.drawCircle(cx, cy, radius / 6f, meterPaint);
    }
}
