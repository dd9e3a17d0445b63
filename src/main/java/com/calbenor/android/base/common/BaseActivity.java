/*
 * A base Activity that applies dark status bar styling at creation, plus the app locale on Android
 * N and later. Whenever a layout resource is set, it makes the first child of the content frame
 * fit system windows. In debug builds it registers with the default EventBus only while resumed,
 * so network performance events reach only the foreground screen. Pressing back on the task's root
 * activity opens the main screen after the default back handling.
 */
package com.calbenor.android.base.common;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.entity.event.NetPerformancEvent;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.LocaleUtils;
import com.calbenor.base.util.StatusBarUtils;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@ParallaxBack
public class BaseActivity extends Activity {

    private TextView netPerformanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarDarkMode(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            LocaleUtils.applyLocale(this);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the layout is attached, because it looks up the content frame's first child.
        // The setContentView(View) overloads are not overridden and skip this step.
        applyFitsSystemWindows();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The isRegistered check avoids registering twice, which EventBus rejects with an
        // exception.
        if (AppHolder.isDebug() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ((AppHolder.isDebug()) && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Must be called before setContentView, since requestWindowFeature throws once content has
     * been added.
     */
    protected void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void applyFitsSystemWindows() {
        View view = findViewById(android.R.id.content);
        // Returns quietly when there is no content frame or it has no child yet, e.g. before any
        // layout has been set.
        if(view == null) return;
        ViewGroup contentViewGroup = (ViewGroup) view;
        if(contentViewGroup.getChildAt(0) == null) return;
        contentViewGroup.getChildAt(0).setFitsSystemWindows(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(NetPerformancEvent event) {
        if (AppHolder.isDebug()
                && event != null && netPerformanceView != null) {
            netPerformanceView.setText(event.netPermanceContent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // isTaskRoot is checked after super has finished this activity. When it was the task root,
        // the main screen is opened so the user lands there instead of leaving the task.
        if (isTaskRoot()) {
            Navigation.openMain(this);
        }
    }
}
