/*
 * Screen with two image toggles for the video player and video recorder shortcuts. Each toggle
 * starts from the enabled state stored in ShortcutHelper. A click flips the view's selected state,
 * stores it, and passes it to the matching install call. A view's tag holds the time of its last
 * accepted click, and any click less than 1500 ms later is ignored.
 */
package com.calbenor.android.ui.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.core.manager.ShortcutHelper;
import com.calbenor.android.ui.widgets.header.HeaderView;

/**
 * 快捷方式设置页
 */
public class ShortcutSettingActivity extends BaseFragmentActivity implements View.OnClickListener {

    private HeaderView headerView;

    private ImageView videoRecorderToggle;

    private ImageView videoPlayerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_setting);
        headerView = (HeaderView) findViewById(R.id.title_bar);
        headerView.setTitleRes(com.calbenor.base.R.string.shortcut_setting);
        headerView.setBackClickListener(this::onBackClick);
        videoPlayerToggle = (ImageView) findViewById(R.id.cb_video_palyer);
        videoRecorderToggle = (ImageView) findViewById(R.id.cb_video_recorder);

        videoRecorderToggle.setSelected(ShortcutHelper.isRecorderShortcutEnabled());
        videoPlayerToggle.setSelected(ShortcutHelper.isPlayerShortcutEnabled());

        videoPlayerToggle.setOnClickListener(this);
        videoRecorderToggle.setOnClickListener(this);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * A tag that is missing or not a Long means no earlier click was accepted. Example: last
     * accepted at 10000 ms and clicked at 11200 gives 1200 < 1500, so it is ignored. At 11600 the
     * click is accepted.
     */
    private static boolean isDoubleClick(View view) {
        final Object tag = view.getTag();
        if (tag instanceof Long) {
            long lastClickTime = (Long)tag;
            long currentTime = SystemClock.elapsedRealtime();
            long duration = currentTime - lastClickTime;
            if (duration < 1500) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (isDoubleClick(v)) {
            return;
        }
        v.setSelected(!v.isSelected());
        // The time is stamped only after an accepted click, so ignored clicks do not stretch the
        // 1500 ms window.
        v.setTag(SystemClock.elapsedRealtime());
        if (v == videoPlayerToggle) {
            // The stored flag and the install call both receive the new selected state, so false
            // is passed to installPlayerShortcut when the toggle is turned off.
            ShortcutHelper.setPlayerShortcutEnabled(v.isSelected());
            ShortcutHelper.installPlayerShortcut(getApplicationContext(), v.isSelected());
        } else if (v == videoRecorderToggle){
            ShortcutHelper.setRecorderShortcutEnabled(v.isSelected());
            ShortcutHelper.installRecorderShortcut(getApplicationContext(), v.isSelected());
        }
    }
}
