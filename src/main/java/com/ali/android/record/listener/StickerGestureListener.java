/*
 * Turns touch gestures over a sticker container into sticker edits and into camera and filter
 * actions. onDown hit-tests the container's children from the top down, selects and starts editing
 * the touched active sticker, ends editing on the others, and seeds the drag offset from the
 * sticker's translation. onScroll adds each drag step to that offset, shows a delete strip, and
 * tracks whether the finger is over the strip. onActionUp is not a GestureDetector callback, so
 * the owner must call it when the finger lifts; it ends editing, hides the strip and, if the
 * sticker was released over the strip, shrinks and removes it. Double tap and horizontal fling
 * reach the callback only when the last lift did not end a sticker drag.
 */
package com.ali.android.record.listener;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.ali.android.R;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.manager.StickerViewImpl;
import com.ali.android.record.ui.widget.StickerContainer;

public class StickerGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final String TAG = StickerGestureListener.class.getSimpleName();
    private Context context;
    private StickerContainer stickerContainer;
    private StickerViewImpl currentSticker;
    private FrameLayout deleteRegion;
    private StickerViewImpl.StickerGestureCallback gestureCallback;
    /**
     * True once onDown hits a sticker and false after onActionUp; onScroll moves the sticker only
     * while it is true.
     */
    private boolean enabled = true;
    private boolean deleteRegionShown = false;
    private int deleteRegionWidth;
    /**
     * Holds the value of enabled at the last lift and is cleared in onDown; onDoubleTap and
     * onFling read it so a gesture right after a sticker drag does not switch the camera or the
     * filter.
     */
    private boolean shouldDragPrev = false;
    /**
     * Holds whether the last scroll point was over the delete strip; only changes in this flag
     * swap the strip background, and onActionUp reads it to decide on deletion.
     */
    private boolean inDeleteRegion = false;

    /**
     * Running translation of the current sticker, seeded in onDown and increased by each scroll
     * step.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Sent with the delete action when a sticker is removed.
     */
    private String emotionName;
    private String emotionId;
    private int emotionIndex;

    public StickerGestureListener(Context context, StickerContainer stickerContainer, StickerViewImpl currentSticker,
                                  FrameLayout deleteRegion, StickerViewImpl.StickerGestureCallback callback) {
        this.stickerContainer = stickerContainer;
        this.currentSticker = currentSticker;
        this.deleteRegion = deleteRegion;
        this.context = context;
        this.gestureCallback = callback;
        // The strip is hit-tested as starting at x = 0, so this width is its right edge for the
        // hit test in onScroll.
        this.deleteRegionWidth = this.context.getResources().getDimensionPixelSize(R.dimen.paster_delete_region_w);
        Log.d(TAG, "deleteRegionWidth=" + deleteRegionWidth);
    }

    public void setStickerView(StickerViewImpl currentSticker) {
        this.currentSticker = currentSticker;
    }

    public void setEmotionData(String emotionName, String emotionId, int emotionIndex) {
        this.emotionName = emotionName;
        this.emotionId = emotionId;
        this.emotionIndex = emotionIndex;
    }

    public boolean isGestureEnabled() {
        return enabled;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Log.d(TAG, "onDoubleTap shouldDragPrev=" + shouldDragPrev);
        // Skipped when the last lift ended a sticker drag, so the second tap is not taken as a
        // camera switch.
        if (!shouldDragPrev) {
            if (gestureCallback != null && gestureCallback.needGestureCallback()) {
                gestureCallback.switchCamera();
            }
        }
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        Log.d(TAG, "onDoubleTapEvent");
        return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Log.d(TAG, "onSingleTapConfirmed");
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "onSingleTapUp");
        return super.onSingleTapUp(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.d(TAG, "onShowPress");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d(TAG, "onScroll");
        if (isGestureEnabled() && currentSticker != null) {
            // GestureDetector gives distance as previous minus current position, so it is negated:
            // a finger moving 10px right gives distanceX = -10, and offsetX grows by 10.
            offsetX += (-distanceX);
            offsetY += (-distanceY);
            currentSticker.setTranslation(offsetX, offsetY);
            // The strip is shown once per drag, on the first scroll while it is GONE. During the
            // slide-out the strip is still VISIBLE, so a drag that starts then neither shows it
            // again nor calls onStickerScroll.
            if (deleteRegion != null && deleteRegion.getVisibility() == View.GONE) {
                showDeleteRegion();
                deleteRegionShown = true;
                gestureCallback.onStickerScroll();
            }
            int top = deleteRegion.getTop();
            int bottom = deleteRegion.getBottom();

            int x0 = (int) e2.getX();
            int y0 = (int) e2.getY();
            //判断是否刚好落到删除条的区域，这个点的x0 y0的范围是包含图标的一个正方形区域
            // 所以在设计的时候要注意这点
            if (e2.getPointerCount() == 1 && x0 <= deleteRegionWidth && y0 >= top && y0 <= bottom) {
                if (!inDeleteRegion) {
                    enterDeleteRegion();
                }
                inDeleteRegion = true;
            } else {
                // 表明条的隐藏其实需要两个状态
                if (inDeleteRegion) {
                    exitDeleteRegion();
                }
                inDeleteRegion = false;
            }

        }
        // Always consumes the scroll, even when no sticker moves.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d(TAG, "onLongPress");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d(TAG, "onFling shouldDragPrev=" + shouldDragPrev);
        if (!shouldDragPrev && gestureCallback != null && gestureCallback.needGestureCallback()) {
            float xOffset = e2.getX() - e1.getX();
            float yOffset = e2.getY() - e1.getY();
            // Only clearly horizontal flings count, where |dx| is at least twice |dy|. Example: dx
            // = 150 and dy = 60 gives 150 ≥ 120, and dx > 120 selects the last filter; dx = -130
            // would select the next one.
            if (Math.abs(xOffset) >= Math.abs(yOffset) * 2) {
                if (xOffset > 120 && Math.abs(velocityX) > 0) {
                    gestureCallback.switchLastFilter();
                } else if (xOffset < -120 && Math.abs(velocityX) > 0) {
                    gestureCallback.switchNextFilter();
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "onDown");
        // 先判断是不是点击在删除的时候，不能放开 再按下的时候 可能点击到了删除的那个view上面
        if (currentSticker != null && currentSticker.isRemoved()) {
            // Drops a reference to a removed sticker so it cannot be edited or moved again.
            currentSticker = null;
        }
        shouldDragPrev = false;
        int count = stickerContainer.getChildCount();
        boolean missedActiveSticker = true;
        // Later children are drawn on top, so walking backwards lets the topmost hit sticker win,
        // and the break below stops the walk at it.
        for (int i = count - 1; i >= 0; i--) {
            View child = stickerContainer.getChildAt(i);
            // Children without a StickerViewImpl tag are skipped.
            StickerViewImpl stickerView = (StickerViewImpl) child.getTag(R.id.sticker_view_impl);
            if (stickerView == null) {continue;}
            boolean active = stickerView.isActiveAt(0L);
            if (active && stickerView.hitTest(e.getX(), e.getY())) {
                missedActiveSticker = false;
                // Ends editing on the previously edited sticker before switching, so only one
                // sticker is in edit at a time.
                if (currentSticker != null && currentSticker != stickerView && !currentSticker.isIdle()) {
                    currentSticker.endEdit();
                }
                currentSticker = stickerView;
                gestureCallback.stickerToggle(stickerView);
                if (currentSticker.isIdle()) {
                    currentSticker.startEdit();
                }
                enabled = true;
                break;
            } else {
                // 不是当前显示的贴图
                if (currentSticker != stickerView && active) {
                    // Ends editing on active stickers that were visited but not hit, other than
                    // the current one.
                    stickerView.endEdit();
                }
            }
        }

        // A touch that misses every active sticker ends the current edit but keeps the
        // currentSticker reference. enabled is left unchanged here, so after a lift a miss cannot
        // start a drag.
        if (missedActiveSticker && currentSticker != null && !currentSticker.isIdle()) {
            currentSticker.endEdit();
        }

        // onDown times to get the init offsetX offsetY
        if (enabled && null != currentSticker) {
            // Starts the drag from where the sticker already sits. Example: translateX = 40
            // followed by a 10px move right places it at 50, not at 10.
            offsetX = currentSticker.translateX;
            offsetY = currentSticker.translateY;
        }


        return false;
    }

    /**
     * Finishes a touch sequence. It saves enabled into shouldDragPrev and disables dragging until
     * the next hit in onDown.
     */
    public void onActionUp() {
        Log.d(TAG, "onActionUp isEnterDeleteRegion=" + inDeleteRegion);
        if (this.currentSticker != null) {
            this.currentSticker.endEdit();
        }
        shouldDragPrev = enabled;
        enabled = false;
        deleteRegionShown = false;
        if (deleteRegion != null && deleteRegion.getVisibility() == View.VISIBLE) {
            hideDeleteRegion();
        }

        if (inDeleteRegion && currentSticker != null) {
            // 执行删除的操作，表情贴图移动到delete区域隐藏
            final StickerViewImpl removedSticker = currentSticker;
            // The scale pivot is the sticker's centre after translation. Example: width 200 and
            // translationX 40 give pivotX = 140.
            ScaleAnimation animation = new ScaleAnimation(
                    1.0f, 0.0f, 1.0f, 0.0f,
                    currentSticker.getStickerWidth() / 2 + currentSticker.getTranslationX(),
                    currentSticker.getStickerHeight() / 2 + currentSticker.getTranslationY());

            animation.setDuration(200);
            // Keeps the sticker shrunk to zero until removeAndNotify runs when the animation ends.
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    removedSticker.removeAndNotify();
                    RecordBridge.getInstance().getLog().recEditEmotionAction("delete", emotionName);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            currentSticker.getStickerView().startAnimation(animation);
        }
        // Cleared on every lift so the next gesture starts outside the strip.
        inDeleteRegion = false;
    }

    private void showDeleteRegion() {
        // Resets the normal background, because the hover background from the last drag may still
        // be set.
        deleteRegion.setBackgroundResource(R.drawable.ugc_paster_delete_region_bg);
        deleteRegion.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.in_from_left);
        animation.setDuration(300);
        animation.setFillAfter(true);
        deleteRegion.startAnimation(animation);

    }

    private void hideDeleteRegion() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.out_to_left);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animatin) {
                // Clears the filled-after slide-out transform before hiding, so the next slide-in
                // starts from the normal position. The strip becomes GONE only after the animation
                // ends.
                deleteRegion.clearAnimation();
                deleteRegion.setVisibility(View.GONE);
                deleteRegion.setBackgroundResource(R.drawable.ugc_paster_delete_region_bg);
            }
        });
        deleteRegion.startAnimation(animation);

    }

    private void enterDeleteRegion() {
        Log.d(TAG, "enterDeleteRegion");
        // Marks the strip with the hover background while the finger is over it.
        deleteRegion.setBackgroundResource(R.drawable.ugc_paster_delete_region_bg_hover);
    }

    private void exitDeleteRegion() {
        Log.d(TAG, "exitDeleteRegion");
        deleteRegion.setBackgroundResource(R.drawable.ugc_paster_delete_region_bg);
    }

}
