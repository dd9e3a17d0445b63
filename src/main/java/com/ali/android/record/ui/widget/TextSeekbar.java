/*
 * A SeekBar that, after the normal drawing, paints the current progress number centred on the
 * thumb while enabled, or a white rectangle in the same spot while disabled. The thumb centre is
 * worked out from the width, the padding, the thumb offset and the thumb size. In RTL mode it is
 * mirrored from the right.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.ali.android.R;
import com.calbenor.base.language.LanguageManager;

public class TextSeekbar extends SeekBar {

    private int mThumbSize;
    private int mRectWidth;
    private int mRectHeight;
    private TextPaint mTextPaint;
    private Paint mRectPaint;
    /**
     * Read once, from LanguageManager, when the view is built.
     */
    private boolean mIsRTLModel;

    public TextSeekbar(Context context) {
        this(context, null);
    }

    public TextSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public TextSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mThumbSize = getResources().getDimensionPixelSize(R.dimen.thumb_size);
        mRectWidth = getResources().getDimensionPixelSize(R.dimen.thumb_rect_width);
        mRectHeight = getResources().getDimensionPixelSize(R.dimen.thumb_rect_height);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.thumb_text_size));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mRectPaint = new Paint();
        mRectPaint.setAntiAlias(true);
        mRectPaint.setColor(Color.WHITE);

        mIsRTLModel = LanguageManager.getInstance().isRtl();
    }


    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = String.valueOf(getProgress());
        Rect rect = new Rect();
        if (isEnabled()) {
            mTextPaint.getTextBounds(text, 0, text.length(), rect);
        } else {
            // When disabled, the rectangle's size takes the place of the text bounds, so the
            // vertical centring below works the same way.
            rect.set(0, 0, mRectWidth, mRectHeight);
        }
        // Padding less the thumb offset gives where the thumb track starts: padding 30, offset 10
        // gives 20.
        int leftPadding = getPaddingLeft() - getThumbOffset();
        int rightPadding = getPaddingRight() - getThumbOffset();
        int availWidth = getWidth() - leftPadding - rightPadding;
        float ratio = (float) getProgress() / getMax();
        // Pulls the centre half a thumb inward at each end. Width 500, both paddings 20, thumb 40:
        // progress 0 gives cx 40, progress 50 of 100 gives 250, and 100 gives 460.
        float offset = mThumbSize * (0.5f - ratio);
        float cx = ratio * availWidth + leftPadding + offset;
        if (mIsRTLModel) {
            // Mirrored from the right: at progress 0 with the numbers above, cx is 460.
            cx = (1 - ratio) * availWidth + rightPadding - offset;
        }
        // The text baseline or the rectangle's bottom sits half its height below the middle, so
        // either is centred vertically.
        float cy = getHeight() / 2.0f + rect.height() / 2.0f;

        if (isEnabled()) {
            canvas.drawText(text, cx, cy, mTextPaint);
        } else {
            canvas.drawRect(cx - mRectWidth / 2, cy - mRectHeight, cx + mRectWidth / 2, cy, mRectPaint);
        }
    }
}
