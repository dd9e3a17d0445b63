/*
 * Extends EditText to cap input length with a LengthFilter and to draw how many characters are
 * still allowed. The count is drawn at the right end of the visible area, or at the left end when
 * ActivityUtils.isRtl is true, and is vertically centred. A TextWatcher keeps mCurCharacters equal
 * to the text length, and onDraw subtracts it from mMaxCharacters. Each touch-down is also
 * reported to an optional click listener before normal touch handling.
 */
package com.calbenor.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.calbenor.base.R;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;

public class LineNumEditText extends EditText {

    private OnEditClickListener mEditClickListener;

    protected int mMaxColor = Color.WHITE;

    protected int mMaxCharacters = 100;

    /**
     * Passed to Paint.setTextSize, so it is in pixels. The XML value is read with getDimension,
     * which also returns pixels.
     */
    protected float mMaxTextSize = 32f;

    private Paint mMaxPaint;

    private Rect mTargetRect;

    /**
     * Gap in pixels between the drawn count and the view's edge.
     */
    private int mMaxPaddingEnd;

    /**
     * Starts at 0 and changes only when afterTextChanged runs.
     */
    protected int mCurCharacters ;

    private boolean isShowMaxCharacters = true;

    public void setEditClickListener(OnEditClickListener mEditClickListener) {
        this.mEditClickListener = mEditClickListener;
    }

    public LineNumEditText(Context context) {
        super(context);
        initView(context, null);
    }

    public LineNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public LineNumEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    protected void initView(Context context, AttributeSet attrs){
        if (attrs != null){
            // Attributes are read only when the view is inflated with attrs; otherwise the field
            // defaults stay.
            TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.LineNumEditText);
            mMaxCharacters = t.getInteger(R.styleable.LineNumEditText_ln_MaxLength, mMaxCharacters);
            mMaxTextSize= t.getDimension(R.styleable.LineNumEditText_ln_MaxTextSize, mMaxTextSize);
            mMaxColor= t.getColor(R.styleable.LineNumEditText_ln_MaxTextColor, mMaxColor);
            mMaxPaddingEnd = t.getDimensionPixelSize(R.styleable.LineNumEditText_ln_MaxTextPaddingEnd,0 );
            t.recycle();
        }

        mMaxPaint = new Paint();
        mMaxPaint.setAntiAlias(true);
        mMaxPaint.setDither(true);
        mMaxPaint.setColor(mMaxColor);
        mMaxPaint.setTextSize(mMaxTextSize);
        mMaxPaint.setTextAlign(Paint.Align.RIGHT);
        mTargetRect = new Rect();

        this.setBackgroundDrawable(null);
        // isShowMaxCharacters is still true here, so the end padding and the length filter are
        // always set during construction.
        setMaxCharacters(mMaxCharacters);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the maximum is 0 or less, the count is not updated.
                if (mMaxCharacters > 0 && s != null) {
                    mCurCharacters = s.length();
                }
            }
        });
    }

    public void setMaxColor(int color) {
        this.mMaxColor = color;
        mMaxPaint.setColor(mMaxColor);
    }

    /**
     * Turning this off hides the drawn count but keeps the padding and filter already set, and
     * makes later setMaxCharacters calls do nothing.
     */
    public void setShowMaxCharacters(boolean showMaxCharacters) {
        isShowMaxCharacters = showMaxCharacters;
    }

    public void setMaxCharacters(int maxCharacters) {
        if (!isShowMaxCharacters){
            return;
        }
        this.mMaxCharacters = maxCharacters;
        // The padding fits the maximum written as digits in the EditText's own paint, plus 3dp.
        // For example, a maximum of 100 measures the text "100".
        float measureText = getPaint().measureText(mMaxCharacters+"");
        float padding = measureText + ScreenUtils.dpToPx(3.0F) ;
        // The computed padding replaces the right padding, so any XML right padding is lost.
        setPadding(getPaddingLeft(),getPaddingTop(),(int) padding,getPaddingBottom());
        // setFilters replaces any filters set earlier.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCharacters)});
        invalidate();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener runs on every ACTION_DOWN, and the result of the normal handling is
        // returned unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mEditClickListener != null) {
                mEditClickListener.onEditClick();
            }
        }
        return super.onTouchEvent(event);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() > 0) {
            int rawScrollX = getScrollX();
            // The canvas is already shifted by the scroll offset, so a rectangle at the scroll
            // position keeps the count fixed in the visible area while the text scrolls.
            int rawScrollX2 = getScrollX() + getWidth();
            int rawScrollY = getScrollY();
            int rawScrollY2 = getScrollY() + getHeight();

            if (mMaxCharacters > 0 && isShowMaxCharacters) {
                //画最多能输入几个字
                mTargetRect.setEmpty();
                mTargetRect.set(rawScrollX, rawScrollY, rawScrollX2, rawScrollY2);
                Paint.FontMetricsInt fontMetrics = mMaxPaint.getFontMetricsInt();
                //剩余可输入字符长度
                int remainingCharacter = mMaxCharacters - mCurCharacters;
                String draw = remainingCharacter + "";
                //画笔，起点X，起点y,paint
                int baseline = (mTargetRect.bottom + mTargetRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
                //rtl 和 ltr
                if ((ActivityUtils.isRtl())) {
                    float textWidth = mMaxPaint.measureText(draw);
                    // With RIGHT alignment x is the text's right end, so adding the text width
                    // puts its left edge at left plus the padding.
                    canvas.drawText(draw, mTargetRect.left + mMaxPaddingEnd +textWidth, baseline, mMaxPaint);
                }else {
                    canvas.drawText(draw, mTargetRect.right - mMaxPaddingEnd, baseline, mMaxPaint);
                }
            }
        }
        // The count is drawn before the normal drawing, so the text paints over it.
        super.onDraw(canvas);
    }

    public interface OnEditClickListener {
        void onEditClick();
    }
}
