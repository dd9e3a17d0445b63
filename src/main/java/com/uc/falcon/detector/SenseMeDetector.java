/*
 * Runs face, segmentation and hand detection on image frames through a native human-action SDK and
 * AirBridge. init activates a license, caching the activation code in shared preferences, and
 * creates the native instance only on success. detect gates on that instance, then runs face
 * detection with an optional per-face action pass through Action, and optional AirBridge detection
 * on the same frame. release destroys the instance, so detect fails until init succeeds again.
 */
package com.uc.falcon.detector;

import android.content.Context;
import android.content.SharedPreferences;

import com.uc.air.bridge.AirBridge;
import com.uc.air.bridge.AirResult;
import com.uc.falcon.Falcon;
import com.uc.falcon.base.IDetector;
import com.uc.falcon.base.math.Matrix4;
import com.uc.falcon.base.math.Quaternion;
import com.uc.falcon.base.math.Vector3;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.detector.air.Action;
import com.uc.falcon.detector.sensetime.STMobileAuthentificationNative;
import com.uc.falcon.detector.sensetime.STMobileHumanActionNative;
import com.uc.falcon.common.Tuning;

/**
 * 检测引擎实现 商汤SDK
 *
 */
public class SenseMeDetector implements IDetector {
    private EngineContext state;
    /**
     * Null until a successful init and again after release; while null, detect returns null for
     * every flag combination.
     */
    private STMobileHumanActionNative humanAction;
    private Context appContext;
    private String dataKey;

    private final String modelName = "M_SenseME_Face_Video_5.3.0_v1.model";

    private final int modelConfig = 131152;
    private final long detectFlags = 131073L;

    /**
     * Result of the previous frame that had an action pass, so Action.detect can link each face to
     * its earlier actions.
     */
    private DetectResult lastResult;

    private int lastWidth;
    private int lastHeight;
    private int airWidth = -1;
    private int airHeight = -1;
    private Matrix4 projection = new Matrix4();
    private Matrix4 modelView = new Matrix4();

    /**
     * Seven x, y, z triples (21 floats) that transformLandmarks projects with each face's pose
     * into landmarks 106 to 112.
     */
    private static final float[] FACE_MODEL = new float[]{
            0.0f, 12.269f, 1.056f, -6.566f,
            8.334f, -1.659f, -5.496f,
            9.66f, -0.02f, -3.415f,
            11.346f, 1.089f, 6.566f,
            8.334f, -1.659f, 5.496f,
            9.66f, -0.02f, 3.415f,
            11.346f, 1.089f};

    public SenseMeDetector(EngineContext state, Context context, String dataKey) {
        this.state = state;
        this.appContext = context.getApplicationContext();
        this.dataKey = dataKey;
    }

    /**
     * Registers the segmentation and hand models under ids 1 and 4, the same codes detect sends
     * for flags 4 and 8. It then creates the native instance from the face model and returns its
     * status, which init passes on unchanged.
     */
    private int createInstance() {
        humanAction = new STMobileHumanActionNative();
        humanAction.setParam(3, 8.0f);
        humanAction.setParam(5, 0.2f);
        humanAction.setParam(6, 0.2f);
        humanAction.setParam(11, 10.0f);
        AirBridge.addModelFromAssetFile(1, "model/segment.air", appContext.getAssets());
        AirBridge.addModelFromAssetFile(4, "model/hand.air", appContext.getAssets());
        return humanAction.createInstanceFromAssetFile("model/" + modelName, modelConfig, appContext.getAssets());
    }

    @Override
    public int init() {
        String activeCode;
        String key;
        SharedPreferences sharedPref = appContext.getSharedPreferences("activate_code_file", Context.MODE_PRIVATE);
        activeCode = sharedPref.getString("activate_code", null);
        key = Falcon.load(dataKey, String.class);
        if (!STMobileAuthentificationNative.soLoaded) {
            Falcon.report(8193, -218103807, "detect so library load failed", null);
            return -1;
        }
        // A cached code that validates (result 0) against the key skips generation. Otherwise a
        // new code is generated and saved with apply, which writes asynchronously, before the
        // instance is created.
        if (activeCode != null && STMobileAuthentificationNative.checkActiveCodeFromBuffer(appContext, key, key.length(), activeCode, activeCode.length()) == 0) {
            return createInstance();
        }
        activeCode = STMobileAuthentificationNative.generateActiveCodeFromBuffer(appContext, key, key.length());
        if (activeCode != null && activeCode.length() > 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("activate_code", activeCode);
            editor.apply();
            return createInstance();
        } else {
            Falcon.log(4, "detector", "generate license error: " + activeCode);
            Falcon.report(8193, -268435456, "generate detect license :" + activeCode, key);
        }
        return -1;
    }

