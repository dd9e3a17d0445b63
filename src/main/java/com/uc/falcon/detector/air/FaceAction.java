/*
 * Keeps per-face state across frames and derives actions from landmarks: mouth open, blink, head
 * yaw and pitch motion, brow jump, and a frame-counted smile flag. Sessions live in a static map
 * keyed by face id, and forFace fetches or creates one and marks it active. update must run before
 * the checks, because it stores the points and frame-to-frame deltas they read, and clearInactive
 * drops sessions not fetched since the previous clear. Points are read as interleaved x, y pairs,
 * so index 2k holds landmark k's x.
 */
package com.uc.falcon.detector.air;

import android.graphics.PointF;
import android.util.SparseArray;

import com.uc.falcon.base.model.FaceInfo;

/**
 * 检测结果进一步分析
 *
 */
public class FaceAction {
    int frameCount;

    private enum EyeState {
        OPEN, PRE_CLOSE, CLOSE, CLOSE_TIMEOUT
    }

    private static SparseArray<FaceAction> sessions = new SparseArray<>();

    public static void clearInactive() {
        // removeAt shifts later entries down, so i is decremented to revisit the index. Survivors
        // get active cleared, so a face absent for one frame is removed at the next clear. For
        // example, a face fetched in frame 1 survives that clear with active false; if it is
        // missing in frame 2, it and its history are dropped.
        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.valueAt(i) == null) {
                sessions.removeAt(i);
                i--;
                continue;
            }
            if (!sessions.valueAt(i).isActive()) {
                sessions.removeAt(i);
                i--;
            } else {
                sessions.valueAt(i).active = false;
            }
        }
    }

    public static FaceAction forFace(int faceId) {
        FaceAction session = sessions.get(faceId);
        if (session == null) {
            session = new FaceAction();
            sessions.put(faceId, session);
        }
        session.active = true;
        return session;
    }

    // 最大旋转角
    private final int maxAngle = 35;

    private  boolean active = false;

    public boolean isActive() {
        return active;
    }

    // 距离检测范围
    private final float heightThreshold = 0.01f;
    private float heightDelta;
    private float lastFaceHeight = 0;
    private float faceHeight = 0;

    private float rollDelta = 0;
    private float lastRoll = 0.00f;

    private float roll = 0.00f;
    private float yaw = 0.00f;
    private float pitch = 0.00f;

    private boolean steady = true;
    private boolean headStable = true;

    private float scaleFactor = 1.0f;

    private int imageHeight = 0;
    private int imageWidth = 0;

    private FaceInfo face;
    private float[] points;

    /**
     * Deltas compare with the previous update, and the stored values start at 0, so on a face's
     * first frame they equal the raw values. For example, a yaw of 10 gives a yawDelta of 10 and
     * marks the head unstable.
     */
    public void update(FaceInfo result0, FaceInfo result1, int imageWidth0, int imageHeight0) {
        imageWidth = imageWidth0;
        imageHeight = imageHeight0;
        face = result0;
        points = face.points;
        setAngles(face.roll, face.yaw, face.pitch);
        faceHeight = face.rect.height() / imageHeight;
        heightDelta = lastFaceHeight - faceHeight;
        lastFaceHeight = faceHeight;

        pitchDelta = pitch - lastPitch;
        lastPitch = pitch;

        yawDelta = yaw - lastYawValue;
        lastYawValue = yaw;

        rollDelta = roll - lastRoll;
        lastRoll = roll;

        // Landmark 16's y, used by the brow-jump exclusion.
        browY = points[33];
        browDelta = browY - lastBrowY;
        lastBrowY = browY;

        // The head is unstable if yaw or roll moved more than 1, or pitch more than 2, since the
        // last update, or if any angle exceeds maxAngle.
        if (Math.abs(yawDelta) > 1.0f
                || Math.abs(pitchDelta) > 2.0f
                || Math.abs(rollDelta) > 1.0f
                || Math.abs(pitch) > maxAngle
                || Math.abs(yaw) > maxAngle
                || Math.abs(roll) > maxAngle) {
            headStable = false;
        } else {
            headStable = true;
        }

        if (Math.abs(heightDelta) > heightThreshold) {
            steady = false;
        } else {
            steady = true;
        }
    }

    private void setAngles(float roll0, float yaw0, float pitch0) {
        roll = roll0;
        yaw = yaw0;
        pitch = pitch0;
    }

    // 嘴的监测
    private float mouthRatioThreshold = 4.0f;
    private boolean mouthOpen = false;
    private long mouthTime = 0;
    /**
     * Latch window shared by the mouth, blink, yaw, pitch and brow checks: once true, each keeps
     * returning true for this long without reevaluating.
     */
    private final int holdMillis = 500;

    public boolean isMouthOpen() {
        PointF p1 = new PointF(points[196], points[197]);
        PointF p2 = new PointF(points[204], points[205]);
        PointF p3 = new PointF(points[92], points[93]);
        PointF p4 = new PointF(points[98], points[99]);
        PointF[] pointList = new PointF[]{p1, p2, p3, p4};
        // While latched, mouthTime is not reset, so the 500 ms runs from the evaluation that first
        // saw the mouth open.
        long duration = System.currentTimeMillis() - mouthTime;
        if (mouthOpen && duration < holdMillis) {
            return true;
        } else {
            mouthOpen = false;
        }
        mouthTime = System.currentTimeMillis();
        boolean isOpen = false;
        // Both values are squared distances, landmarks 98–102 for the gap and 46–49 for the width,
        // so threshold 4 means a gap over twice the width. For example, a gap of 30 and width of
        // 14 give 900 / 196 ≈ 4.59, which counts as open; zero over zero is NaN and reads as
        // closed.
        float pathGap = (float) (Math.pow(pointList[0].x - pointList[1].x, 2) + Math.pow(pointList[0].y - pointList[1].y, 2));
        float width = (float) (Math.pow(pointList[2].x - pointList[3].x, 2) + Math.pow(pointList[2].y - pointList[3].y, 2));
        float ratio = pathGap / width;
        if (ratio > mouthRatioThreshold) {
            isOpen = true;
        }
        mouthOpen = isOpen;
        return mouthOpen;
    }

    //眨眼监测
    private final float smoothing = 0.8f;

    private final int blinkWindow = 1200; //睁眼到闭眼最长时间
    private final int preCloseMinMillis = 10;
    private long preCloseTime = 0;
    private long lastEyeTime = 0;
    /**
     * Reference opening; it is reset to 0 whenever the check is skipped or latched, so the next
     * measurement restarts it.
     */
    private float eyeRatioMax = 0;
    private EyeState eyeState = EyeState.OPEN;
    private boolean eyeBlinked = false;
    private boolean eyeLocked = false;

    public boolean isEyeBlink(byte[] imageData) {
        long duration = System.currentTimeMillis() - lastEyeTime;
        if (eyeBlinked && duration < holdMillis) {
            eyeRatioMax = 0;
            return true;
        }
        // Pitch below −8, an unstable head, a changing face size or eyeLocked each reset the state
        // machine.
        if (pitch < -8.0f || !headStable || !steady || eyeLocked) {
            eyeState = EyeState.OPEN;
            eyeRatioMax = 0;
            eyeBlinked = false;
            return false;
        }
        PointF pt1 = new PointF(points[144], points[145]);
        PointF pt2 = new PointF(points[146], points[147]);
        PointF pt3 = new PointF(points[150], points[151]);
        PointF pt4 = new PointF(points[152], points[153]);
        PointF[] pointList = new PointF[]{pt1, pt2, pt3, pt4};
        // 计算眼睛开合距离
        lastEyeTime = System.currentTimeMillis();
        // The smaller of the distances between landmarks 72–73 and 75–76 decides.
        float ratio = (float) Math.sqrt(Math.min(Math.pow(pointList[0].x - pointList[1].x, 2) + Math.pow(pointList[0].y - pointList[1].y, 2),
                Math.pow(pointList[2].x - pointList[3].x, 2) + Math.pow(pointList[2].y - pointList[3].y, 2)));
        // 记录最大开合距离
        eyeRatioMax = Math.max(eyeRatioMax, ratio);
        // When the opening falls below smoothing (80%) of the reference, OPEN moves to PRE_CLOSE,
        // and more than 10 ms later PRE_CLOSE moves to CLOSE, so a single low frame reports
        // nothing. For example, with a reference of 10, an opening of 7 enters PRE_CLOSE; 15 ms
        // later an opening of 6 enters CLOSE and reports a blink. Both values at 0 give NaN, which
        // takes the open branch.
        if ((ratio / eyeRatioMax) < smoothing) {
            // 开始眨眼状态机的状态切换
            switch (eyeState) {
                case OPEN:
                    eyeState = EyeState.PRE_CLOSE;
                    preCloseTime = System.currentTimeMillis();
                    break;
                case PRE_CLOSE:
                    if (System.currentTimeMillis() - preCloseTime > preCloseMinMillis) {
                        eyeState = EyeState.CLOSE;
                        preCloseTime = System.currentTimeMillis();
                    }
                    break;
                default:
                    break;
            }
        } else {
            eyeState = EyeState.OPEN;
            eyeRatioMax = (float) (eyeRatioMax * 0.8 + ratio * 0.2);
        }
        // A blink is reported only within blinkWindow of entering CLOSE; a longer closure stops
        // reporting.
        if (eyeState == EyeState.CLOSE && System.currentTimeMillis() - preCloseTime < blinkWindow) {
            eyeBlinked = true;
        } else {
            eyeBlinked = false;
        }
        return eyeBlinked;
    }

    // 转头速度监测
    private final float yawSpeedThreshold = 0.15f;
    private long lastYawTime = 0;
    private float yawDelta = 0;
    private float lastYawValue = 0;
    private boolean headYawing = false;

    public boolean isHeadYaw() {
        long duration = System.currentTimeMillis() - lastYawTime;
        if (headYawing && duration < holdMillis) {
            return true;
        }
        float fixedYawDelta = Math.abs(yawDelta);
        // Speed is the yaw change per millisecond since the last evaluation; the first call
        // measures from time 0, so its speed is near zero. For example, a change of 6 over 33 ms
        // gives about 0.18, above 0.15.
        float speed = fixedYawDelta / (float) duration;
        lastYawTime = System.currentTimeMillis();
        if (speed > yawSpeedThreshold) {
            headYawing = true;
        } else {
            headYawing = false;
        }
        return headYawing;
    }

    //抬头速度监测
    private final float pitchSpeedThreshold = 0.08f;
    private long lastPitchTime = 0;
    private float lastPitch = 0;
    private float pitchDelta = 0;
    private boolean headPitching = false;

    public boolean isHeadPitch() {
        long duration = System.currentTimeMillis() - lastPitchTime;
        if (headPitching && duration < holdMillis) {
            return true;
        }
        // Returns false while yawing is reported, without updating lastPitchTime.
        if (headYawing) {
            return false;
        }
        float speed = pitchDelta / (float) duration;
        lastPitchTime = System.currentTimeMillis();
        // pitchDelta is signed, so only a positive pitch that is rising counts. For example, pitch
        // going from 1 to 6 over 40 ms gives a delta of 5 and a speed of 0.125, which counts as
        // pitching.
        if (pitch > 0 && pitchDelta > 4 && speed > pitchSpeedThreshold) {
            headPitching = true;
        } else {
            headPitching = false;
        }
        return headPitching;
    }

    //眉毛跳动监测
    private final float browRatioThreshold = 1.15f;
    private long lastBrowTime = 0;
    private float minLeftBrow = 9999;
    private float minRightBrow = 9999;
    private boolean browJumping = false;
    private final float browSecondaryRatio = 1.05f;
    private float minBrowRatio = 9999;
    private float browY = 0;
    private float lastBrowY = 0;
    private float browDelta = 0;

    public boolean isBrowJump() {
        long duration = System.currentTimeMillis() - lastBrowTime;
        if (browJumping && duration < holdMillis) {
            minLeftBrow = 9999;
            minRightBrow = 9999;
            return true;
        }
        if ( !headStable
                || eyeBlinked
                || Math.abs(heightDelta) > 0.05
                || Math.abs(browDelta) > 3
        ) {    //rule out other cases
            minLeftBrow = 9999;
            minRightBrow = 9999;
            return false;
        }
        PointF pt1 = new PointF(points[148], points[149]);  //left eye
        PointF pt2 = new PointF(points[154], points[155]);  //right eye
        PointF pt3 = new PointF(points[130], points[131]);  //left eyebrow
        PointF pt4 = new PointF(points[140], points[141]);  //right eyebrow
        PointF[] pointList = new PointF[]{pt1, pt2, pt3, pt4};
        browJumping = false;
        lastBrowTime = System.currentTimeMillis();
        float lGab = Math.abs(pointList[0].y - pointList[2].y);
        float rGab = Math.abs(pointList[1].y - pointList[3].y);
        float lwGab = Math.abs(pointList[0].x - pointList[2].x);
        float rwGab = Math.abs(pointList[1].x - pointList[3].x);
        double lHypotenuse = Math.sqrt(Math.pow(lwGab, 2) + Math.pow(lGab, 2));
        double rHypotenuse = Math.sqrt(Math.pow(rwGab, 2) + Math.pow(rGab, 2));
        // cos is even, so both distances are scaled by cos 0.2 ≈ 0.980, which cancels in the ratio
        // below.
        float lCos2 = (float) (lHypotenuse * Math.cos(-0.2));
        float rCos2 = (float) (rHypotenuse * Math.cos(0.2));
        // The baseline starts at the 9999 sentinel, takes the running minimum, then is smoothed
        // 20% toward the current distance. For example, with a baseline of 40 and a current
        // distance of 48, the minimum stays 40 and smoothing gives 41.6; 48 / 41.6 ≈ 1.154 exceeds
        // 1.15, so it is a jump, and either side is enough.
        minLeftBrow = Math.min(minLeftBrow, lCos2);
        minRightBrow = Math.min(minRightBrow, rCos2);
        minLeftBrow = (float) (minLeftBrow * 0.8 + lCos2 * 0.2);
        minRightBrow = (float) (minRightBrow * 0.8 + rCos2 * 0.2);
        if (lCos2 / minLeftBrow > browRatioThreshold || rCos2 / minRightBrow > browRatioThreshold) {
            browJumping = true;
        }
        return browJumping;
    }

    //微笑监测
    private long lastSmileTime = 0;

    /**
     * Ignores landmarks: calls 1–99 return true, 100–199 false and 200–299 true, alternating every
     * 100 calls per session.
     */
    public boolean isSmile() {
        frameCount++;
        return ((frameCount / 100) % 2 == 0);
    }
}
