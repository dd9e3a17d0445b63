/*
 * Registers the fragment with the default EventBus once its host activity is created and
 * unregisters it when its view is destroyed, so subclass subscriber methods receive posts only
 * during that window.
 */
package com.calbenor.android.base.common.eventbus;

import android.os.Bundle;

import com.calbenor.base.fragment.BaseFragment;

import org.greenrobot.eventbus.EventBus;

public class BaseEventBusFragment extends BaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with EventBus.getDefault().unregister(this) in onDestroyView; keep both calls on this same
        // instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
