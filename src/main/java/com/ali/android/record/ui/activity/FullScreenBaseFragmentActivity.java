/*
 * Base activity that keeps the status and navigation bars hidden, both on creation and each time
 * its window regains focus. On creation it also applies dark status-bar mode and, from API 24 up,
 * the locale from LocaleUtils. Subclasses can call setImmersiveMode or clearImmersiveMode to
 * switch the system UI flags. Pressing back from the task's root activity opens the main activity.
 */
package com.ali.android.record.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ali.android.record.utils.ActivityNavigator;
import com.calbenor.base.util.LocaleUtils;
import com.calbenor.base.util.StatusBarUtils;

public class FullScreenBaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setImmersiveMode();
        StatusBarUtils.setStatusBarDarkMode(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            LocaleUtils.updateLocale(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only regaining focus reapplies the flags. A dialog, keyboard or other window can bring
        // the bars back, and this hides them again once the activity is in front.
        if (hasFocus) {
            setImmersiveMode();
        }
    }

    // hide nav bar and status bar
    protected void setImmersiveMode() {
        // From KitKat up, IMMERSIVE_STICKY lets bars swiped in by the user hide again by
        // themselves. Older versions lack that flag, so LOW_PROFILE only dims them instead.
        int uiOption = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().getDecorView().setSystemUiVisibility(uiOption);
    }

    protected void clearImmersiveMode() {
        // Keeps LAYOUT_STABLE but drops the hide and fullscreen flags, so the bars reappear
        // without the content layout jumping.
        int uiOption = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LOW_PROFILE);
        getWindow().getDecorView().setSystemUiVisibility(uiOption);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after normal back handling. If this was the last activity of its task, the main
        // activity is opened rather than the task simply ending.
        if (isTaskRoot()) {
            ActivityNavigator.launchMainActivity(this);
        }
    }
}
