/*
 * Draws an image view inside a rounded clip and can add a border that follows the same curve. The
 * corner radius, border width and border colour are read once from XML attributes. The border
 * width and colour can also be changed later through setters, and each setter redraws the view.
 * Every onDraw rebuilds the clip path from the current view size, lets the image view draw inside
 * it and then strokes the border on top.
 */
package com.calbenor.base.widget.roundedimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.calbenor.base.R;

/**
 * An ImageView clipped to rounded corners (attribute rciv_corner_radius), with an optional border drawn
 * along the rounded edge.
 */
public class RoundedCornerImageView extends AppCompatImageView {
    /**
     * Reused on every draw so that onDraw makes no new objects; clipPath and rect are overwritten
     * each frame.
     */
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cornerRadius;
    private float borderWidth;

    public RoundedCornerImageView(Context context) {
        this(context, null);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Only defStyleAttr is passed and no default style resource, so any attribute that is not
        // set falls back to 0: no rounding, no border and a transparent border colour.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView, defStyleAttr, 0);
        cornerRadius = array.getDimension(R.styleable.RoundedCornerImageView_rciv_corner_radius, 0);
        borderWidth = array.getDimension(R.styleable.RoundedCornerImageView_rciv_border_width, 0);
        borderPaint.setColor(array.getColor(R.styleable.RoundedCornerImageView_rciv_border_color, 0));
        array.recycle();
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset every frame, because the border step below insets this same rect.
        rect.set(0, 0, getWidth(), getHeight());
        // A radius of 0 or less skips the clip entirely, and the image draws square.
        if (cornerRadius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
            // save and restore limit the clip to the image, so the border is not clipped away.
            canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
        if (borderWidth > 0) {
            // The stroke straddles its path, so the rect is pulled in by half the width and the
            // whole stroke stays inside the view. For example, width 4 and radius 16 give a rect
            // inset by 2 with radius 14, and the stroke's outer edge then meets the clip curve of
            // radius 16.
            float half = borderWidth / 2;
            rect.inset(half, half);
            borderPaint.setStrokeWidth(borderWidth);
            // max(0, ...) keeps the border radius from going negative when the border is wider
            // than twice the corner radius.
            canvas.drawRoundRect(rect, Math.max(0, cornerRadius - half), Math.max(0, cornerRadius - half), borderPaint);
        }
    }
}
