/*
 * Shows the privacy settings screen: a header whose back button closes the activity and a comment
 * settings row that opens the comment settings screen through Navigation. Its only setup happens
 * in onCreate, which runs initViews to set up the header and then the comment row.
 */
package com.calbenor.android.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.ui.widgets.header.HeaderView;

public class PrivacySettingActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_setting_activity);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    //==============================================================
    /////////////////////              init          ///////////////
    //=============================================================

    private void initViews() {
        initHeader();
        initCommentSettings();
    }

    private void initHeader() {
        // The title is set in code from a base string resource rather than from the layout.
        HeaderView headerView = (HeaderView)findViewById(R.id.privacy_setting_title);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerView.setTitle(getString(com.calbenor.base.R.string.privacy_setting_title));
    }

    private void initCommentSettings() {
        // The whole container is the click target, so a tap anywhere on the row opens comment
        // settings.
        findViewById(R.id.comment_settings_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.openCommentSettings(PrivacySettingActivity.this);
            }
        });
    }
}
