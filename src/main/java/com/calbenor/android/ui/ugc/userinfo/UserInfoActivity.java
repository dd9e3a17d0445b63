/*
 * Hosts a user info fragment in an empty container and enables swipe-back. Leaving by back press
 * or by a completed swipe logs an exit click, while closing through the fragment's callback calls
 * finish without logging.
 */
package com.calbenor.android.ui.ugc.userinfo;

import android.os.Bundle;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.eventbus.BaseEventBusFragmentActivity;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;

public class UserInfoActivity extends BaseEventBusFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_empty_layout);
        UserInfoFragment userInfoFragment = UserInfoFragment.newInstance();
        userInfoFragment.setUserViewActionCallback(this::closeActivity);
        toFragmentSafe(R.id.root_container, userInfoFragment, getIntent());
        // Swipe-back may be unavailable; without its layout, only back presses log exits.
        ParallaxBackLayout parallaxBackLayout = ParallaxBackHelper.attach(this, true);
        if (parallaxBackLayout != null) {
            parallaxBackLayout.setSlideCallback(slideCallback);
        }
    }

    private void closeActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Logged after super, so the exit is recorded even as the activity starts finishing.
        super.onBackPressed();
        reportExit();
    }

    /**
     * Only slide completion matters here; position and state changes are ignored.
     */
    ParallaxBackLayout.ParallaxSlideCallback slideCallback = new ParallaxBackLayout.ParallaxSlideCallback() {
        @Override
        public void onPositionChanged(float position) {

        }

        @Override
        public void onSlideFinish() {
            reportExit();
        }

        @Override
        public void onStateChanged(int state) {

        }


    };

    /**
     * Sends a click log tagged top with item exit and no extra params.
     */
    private void reportExit() {
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setClickTag("top");
        clickLogInfo.setClickItem("exit");
        LogDispatcher.logClick(clickLogInfo);
    }
}
