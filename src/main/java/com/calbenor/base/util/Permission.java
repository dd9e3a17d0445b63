/*
 * Wraps EasyPermissions runtime permission requests for an Activity or support Fragment and
 * reports the result to a Callback as all granted or some denied. requestPermissions stores the
 * permissions, a request code and a result listener. The host must forward
 * onRequestPermissionsResult, onActivityResult and rationale-denied events to this object, which
 * matches them by request code. One request runs at a time: requestCode is -1 when idle and
 * returns to -1 when the final result is reported. Permanent denials open the app settings dialog
 * and wait for onActivityResult.
 */
package com.calbenor.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.log.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class Permission implements EasyPermissions.PermissionCallbacks {
    /**
     * Permissions missing from this map, such as location, add nothing to the rationale text.
     */
    private static final Map<String,Integer> descriptionResIds = new HashMap<>();
    private PermissionResultListener resultListener;
    private String[] requestedPermissions;

    static {
        descriptionResIds.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.perm_read_file);
        descriptionResIds.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,R.string.perm_write_file);
        descriptionResIds.put(Manifest.permission.RECORD_AUDIO,R.string.perm_audio);
        descriptionResIds.put(Manifest.permission.CAMERA,R.string.perm_camera);
        descriptionResIds.put(Manifest.permission.READ_CONTACTS,R.string.perm_read_contacts);
    }

    /**
     * -1 means no request is pending; any other value is the code used to match results.
     */
    private int requestCode = -1;
    private Callback callback;

    /**
     * Used only to forward rationale-denied events to fragments, so it is needed only when those
     * fragments make their own requests.
     */
    private FragmentActivity activity;

    /**
     * Ready-made permission groups for callers to pass to requestPermissions.
     */
    public static final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] microphoneCameraPermissions = new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA};
    public static final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
    public static final String[] contactsPermissions = new String[]{Manifest.permission.READ_CONTACTS};

    public Permission() {
    }

    public Permission(FragmentActivity activity) {
        this.activity = activity;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void requestPermissions(final Object target, Callback callback, final String... permissions){
        // Empty input, a target that is neither Activity nor Fragment, or a pending request all
        // return silently, and the callback is never called.
        if (permissions == null || permissions.length == 0) return;

        boolean isActivity = target instanceof Activity;
        if (!isActivity && !(target instanceof Fragment)){
            return;
        }

        if (requestCode != -1){ //之前一次请求还没结束
            return;
        }

        // Masking with 0xff keeps the code in 0 to 255, so it never equals the -1 idle marker; for
        // example, hashCode 0x1A2B3C gives 0x3C, which is 60.
        requestCode = this.hashCode() & 0xff; //作用域的hash确定一个范围
        requestedPermissions = permissions; //待申请的权限列表
        this.callback = callback;

        // The listener resets requestCode before notifying, so the callback can start a new
        // request right away.
        resultListener = new PermissionResultListener() {
            @Override
            public void onAllGranted() {
                requestCode = -1;
               if (Permission.this.callback != null){
                   Permission.this.callback.onAllGranted();
               }
            }

            @Override
            public void onSomeDenied(List<String> perms) {
                requestCode = -1;
                if (Permission.this.callback != null){
                    Permission.this.callback.onSomeDenied(perms);
                }
            }

            @Override
            public void onDeniedWithRationale(List<String> perms, boolean permFromRequest) {
                // The flag is true for results from the permission request and false on return
                // from the settings screen; the false case goes straight to onSomeDenied, so the
                // settings dialog is not shown twice.
                if (permFromRequest){ //权限请求返回的, 如果已被永久拒绝，直接走设置流程
                    // Checks the full requested list, not just perms.
                    if (isPermanentlyDenied(target,permissions)){
                        if (target instanceof Activity){
                            new AppSettingsDialog.Builder((Activity) target).setNegativeButton(R.string.perm_prompt_dlg_negative_btn)
                                    .setPositiveButton(R.string.perm_setting_dlg_positive_btn)
                                    .setOpenInNewTask(true)
                                    .setRationale(getSettingsRationaleMessage(permissions))
                                    .setTitle(R.string.perm_setting_dlg_title)
                                    .setThemeResId(R.style.Theme_AppCompat_DayNight_Dialog)
                                    .setRequestCode(requestCode)
                                    .build()
                                    .show()
                            ;
                        } else {
                            new AppSettingsDialog.Builder((Fragment) target).setNegativeButton(R.string.perm_prompt_dlg_negative_btn)
                                    .setPositiveButton(R.string.perm_setting_dlg_positive_btn)
                                    .setOpenInNewTask(true)
                                    .setRationale(getSettingsRationaleMessage(permissions))
                                    .setTitle(R.string.perm_setting_dlg_title)
                                    .setThemeResId(R.style.Theme_AppCompat_DayNight_Dialog)
                                    .setRequestCode(requestCode).build()
                                    .show()
                            ;
                        }
                        // requestCode stays set, so the request remains pending until
                        // onActivityResult reports.
                        return;
                    }
                }

                onSomeDenied(perms);
            }
        };

        // If everything is already granted, the callback runs synchronously and no dialog is
        // shown.
        if (EasyPermissions.hasPermissions(AppHolder.getContext(),requestedPermissions)){ //都已经申请过了的
            resultListener.onAllGranted();
            return;
        }

        PermissionRequest.Builder dialogConfig;
        if (isActivity){
            dialogConfig = new PermissionRequest.Builder((Activity) target,requestCode,requestedPermissions);
        } else {
            dialogConfig = new PermissionRequest.Builder((Fragment) target,requestCode,requestedPermissions);
        }

        // EasyPermissions shows the rationale first when needed; the outcome returns through
        // onRequestPermissionsResult or dispatchRationaleDenied.
        EasyPermissions.requestPermissions(dialogConfig.setRationale(getRationaleMessage(permissions))
                .setPositiveButtonText(R.string.perm_prompt_dlg_positive_btn)
                .setNegativeButtonText(R.string.perm_prompt_dlg_negative_btn)
                .setTheme(R.style.Theme_AppCompat_DayNight_Dialog)
                .build());
    }

    /**
     * The host calls this when the user declines a rationale dialog. A matching code is treated as
     * a request-level denial, which may open the settings dialog; any other code is passed to the
     * activity's fragments that implement RationaleCallbacks.
     */
    public void dispatchRationaleDenied(int requestCode){
        if (requestCode == this.requestCode){
            if (resultListener != null){
                resultListener.onDeniedWithRationale(Arrays.asList(requestedPermissions),true);
            }
        } else if (activity != null) {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null && fragment instanceof EasyPermissions.RationaleCallbacks) {
                        ((EasyPermissions.RationaleCallbacks) fragment).onRationaleDenied(requestCode);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other codes are left untouched for whoever issued them.
        if (requestCode != this.requestCode){ //先判断是不是自己派发下去的请求
            return;
        }

        // EasyPermissions calls back onPermissionsGranted and onPermissionsDenied on this object.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * No grant results arrive from the settings screen, so each requested permission is checked
     * again directly.
     */
    public void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data){
        if (requestCode != this.requestCode){ //先判断是不是自己派发下去的请求
            return;
        }
        List<String> deniedPermissions = new ArrayList<>();

        for (String perm : requestedPermissions){
            if (!EasyPermissions.hasPermissions(activity,perm)){
                deniedPermissions.add(perm);
            }
        }

        if (!deniedPermissions.isEmpty()){
            DebugLog.warn("Permission","onActivityResult," +
                    "mPermissions denied:" + deniedPermissions);
            if (resultListener != null){
                // The false flag skips the settings dialog and ends the request as some denied.
                resultListener.onDeniedWithRationale(deniedPermissions,false);
            }
        } else {
            if (resultListener != null){
                resultListener.onAllGranted();
            }
        }
    }

    /**
     * Only Activity or Fragment targets reach here, because requestPermissions filters the rest.
     */
    private boolean isPermanentlyDenied(Object target,String... permissions){
        if (target instanceof Activity){
            return EasyPermissions.somePermissionPermanentlyDenied((Activity) target, Arrays.asList(permissions));
        } else {
            return EasyPermissions.somePermissionPermanentlyDenied((Fragment) target, Arrays.asList(permissions));
        }
    }

    /**
     * Fills the one placeholder in the template with comma-joined descriptions of the mapped
     * permissions not yet granted; with storage permissions where read is already held, only the
     * write description appears. If none qualify, the placeholder gets an empty string.
     */
    public static String getRationaleMessage(String ... permissions){
        String template = AppHolder.getContext().getString(R.string.perm_description_text);
        StringBuilder permsDesc = new StringBuilder();
        for (String perm : permissions){
            Integer descResId = descriptionResIds.get(perm);
            if (descResId != null && !EasyPermissions.hasPermissions(AppHolder.getContext(),perm)){
                if (permsDesc.length() > 0){
                    permsDesc.append(",");
                }
                permsDesc.append(AppHolder.getContext().getString(descResId));
            }
        }
        return String.format(template, permsDesc.toString());
    }

    public static String getSettingsRationaleMessage(String ... permissions){
        // Same composition as getRationaleMessage, using the settings-dialog template.
        String template = AppHolder.getContext().getString(R.string.perm_description_text_for_settings);
        StringBuilder permsDesc = new StringBuilder();
        for (String perm : permissions){
            Integer descResId = descriptionResIds.get(perm);
            if (descResId != null && !EasyPermissions.hasPermissions(AppHolder.getContext(),perm)){
                if (permsDesc.length() > 0){
                    permsDesc.append(",");
                }
                permsDesc.append(AppHolder.getContext().getString(descResId));
            }
        }
        return String.format(template, permsDesc.toString());
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // EasyPermissions may report a partial grant here as well as through onPermissionsDenied;
        // success is reported only once the whole requested set is held.
        if (EasyPermissions.hasPermissions(AppHolder.getContext(),requestedPermissions)){
            if (resultListener != null){
                resultListener.onAllGranted();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        DebugLog.warn("Permission","onPermissionsDenied:" + perms);

        if (resultListener != null){
            // The true flag lets the listener open the settings dialog if any permission is
            // permanently denied.
            resultListener.onDeniedWithRationale(perms,true);
        }
    }

    /**
     * Internal listener that adds the rationale-aware denial step to the public Callback.
     */
    private abstract static class PermissionResultListener implements Callback {
        public abstract void onDeniedWithRationale(List<String> perms, boolean permFromRequest);
    }

    /**
     * onSomeDenied receives the permissions that are still not granted.
     */
    public interface Callback{
        void onAllGranted();
        void onSomeDenied(List<String> perms);
    }
}
