/*
 * A speed picker panel for video recording. It inflates a radio-group layout, maps each checked
 * button to a speed multiplier (1/3, 1/2, 1, 2 or 3) held in mCurrentSpeed, and passes each change
 * to the registered listener. setSpeed works in the other direction: it checks the button that
 * matches a given value. Visibility controls logging: a button pick is logged as "select" only
 * while the board is visible, and hiding logs "confirm".
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.ali.android.R;
import com.ali.android.record.bridge.RecordBridge;

public class RecordSpeedBoard extends RelativeLayout {
    private LayoutInflater mInflater;
    /**
     * Starts at 1, the standard speed, so getSpeed returns 1 before any button has been checked.
     */
    private float mCurrentSpeed = 1;

    private RadioGroup mSpeedRadioGroup;
    private OnMoreDialogDismiss mListener;


    public RecordSpeedBoard(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RecordSpeedBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RecordSpeedBoard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.layout_video_record_speed_board, this, true);

        mSpeedRadioGroup = (RadioGroup) findViewById(R.id.radioGroupSpeed);
        // Runs for user taps and for check() calls made by selectSpeed. An id outside the five
        // branches leaves the speed as it was but still reports that old value to the listener.
        mSpeedRadioGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            if (checkedId == R.id.radioButtonVerySlow) {
                mCurrentSpeed = 1 / 3f;
                // setSpeed on a hidden board updates the selection without writing a "select" log
                // entry.
                if (getVisibility() == View.VISIBLE) {
                    RecordBridge.getInstance().getLog().switchSpeed("select");
                }
            } else if (checkedId == R.id.radioButtonSlow) {
                mCurrentSpeed = 1 / 2f;
                if (getVisibility() == View.VISIBLE) {
                    RecordBridge.getInstance().getLog().switchSpeed("select");
                }
            } else if (checkedId == R.id.radioButtonStandard) {
                mCurrentSpeed = 1;
                if (getVisibility() == View.VISIBLE) {
                    RecordBridge.getInstance().getLog().switchSpeed("select");
                }
            } else if (checkedId == R.id.radioButtonQuick) {
                mCurrentSpeed = 2;
                if (getVisibility() == View.VISIBLE) {
                    RecordBridge.getInstance().getLog().switchSpeed("select");
                }
            } else if (checkedId == R.id.radioButtonVeryQuick) {
                mCurrentSpeed = 3;
                if (getVisibility() == View.VISIBLE) {
                    RecordBridge.getInstance().getLog().switchSpeed("select");
                }
            }
            // The listener stays null until setListener is called, so earlier changes are kept
            // only in mCurrentSpeed.
            if (mListener != null) {
                mListener.onChangeParams(mCurrentSpeed);
            }
        });

        // Consume all touches so they don't pass through the board
        setOnTouchListener((v, event) -> true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private void selectSpeed() {
        if (mSpeedRadioGroup != null) {
            // Uses exact float equality, so the slow options match only the same float expressions
            // 1/2f and 1/3f. For example, 0.33f checks no button, and the stored speed stays
            // 0.33f.
            if (mCurrentSpeed == 3) {
                mSpeedRadioGroup.check(R.id.radioButtonVeryQuick);
            } else if (mCurrentSpeed == 2) {
                mSpeedRadioGroup.check(R.id.radioButtonQuick);
            } else if (mCurrentSpeed == 1) {
                mSpeedRadioGroup.check(R.id.radioButtonStandard);
            } else if (mCurrentSpeed == 1 / 2f) {
                mSpeedRadioGroup.check(R.id.radioButtonSlow);
            } else if (mCurrentSpeed == 1 / 3f) {
                mSpeedRadioGroup.check(R.id.radioButtonVerySlow);
            }
        }
    }

    public float getSpeed() {
        return mCurrentSpeed;
    }

    public void setListener(OnMoreDialogDismiss listener) {
        mListener = listener;
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }


    /**
     * 显示更多Dialog
     */
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * 收起更多Dialog
     */
    public void hide() {
        // Returns early when the board is already hidden, so repeated calls log "confirm" once.
        if (!isShowing()) {
            return;
        }
        setVisibility(View.GONE);
        RecordBridge.getInstance().getLog().switchSpeed("confirm");
    }

    /**
     * Unlike hide, this always notifies onDismissStart and logs "confirm", even when the board is
     * already gone.
     */
    public void hideRecordMoreDialogImmediate() {
        if (mListener != null) {
            mListener.onDismissStart();
        }
        setVisibility(View.GONE);
        RecordBridge.getInstance().getLog().switchSpeed("confirm");
    }

    public void setSpeed(float speed) {
        // The value is stored before the matching button is sought, so getSpeed returns it even
        // when no button matches.
        mCurrentSpeed = speed;
        selectSpeed();
    }

    /**
     * Receives the panel's callbacks: the start of a dismissal and every speed change.
     */
    public interface OnMoreDialogDismiss {
        /**
         * 关闭更多弹窗
         */
        public void onDismissStart();

        /**
         * 当速度改变时
         *
         * @param speed 1:正常，1/2f:慢，1/3:特慢 2:快，3:特快
         */
        public void onChangeParams(float speed);
    }

}
