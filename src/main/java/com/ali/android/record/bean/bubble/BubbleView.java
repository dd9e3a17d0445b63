/*
 * An ImageView that shows a bitmap rendered by BubbleRenderer and sizes itself to that bitmap. The
 * hit test and the range checks all take the view's bounds and push them through getMatrix, so
 * translation, scale and rotation count. They then offset that box by left and top to get
 * container coordinates. The range checks compare this box with an available rect set by the
 * selector.
 */
package com.ali.android.record.bean.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BubbleView extends ImageView {

    /**
     * Private mutable copy of the last render; this view owns it and recycles it on the next
     * setBubbleCache.
     */
    private Bitmap tempBmp;
    private RectF mAvailableRect; //可呈现的区域

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_XY);
        mAvailableRect = new RectF();
    }

    /**
     * After rotation, mapRect gives the axis-aligned box around the rotated view, so a touch just
     * outside a rotated bubble's corner can still count as inside.
     */
    public boolean shouldCapture(float x, float y) {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        Matrix matrix = getMatrix();
        matrix.mapRect(r);
        r.set(r.left + getLeft(), r.top + getTop(), r.right + getLeft(), r.bottom + getTop());

        return r.contains(x, y);
    }
    /**
     * The same box as in shouldCapture, but built from the measured size, so it is usable before
     * layout assigns width and height.
     */
    public RectF getBoundsRect() {
        RectF r = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        Matrix matrix = getMatrix();
        matrix.mapRect(r);
        r.set(r.left + getLeft(), r.top + getTop(), r.right + getLeft(), r.bottom + getTop());
        return r;
    }

    public void setAvailableRect(float left, float top, float right, float bottom) {
        mAvailableRect.set(left, top, right, bottom);
    }

    //判断当前view是否完全在可呈现区域内
    public boolean shouldChange() {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        Matrix matrix = getMatrix();
        matrix.mapRect(r);
        r.set(r.left + getLeft(), r.top + getTop(), r.right + getLeft(), r.bottom + getTop());

        // True only if the whole box lies inside mAvailableRect; RectF.contains is inclusive, so a
        // box exactly touching the border still passes.
        return mAvailableRect.contains(r);
    }
    public boolean xOverRange() {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        Matrix matrix = getMatrix();
        matrix.mapRect(r);
        r.set(r.left + getLeft(), r.top + getTop(), r.right + getLeft(), r.bottom + getTop());

        // Reports which axis broke out so a caller can handle x and y separately; for example, a
        // box left of -5 against an available left of 0 is over range in x.
        return (r.left < mAvailableRect.left || r.right > mAvailableRect.right);
    }
    public boolean yOverRange() {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        Matrix matrix = getMatrix();
        matrix.mapRect(r);
        r.set(r.left + getLeft(), r.top + getTop(), r.right + getLeft(), r.bottom + getTop());

        return (r.top < mAvailableRect.top || r.bottom > mAvailableRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //根据tempBmp的大小决定了当前view的大小
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A missing or recycled bitmap leaves the parent's sizes in place.
        if (tempBmp != null && !tempBmp.isRecycled()) {
            width = tempBmp.getWidth();
            height = tempBmp.getHeight();
        }

        // Size and mode bits are combined by OR, the same bit layout MeasureSpec uses, so super
        // sees the bitmap size with the parent's original mode.
        super.onMeasure(width|widthMode, height|heightMode);
    }

    @Override
    public void draw(Canvas canvas) {
        DrawFilter df = canvas.getDrawFilter();
        // Antialiasing and bitmap filtering are added for this draw only, and the canvas's
        // previous filter is put back afterwards.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        super.draw(canvas);
        canvas.setDrawFilter(df);
    }

    public void setBubbleCache(BubbleRenderer cache) {
        if (cache != null) {
            // The old copy is recycled before a new one is rendered, and the view is handed the
            // new bitmap right after.
            if (tempBmp != null) {
                tempBmp.recycle();
                tempBmp = null;
            }

            tempBmp = cache.render();
            if (tempBmp != null) {
                // The render is copied to a mutable ARGB_8888 bitmap, so the bitmap this view
                // later recycles is its own and not the renderer's.
                tempBmp = tempBmp.copy(Bitmap.Config.ARGB_8888, true);
            }
            setImageBitmap(tempBmp);
        }
    }
}
