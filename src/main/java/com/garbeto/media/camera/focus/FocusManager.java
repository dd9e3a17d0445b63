/*
 * Starts a touch focus on the shared CameraHolder and forwards its start and result to one
 * optional listener. The listener is read again when the result arrives, so replacing it or
 * setting it to null in the meantime changes who is told.
 */
package com.garbeto.media.camera.focus;

import android.hardware.Camera;

import com.garbeto.media.camera.CameraHolder;

/**
 * Runs a touch focus on the open camera and reports its start and result.
 */
public class FocusManager {

    public interface FocusListener {
        void onFocusStart();

        void onFocusReturns(boolean success);
    }

    private FocusListener listener;

    public void setFocusListener(FocusListener listener) {
        this.listener = listener;
    }

    public void startFocus() {
        if (listener != null) {
            listener.onFocusStart();
        }
        // onFocusStart always fires first. When focus cannot run, onFocusReturns(false) follows
        // before startFocus returns.
        CameraHolder.getInstance().autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (listener != null) {
                    listener.onFocusReturns(success);
                }
            }
        });
    }
}
