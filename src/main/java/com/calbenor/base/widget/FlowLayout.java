/*
 * Places children in rows, left to right, or right to left when both the view's direction and the
 * support flag ask for it, and starts a new row when the next child would pass the end padding.
 * onMeasure stores how many children each row holds in mNumberPerLine and each row's content width
 * in mPerLineWidthMap. onLayout reads both, so it depends on a measure pass over the same
 * children. Rows are separated by the vertical spacing and children by the horizontal spacing, and
 * each row can be centred using its stored width.
 */
package com.calbenor.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FlowLayout extends ViewGroup {
    private float mHorizontalSpacing, mVerticalSpacing;
    /**
     * Holds the child count of every row except the last, because a count is only added when a row
     * ends by wrapping.
     */
    private ArrayList<Integer> mNumberPerLine = new ArrayList<>();
    /**
     * Row index from 0 to row content width: the sum of child widths plus the spacing between
     * them, with no spacing after the last child.
     */
    private Map<Integer, Integer> mPerLineWidthMap = new HashMap<>();
    private boolean isHorizontalCenter;
    /**
     * RTL placement is used only when this is true and the layout direction is RTL.
     */
    private boolean mSupportRTL = false;
    private IMultLineCallback mIMultLineCallback;

    public void setHorizontalCenter(boolean horizontalCenter) {
        this.isHorizontalCenter = horizontalCenter;
    }

    public boolean isHorizontalCenter() {
        return isHorizontalCenter;
    }

    /**
     * Only stores the flag, which is read on the next layout pass.
     */
    public void setSupport(boolean support) {
        this.mSupportRTL = support;
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHorizontalSpacing(float mHorizontalSpacing) {
        this.mHorizontalSpacing = mHorizontalSpacing;
    }

    public void setVerticalSpacing(float mVerticalSpacing) {
        this.mVerticalSpacing = mVerticalSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int currentLineNum = 0;
        mNumberPerLine.clear();
        mPerLineWidthMap.clear();
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // resolveSize returns the spec size in every mode here, so the layout always takes the
        // full width offered.
        widthSize = resolveSize(widthSize, widthMeasureSpec);
        int lineAccumWidth = 0;
        int lineMaxHeight = 0;
        int heightAccum = getPaddingTop();
        int widthAccum = getPaddingLeft();
        int currentLine = 0;
        int childCount = getChildCount();
        //计算每一行放子控件的number和每一行所有控件的宽度
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
            int childMeasuredWidth = childView.getMeasuredWidth();
            int childMeasuredHeight = childView.getMeasuredHeight();
            // The currentLineNum check keeps the first child of a row from wrapping, even if it is
            // wider than the line. Example: with a width of 300, padding of 10 on each side and
            // spacing of 8, children 100 wide put widthAccum at 118 and then 226, and the third
            // child gives 226+100+10=336>300, so it wraps.
            if (currentLineNum > 0 && widthAccum + childMeasuredWidth + getPaddingRight() > widthSize) {//换行
                mNumberPerLine.add(currentLineNum);
                // The wrapping child is already counted in the new row, including its trailing
                // spacing.
                widthAccum = (int) (getPaddingLeft() + childMeasuredWidth + mHorizontalSpacing);
                // The compound assignment truncates the float sum to int.
                heightAccum += mVerticalSpacing + lineMaxHeight;
                lineMaxHeight = childMeasuredHeight;
                currentLine++;
                currentLineNum = 1;
                lineAccumWidth = childMeasuredWidth;
            } else {
                // widthAccum includes spacing after every child for the wrap test. lineAccumWidth
                // adds spacing only before each later child, which gives the width used for
                // centring.
                widthAccum += (childMeasuredWidth + mHorizontalSpacing);
                currentLineNum++;
                if (lineAccumWidth > 0) {
                    lineAccumWidth += (childMeasuredWidth + mHorizontalSpacing);
                } else {
                    lineAccumWidth = childMeasuredWidth;
                }
            }
            lineMaxHeight = Math.max(childMeasuredHeight, lineMaxHeight);
            // Written after every child, so each row ends up with its final width.
            mPerLineWidthMap.put(currentLine, lineAccumWidth);
        }

        // The last row's height is never added inside the loop, so it is added here.
        int height = heightAccum + lineMaxHeight + getPaddingBottom();

        setMeasuredDimension(widthSize, resolveSize(height, heightMeasureSpec));

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int widthAccum;
        int heightAccum;

        int perLineWidthAccum;

        // Start and end padding are used, so under RTL left holds the right-side padding.
        int left = getPaddingStart();
        heightAccum = getPaddingTop();
        int widthPadding = getPaddingEnd();

        int layoutWidth = getWidth();

        int direction = getLayoutDirection();
        //如果设置了RTL配置，layout重新布局的时候起点坐标从右上角开始
        if (direction == View.LAYOUT_DIRECTION_RTL && mSupportRTL) {
            // Under RTL, widthAccum tracks the right edge of the next child.
            widthAccum = layoutWidth - left;
        } else {
            widthAccum = left;
        }

        if (isHorizontalCenter) {
            int line0Width = 0;
            // The map is empty when there are no children, so the first row's width defaults to 0.
            if (!mPerLineWidthMap.isEmpty()) {
                line0Width = mPerLineWidthMap.get(0);
            }
            if (direction == View.LAYOUT_DIRECTION_RTL && mSupportRTL) {
                widthAccum = widthAccum - (layoutWidth - left - widthPadding - line0Width) / 2;
            } else {
                // Offset is half the free space in the row. Example: layoutWidth 320, padding of
                // 10 on each side and a row width of 200 give (320-10-10-200)/2=50, so the row
                // starts at x=60.
                widthAccum = widthAccum + (layoutWidth - left - widthPadding - line0Width) / 2;
            }
        }

        int childCount = getChildCount();
        int lineMaxHeight = 0;
        int perLineLayoutStartIndex = 0;
        int lineIndex = 0;
        for (int i = perLineLayoutStartIndex; i < childCount; i++) {
            View childView = getChildAt(i);
            int childMeasuredWidth = childView.getMeasuredWidth();
            int childMeasuredHeight = childView.getMeasuredHeight();
            if (direction == View.LAYOUT_DIRECTION_RTL && mSupportRTL) {
                if (shouldAnotherLine(i)) {
                    lineIndex++;
                    widthAccum = layoutWidth - left;
                    if (isHorizontalCenter) {
                        // widthAccum here equals layoutWidth minus start padding, so this is the
                        // same half-free-space offset as the first row, moved leftwards.
                        widthAccum = widthAccum - (widthAccum - widthPadding - mPerLineWidthMap.get(lineIndex)) / 2;
                    }

                    //多行callback
                    if (mIMultLineCallback != null) {
                        // Runs at each row start after the first, on every layout pass, and passes
                        // the number of row breaks recorded in measure.
                        mIMultLineCallback.onMultLine(mNumberPerLine.size());
                    }
                    // Row heights advance the same way as in onMeasure, so positions match the
                    // measured height.
                    heightAccum += mVerticalSpacing + lineMaxHeight;
                    lineMaxHeight = childMeasuredHeight;
                }
                // Under RTL the child ends at widthAccum and extends leftwards by its width.
                childView.layout(widthAccum - childMeasuredWidth, heightAccum, widthAccum, heightAccum + childMeasuredHeight);
                widthAccum = (int) (widthAccum - (childMeasuredWidth + mHorizontalSpacing));
            } else {//未设置RTL
                if (shouldAnotherLine(i)) {
                    lineIndex++;
                    perLineWidthAccum = left;
                    if (isHorizontalCenter) {
                        perLineWidthAccum = perLineWidthAccum + (layoutWidth - left - widthPadding - mPerLineWidthMap.get(lineIndex)) / 2;
                    }
                    widthAccum = perLineWidthAccum;
                    //多行callback
                    if (mIMultLineCallback != null) {
                        mIMultLineCallback.onMultLine(mNumberPerLine.size());
                    }
                    heightAccum += mVerticalSpacing + lineMaxHeight;
                    lineMaxHeight = childMeasuredHeight;
                }
                childView.layout(widthAccum, heightAccum, widthAccum + childMeasuredWidth, heightAccum + childMeasuredHeight);
                // The cast truncates the float spacing, as in the RTL branch.
                widthAccum = (int) (widthAccum + (mHorizontalSpacing + childMeasuredWidth));
            }
            lineMaxHeight = Math.max(childMeasuredHeight, lineMaxHeight);
        }
    }

    /**
     * True when index equals a running total of row counts, that is when the child at that index
     * starts a new row.
     */
    private boolean shouldAnotherLine(int index) {
        // With counts [3, 2], indexes 3 and 5 start rows. Index 0 never does, because the first
        // row is set up before the loop.
        int sum = 0;
        for (Integer integer : mNumberPerLine) {
            sum += integer;
            if (index == sum) {
                return true;
            }
        }
        return false;
    }


    public interface IMultLineCallback {
        void onMultLine(int lineNum);
    }

    public void setMultLineCallback(IMultLineCallback multLineCallback) {
        this.mIMultLineCallback = multLineCallback;
    }
}
