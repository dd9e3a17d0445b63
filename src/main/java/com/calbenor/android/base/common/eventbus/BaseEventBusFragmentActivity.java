/*
 * Registers the activity with the default EventBus right after the base onCreate and unregisters
 * it after the base onDestroy, so subclasses can declare subscriber methods that are live for the
 * activity's lifetime.
 */
package com.calbenor.android.base.common.eventbus;

import android.os.Bundle;

import com.calbenor.android.base.common.BaseFragmentActivity;

import org.greenrobot.eventbus.EventBus;

public class BaseEventBusFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy; each runs after its matching super call.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
