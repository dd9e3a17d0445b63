/*
 * Shows the about screen with the app version, website, privacy and terms links, plus a hidden
 * gesture that opens DebugActivity. Logo taps go through countDebugClick, which keeps a rapid-tap
 * counter and the last tap time in two fields. A later tap on the version label reads both fields
 * and launches the debug screen only if the counter has reached six and that tap comes within 3
 * seconds of the last logo tap.
 */
package com.calbenor.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.base.app.RunTime;

public class AboutUsActivity extends BaseFragmentActivity {

    /**
     * Count of consecutive logo taps spaced under 600 ms; it keeps rising past six and drops back
     * to 0 only after a slower tap.
     */
    private int clickCount = 0;
    /**
     * uptimeMillis of the most recent logo tap; it starts at 0, so the very first tap always looks
     * slow and resets the count.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us_activity);
        initHeader();
        initViews();
    }

    private void initHeader() {
        HeaderView headerView = findViewById(R.id.title_bar);
        headerView.setBackgroundColor(getResources().getColor(com.calbenor.base.R.color.transparent));
        headerView.setBackClickListener((v) -> onBackClick(v));
        headerView.setTitle(getString(com.calbenor.base.R.string.settings_about_us));
    }

    private void onBackClick(View v) {
        finish();
    }

    private void initViews() {
        ImageView ivApp = findViewById(R.id.ivApp);
        ivApp.setOnClickListener(v -> onLogoClick(v));

        TextView appVersion = findViewById(R.id.appVersion);
        // The label text is "Ver." followed by the runtime value stored under "app_ver".
        appVersion.setText("Ver." + RunTime.getValue("app_ver"));
        appVersion.setOnClickListener(v -> onVersionClick(v));

        Button appWebsite = findViewById(R.id.appWebsite);
        appWebsite.setOnClickListener(v -> onWebsiteClick(v));

        TextView appPrivacy = findViewById(R.id.appPrivacy);
        appPrivacy.setOnClickListener(v -> onPrivacyClick(v));

        TextView tvTermsOfUse = findViewById(R.id.tvTermsOfUse);
        tvTermsOfUse.setOnClickListener(v -> onTermsClick(v));
    }

    private void onLogoClick(View v) {
        countDebugClick();
    }

    private void onVersionClick(View v) {
        // Both conditions depend on state left by countDebugClick. For example, seven logo taps
        // 400 ms apart leave clickCount at 6, and a version tap 2 s after the last one opens the
        // debug screen; a version tap 3 s or more later does nothing.
        if (6 <= clickCount && SystemClock.uptimeMillis() - lastClickTime < 3000) {
            startActivity(new Intent(AboutUsActivity.this, DebugActivity.class));
        }
    }

    private void onWebsiteClick(View v) {
        try {
            Uri uri = Uri.parse("");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPrivacyClick(View v) {
        Navigation.openWebView(this, "https://video-app.example/privacy",
                this.getString(com.calbenor.base.R.string.settings_about_privacy));
    }

    private void onTermsClick(View v) {
        Navigation.openWebView(this, "https://video-app.example/terms",
                this.getString(com.calbenor.base.R.string.settings_about_terms_of_use));
    }

    /**
     * Trace: the first tap has a huge delta and sets the count to 0, and each following tap within
     * 600 ms adds one. The toast appears only at the moment the count becomes 6, not on later
     * taps.
     */
    private void countDebugClick() {
        long thisClickTime = SystemClock.uptimeMillis();
        long delta = thisClickTime - lastClickTime;
        lastClickTime = thisClickTime;
        if (delta < 600) {
            ++clickCount;
            if (6 == clickCount) {
                Toast.makeText(this, "Debug view about to be opened!", Toast.LENGTH_SHORT).show();
            }
        } else {
            clickCount = 0;
        }
    }

}
