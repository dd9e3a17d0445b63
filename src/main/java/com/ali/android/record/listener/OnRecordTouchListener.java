package com.ali.android.record.listener;

/**
 * 描述:录制视频拍摄
 */
public interface OnRecordTouchListener {
    /**
     * 单击操作，点击外部取消
     */
    void onClick();

    /**
     * 长按按下
     */
    void onLongPress();

    /**
     * 长按抬起
     */
    void onLongLift();
}
