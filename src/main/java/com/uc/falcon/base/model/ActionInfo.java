/*
 * Holds one face's action flags for a frame and, after setLastActionInfo, whether each flag
 * differs from the previous frame's value. Set the current flags before calling it, because it
 * compares against them; a null previous frame leaves the changed flags as they were.
 */
package com.uc.falcon.base.model;

public class ActionInfo {
    public int faceId;
    public boolean isMouseOpen;
    public boolean isHeadYaw;
    public boolean isEyeBlink;
    public boolean isHeadPitch;
    public boolean isBrowJump;
    public boolean isSmile;
    public boolean isMouseStateChanged;
    public boolean isHeadYawStateChanged;
    public boolean isEyeBlinkStateChanged;
    public boolean isHeadPitchStateChanged;
    public boolean isBrowJumpStateChanged;
    public boolean isSmileStateChanged;

    public void setLastActionInfo(ActionInfo actionInfo) {
        if (actionInfo != null) {
            // Example: previous isMouseOpen false and current true gives isMouseStateChanged true;
            // equal values give false.
            isMouseStateChanged = actionInfo.isMouseOpen != isMouseOpen;
            isHeadPitchStateChanged = actionInfo.isHeadPitch != isHeadPitch;
            isEyeBlinkStateChanged = actionInfo.isEyeBlink != isEyeBlink;
            isHeadYawStateChanged = actionInfo.isHeadYaw != isHeadYaw;
            isBrowJumpStateChanged = actionInfo.isBrowJump != isBrowJump ;
            isSmileStateChanged=actionInfo.isSmile != isSmile;
        }
    }
}
