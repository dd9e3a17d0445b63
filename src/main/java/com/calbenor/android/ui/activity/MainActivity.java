/*
 * Hosts the app's main screen, handing most lifecycle events, new intents, saved state and back
 * presses to a MainPresenter created in onCreate. It also registers itself with DeferDeepLink to
 * receive a deferred link and route it, starts an update check, and owns a Permission helper that
 * requests microphone and camera access. Permission results and activity results reach that helper
 * only when their request code matches its own. In onDestroy it unregisters from DeferDeepLink and
 * drops the presenter.
 */
package com.calbenor.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.base.router.Router;
import com.calbenor.android.manager.DeferDeepLink;
import com.calbenor.android.ui.mainframe.presenter.MainPresenter;
import com.calbenor.android.ui.ugc.feed.LaunchPerfTracker;
import com.calbenor.android.update.UpdateChecker;
import com.calbenor.base.analytics.FacebookLogInfo;
import com.calbenor.base.ui.navigationbar.NavigationBarUtils;
import com.calbenor.base.ui.statusbar.StatusBarUtils;
import com.calbenor.base.util.Permission;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.WindowUtils;
import com.calbenor.base.util.log.DebugLog;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseFragmentActivity
        implements DeferDeepLink.Callback, EasyPermissions.RationaleCallbacks {

    private MainPresenter presenter;

    private Permission permission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchPerfTracker.getInstance().markMainActivityCreated();

        setContentView(R.layout.activity_main);

        // Registers as a callback before starting the fetch, so a result is delivered to
        // onDeferredTargetUri; the matching remove is in onDestroy.
        DeferDeepLink.getInstance().add(this);
        DeferDeepLink.getInstance().fetchDeferredLink(this);

        permission = new Permission(this);

        // The presenter exists only between here and onDestroy, and the delegating lifecycle
        // methods below rely on that.
        presenter = new MainPresenter(this);
        presenter.onCreate(getIntent());
        UpdateChecker.getInstance().checkUpdate(this, 1500L);

        WindowUtils.setupWindow(this);
    }

    /**
     * Requests the microphone and camera permission set through the shared helper, which reports
     * back to the given callback.
     */
    public void requestPermission(Permission.Callback callback) {
        permission.requestPermissions(this, callback, Permission.microphoneCameraPermissions);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // Only a rationale denial is passed on to the helper, which can then report it to whoever
        // asked for the permissions.
        permission.dispatchRationaleDenied(requestCode);
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        presenter.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its own state into the same bundle that onRestoreInstanceState
        // later gives back to it.
        presenter.onSaveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        presenter.onRestoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();

        // Logs the screen resolution and status bar height, plus the navigation bar height only
        // when the device has one.
        DebugLog.info("MainActivity",
                new StringBuilder().append("realMetrics:").append(ScreenUtils.getResolution())
                        .append(NavigationBarUtils.hasNavigationBar(this) ? ", navigationBar height:" + NavigationBarUtils.getNavigationBarHeight(this) : "")
        .append(", statusBar height:").append(StatusBarUtils.getStatusBarHeight(MainActivity.this)).toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        // The presenter is released after its own onDestroy, so no lifecycle method may call it
        // after this point.
        presenter = null;
        DeferDeepLink.getInstance().remove(this);
        LaunchPerfTracker.getInstance().disablePerfTracking();
    }

    @Override
    public void onBackPressed() {
        // The whole back action belongs to the presenter; super.onBackPressed is not called, so
        // the activity finishes only if the presenter does it.
        presenter.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results whose code differs from the helper's are handled only by super.
        if (requestCode == permission.getRequestCode()) {
            permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == permission.getRequestCode()) {
            permission.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onDeferredTargetUri(Uri uri) {
        DebugLog.debug("DeferDeepLink" , "onDeferredTargetUri:" + uri);
        if (uri != null) {
            FacebookLogInfo.logDeepLink(uri);
            Router.routeWithQuery(getApplicationContext(), uri);
        }
    }
}
