/*
 * Hosts ContactsFragment as the only content of an otherwise empty layout, placing it in the
 * container view through the base activity's toFragmentSafe.
 */
package com.calbenor.android.ui.activity;

import android.os.Bundle;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.ui.ugc.friends.ContactsFragment;

public class ContactsActivity extends BaseFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);

        toFragmentSafe(com.calbenor.base.R.id.container, ContactsFragment.newInstance());
    }
}
