/*
 * Callbacks through which MagicBoardPresenter reports selection, face detection, board visibility
 * and guide events to its host.
 */
package com.ali.android.record.magic;

import com.ali.android.record.bean.MagicInfo;

public interface OnMagicListener {
    void onMagicSelected(MagicInfo selectedInfo);

    void onFaceDetected(boolean neetToShow);

    void onMagicBoardShown();

    void onMagicBoardHidden();

    void onMagicShowGuide(MagicInfo info);
}
