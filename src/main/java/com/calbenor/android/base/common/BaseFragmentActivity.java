/*
 * An AppCompat base activity with the same status bar, locale and debug EventBus handling as the
 * plain activity base, plus helpers that replace a fragment in a container. In onStart it makes
 * the content's first child fit system windows, but only when the window is not immersive and no
 * fragment is attached. The toFragment variants copy an Intent's extras into the fragment's
 * arguments before a replace transaction. The Safe variants commit allowing state loss, so they
 * can run after the state has been saved.
 */
package com.calbenor.android.base.common;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbenor.android.entity.event.NetPerformancEvent;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.LocaleUtils;
import com.calbenor.base.util.StatusBarUtils;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBack;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@ParallaxBack
public class BaseFragmentActivity extends AppCompatActivity {

    private TextView netPerformanceContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.calbenor.base.ui.statusbar.StatusBarHelper.apply(this, true);
        StatusBarUtils.setStatusBarDarkMode(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            LocaleUtils.applyLocale(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Done in onStart rather than onCreate, so a layout set in onCreate already exists when
        // the content frame is searched.
        setFitsSystemWindowsIfNeed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(NetPerformancEvent event) {
        if (AppHolder.isDebug()
                && event != null && netPerformanceContent != null) {
            netPerformanceContent.setText(event.netPermanceContent);
        }
    }

    /**
     * If fitsSystemWindows need to be set, it depends on current Fragment
     */
    private void setFitsSystemWindowsIfNeed() {
        // When ActivityUtils reports the window as immersive, nothing is changed.
        if (ActivityUtils.isImmersive(this)) {
            return;
        }

        // only applies when no fragment is attached
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        // Both a null and an empty list count as no fragment attached. With any fragment present,
        // the root view is left as is.
        if (fragmentList == null || fragmentList.isEmpty()) {
            View view = findViewById(android.R.id.content);
            if (view == null) {
                return;
            }
            ViewGroup contentViewGroup = (ViewGroup) view;
            if (contentViewGroup.getChildAt(0) == null) {
                return;
            }
            contentViewGroup.getChildAt(0).setFitsSystemWindows(true);
        }
    }

    /**
     * Arguments are attached before the replace, so the fragment has them when it is created. With
     * a null Intent, the fragment keeps any arguments it already had. A plain commit throws if the
     * activity has already saved its state.
     */
    protected void toFragment(int container, BaseFragment to, Intent param) {

        if(param != null) {
            Bundle args = ActivityUtils.getExtras(param);
            to.setArguments(args);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(container, to)
                .commit();
    }


    protected void toFragment(int container, BaseFragment to) {
        toFragment(container, to, null);
    }

    protected void toFragmentSafe(int container, BaseFragment to) {
        toFragmentSafe(container, to, null);
    }

    /**
     * commitAllowingStateLoss avoids the exception a plain commit throws after
     * onSaveInstanceState. The cost is that this replace can be missing if the activity is later
     * restored from saved state.
     */
    protected void toFragmentSafe(int container, BaseFragment to, Intent param) {
        if(param != null) {
            Bundle args = ActivityUtils.getExtras(param);
            to.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(container, to)
                .commitAllowingStateLoss();
    }

}
