package com.calbenor.android.webview.listener;

/**
 * 浏览器接口
 */
public interface IWebViewInterface {

    /**
     * 设置显示actionBar
     * @param isShow
     */
    void setActionBarVisible(boolean isShow);

    /**
     * 设置标题
     * @param title
     */
    void setTitle(String title);
}
