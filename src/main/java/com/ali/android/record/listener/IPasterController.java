/*
 * Declares what a paster controller exposes: the paster's rotation, centre, size, type and icon
 * path; its start time and duration, which can be set; editing start and completion; removal,
 * which returns an int; and wiring to a StickerViewImpl view and a PasterControllerBaseImpl
 * callback. isPasterExists lets callers check for a paster before using the other getters, and
 * createPasterImg builds the paster's ImageView from a Context.
 */
package com.ali.android.record.listener;

import android.content.Context;
import android.widget.ImageView;

import com.ali.android.record.bean.EffectPaster;
import com.ali.android.record.manager.PasterControllerBaseImpl;
import com.ali.android.record.manager.StickerViewImpl;

public interface IPasterController {
    float getPasterRotation();

    long getPasterStartTime();

    long getPasterDuration();

    void setPasterStartTime(long startTime);

    void setPasterDuration(long duration);

    int getPasterCenterX();

    int getPasterCenterY();

    int getPasterWidth();

    int getPasterHeight();

    boolean isPasterExists();

    EffectPaster getEPaster();

    void setPasterView(StickerViewImpl view);

    ImageView createPasterImg(Context context);

    String getPasterIconPath();

    int getPasterType();

    int removePaster();

    void editStart();

    void editCompleted();

    void setControllerCallback(PasterControllerBaseImpl.PasterControllerCallback callback);
}
