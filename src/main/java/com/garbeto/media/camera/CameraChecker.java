/*
 * Checks before recording whether a camera can be used. A camera that device policy has disabled
 * and a device with no camera each throw their own checked exception, so the caller can show a
 * matching message.
 */
package com.garbeto.media.camera;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Camera;

import com.garbeto.media.camera.exception.CameraDisabledException;
import com.garbeto.media.camera.exception.NoCameraException;

public class CameraChecker {

    /**
     * Throws when the device has no camera or a device policy disables cameras.
     */
    public static void checkCamera(Context context) throws CameraDisabledException, NoCameraException {
        DevicePolicyManager policyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Passing null asks about every active admin. The policy check runs first, so a device
        // that has cameras but disables them reports that it is disabled. When there is no policy
        // service, this check is skipped.
        if (policyManager != null && policyManager.getCameraDisabled(null)) {
            throw new CameraDisabledException("camera disabled by device policy");
        }
        if (Camera.getNumberOfCameras() <= 0) {
            throw new NoCameraException("no camera on this device");
        }
    }
}
