/*
 * Shared base for the two user video grid pages. It attaches a list observer when the page
 * initialises and detaches it when the view is destroyed. While attached, the observer posts a
 * UserInfoSyncEvent when a refresh starts.
 */
package com.calbenor.android.ui.ugc.userinfo.uservideos;

import com.calbenor.android.base.basefragment.fragment.BaseListFragment;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.entity.event.UserInfoSyncEvent;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.widgets.ScrollableHelper;

import org.greenrobot.eventbus.EventBus;

public abstract class UserVideoBaseFragment extends BaseListFragment implements ScrollableHelper.ScrollableContainer {

    protected static final String UID_KEY = "uid";
    protected static final String REF_KEY = "ref";

    private DataObserver myDataObserver = new DataObserver() {
        @Override
        protected void onRefreshingChanged(boolean refreshing) {
            super.onRefreshingChanged(refreshing);

            // Fires only when refreshing turns true, the host is MainActivity and the page is
            // shown, so hidden pages or other hosts never trigger a sync.
            if (refreshing && getActivity() instanceof MainActivity && isPageShow()) {
                EventBus.getDefault().post(new UserInfoSyncEvent());
            }
        }

        @Override
        protected void onLoadFinished(DataObserver.PageRequest request) {
            super.onLoadFinished(request);
        }
    };

    @Override
    protected void onPageInit() {
        super.onPageInit();
        listData.addObserver(myDataObserver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listData != null) {
            listData.removeObserver(myDataObserver);
        }
    }
}
