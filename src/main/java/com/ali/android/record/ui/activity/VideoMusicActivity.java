/*
 * Hosts SelectMusicFragment, passing it the launching intent's extras. When music is chosen, it
 * finishes with RESULT_OK and the intent the fragment supplies. Back presses go to the fragment
 * first, and only close the activity when it declines.
 */
package com.ali.android.record.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ali.android.R;
import com.ali.android.record.ui.fragment.SelectMusicFragment;

public class VideoMusicActivity extends FullScreenBaseFragmentActivity {

    private SelectMusicFragment musicFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_music);
        musicFragment = SelectMusicFragment.newInstance(getIntent().getExtras(), intent -> onMusicSelected(intent));
        // commitAllowingStateLoss lets the fragment attach even if state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.id_container, musicFragment).commitAllowingStateLoss();
    }

    private void onMusicSelected(Intent intent) {
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (musicFragment != null && musicFragment.onBackPressed())
            return;
        super.onBackPressed();
    }
}
