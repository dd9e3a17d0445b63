package com.calbenor.android.base.basefragment.page;

import android.text.TextUtils;

import com.calbenor.android.base.basefragment.model.CustomInfo;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.entity.music.MusicTopic;
import com.calbenor.android.helper.MusicInfoHelper;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Paged list for one music topic, loaded through MusicPageLoader. On every refresh or load-more
 * success it stamps its musicId into each model's CustomInfo and takes the topic from the response
 * before the superclass handles the page. It registers with the default EventBus on creation so it
 * can drop deleted videos, so release must be called to unregister it.
 */
public class MusicPageController extends PagedListPage {
    MusicTopic topic;
    String musicId;

    public MusicTopic getTopic() {
        return topic;
    }

    public MusicPageController(String musicId) {
        EventBus.getDefault().register(this);
        this.musicId = musicId;
    }

    @Override
    protected void onRefreshSuccess(DataObserver.PageRequest pageRequest, BaseApiModel response, List<Model> result) {
        tagMusicId(result);
        captureTopic(response);
        super.onRefreshSuccess(pageRequest, response, result);
    }

    @Override
    public PageLoader createLoader() {
        return new MusicPageLoader();
    }

    @Override
    protected void onLoadMoreSuccess(DataObserver.PageRequest pageRequest, BaseApiModel response, List<Model> result) {
        tagMusicId(result);
        captureTopic(response);
        super.onLoadMoreSuccess(pageRequest, response, result);
    }

    private void captureTopic(BaseApiModel response) {
        if (response != null) {
            // The cast holds because MusicPageLoader delivers a BaseDataApiModel<MusicTopic> and
            // reports success only when data is non-null, so topic is set here.
            BaseDataApiModel<MusicTopic> apiModel = (BaseDataApiModel<MusicTopic>) response;
            if (apiModel != null) {
                topic = apiModel.getData();
                MusicInfoHelper.normalizeMusicInfo(topic.musicDetail);
            }
        }
    }

    /**
     * 填充musicId到CustomInfo中
     */
    private void tagMusicId(List<Model> models) {
        if (models == null || models.isEmpty()) {
            return;
        }
        for (Model model : models) {
            CustomInfo customInfo = model.getCustomInfo();
            // Models without CustomInfo get a new one, so every model ends up carrying musicId.
            if (customInfo == null) {
                customInfo = new CustomInfo();
                model.setCustomInfo(customInfo);
            }
            customInfo.musicId = musicId;
        }
    }


    public void replaceItems(List<Model> models) {
        // Swaps the contents without notifying observers; callers must refresh views themselves.
        items.clear();
        items.addAll(models);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoDeleteEvent(VideoDataSyncEvent event) {
        // Ignores non-delete events and events without a video id. A video not in the list (-1) is
        // left alone; otherwise removeItem notifies observers.
        if (event.type != VideoDataSyncEvent.SyncType.DELETE || TextUtils.isEmpty(event.videoId)) {
            return;
        }
        int position = VideoListUtil.indexOfVideo(items, event.videoId);
        if (position != -1) {
            removeItem(position);
        }
    }

    @Override
    public void release() {
        super.release();
        EventBus.getDefault().unregister(this);
    }
}
