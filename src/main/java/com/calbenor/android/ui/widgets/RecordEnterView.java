/*
 * Wraps a centred record icon in a frame layout that handles its own clicks. Each tap shrinks the
 * view and springs it back, then calls wrapClickListener if one is set.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.vaka.video.R;

/**
 * Floating "record" entry over the feed: a round record button that gives a short press bounce
 * and then hands the tap to the listener set with setWrapClickLister.
 */
public class RecordEnterView extends FrameLayout {

    private OnClickListener wrapClickListener;

    public RecordEnterView(Context context) {
        this(context, null);
    }

    public RecordEnterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordEnterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_record_enter);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The view keeps this listener for itself, so callers use setWrapClickLister; calling
        // setOnClickListener would replace the bounce.
        setOnClickListener(this::onEnterClick);
    }

    public void setWrapClickLister(OnClickListener listener) {
        wrapClickListener = listener;
    }

    private void onEnterClick(View v) {
        // Cancelling any running bounce lets a repeated tap restart from 85% size, growing back
        // over 150 ms.
        animate().cancel();
        setScaleX(0.85f);
        setScaleY(0.85f);
        animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        if (wrapClickListener != null) {
            wrapClickListener.onClick(this);
        }
    }
}
