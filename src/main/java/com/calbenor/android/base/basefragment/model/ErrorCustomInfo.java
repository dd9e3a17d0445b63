/*
 * Configures an error state view: messages, image resources, a retry click handler, whether retry
 * is shown, whether data is cleared, and a top margin in dp.
 */
package com.calbenor.android.base.basefragment.model;

import android.view.View;

import java.io.Serializable;

public class ErrorCustomInfo implements Serializable {
    private static final long serialVersionUID = 2214429204685346291L;
    public String errorMsg;
    public String retryMsg;
    public int errorImgRes;
    public int retryImgRes;
    public boolean visRetry = true;
    public View.OnClickListener errorClickListener;
    public boolean needCleanDate = false;
    public int marginTopDP;

    /**
     * Only the margin is set here: the messages and listener stay null, both images stay 0, and
     * retry stays visible.
     */
    public ErrorCustomInfo(int marginTopDP) {
        this.marginTopDP = marginTopDP;
    }

    public ErrorCustomInfo(String errorMsg, String retryMsg, int errorImgRes, int retryImgRes, View.OnClickListener errorClickListener) {
        this.errorMsg = errorMsg;
        this.retryMsg = retryMsg;
        this.errorImgRes = errorImgRes;
        this.retryImgRes = retryImgRes;
        this.errorClickListener = errorClickListener;
    }
}
