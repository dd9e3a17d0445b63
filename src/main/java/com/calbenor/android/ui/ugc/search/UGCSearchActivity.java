/*
 * Hosts the search screen: on creation it places a SearchFragment into the container and hooks the
 * swipe-back layout so a finished swipe is logged as an exit. Page start and end events for the
 * search home page are logged in onResume and onPause, so every visible period is bracketed by a
 * matched pair. Exits by back press and by swipe are logged with the same click event.
 */
package com.calbenor.android.ui.ugc.search;

import android.os.Bundle;
import android.view.View;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;

public class UGCSearchActivity extends BaseFragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        initFragment();
    }

    private void initFragment() {
        // The fragment is added on every onCreate, including after recreation.
        toFragmentSafe(com.calbenor.base.R.id.container, SearchFragment.newInstance());
        ParallaxBackLayout parallaxBackLayout = ParallaxBackHelper.getParallaxBackLayout(this, true);
        // Swipe-back may be unavailable, in which case only the back key logs an exit.
        if (parallaxBackLayout != null) {
            parallaxBackLayout.setSlideCallback(new ParallaxBackLayout.ParallaxSlideCallback() {
                @Override
                public void onSlideFinish() {
                    // Fires when a swipe closes the screen, which onBackPressed does not see, so
                    // the exit is logged here.
                    logExitClick();
                }

                @Override
                public void onPositionChanged(float fractions) {

                }

                @Override
                public void onStateChanged(int state) {

                }
            });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard when the activity is destroyed so it does not stay open over the next
        // screen.
        KeyboardUtils.hideSoftInputForActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the page view that onResume opened, using the same page name.
        PvLogInfo pvLogInfo = new PvLogInfo();
        pvLogInfo.setPage("search_home");
        LogDispatcher.logPageEnd(pvLogInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PvLogInfo pvLogInfo = new PvLogInfo();
        pvLogInfo.setPage("search_home");
        pvLogInfo.addParam("hashtag_list", String.valueOf(true));
        LogDispatcher.logPageStart(pvLogInfo);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logged after the default handling, which closes this screen.
        logExitClick();
    }

    private void logExitClick() {
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setArea("top");
        clickLogInfo.setAction("exit");
        LogDispatcher.logClick(clickLogInfo);
    }

    @Override
    public void onClick(View v) {
    }

    private void initViews() {
    }
}
