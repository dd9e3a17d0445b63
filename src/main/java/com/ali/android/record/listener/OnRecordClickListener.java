/*
 * Receives the close, light and position-indexed camera click events.
 */
package com.ali.android.record.listener;

/**
 * 描述:做一个全局的主要点击事件监听处理
 */
public interface OnRecordClickListener {
    void onCloseClick();
    void onCameraClick(int position);
    void onLightClick();
}
