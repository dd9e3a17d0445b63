/*
 * Paged video list for one hashtag. Each page from refresh or load-more has its models stamped
 * with this list's hashtag type and id in their CustomInfo. The constructor registers the list on
 * the default EventBus and release unregisters it, so release must be called to drop that
 * registration. While registered, delete sync events remove the named video from items.
 */
package com.calbenor.android.ui.ugc.topic.videolist;

import android.text.TextUtils;

import com.calbenor.android.base.basefragment.model.CustomInfo;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.android.base.basefragment.page.VideoListUtil;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopicVideoList extends PagedListPage {
    int hashTagType;
    String hashTagId;

    public TopicVideoList(int hashTagType, String hashTagId) {
        super();
        EventBus.getDefault().register(this);
        this.hashTagType = hashTagType;
        this.hashTagId = hashTagId;
    }

    @Override
    protected void onRefreshSuccess(DataObserver.PageRequest req,
                                    BaseApiModel res,
                                    List<Model> more) {
        // Tagging runs after the base class has handled the page and changes the model objects in
        // place.
        super.onRefreshSuccess(req, res, more);
        tagModels(more);
    }

    @Override
    protected void onLoadMoreSuccess(DataObserver.PageRequest req,
                                     BaseApiModel res,
                                     List<Model> more) {
        super.onLoadMoreSuccess(req, res, more);
        tagModels(more);
    }

    private void tagModels(List<Model> more) {
        // Models without CustomInfo get a new one; existing values are overwritten.
        for (Model model : more) {
            CustomInfo info = model.getCustomInfo();
            if (info == null) {
                //自定义信息
                info = new CustomInfo();
                model.setCustomInfo(info);
            }
            info.hashTagType = hashTagType;
            info.hashTagId = hashTagId;
        }
    }

    /**
     * Swaps the contents of items; these models are not stamped with the hashtag fields.
     */
    public void replaceItems(List<Model> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoDeleteEvent(VideoDataSyncEvent event) {
        // Only DELETE events with a non-empty video id act, and an index of -1 from indexOfVideo
        // is taken as absent.
        if ((event.type == VideoDataSyncEvent.SyncType.DELETE) && !TextUtils.isEmpty(event.videoId)) {
            int index = VideoListUtil.indexOfVideo(items, event.videoId);
            if (index != -1) {
                removeItem(index);
            }
        }

    }

    @Override
    public void release() {
        super.release();
        EventBus.getDefault().unregister(this);
    }
}
