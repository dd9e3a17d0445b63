/*
 * Draws a ring stroked in the app_red colour as the header of the refresh layout. onMoving stores
 * the pull fraction and redraws, and onDraw grows an arc from it while the layout is idle.
 * onRefreshStart starts an endless animator whose angle rotates a fixed 270-degree arc;
 * onRefreshFinish or detaching from the window cancels it. onDraw asks the layout itself whether
 * it is refreshing, so which arc is drawn follows the layout's state, not the animator's.
 */
package com.calbenor.android.base.smartrefreshlayout.tudourefreshview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.calbenor.android.base.smartrefreshlayout.SmartRefreshLayout;
import com.calbenor.android.base.smartrefreshlayout.api.RefreshHeader;
import com.calbenor.android.base.smartrefreshlayout.api.RefreshLayout;
import com.calbenor.base.util.ScreenUtils;

/**
 * The app's pull-to-refresh header: a ring that closes as the header is pulled (a full ring means
 * "release to refresh") and spins while the refresh runs.
 */
public class MaGeRefreshView extends View implements RefreshHeader {

    /**
     * Largest sweep of the pull arc in degrees, reached at percent 1. The other 60 degrees stay
     * open, so the pulled ring always shows a gap.
     */
    private static final float MAX_PULL_SWEEP = 300f;

    /**
     * Queried in onDraw to choose between the spinning arc and the pull arc.
     */
    private final SmartRefreshLayout refreshLayout;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final int ringRadius = ScreenUtils.dpToPx(11f);
    private float pullPercent;
    /**
     * Current rotation in degrees, from 0 to 360. The animator writes it, and it is reset to 0
     * when the refresh finishes.
     */
    private float spinAngle;
    private ValueAnimator spinAnimator;

    public MaGeRefreshView(Context context, SmartRefreshLayout refreshLayout) {
        super(context);
        this.refreshLayout = refreshLayout;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(ScreenUtils.dpToPx(2.5f));
        paint.setColor(getResources().getColor(com.vaka.message.R.color.app_red));
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onMoving(float percent, int offset, int headerHeight, int extendHeight) {
        pullPercent = percent;
        invalidate();
    }

    @Override
    public void onRefreshStart(RefreshLayout layout) {
        // Cancelling first keeps a second start from leaving an earlier animator spinning and
        // invalidating the view forever.
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
        spinAnimator = ValueAnimator.ofFloat(0f, 360f);
        spinAnimator.setDuration(800);
        // With the linear interpolator, the angle turns 0 to 360 every 800 ms at constant speed
        // until cancelled.
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(animation -> {
            spinAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        spinAnimator.start();
    }

    @Override
    public void onRefreshFinish(RefreshLayout layout) {
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
        spinAngle = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the infinite animator so it does not keep invalidating a view that has left the
        // window.
        onRefreshFinish(refreshLayout);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring is centred in the view at any header height, with an 11 dp radius.
        ringRect.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        if (refreshLayout.isRefreshing()) {
            // Canvas angles start at three o'clock, so starting at spinAngle - 90 puts the arc's
            // start at twelve o'clock when the angle is 0.
            canvas.drawArc(ringRect, spinAngle - 90f, 270f, false, paint);
        } else if (pullPercent > 0) {
            // Example: percent 0.5 gives a 150-degree sweep starting at -45. Past 1 the sweep
            // stays at 300, but the start keeps advancing, so the ring turns as the header is
            // over-pulled.
            float sweep = Math.min(1f, pullPercent) * MAX_PULL_SWEEP;
            canvas.drawArc(ringRect, -90f + pullPercent * 90f, sweep, false, paint);
        }
    }
}
