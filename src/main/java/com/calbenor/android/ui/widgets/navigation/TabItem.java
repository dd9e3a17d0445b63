/*
 * One tab of the bottom bar: a layout inflated from view_nav_item that holds an icon and a title.
 * Every constructor calls init, so the setters can use both child views right away.
 * setTabItemSelected marks both children selected, so state-based drawables and color lists can
 * change with it.
 */
package com.calbenor.android.ui.widgets.navigation;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.vaka.video.R;

/**
 * TabItem
 * <p>
 */

public class TabItem extends LinearLayout {

    private static final String TAG = "TabItem";

    private ImageView bottomImg;

    private TextView bottomTV;

    public TabItem(Context context) {
        super(context);
        init(context);
    }

    public TabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setImgResId(@DrawableRes int id) {
        bottomImg.setImageResource(id);
    }

    public void setTvColorId(@ColorRes int colorId) {
        // Uses a color state list so the title can follow the selected state set by
        // setTabItemSelected.
        bottomTV.setTextColor(getResources().getColorStateList(colorId));
    }

    public void setTitle(String title) {
        bottomTV.setText(title);
    }

    public void setTitle(@StringRes int title) {
        bottomTV.setText(title);
    }

    public void setTextSize(@DimenRes int size) {
        // Takes a dimen resource id. getDimension already returns pixels, so the size is applied
        // in px to avoid scaling it twice.
        bottomTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(size));
    }

    private void init(Context context) {
        inflate(context,
                R.layout.view_nav_item,
                this);
        bottomImg = (ImageView) findViewById(R.id.nav_item_img);
        bottomTV = (TextView) findViewById(R.id.nav_item_tv);
    }

    public void setTabItemSelected(boolean select) {
        bottomTV.setSelected(select);
        bottomImg.setSelected(select);
    }

}
