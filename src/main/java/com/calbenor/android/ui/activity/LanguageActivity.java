/*
 * Shows a selectable list of the app's languages with the current one checked, and applies a
 * tapped choice immediately. A tap updates the checkmark, switches the language through
 * LanguageManager, syncs the user token to the server, re-applies the title, and then restarts the
 * UI by closing every activity and reopening the main screen.
 */
package com.calbenor.android.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.core.manager.ActivityMgr;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.ui.adapter.LanguageAdapter;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.language.LanguageManager;

public class LanguageActivity extends BaseFragmentActivity {
    private HeaderView titleBar;
    private ListView languageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_setting);
        initViews();
        refreshTitle();
    }

    private void initViews() {
        titleBar = (HeaderView) findViewById(R.id.title_bar);
        titleBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        languageList = (ListView) findViewById(R.id.language_list);
        // The adapter and the checked index both come from LanguageManager, so a list position is
        // the same index that setLanguage receives on a tap.
        final LanguageAdapter adapter = new LanguageAdapter(this, LanguageManager.getInstance().getLanguages());
        adapter.setChecked(LanguageManager.getInstance().getCurrentIndex());
        languageList.setAdapter(adapter);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                adapter.setChecked(pos);
                // Every later step in this handler runs after this call, so the token sync, the
                // title refresh and the restart all follow the new selection.
                LanguageManager.getInstance().setLanguage(LanguageActivity.this,pos);
                UserManager.syncTokenToServer();
                // Sets the title resource again after the language change instead of leaving the
                // text resolved in onCreate.
                refreshTitle();
                restartApp();
            }
        });
    }

    private void restartApp() {
        // Runs 300 ms later rather than inline, so this click handler returns before all
        // activities are finished and the main screen is opened with this activity as the context.
        AppHolder.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMgr.getInstance().finishAllActivities();
                Navigation.openMain(LanguageActivity.this);
            }
        }, 300);
    }

    public void refreshTitle() {
        titleBar.setTitleRes(com.calbenor.base.R.string.me_page_language);
    }
}
