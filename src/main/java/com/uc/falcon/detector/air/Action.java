/*
 * Names face and hand actions with numeric values and bit codes, and fills a frame's ActionInfo
 * records. For each face, detect fetches that id's persistent FaceAction, updates it with the
 * landmarks, runs only the checks whose bits are set and links the face's previous ActionInfo.
 * Every call ends by pruning FaceAction sessions not fetched since the previous call.
 */
package com.uc.falcon.detector.air;

import com.uc.falcon.base.model.ActionInfo;
import com.uc.falcon.base.model.DetectResult;

/**
 * 动作检测
 *
 */
public enum Action {
    None("none", 0, 0),
    EyeBlink("eyeBlink", 201, 0x2L),
    MouseOpen("mouseOpen", 202, 0x4L),
    HeadRaw("headRaw", 203, 0x8L),
    HeadPitch("headPitch", 204, 0x10L),
    BrowJump("browJump", 205, 0x20L),
    Smile("smile", 206, 0x40L),
    HandAction("handAction", 301, 0x100000L),

    /**
     * Signals reuse the primary actions' bit codes; both mouth signals share 0x4.
     */
    MouseOpenSignal("mouseOpenSignal", 1, 0x4L),
    MouseCloseSignal("mouseCloseSignal", 2, 0x4L),
    HeadPitchSignal("headPitchSignal", 3, 0x10L),
    HeadRawSignal("headRawSignal", 4, 0x8L),
    EyeBlinkSignal("eyeBlinkSignal", 5, 0x2L),
    BrowJumpSignal("browJumpSignal", 6, 0x20L);

    public static final long CODE_MOUTH_AH = 0x4L;
    public static final long CODE_BROW_JUMP = 0x20L;
    public static final long CODE_EYE_BLINK = 0x2L;
    public static final long CODE_HEAD_MASK = 0xFFL;
    public static final long CODE_HEAD_YAW = 0x8L;
    public static final long CODE_HEAD_PITCH = 0x10L;
    public static final long CODE_FACE_DETECT = 0x1L;
    public static final long CODE_HAND_DETECT = 0x100000L;
    public static final long CODE_HAND_MASK = 0xFF0000L;
    /**
     * Hand gestures are values within the 0xFF0000 mask, not single bits: 0x50000 contains both
     * 0x10000 and 0x40000. They can therefore be told apart only by comparing the masked value.
     */
    public static final long CODE_HAND_PALM = 0x10000L;
    public static final long CODE_HAND_FIST = 0x20000L;
    public static final long CODE_HAND_OK = 0x50000L;
    public static final long CODE_HAND_VICTORY = 0x40000L;
    public static final long CODE_HAND_INDEX = 0x30000L;
    public static final long CODE_HAND_LOVE = 0x60000L;
    public static final long CODE_SMILE = 0x40L;
    public static final long CODE_SEGMENT = 0x1000L;

    private String name;
    private int value;
    private long code;

    public static void detect(long code, DetectResult result, DetectResult lastResult, int imageWidth, int imageHeight) {
        // A code of 0 or 1 builds no ActionInfo, yet sessions are still pruned below.
        if (code > 1 && result != null && result.faceCount > 0) {
            ActionInfo[] actions = new ActionInfo[result.faceCount];
            for (int i = 0; i < result.faceCount; i++) {
                actions[i] = new ActionInfo();
                actions[i].faceId = result.faces[i].id;
                FaceAction action = FaceAction.forFace(actions[i].faceId);
                action.update(result.faces[i], result.faces[i], imageWidth, imageHeight);
                // Check order matters. isHeadPitch reads the headYawing flag left by the previous
                // isHeadYaw call, and isBrowJump reads the blink state from the previous
                // isEyeBlink call.
                if ((code & CODE_MOUTH_AH) == CODE_MOUTH_AH) {
                    actions[i].isMouseOpen = action.isMouthOpen();
                }
                if ((code & CODE_HEAD_PITCH) == CODE_HEAD_PITCH) {
                    actions[i].isHeadPitch = action.isHeadPitch();
                }
                if ((code & CODE_HEAD_YAW) == CODE_HEAD_YAW) {
                    actions[i].isHeadYaw = action.isHeadYaw();
                }
                if ((code & CODE_BROW_JUMP) == CODE_BROW_JUMP) {
                    actions[i].isBrowJump = action.isBrowJump();
                }
                if ((code & CODE_EYE_BLINK) == CODE_EYE_BLINK) {
                    actions[i].isEyeBlink = action.isEyeBlink(null);
                }
                if ((code & CODE_SMILE) == CODE_SMILE) {
                    actions[i].isSmile = action.isSmile();
                }
                // Links to the first previous entry with the same face id; faces new in this frame
                // get no link.
                if (lastResult != null && lastResult.faceCount > 0 && lastResult.actions != null) {
                    for (ActionInfo lastAction : lastResult.actions) {
                        if (lastAction.faceId == actions[i].faceId) {
                            actions[i].setLastActionInfo(lastAction);
                            break;
                        }
                    }
                }
            }
            result.actions = actions;
        }
        FaceAction.clearInactive();
    }

    /**
     * Linear search by name; unknown names and null return None.
     */
    public static Action get(String name) {
        for (Action action : Action.values()) {
            if (action.name.equals(name)) {
                return action;
            }
        }
        return None;
    }

    Action(String name, int value, long code) {
        this.name = name;
        this.value = value;
        this.code = code;
    }

    @Override
    public String toString() {
        return name;
    }

    public int value() {
        return value;
    }

    public long getCode() {
        return code;
    }
}
