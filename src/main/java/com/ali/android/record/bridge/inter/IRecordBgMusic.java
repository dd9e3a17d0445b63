/*
 * Background music service for recording. Music lists are paged by page and pageSize and answered
 * through the module's own callbacks. Favorite changes and queries use MGHttpCallback instead.
 */
package com.ali.android.record.bridge.inter;

import com.ali.android.record.bean.BGMHotWordListResponse;
import com.ali.android.record.bean.BgMusicTag;
import com.ali.android.record.bean.FavoriteBGMListResponse;
import com.ali.android.record.bridge.callback.OnlineMusicCallback;
import com.ali.android.record.bridge.callback.SearchMusicCallback;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;

import java.util.List;

public interface IRecordBgMusic {

    void getCategoryMusicList(int categoryId, int page, int pageSize, OnlineMusicCallback callback);

    void getMusicSearchResult(String text, int page, int pageSize, SearchMusicCallback callback);

    void getPopularMusicList(int page, int pageSize, OnlineMusicCallback callback);

    void addToFavorites(int musicId, MGHttpCallback<BaseApiModel> callback);

    void removeFromFavorites(int musicId, MGHttpCallback<BaseApiModel> callback);

    void queryBGMFavorites(int page, int pageSize, MGHttpCallback<FavoriteBGMListResponse> callback);

    /**
     * Hot words and tags each come as an asynchronous query with a listener, a direct list getter
     * and a clear method.
     */
    void queryMusicHotWordList(GetBGMHotWordListListener listener);

    List<BGMHotWordListResponse.BGMHotWordInfo> getBGMHotWordList();

    void clearBGMHotWordList();

    void queryBgMusicTagList(GetBGMTagListListener listener);

    List<BgMusicTag> getBgMusicTagList();

    void clearBgMusicTagList();

    /**
     * The listeners return the list on success; failure passes no error detail.
     */
    public interface GetBGMHotWordListListener {
        void onSuccess(List<BGMHotWordListResponse.BGMHotWordInfo> hotWordList);

        void onFailure();
    }


    public interface GetBGMTagListListener {
        void onSuccess(List<BgMusicTag> list);

        void onFailure();
    }

}
