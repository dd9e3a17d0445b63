/*
 * Keeps the user's favorite background music as a paged list and adds or removes favorites through
 * the record bridge. Every loaded item is prepared and flagged as favorite before it enters the
 * list. addFavorite and removeFavorite post a FavoriteResult on one LiveData, with codes 1 and 2
 * for adding and 3 and 4 for removing. On success they also patch the list held in pages and
 * republish it, so observers see the change without a reload. removeFavoriteLocally applies the
 * same list change without a server call.
 */
package com.ali.android.record.music.favorites;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.ali.android.record.bean.FavoriteBGMListResponse;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.music.MusicInfoHelper;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.viewmodel.PageViewModel;

import java.util.List;
import java.util.Map;

public class BGMFavoritesViewModel extends PageViewModel<MusicInfo> {
    /**
     * Starts as code 0 with no music; clearResult sets it to null, so observers must accept a null
     * value.
     */
    private final MutableLiveData<FavoriteResult> resultLiveData = new MutableLiveData<>();

    public BGMFavoritesViewModel(Application application) {
        super(application);
        resultLiveData.setValue(new FavoriteResult(0, null));
    }

    public LiveData<FavoriteResult> canLoad() {
        return resultLiveData;
    }

    public void clearResult() {
        resultLiveData.setValue((FavoriteResult) null);
    }


    /**
     * Prepares every item and marks it favorite, since the list comes from the favorites query.
     */
    private List<MusicInfo> markFavorites(List<MusicInfo> list) {
        if (CollectionUtils.isEmpty(list)) {
            return list;
        }
        for (MusicInfo item : list) {
            MusicInfoHelper.prepare(item);
            item.setFavorite(true);
        }

        return list;
    }

    @Override
    protected void requestFirstPage(Map<String, String> params) {
        RecordBridge.getInstance().getBgMusic().queryBGMFavorites(pageNumber, pageSize, new MGHttpCallback() {
            @Override
            public void handleResponse(Object o) {
                handleFavorites((FavoriteBGMListResponse) o);
            }

            public void handleFavorites(FavoriteBGMListResponse response) {
                if (response != null && response.data != null) {
                    // The next page value is computed locally as pageNumber + 1 rather than taken
                    // from the response, while has-more comes from the response header.
                    replaceItems(markFavorites(response.data), response.header.isHasMore(), pageNumber + 1);
                } else {
                    onFailure2();
                }
            }

            @Override
            public void onResponseFail(Throwable e) {
                onFailure2();
            }
        });
    }

    @Override
    protected void requestNextPage(Map<String, String> params) {
        RecordBridge.getInstance().getBgMusic().queryBGMFavorites(pageNumber, pageSize, new MGHttpCallback() {
            @Override
            public void handleResponse(Object o) {
                handleFavorites((FavoriteBGMListResponse) o);
            }

            public void handleFavorites(FavoriteBGMListResponse response) {
                if (response != null && response.data != null) {
                    appendItems(markFavorites(response.data), response.header.isHasMore(), pageNumber + 1);
                } else {
                    notifyFailure();
                }
            }

            @Override
            public void onResponseFail(Throwable e) {
                notifyFailure();
            }
        });
    }

    /**
     * Carries a result code and the music it concerns; FavoriteToast maps codes 1 to 4 to
     * messages.
     */
    public static class FavoriteResult {
        public int code;
        public MusicInfo music;

        public FavoriteResult(int code, MusicInfo music) {
            this.code = code;
            this.music = music;
        }
    }

    public void addFavorite(final MusicInfo music) {
        RecordBridge.getInstance().getBgMusic().addToFavorites(music.id, new MGHttpCallback() {
            @Override
            public void handleResponse(Object o) {
                handleModel((BaseApiModel) o);
            }

            public void handleModel(BaseApiModel data) {
                FavoriteResult result;
                // A null model or any nonzero status counts as failure and leaves the music
                // unchanged.
                if (data == null || data.getStatus() != 0) {
                    result = new FavoriteResult(2, music);
                } else {
                    music.setFavorite(true);
                    // The flag is set before addToCache so that an entry newly inserted at the
                    // front already shows as favorite.
                    addToCache(music);
                    result = new FavoriteResult(1, music);
                }

                resultLiveData.setValue(result);
            }

            @Override
            public void onResponseFail(Throwable e) {
                resultLiveData.setValue(new FavoriteResult(2, music));
            }
        });
    }

    /**
     * Looks for an entry with the same id. If one exists, only its favorite flag is copied and the
     * list is republished; otherwise the music is inserted at index 0. Either way the same list
     * object is set again, e.g. adding id 7 to [3, 5] gives [7, 3, 5].
     */
    private void addToCache(MusicInfo music) {
        if (pages == null || music == null) {
            return;
        }

        List<MusicInfo> list = pages.getValue();
        if (list == null) {
            return;
        }

        for (MusicInfo item : list) {
            if (item != null && item.id == music.id) {
                item.setFavorite(music.isFavorite());
                pages.setValue(list);
                return;
            }
        }

        list.add(0, music);
        pages.setValue(list);
    }

    public void removeFavorite(final MusicInfo music) {
        RecordBridge.getInstance().getBgMusic().removeFromFavorites(music.id, new MGHttpCallback() {
            @Override
            public void handleResponse(Object o) {
                handleModel((BaseApiModel) o);
            }

            public void handleModel(BaseApiModel model) {
                FavoriteResult result;
                if (model == null || model.getStatus() != 0) {
                    result = new FavoriteResult(4, music);
                } else {
                    music.setFavorite(false);
                    removeFromCache(music);
                    result = new FavoriteResult(3, music);
                }

                resultLiveData.setValue(result);
            }

            @Override
            public void onResponseFail(Throwable e) {
                resultLiveData.setValue(new FavoriteResult(4, music));
            }
        });
    }

    /**
     * Removes only the first entry whose id matches and then stops, so the for-each never
     * continues over the changed list. The list is republished only when something was removed.
     */
    private void removeFromCache(MusicInfo music) {
        boolean removed = false;
        if (pages == null) {
            return;
        }

        List<MusicInfo> list = pages.getValue();
        if (list == null) {
            return;
        }

        for (MusicInfo item : list) {
            if (item != null && item.id == music.id) {
                removed = list.remove(item);
                break;
            }
        }

        if (removed) {
            pages.setValue(pages.getValue());
        }
    }

    /**
     * Clears the flag and drops the entry from the list without contacting the server.
     */
    public void removeFavoriteLocally(MusicInfo music) {
        if (music != null) {
            music.setFavorite(false);
            removeFromCache(music);
        }
    }
}
