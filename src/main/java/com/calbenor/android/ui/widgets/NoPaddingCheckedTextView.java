/*
 * Sizes and draws the text to the tight pixel bounds of its glyphs rather than to the TextView
 * padding and font metrics. Both onMeasure and onDraw refresh mBounds through calculateTextParams,
 * and the drawing offsets the text so the glyph box starts at the view origin.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

/**
 * 去掉 TextView 的 Padding
 */
public class NoPaddingCheckedTextView extends AppCompatCheckedTextView {

    private final Paint mPaint = new Paint();
    private final Rect mBounds = new Rect();

    public NoPaddingCheckedTextView(Context context) {
        super(context);
    }

    public NoPaddingCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoPaddingCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        String text = calculateTextParams();

        // Left and bottom are saved before the offset moves the box to the origin. With bounds top
        // -20 and bottom 5 the height is 25, so the baseline is 25 - 5 = 20 and the glyph tops
        // land at y 0.
        int left = mBounds.left;
        int bottom = mBounds.bottom;
        mBounds.offset(-mBounds.left, -mBounds.top);

        mPaint.setAntiAlias(true);
        mPaint.setColor(getCurrentTextColor());

        canvas.drawText(text, -left, mBounds.bottom - bottom, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        calculateTextParams();

        // One extra pixel of width is added to the glyph bounds width.
        setMeasuredDimension(mBounds.width() + 1, mBounds.height());
    }

    private String calculateTextParams() {
        String text = getText().toString();
        int textLength = text.length();

        mPaint.setTextSize(getTextSize());
        mPaint.setTypeface(getTypeface());
        mPaint.getTextBounds(text, 0, textLength, mBounds);

        // Empty text yields no glyph box, so the width is forced to zero.
        if (textLength == 0) {
            mBounds.right = mBounds.left;
        }

        return text;
    }
}
