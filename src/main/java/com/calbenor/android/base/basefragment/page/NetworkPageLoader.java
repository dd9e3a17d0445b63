package com.calbenor.android.base.basefragment.page;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calbenor.android.analytics.FeedLoadLog;
import com.calbenor.android.analytics.UserPathLog;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.util.ThrowableMessages;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.apimodel.base.BaseListDataApiModel;
import com.calbenor.base.network.base.HttpRequester;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.network.base.common.MGHttpException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a page request from the source it names. Preset asset, preset file and history go to hooks
 * that are empty here; anything else, including a null source, goes to the network, with retries
 * on socket timeout. Every answer funnels into handleListResponse, which turns entities into
 * Models, keeps the response for paging and delivers success or a no-data failure to the receiver
 * on the main thread. processEntity lets subclasses adjust each entity before it is wrapped.
 */
public class NetworkPageLoader extends PageLoader {

    @Override
    protected void doRequest(DataObserver.PageRequest request, String url, Map<String, String> params) {
        DataObserver.DataSource source = request.source;
        if (source == DataObserver.DataSource.PRESET_ASSET) {
            requestFromPreset(request, url, params);
        } else if (source == DataObserver.DataSource.PRESET_FILE) {
            requestFromPresetFile(request, url, params);
        } else if (source == DataObserver.DataSource.HISTORY) {
            requestFromHistory(request, url, params);
        } else {
            requestFromNetwork(request, url, params);
        }
    }

    protected void requestFromNetwork(DataObserver.PageRequest request, String url, Map<String, String> params) {
        // Only the first attempt is logged as a request, so retries do not count as new requests.
        if (retryCount == 0) {
            UserPathLog.reportDataRequest(url);
        }
        // The start time is taken once, so the reported load time covers all retries.
        long currentTime = SystemClock.elapsedRealtime();
        HttpRequester.getInstance().request(2, url, params, new MGHttpCallback<BaseListDataApiModel<Entity>>() {
            @Override
            public void handleResponse(BaseListDataApiModel<Entity> data) {
                onListResponse(data);
            }

            public void onListResponse(BaseListDataApiModel<Entity> response) {
                long deltaTime = SystemClock.elapsedRealtime() - currentTime;
                FeedLoadLog.reportFeedDataLoad(url, deltaTime, 0, null, retryCount > 0);
                UserPathLog.reportDataResponse(url, (response != null ? response.status : -2), "");
                // retryCount belongs to the loader, is shared by all its requests and is reset to
                // 0 after each final answer.
                retryCount = 0;
                handleListResponse(response, request);
            }

            @Override
            public void onResponseFail(Throwable throwable) {
                // Only socket timeouts retry, reusing this callback with a short timeout. With
                // maxRetries 2, the first two timeouts retry and the third is reported as a
                // failure with the retried flag set.
                if (throwable instanceof SocketTimeoutException && maxRetries > 0 && retryCount < maxRetries) {
                    HttpRequester.getInstance().requestShortTimeout(2, url, params, this);
                    retryCount++;
                } else {
                    long deltaTime = SystemClock.elapsedRealtime() - currentTime;
                    FeedLoadLog.reportFeedDataLoad(url, deltaTime, -1, throwable, retryCount > 0);
                    UserPathLog.reportDataResponse(url, -1, ThrowableMessages.getMessage(throwable));
                    retryCount = 0;
                    handleListResponse(null, request);
                }
            }
        });
    }

    protected void storeResponse(BaseApiModel response, DataObserver.PageRequest request) {
        // The last successful response feeds hasMore and the next page's header params.
        this.response = response;
    }

    /**
     * Overrides must end in handleListResponse, so the receiver is called and the controller's
     * loading flag clears.
     */
    protected void requestFromHistory(DataObserver.PageRequest request, String url, Map<String, String> params) {
        //override it
    }

    protected void requestFromPreset(DataObserver.PageRequest request, String url, Map<String, String> params) {
        //override it
    }

    protected void requestFromPresetFile(DataObserver.PageRequest request, String url, Map<String, String> params) {
        //override it
    }

    protected void handleListResponse(BaseListDataApiModel<Entity> response, DataObserver.PageRequest request) {
        // A missing or unsuccessful response is reported as a no-data failure, not as an empty
        // page.
        if (response == null || !response.isSuccessful()) {
            handleEmptyResult(request);
            return;
        }

        List<Model> result = convertEntities(response, request);
        // Stored before dispatch, so hasMore already reflects this response when the receiver
        // runs.
        storeResponse(response, request);
        dispatchSuccess(response, request, result);
    }

    protected void dispatchSuccess(BaseListDataApiModel<Entity> response, DataObserver.PageRequest request, List<Model> result) {
        if (receiver == null) {
            return;
        }
        // Worker-thread results, such as history or preset reads, are posted to the main thread so
        // receivers run there; a null receiver drops the result.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppHolder.post(() -> deliverSuccess(request, response, result));
        } else {
            receiver.onSuccess(request, response, result);
        }
    }

    private void deliverSuccess(DataObserver.PageRequest request, BaseListDataApiModel<Entity> response, List<Model> result) {
        receiver.onSuccess(request, response, result);
    }

    protected void handleEmptyResult(DataObserver.PageRequest request) {
        if (receiver == null) {
            return;
        }
        // Same thread handoff as dispatchSuccess, delivering a no-data failure.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppHolder.post(() -> deliverEmptyResult(request));
        } else {
            receiver.onFailed(request, new MGHttpException("no data"));
        }
    }

    private void deliverEmptyResult(DataObserver.PageRequest request) {
        receiver.onFailed(request, new MGHttpException("no data"));
    }

    protected List<Model> convertEntities(BaseListDataApiModel<Entity> response, DataObserver.PageRequest request) {
        if (response == null || response.getData() == null) {
            return new ArrayList<>();
        }
        List<Entity> entities = response.getData();
        List<Model> result = new ArrayList<>(entities.size());
        for (Entity entity : entities) {
            // Null entities and entities with an empty templateType are skipped; for example, five
            // entities with one null and one blank template give three models.
            if (!isValidEntity(entity)) {
                continue;
            }
            processEntity(response, entity, request);
            Model model = new Model(entity);
            model.setTimestamp(request.timestamp);
            result.add(model);
        }
        return result;
    }

    private static boolean isValidEntity(Entity entity) {
        return entity != null && !TextUtils.isEmpty(entity.templateType);
    }

    protected void processEntity(BaseListDataApiModel<Entity> response, Entity entity, DataObserver.PageRequest request) {
        if (request.source != null) {
            // Records the source enum name, such as NETWORK, on the entity; a null source leaves
            // it unchanged.
            entity.dataSource = request.source.name();
        }
    }
}
