/*
 * Tells whether the soft keyboard is open by watching global layouts. On each pass the listener
 * compares the visible window bottom with the tallest bottom seen so far, which is at least
 * ScreenUtils.defaultHeight, and treats a gap larger than a fifth of that height as an open
 * keyboard. Callers must call addOnGlobalLayoutListener themselves. Detaching removes the
 * listener.
 */
package com.calbenor.base.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.calbenor.base.util.ScreenUtils;

/**
 * 监听键盘的展开和关闭
 */
public class KeyboardLayout extends RelativeLayout {

    private boolean mIsKeyboardActive = false;
    /**
     * The computed gap is never negative, so -1 makes the first layout always report.
     */
    private int mKeyboardHeight = -1;
    private KeyboardLayoutListener mListener;
    /** 布局变化监听器 */
    private GlobalLayoutListener mKeyboardOnGlobalChangeListener;

    public KeyboardLayout(Context context) {
        this(context, null);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mKeyboardOnGlobalChangeListener = new GlobalLayoutListener();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardOnGlobalChangeListener);
    }

    /**
     * 键盘是否正在显示
     */
    public boolean isKeyboardShow() {
        return mIsKeyboardActive;
    }

    public void setKeyboardListener(KeyboardLayoutListener listener) {
        this.mListener = listener;
    }

    public void addOnGlobalLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardOnGlobalChangeListener);
    }

    public void removeOnGlobalLayoutListener() {
        getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardOnGlobalChangeListener);
    }

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        Rect visibleFrame = new Rect();
        int maxHeight = 0;

        private int clampHeight(int height) {
            // A bottom at or above the default becomes the new maximum. Otherwise the maximum is
            // raised to at least the default and never shrinks. Example: with a default of 1800, a
            // bottom of 2000 sets the maximum to 2000 and the gap to 0.
            if (height >= ScreenUtils.defaultHeight) {
                maxHeight = height;
            }else if (maxHeight < ScreenUtils.defaultHeight) {
                maxHeight = ScreenUtils.defaultHeight;
            }
            return maxHeight;
        }

        @Override
        public void onGlobalLayout() {
            getWindowVisibleDisplayFrame(visibleFrame);

            final int usableHeightSansKeyboard = clampHeight(visibleFrame.bottom);

            final int keyboardHeight = usableHeightSansKeyboard - visibleFrame.bottom;

            // Listeners fire only when the gap changes, not on every layout.
            if (mKeyboardHeight == keyboardHeight) {
                return;
            }

            mKeyboardHeight = keyboardHeight;

            final boolean show;
            // Continuing the example, a bottom of 1200 leaves the maximum at 2000, and 800 is more
            // than 2000/5=400, so the keyboard counts as shown.
            if (Math.abs(keyboardHeight) > usableHeightSansKeyboard / 5) {
                // Keyboard show
                show = true;
            } else {
                // Keyboard hide
                show = false;
            }

            mIsKeyboardActive = show;
            if (mListener != null) {
                mListener.onKeyboardStateChanged(show, keyboardHeight);
            }
        }
    }

    public interface KeyboardLayoutListener {

        void onKeyboardStateChanged(boolean isShow, int keyboardHeight);
    }
}
