/*
 * A title bar built on FrameLayout: it inflates view_header for a back image and a title, and lets
 * callers add one custom view pinned to the right edge. The background color comes from the
 * HeaderView styleable's bg_Color attribute and is white when that is unset. Both child views are
 * looked up once at construction, so the setters act on them directly.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ali.android.R;
import com.calbenor.base.language.widget.TextView;

public class HeaderView extends FrameLayout {

    protected ImageView mBackImg;
    protected TextView mTitleTv;
    protected View mRightView;
    private int mRightLayout;
    private int mBg = 0;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The two shorter constructors chain here; with null attrs the array still yields the
        // white default for views created in code.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.HeaderView);
        try {

            mBg = ta.getColor(R.styleable.HeaderView_bg_Color, getResources().getColor(R.color.white));

        } catch (Exception e) {
            // keep the default background color
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
        setBackgroundColor(mBg);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_header, this);

        mBackImg = (ImageView) findViewById(R.id.back_img);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
    }

    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    public void setTitleRes(@StringRes int strResId) {
        // setTextById belongs to the imported TextView subclass, not the platform TextView.
        mTitleTv.setTextById(strResId);
    }

    public void setBackImgResource(@DrawableRes int resId) {
        mBackImg.setImageResource(resId);
    }

    public void setBackImgBitmap(Bitmap bitmap) {
        mBackImg.setImageBitmap(bitmap);
    }

    public void setBackImgDrawable(@Nullable Drawable drawable) {
        mBackImg.setImageDrawable(drawable);
    }

    public void setBackClickListener(OnClickListener listener) {
        mBackImg.setOnClickListener(listener);
    }

    public void setRightLayout(int rightLayout) {
        mRightLayout = rightLayout;
        // Zero or negative ids are ignored, which leaves any current right view in place.
        if (mRightLayout > 0) {
            // Inflated with no parent, so the layout's own root params are not applied;
            // setRightView supplies its own.
            setRightView(LayoutInflater.from(getContext()).inflate(mRightLayout, null));
        }
    }

    public void setRightView(View view) {
        if (view == null)
            return;

        // Only one right view is kept: the previous one is removed before the new one is added.
        if (mRightView != null)
            removeView(mRightView);

        mRightView = view;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.RIGHT;
        addView(mRightView, layoutParams);
    }

    public void dismissRightView() {
        if (mRightView != null) {
            // Hides the view without removing it; a later setRightView still removes it.
            mRightView.setVisibility(GONE);
        }
    }
}
