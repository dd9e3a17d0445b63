/*
 * Event-bus message carrying an EventCode value and, through the second constructor, a
 * UgcVideoInfo; its type field starts at 1.
 */
package com.calbenor.android.ui.ugc;

import com.ali.android.record.bean.UgcVideoInfo;
import com.calbenor.android.base.common.eventbus.EventCode;

public class UgcVideoEvent extends EventCode {

    private int type = 1;

    private UgcVideoInfo videoInfo;

    public UgcVideoEvent(int code) {
        super(code);
    }

    public UgcVideoEvent(int code, UgcVideoInfo videoInfo) {
        super(code);
        this.videoInfo = videoInfo;
    }
}
