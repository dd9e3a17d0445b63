/*
 * Text view that sizes and draws itself to the tight pixel bounds of its glyphs, dropping the
 * padding and the spare ascent and descent space of the font. onMeasure and onDraw both call
 * calculateTextParams, which measures the current text into the shared mBounds rectangle. It uses
 * a private Paint set to the view's text size.
 */
package com.calbenor.base.language.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

public class NoPaddingTextView extends TextView {

    private final Paint mPaint = new Paint();
    private final Rect mBounds = new Rect();

    public NoPaddingTextView(Context context) {
        super(context);
    }

    public NoPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoPaddingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        final String text = calculateTextParams();
        int left = mBounds.left;
        int bottom = mBounds.bottom;
        // The bounds are shifted to start at 0,0 after the original left and bottom are saved, so
        // drawing at x = -left and y = height - bottom puts the glyph box at the top-left corner.
        // Example: left 2, top -30, bottom 8 give a height of 38 and a baseline at 38 - 8 = 30.
        mBounds.offset(-mBounds.left, -mBounds.top);
        mPaint.setAntiAlias(true);
        mPaint.setColor(getCurrentTextColor());
        mPaint.setTypeface(getTypeface());
        canvas.drawText(text, -left, mBounds.bottom - bottom, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        calculateTextParams();
        setMeasuredDimension(mBounds.width() + 1, mBounds.height());
    }

    private String calculateTextParams() {
        final String text = getText().toString();
        final int textLength = text.length();
        mPaint.setTextSize(getTextSize());
        mPaint.getTextBounds(text, 0, textLength, mBounds);
        // Empty text is forced to a width of zero.
        if (textLength == 0) {
            mBounds.right = mBounds.left;
        }
        return text;
    }

}
