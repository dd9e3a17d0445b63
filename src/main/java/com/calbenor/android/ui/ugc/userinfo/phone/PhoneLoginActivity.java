/*
 * Hosts the phone login screen by putting a new PhoneLoginFragment into an empty container layout
 * and passing back presses and activity results on to it. On back, the fragment cancels any
 * pending login before the default handling finishes the activity.
 */
package com.calbenor.android.ui.ugc.userinfo.phone;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;

public class PhoneLoginActivity extends BaseFragmentActivity {

    private PhoneLoginFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        fragment = PhoneLoginFragment.newInstance();
        toFragmentSafe(com.calbenor.base.R.id.container, fragment);
    }

    @Override
    public void onBackPressed() {
        if (fragment != null) {
            fragment.onBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment starts profile editing through getActivity(), so that result arrives here
        // first and must be passed on for login to finish.
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
