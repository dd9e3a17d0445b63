package com.calbenor.android.ui.ugc.music;

import android.os.Bundle;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;

/**
 * Description: 话题页
 */

public class MusicTopicActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // The fragment gets the launching intent's extras unchanged, so any arguments it needs
        // must come from whoever started this activity.
        toFragmentSafe(com.calbenor.base.R.id.container, MusicTopicFragment.newInstance(getIntent().getExtras()));
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when getBackStackEntryCount() reports zero;
        // otherwise popBackStack() is called and the activity stays open.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
