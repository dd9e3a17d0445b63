/*
 * Checks the camera and microphone runtime permissions of an Activity, asks for any that are
 * missing, and separately probes whether the microphone can actually record.
 * requestPermissionsIfNeeded collects ungranted permissions through addIfUngranted and builds a
 * message that names them. It then requests them either directly or from the OK button of a
 * dialog. Its boolean return reflects the state before any request, so the outcome of the request
 * arrives later through the Activity's permission result callback, under the same request code.
 */
package com.ali.android.record.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    @TargetApi(23)
    public boolean checkPermissions() {
        // This fixed request code is passed to requestPermissions and comes back with the result.
        int requestCode = 124;
        return requestPermissionsIfNeeded(requestCode);
    }

    @TargetApi(23)
    public boolean requestPermissionsIfNeeded(final int requestCode) {
        // Starts true and becomes false if either permission is missing; permissionsMissing holds
        // the manifest names to request, and deniedPermissions holds the short labels for the
        // message.
        boolean permissionsAreGranted = true;
        final List<String> permissionsMissing = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();
        if (!addIfUngranted(permissionsMissing, Manifest.permission.CAMERA)) {
            deniedPermissions.add("CAMERA");
            permissionsAreGranted = false;
        }

        if (!addIfUngranted(permissionsMissing, Manifest.permission.RECORD_AUDIO)) {
            permissionsAreGranted = false;
            deniedPermissions.add("MICROPHONE");
        }
        if (deniedPermissions.size() > 0) {
            // With both permissions missing, this gives "You need to grant access to CAMERA,
            // MICROPHONE".
            String message = "You need to grant access to " + deniedPermissions.get(0);
            for (int i = 1; i < deniedPermissions.size(); i++) {
                message += ", " + deniedPermissions.get(i);
            }
            // Only the first missing permission is checked here: the dialog appears when the
            // rationale flag is false, and the system prompt is requested directly when it is
            // true.
            if (!activity.shouldShowRequestPermissionRationale(permissionsMissing.get(0))) {
                showRationaleDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.requestPermissions(permissionsMissing.toArray(new String[permissionsMissing.size()]), requestCode);
                    }
                });
            }
            else {
                activity.requestPermissions(permissionsMissing.toArray(new String[permissionsMissing.size()]), requestCode);
            }
        }
        return permissionsAreGranted;
    }

    /**
     * Cancel has a null listener, so it only dismisses the dialog and no request is made.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @TargetApi(23)
    private boolean addIfUngranted(List<String> permissionsList, String permission) {
        boolean isPermissionGranted = true;
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            isPermissionGranted = false;
            permissionsList.add(permission);
        }
        return isPermissionGranted;
    }

    /**
     * Opens a 44.1 kHz stereo 16-bit recorder on the microphone and reports true only if the state
     * check passes and a read returns data.
     */
    public static boolean isMicrophoneAvailable() {
        int frequency = 44100;
        int channelConfiguration = AudioFormat.CHANNEL_IN_STEREO;// 设置录音为立体声
        int
                audioEncoding = AudioFormat.ENCODING_PCM_16BIT;// 指定采样的格式，用于得到数据{@link AudioFormat#ENCODING_PCM_16BIT} and {@link AudioFormat#ENCODING_PCM_8BIT}.
        int bufferSize = AudioRecord
                .getMinBufferSize(frequency, channelConfiguration, audioEncoding);// 获取能满足能够正常录音的缓冲区大小
        AudioRecord
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
        try {
            // A failure to start is only logged; the state check below decides the result.
            audioRecord.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //判断是否能够正常进行录音
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING
                && audioRecord.getRecordingState() != AudioRecord.STATE_INITIALIZED) {
            /* 提示录音设备无法启用 */
            audioRecord.release();
            // Each exit path releases the AudioRecord so the microphone is not left held.
            return false;
        }
        else {
            // 能读到数据才认为麦克风可用
            byte[] bytes = new byte[1024];
            // A read of 0 bytes or any negative error code counts as unavailable, because the
            // count must be positive.
            int readSize = audioRecord.read(bytes, 0, 1024);
            if (readSize != AudioRecord.ERROR_INVALID_OPERATION && readSize > 0) {
                audioRecord.stop();
                audioRecord.release();
                return true;
            }
            else {
                audioRecord.release();
                return false;
            }
        }
    }
}
