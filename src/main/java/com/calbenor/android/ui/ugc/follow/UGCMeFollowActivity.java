/*
 * Hosts either the following list or the follower list, chosen by a tab index in the launching
 * intent. It adds the chosen fragment once under its class-name tag and sends the back key to
 * close the following list's search. It also logs a page view on resume, a page end on pause, and
 * an exit click on back press or when a swipe-back slide finishes.
 */
package com.calbenor.android.ui.ugc.follow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;

public class UGCMeFollowActivity extends BaseFragmentActivity {
	private UGCMeFollowListFragment followListFragment;
	private UGCMeFanListFragment fanListFragment;
	private int tabIndex = 0;
	private String userId;

	/**
	 * Any tabIndex other than 0 opens the follower list, for example 1.
	 */
	public static void start(Context context, int tabIndex, String userId) {
		Intent intent = new Intent(context, UGCMeFollowActivity.class);
		intent.putExtra("key_tab_index", tabIndex);
		intent.putExtra("user_id", userId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_follow_activity);
		// A missing extra gives 0, which selects the following list.
		tabIndex = getIntent().getIntExtra("key_tab_index", 0);
		userId = getIntent().getStringExtra("user_id");
		initFragment();

		// The callback only uses the slide-finish event, logging it as an exit just like the back
		// button.
		ParallaxBackLayout layout = ParallaxBackHelper.attach(this, true);
		if (layout != null) {
			layout.setSlideCallback(new ParallaxBackLayout.ParallaxSlideCallback() {
				@Override
				public void onStateChanged(int state) {

				}

				@Override
				public void onPositionChanged(float position) {

				}

				@Override
				public void onSlideFinish() {
					logExitClick();
				}
			});
		}
	}

	private void initFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (tabIndex == 0) {//关注列表
			// The tag lookup stops a second fragment being added when the activity is recreated
			// and the fragment manager restores the old one. In that case the field stays null, so
			// the search handling in onKeyDown is skipped.
			if (null == fragmentManager.findFragmentByTag(UGCMeFollowListFragment.class.getSimpleName())) {
				followListFragment = UGCMeFollowListFragment.newInstance(userId);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(com.calbenor.base.R.id.container, followListFragment, UGCMeFollowListFragment.class.getSimpleName());
				// commitAllowingStateLoss does not throw if the state is already saved, but the
				// transaction may then be lost on restore.
				transaction.commitAllowingStateLoss();
			}

		} else {
			if (null == fragmentManager.findFragmentByTag(UGCMeFanListFragment.class.getSimpleName())) {
				fanListFragment = UGCMeFanListFragment.newInstance(userId);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(com.calbenor.base.R.id.container, fanListFragment, UGCMeFanListFragment.class.getSimpleName());
				transaction.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the following list's search is open, closing it with an
		// animation instead of leaving the screen.
		if (tabIndex == 0 && keyCode == KeyEvent.KEYCODE_BACK && followListFragment != null
				&& followListFragment.isSearchOpened()) {
			followListFragment.playSearchCloseAnimation();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page names here match the ones in onPause, so view and end events pair up for each
		// tab.
		if (tabIndex == 0) {
			LogDispatcher.logPageView("following");
		} else {
			LogDispatcher.logPageView("follower");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PvLogInfo pvLogInfo = new PvLogInfo();
		if (tabIndex == 0) {
			pvLogInfo.setPage("following");
		} else {
			pvLogInfo.setPage("follower");
		}
		LogDispatcher.logPageEnd(pvLogInfo);
	}

	@Override
	public void onBackPressed() {
		// The exit click is logged after the default back handling has started finishing the
		// activity.
		super.onBackPressed();
		logExitClick();
	}

	private void logExitClick() {
		ClickLogInfo clickLogInfo = new ClickLogInfo();
		clickLogInfo.setPosition("top");
		clickLogInfo.setAction("exit");
		LogDispatcher.logClick(clickLogInfo);
	}
}
