package com.calbenor.android.base.basefragment.page;

import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.entity.music.MusicTopic;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.network.base.common.MGHttpException;
import com.calbenor.base.util.FP;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads a music topic through MGHttpManager with the built params and turns its entities into
 * Models tagged with the MUSIC_VIDEO template. A missing response or missing data is reported to
 * the receiver as a no-data failure. Otherwise the response is kept for paging and the models are
 * passed on.
 */
public class MusicPageLoader extends PageLoader {
    @Override
    protected void doRequest(DataObserver.PageRequest request, String url, Map<String, String> params) {
        MGHttpManager.getInstance().fetchMusicTopic(params, new MGHttpCallback() {
            @Override
            public void handleResponse(Object data) {
                // The callback is raw, so the data is cast to the topic response type unchecked.
                handleTopicResponse((BaseDataApiModel<MusicTopic>) data);
            }

            public void handleTopicResponse(BaseDataApiModel<MusicTopic> response) {
                deliverTopic(response, request);
            }

            @Override
            public void onResponseFail(Throwable throwable) {
                if (receiver != null) {
                    receiver.onFailed(request, throwable);
                }
            }
        });
    }

    private void deliverTopic(BaseDataApiModel<MusicTopic> response, DataObserver.PageRequest request) {
        if (response == null || response.getData() == null) {
            if (receiver != null) {
                receiver.onFailed(request, new MGHttpException("no data"));
            }
            return;
        }
        // Stored before delivery, so hasMore and the next page's header params already reflect
        // this topic when the receiver runs.
        this.response = response;
        if (receiver != null) {
            // Conversion happens only when a receiver is set.
            List<Model> result = toModels(response.getData(), request);
            receiver.onSuccess(request, response, result);
        }
    }

    private List<Model> toModels(MusicTopic topic, DataObserver.PageRequest request) {
        // A topic without entities gives an empty list, which still counts as success.
        if (FP.empty(topic.entities)) {
            return new ArrayList<>();
        }

        final List<Model> models = new ArrayList<>(topic.entities.size());
        for (Entity entity : topic.entities) {
            Model model = new Model(entity);
            model.setTemplateType("MUSIC_VIDEO");
            model.setTimestamp(request.timestamp);
            models.add(model);
        }
        return models;
    }
}
