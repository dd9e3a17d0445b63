/*
 * Shows one image full screen, growing out of the thumbnail it was opened from and shrinking back
 * into it on close. onCreate reads the image URL, the thumbnail's bounds and its scale type from
 * the Intent and loads the image. It then posts a runnable that, once the view is measured, fades
 * the background in and animates the PinchImageView's mask and outer matrix from the thumbnail's
 * placement to the full view. Tapping the picture calls finish, which plays the same animations in
 * reverse and closes the activity only when the background fade ends. maskRect, outerMatrix and
 * fadeAnimator are filled by the entry runnable and reused by finish.
 */
package com.calbenor.android.ui.ugc.preview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.ui.widgets.PinchImageView;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.image.ImageBinder;
import com.calbenor.base.util.image.ImageUrlUtils;

public class Picture2Activity extends BaseFragmentActivity {
    private PinchImageView picture;
    private View backgroundView;
    private ObjectAnimator fadeAnimator;
    private RectF maskRect;
    private Matrix outerMatrix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture2);

        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra("image_url");
        // Thumbnail bounds as sent by the caller; the runnable below shifts its top and bottom by
        // the picture's on-screen top before using them.
        final Rect imageRect = intent.getParcelableExtra("image_rect");
        ImageView.ScaleType scaleType = (ImageView.ScaleType) intent.getSerializableExtra("image_scale");
        // Both fit-rect computations below use this 60dp square as the image size, so the entry
        // transform depends on the thumbnail's bounds and scale type; the loaded bitmap's size is
        // never passed in.
        final int defaultWidth = ActivityUtils.dpToPx(60, this);
        final int defaultHeight = ActivityUtils.dpToPx(60, this);


        picture = findViewById(R.id.pic);
        backgroundView = findViewById(R.id.background);

        ImageBinder.loadWithResPlaceholder(picture, imageUrl,
                R.drawable.ugc_user_default_avatar);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int targetWidth = ActivityUtils.dpToPx(200, this);
        int targetHeight = ActivityUtils.dpToPx(200, this);

        // The same view is bound a second time, now with the URL resized to fit within 200dp by
        // 200dp while keeping its ratio.
        String hiResUrl = ImageUrlUtils.resizeUrlKeepRatio(imageUrl, targetWidth, targetHeight);
        ImageBinder.loadWithResPlaceholder(picture, hiResUrl,
                R.drawable.ugc_user_default_avatar);

        // Deferred with post so that getWidth, getHeight and getGlobalVisibleRect, which every
        // step below reads, see the view after it has been measured.
        picture.post(new Runnable() {
            @Override
            public void run() {
                try {
                    picture.setAlpha(1f);
                    // 淡入背景
                    fadeAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha",
                            new float[]{0f, 1f});
                    fadeAnimator.setDuration(200);
                    fadeAnimator.start();
                    // 转换为局部坐标
                    Rect parentRect = new Rect();
                    picture.getGlobalVisibleRect(parentRect);
                    // Only the vertical offset is removed. Example: a thumbnail with top 500, in a
                    // picture whose visible rect starts at 80, gets top 420; left and right are
                    // used unchanged.
                    imageRect.top = imageRect.top - parentRect.top;
                    imageRect.bottom = imageRect.bottom - parentRect.top;
                    maskRect = new RectF(imageRect);
                    // 变化局部区域范围， anim 0ms，启动默认遮罩
                    RectF dstRect = new RectF(0, 0, picture.getWidth(), picture.getHeight());
                    // The order matters: jumping to the thumbnail rect first and then animating to
                    // the full view gives a reveal outward, while the reverse order would end at
                    // the thumbnail.
                    picture.zoomMaskTo(maskRect, 0);
                    // 滑动局部区域范围到目标矩阵
                    picture.zoomMaskTo(dstRect, 200);
                    // 绘制矩阵，slider 0ms，启动
                    RectF rectFDst = new RectF();
                    PinchImageView.ImageRectUtil.computeFitRect(new RectF(imageRect),
                            defaultWidth, defaultHeight, scaleType, rectFDst);
                    RectF rectFSrcTmp = new RectF();
                    PinchImageView.ImageRectUtil.computeFitRect(new RectF(0, 0, picture.getWidth(), picture.getHeight()),
                            defaultWidth, defaultHeight, ImageView.ScaleType.FIT_CENTER, rectFSrcTmp);
                    // outerMatrix is built from the full-view FIT_CENTER rect and the thumbnail
                    // rect. It is applied at once and then animated to the identity Matrix, so the
                    // image starts where the thumbnail was and settles at its default placement;
                    // finish reuses it to go back.
                    outerMatrix = new Matrix();
                    PinchImageView.ImageRectUtil.computeMatrix(rectFSrcTmp, rectFDst, outerMatrix);

                    picture.outerMatrixTo(outerMatrix, 0);
                    // 滑动绘制矩阵回默认矩阵
                    picture.outerMatrixTo(new Matrix(), 200);
                } catch (Exception e) {
                    // An exception skips whatever entry steps remain; fields already set stay as
                    // they are.
                    e.printStackTrace();
                }
            }
        });

        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picture.playSoundEffect(SoundEffectConstants.CLICK);
                finish();
            }
        });
    }

    @Override
    public void finish() {
        try {
            // fadeAnimator is shared with the entry fade. While it runs, whether for the entry or
            // for an earlier close, a tap is ignored, so the close animation never starts twice.
            if (fadeAnimator != null && fadeAnimator.isRunning()) {
                return;
            }

            fadeAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha",
                    new float[]{backgroundView.getAlpha(), 0f});
            fadeAnimator.setDuration(200);
            fadeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The activity really closes only here, after the 200ms fade.
                    // overridePendingTransition(0,0) keeps a system window animation from playing
                    // over the custom one.
                    Picture2Activity.super.finish();
                    overridePendingTransition(0,0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            fadeAnimator.start();
            // 关闭时回退到默认 Mask
            picture.zoomMaskTo(maskRect, 200);
            // 关闭时回退到默认矩阵
            picture.outerMatrixTo(outerMatrix, 200);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
