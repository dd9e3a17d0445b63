/*
 * A full-frame image that, once show is called, bobs up and down in an endless one-second loop and
 * hides again on dismiss. show and dismiss share the single animator field, so it can be cancelled
 * before replacing it.
 */
package com.ali.android.record.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ali.android.R;
import com.calbenor.base.util.ScreenUtils;

public class UGCVideoRecordGuide extends FrameLayout {

    ImageView imageView;

    public UGCVideoRecordGuide(@NonNull Context context) {
        super(context);
        initView();
    }

    public UGCVideoRecordGuide(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UGCVideoRecordGuide(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.icon_video_guide_record);
        // CENTER_CROP fills the frame and crops any overflow, rather than letting the image be
        // scaled down to fit.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);
    }

    ObjectAnimator anim;
    public void show(){
        setVisibility(VISIBLE);
        if (anim != null) {
            // Cancelling first stops two animators from driving y at once when show is called
            // twice.
            anim.cancel();
        }
        // Animating y sets the view's absolute position, starting at the parent's top edge. The
        // four values give three equal legs: down 10dp, back up, then a hold at 0, so each cycle
        // ends in a pause.
        anim = ObjectAnimator.ofFloat(this, "y", 0, ScreenUtils.dpToPx(10.0F), 0, 0);
        anim.setDuration(1000);
        // Repeats forever; only dismiss stops it.
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.start();
    }

    public void dismiss(){
        setVisibility(GONE);
        if (anim != null) {
            // Clearing the field lets a later show start from scratch without cancelling a
            // finished animator.
            anim.cancel();
            anim = null;
        }
    }
}