    @Override
    public DetectResult detect(int flags, int width, int height, byte[] data, int imageRotation, int imageFormat) {
        if (humanAction == null) {
            Falcon.log(4, "detector", "license error,please check init log");
            Falcon.report(8193, -218103807, "license error,please check init log", null);
            return null;
        }
        DetectResult result = null;
        if ((flags & 1) == 1) {
            result = this.humanAction.falconDetect(data, imageRotation, detectFlags, imageFormat, width, height);
            if (result != null && result.faceCount > 0) {
                for (FaceInfo face : result.faces) {
                    // Pose is copied into static Tuning fields, so with several faces the last
                    // face's values remain.
                    face.scale *= 25.0f;
                    Tuning.yaw = face.yaw;
                    Tuning.roll = face.roll;
                    Tuning.pitch = face.pitch;
                    Tuning.tx = face.tx;
                    Tuning.ty = face.ty;
                    Tuning.tz = face.tz;
                    transformLandmarks(face, width, height, FACE_MODEL);
                }
                if ((flags & 2) == 2) {
                    // Only the low byte of the action code is passed, keeping the face action bits
                    // and dropping hand and segment bits; for example 0x100024 becomes 0x24.
                    // lastResult changes only when faces were found, and it is cleared when bit 2
                    // is off.
                    Action.detect(state.getState().getActionCode() & 0xFFL, result, lastResult, width, height);
                    lastResult = result;
                } else {
                    lastResult = null;
                }
            }
        }
        if ((flags & 4) == 4 || (flags & 8) == 8) {
            // A size of −1 on first use, or a new frame size, reconfigures AirBridge.
            if (airWidth <= 0 || airHeight <= 0 || airWidth != width || airHeight != height) {
                AirBridge.config(0, width, height, 8);
                airWidth = width;
                airHeight = height;
            }
            // flag 4 maps to detect code 1, flag 8 to detect code 4
            int detectCode = 0;
            if ((flags & 4) == 4) {
                detectCode |= 1;
            }
            if ((flags & 8) == 8) {
                detectCode |= 4;
            }
            AirResult airResult = AirBridge.detect(detectCode, data, 0, false, 0);
            if (result == null) {
                result = new DetectResult();
            }
            if (airResult != null && airResult.hand != null) {
                // Converts the hand box from pixels to fractions of the frame; for example, a left
                // edge of 320 in a 640-wide frame becomes 0.5.
                airResult.hand.left /= width;
                airResult.hand.right /= width;
                airResult.hand.top /= height;
                airResult.hand.bottom /= height;
            }
            result.air = airResult;
        }
        // The result is null only when no detection bit was set, or when only bit 1 ran and the
        // native call returned null.
        if (result != null) {
            result.imageWidth = width;
            result.imageHeight = height;
        }
        return result;
    }

    @Override
    public void release() {
        lastResult = null;
        if (humanAction != null) {
            humanAction.destroyInstance();
            humanAction = null;
        }
    }

    private void transformLandmarks(FaceInfo result, int imageWidth, int imageHeight, float[] srcPointsArray) {
        // The projection is cached per frame size. It is built from 1, 500, an angle of about
        // 53.13 degrees (twice atan 0.5, in degrees) and width over height, then multiplied by a
        // look-at built from the origin, (0, 0, −1) and (0, 1, 0).
        if (lastWidth != imageWidth || lastHeight != imageHeight) {
            lastWidth = imageWidth;
            lastHeight = imageHeight;
            float aspect = (float) imageWidth / imageHeight;
            projection.setToProjection(1, 500, (float) (Math.atan(0.5) * 180 / Math.PI * 2), aspect);
            Matrix4 matrix = new Matrix4();
            matrix.setToLookAt(new Vector3(0, 0, 0), new Vector3(0, 0, -1), new Vector3(0, 1, 0));
            projection.mul(matrix);
        }
        // For each face, translates by (tx, ty, −tz) and rotates by the quaternion from Euler
        // angles −r, q + π and s. It then flips y and combines the result with the projection
        // through mulLeft.
        modelView.idt();
        modelView.translate(result.tx, result.ty, -result.tz);
        Quaternion quaternion = new Quaternion();
        modelView.rotate(quaternion.setEulerAnglesRad(-result.r, (float) (result.q + Math.PI), result.s));
        modelView.scale(1, -1, 1);
        modelView.mulLeft(projection);
        float x, y, z;
        float[] m = modelView.val;
        // The x, y and w outputs use val elements 0/4/8/12, 1/5/9/13 and 3/7/11/15, then are
        // divided by w. Point i lands at index (i + 106) * 2; for example, i = 6 lands at 224–225,
        // so points must hold at least 226 floats.
        for (int i = 0; i < srcPointsArray.length / 3; i++) {
            x = srcPointsArray[i * 3];
            y = srcPointsArray[i * 3 + 1];
            z = srcPointsArray[i * 3 + 2];
            float destX = m[0] * x + m[4] * y + m[8] * z + m[12];
            float destY = m[1] * x + m[5] * y + m[9] * z + m[13];
            float destW = m[3] * x + m[7] * y + m[11] * z + m[15];
            result.points[(i + 106) * 2] = destX / destW;
            result.points[(i + 106) * 2 + 1] = destY / destW;
        }
    }
}
