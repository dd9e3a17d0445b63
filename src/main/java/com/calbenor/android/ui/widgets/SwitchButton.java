/*
 * Draws a switch from one value, thumbFraction (0 to 1), which sets both the thumb's x and the
 * track colour blended from off to on. setChecked animates the thumb only when the state really
 * changes. onTouchEvent lets a horizontal drag move the thumb directly and, on release, picks the
 * state by which half the thumb is in. A plain tap falls through to CompoundButton's own click
 * handling. onMeasure asks for the default dp size unless the parent fixes it.
 */
package com.calbenor.android.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.alibaba.vaka.video.R;
import com.calbenor.base.util.ScreenUtils;

/**
 * On/off switch drawn as a rounded track with a round thumb. A tap toggles it; the thumb can also
 * be dragged, and it settles on the side it is released nearer to. Changes reach the
 * OnCheckedChangeListener like any CompoundButton.
 */
public class SwitchButton extends CompoundButton {

    private static final int DEFAULT_WIDTH_DP = 44;
    private static final int DEFAULT_HEIGHT_DP = 26;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private final int onColor;
    private final int offColor;
    private final int thumbColor;
    private final int touchSlop;

    /** Thumb position: 0 is off (left), 1 is on (right). */
    private float thumbFraction;
    private ValueAnimator thumbAnimator;
    private float downX;
    /**
     * Thumb position at touch down; a drag moves the thumb relative to it.
     */
    private float downFraction;
    /**
     * Set once the finger passes the slop horizontally. From then on, the release is handled here
     * and not treated as a click.
     */
    private boolean dragging;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onColor = getResources().getColor(com.vaka.message.R.color.app_red);
        offColor = getResources().getColor(R.color.switch_track_off);
        thumbColor = getResources().getColor(com.calbenor.base.R.color.white);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
        // With no button drawable or background, only what onDraw paints is shown.
        setButtonDrawable(null);
        setBackground(null);
        // Starts the thumb at the side matching the state held after the super constructor, with
        // no animation.
        thumbFraction = isChecked() ? 1f : 0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the default under an unspecified spec, caps it under an at-most spec,
        // and gives way to an exact one.
        int width = resolveSize(ScreenUtils.dpToPx(DEFAULT_WIDTH_DP), widthMeasureSpec);
        int height = resolveSize(ScreenUtils.dpToPx(DEFAULT_HEIGHT_DP), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public void setChecked(boolean checked) {
        // Worked out before super.setChecked, because afterwards isChecked already returns the new
        // value.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed) {
            animateThumbTo(checked ? 1f : 0f);
        }
    }

    private void animateThumbTo(float target) {
        if (thumbAnimator != null) {
            // Cancelling leaves thumbFraction wherever it stopped, so the new animation starts
            // from there without a jump.
            thumbAnimator.cancel();
        }
        // Before the first layout there is nothing to animate, so the thumb jumps.
        if (getWidth() == 0) {
            thumbFraction = target;
            return;
        }
        thumbAnimator = ValueAnimator.ofFloat(thumbFraction, target);
        // The duration scales with the distance left: a full move takes 200ms, and going from 0.25
        // to 1 takes 150ms.
        thumbAnimator.setDuration((long) (200 * Math.abs(target - thumbFraction)));
        thumbAnimator.addUpdateListener(animation -> {
            thumbFraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        thumbAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // How far the thumb centre can move: the width minus the height, since the thumb spans the
        // height. For example, 120 by 70 gives 50.
        float travel = getWidth() - getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downFraction = thumbFraction;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    // Stops the parent, such as a scrolling list, from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging && travel > 0) {
                    // The finger's movement as a share of travel, added to the start point and
                    // clamped. For example, from 0, dragging 30px with travel 50 gives 0.6.
                    thumbFraction = Math.max(0f, Math.min(1f, downFraction + (event.getX() - downX) / travel));
                    invalidate();
                }
                // Moves are kept here and never reach the superclass, whether or not a drag has
                // started.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Exactly 0.5 counts as off.
                    boolean checked = thumbFraction > 0.5f;
                    if (checked != isChecked()) {
                        setChecked(checked);
                    } else {
                        // If the state does not change, the thumb still slides back to its end.
                        animateThumbTo(checked ? 1f : 0f);
                    }
                    // The superclass never saw this release, so the pressed state is cleared here.
                    setPressed(false);
                    return true;
                }
                break;
            default:
                break;
        }
        // A tap goes through CompoundButton, whose performClick toggles the state.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2f;
        trackRect.set(0, 0, getWidth(), height);
        paint.setColor(blend(offColor, onColor, thumbFraction));
        canvas.drawRoundRect(trackRect, radius, radius, paint);

        float inset = ScreenUtils.dpToPx(2);
        // The centre runs from radius (off) to width minus radius (on).
        float cx = radius + (getWidth() - height) * thumbFraction;
        paint.setColor(thumbColor);
        // The thumb is 2dp smaller in radius than half the track height, leaving a ring of track
        // colour around it.
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }

    /**
     * Blends each 8-bit channel, alpha included, linearly and truncates it. For example, a channel
     * going from 0 to 200 at fraction 0.25 gives 50.
     */
    private static int blend(int from, int to, float fraction) {
        int a = (int) (((from >>> 24) & 0xff) + (((to >>> 24) & 0xff) - ((from >>> 24) & 0xff)) * fraction);
        int r = (int) (((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * fraction);
        int g = (int) (((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * fraction);
        int b = (int) ((from & 0xff) + ((to & 0xff) - (from & 0xff)) * fraction);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
