/*
 * Holds the status and the single data string of a reply to an upload-token request.
 */
package com.calbenor.android.entity.upload;

import android.support.annotation.Keep;

@Keep
public class GetUploadTokenBean {
    private String data;
    private int status;

    public void setData(String data) {
        this.data = data;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "GetUploadTokenBean(" +
                "status=" + this.getStatus() +
                ", data=" + this.getData() +
                ')';
    }
}
