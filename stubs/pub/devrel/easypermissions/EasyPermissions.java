// Small working replacement for EasyPermissions 2.x (pub.devrel.easypermissions; the registries
// serve only 3.x, which needs androidx): permission checks and requests through the framework and
// the support library, a rationale dialog before a request the user refused once, and the results
// handed to the callbacks.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only the PermissionRequest form of requestPermissions exists here; the library also has
 * overloads that take the host, rationale, request code and permissions directly.
 */
public class EasyPermissions {

    public interface PermissionCallbacks extends OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public interface RationaleCallbacks {
        void onRationaleAccepted(int requestCode);

        void onRationaleDenied(int requestCode);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Granted already: the host's callbacks hear of it at once. Otherwise, if the user refused
     * before, the rationale dialog comes first; the system prompt follows its positive button.
     */
    public static void requestPermissions(final PermissionRequest request) {
        Object host = request.host;
        Context context = getContext(host);
        if (hasPermissions(context, request.perms)) {
            int[] results = new int[request.perms.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(request.requestCode, request.perms, results, host);
            return;
        }
        // An empty rationale sends the request straight to the system here; the library's request
        // builder puts in a default rationale, so it always shows the dialog when a rationale is
        // due.
        if (!shouldShowRationale(host, request.perms) || TextUtils.isEmpty(request.rationale)) {
            requestFromSystem(host, request.requestCode, request.perms);
            return;
        }
        // The library shows the rationale in a dialog fragment that is restored after rotation;
        // this plain AlertDialog is not.
        AlertDialog.Builder builder = request.theme != 0
                ? new AlertDialog.Builder(context, request.theme) : new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setMessage(request.rationale)
                .setPositiveButton(request.positiveButtonText, (dialog, which) -> {
                    if (host instanceof RationaleCallbacks) {
                        ((RationaleCallbacks) host).onRationaleAccepted(request.requestCode);
                    }
                    requestFromSystem(host, request.requestCode, request.perms);
                })
                .setNegativeButton(request.negativeButtonText, (dialog, which) -> {
                    if (host instanceof RationaleCallbacks) {
                        ((RationaleCallbacks) host).onRationaleDenied(request.requestCode);
                    }
                    if (host instanceof PermissionCallbacks) {
                        ((PermissionCallbacks) host).onPermissionsDenied(request.requestCode, Arrays.asList(request.perms));
                    }
                })
                .show();
    }

    /**
     * Splits a system result into granted and denied and tells each receiver that implements
     * PermissionCallbacks (granted first).
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // When every permission was granted, the library also runs the receiver's methods
        // annotated with AfterPermissionGranted for this request code; this stub calls only the
        // two callbacks.
        for (Object receiver : receivers) {
            if (!(receiver instanceof PermissionCallbacks)) {
                continue;
            }
            if (!granted.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
            }
            if (!denied.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
        }
    }

    /**
     * A denied permission for which the system no longer shows a rationale: the user chose "don't
     * ask again", so only the app settings can grant it.
     */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> perms) {
        return somePermanentlyDenied(activity, perms);
    }

    public static boolean somePermissionPermanentlyDenied(Fragment fragment, List<String> perms) {
        return somePermanentlyDenied(fragment, perms);
    }

    private static boolean somePermanentlyDenied(Object host, List<String> perms) {
        Context context = getContext(host);
        for (String perm : perms) {
            if (!hasPermissions(context, perm) && !shouldShowRationale(host, perm)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shouldShowRationale(Object host, String... perms) {
        for (String perm : perms) {
            boolean show = host instanceof Fragment
                    ? ((Fragment) host).shouldShowRequestPermissionRationale(perm)
                    : ActivityCompat.shouldShowRequestPermissionRationale((Activity) host, perm);
            if (show) {
                return true;
            }
        }
        return false;
    }

    private static void requestFromSystem(Object host, int requestCode, String[] perms) {
        if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(perms, requestCode);
        } else {
            ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
        }
    }

    static Context getContext(Object host) {
        return host instanceof Fragment ? ((Fragment) host).getActivity() : (Activity) host;
    }
}
