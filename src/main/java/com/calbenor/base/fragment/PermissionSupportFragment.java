/*
 * Routes EasyPermissions rationale callbacks, activity results and permission results for this
 * fragment to its own Permission helper, which requestPermission uses to start a request. A
 * rationale denial whose request code is not this helper's is forwarded to each child fragment
 * that implements RationaleCallbacks, so nested fragments receive the denials for their own
 * requests.
 */
package com.calbenor.base.fragment;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.calbenor.base.util.Permission;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionSupportFragment extends Fragment implements EasyPermissions.RationaleCallbacks {

    /**
     * There is one helper per fragment, and its request code decides which results belong here.
     */
    private final Permission mPermission = new Permission();

    public Permission getPermission() {
        return mPermission;
    }

    public void requestPermission(Permission.Callback callback, String ... permission) {
        mPermission.requestPermissions(this, callback, permission);
    }

    /**
     * 如果在父Activity和其它子Fragment中都进行了权限申请，
     * 那么需要在此处统一分发到它们的子包括自己Fragment
     *
     * Called when some permissions are denied but can be requested again
     * with a rationale.
     *
     * @param requestCode the request code passed to {@link EasyPermissions#requestPermissions(Fragment,
     *                    String, int, String...)}
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        if(requestCode == mPermission.getRequestCode()) {
            mPermission.dispatchRationaleDenied(requestCode);
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        if(fm == null) {
            return;
        }

        List<Fragment> fragmentList = fm.getFragments();
        if(fragmentList == null) {
            return;
        }

        // Children that are PermissionSupportFragments repeat this check, so a denial moves down
        // the fragment tree until a matching helper handles it.
        for(Fragment fragment : fragmentList) {
            if(fragment != null && fragment instanceof EasyPermissions.RationaleCallbacks) {
                ((EasyPermissions.RationaleCallbacks)fragment).onRationaleDenied(requestCode);
            }
        }
    }

    /**
     * Called when the rationale is accepted.
     *
     * @param requestCode the request code of the permission request
     */
    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results carrying this helper's request code are passed on; all others are left to
        // super.
        if(requestCode == mPermission.getRequestCode()) {
            mPermission.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unlike the other callbacks, every permission result is passed to the helper without
        // checking the request code.
        mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
