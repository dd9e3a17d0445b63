/*
 * Wraps the background-music network calls behind one shared instance and keeps three caches: the
 * category tags, a map from category id to name built from those tags, and the hot search words.
 * Creating the instance starts a tag request, and each later successful tag request refreshes both
 * the tag list and the name map. The popular, category and search results are passed through that
 * name map before they reach the caller, which sets each item's source type label and marks it as
 * online. The favorite calls simply forward to the HTTP manager. Every listener may be null, and
 * in that case the result is dropped quietly.
 */
package com.calbenor.android.record.impl;

import com.ali.android.record.bean.BGMHotWordListResponse;
import com.ali.android.record.bean.BgMusicTag;
import com.ali.android.record.bean.FavoriteBGMListResponse;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bean.OnlineMusicResponse;
import com.ali.android.record.bean.OnlineMusicTagResponse;
import com.ali.android.record.bean.SearchMusicResponse;
import com.ali.android.record.bridge.callback.OnlineMusicCallback;
import com.ali.android.record.bridge.callback.SearchMusicCallback;
import com.ali.android.record.bridge.inter.IRecordBgMusic;
import com.calbenor.android.manager.InteractionManager;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecordBgMusicImpl implements IRecordBgMusic {
    /**
     * Created when the class loads, so the tag request in the constructor starts on first use of
     * the class.
     */
    private static final RecordBgMusicImpl INSTANCE = new RecordBgMusicImpl();

    /**
     * Returned as the same object by getBgMusicTagList, so callers see later refreshes and clears
     * in place.
     */
    private List<BgMusicTag> bgMusicTags;
    private List<BGMHotWordListResponse.BGMHotWordInfo> hotWords;
    /**
     * Maps a categoryId to its tag name; the music result handlers read it to fill srcType.
     */
    private HashMap<Integer, String> categoryNames;

    private RecordBgMusicImpl() {
        bgMusicTags = new ArrayList<>();
        hotWords = new ArrayList<>();
        categoryNames = new HashMap<>();
        // Starts the tag fetch with no listener just to fill the caches; until it succeeds,
        // categoryNames is empty and music items get a null srcType.
        queryBgMusicTagList(null);
    }

    public static RecordBgMusicImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void queryBGMFavorites(int page, int pageSize,
                                  MGHttpCallback<FavoriteBGMListResponse> callback) {
        MGHttpManager.getInstance().fetchFavoriteMusicList(page, pageSize, callback);
    }

    @Override
    public void addToFavorites(int musicId, MGHttpCallback<BaseApiModel> callback) {
        // Reports interaction code 6 before the request is sent, whether or not the request later
        // succeeds.
        InteractionManager.getInstance().onInteraction(6);
        MGHttpManager.getInstance().addFavoriteBgm(musicId, callback);
    }

    @Override
    public void removeFromFavorites(int musicId, MGHttpCallback<BaseApiModel> callback) {
        MGHttpManager.getInstance().removeFavoriteBgm(musicId, callback);
    }

    /**
     * 在线背景音乐
     */
    @Override
    public void queryBgMusicTagList(final GetBGMTagListListener callback) {
        // Both the transport failure and an unusable response end in onFailure; only a non-empty
        // category list changes the caches.
        MGHttpManager.getInstance().fetchBgMusicTags(new MGHttpCallback<OnlineMusicTagResponse>() {
            @Override
            public void handleResponse(OnlineMusicTagResponse response) {
                handleTagResponse(response);
            }

            @Override
            public void onResponseFail(Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            void handleTagResponse(OnlineMusicTagResponse response) {
                // A null response, null data, or a null or empty list counts as failure and leaves
                // the previously cached tags and names unchanged, so an empty reply never wipes a
                // loaded set.
                if (response == null || response.data == null
                        || response.data.categoryList == null || response.data.categoryList.isEmpty()) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                } else {
                    bgMusicTags.clear();
                    bgMusicTags.addAll(response.data.categoryList);

                    // Rebuilt from scratch so that names of dropped categories disappear; if two
                    // tags share a categoryId, the later tag's name wins.
                    categoryNames.clear();
                    for (BgMusicTag tag : bgMusicTags) {
                        categoryNames.put(tag.categoryId, tag.name);
                    }

                    if (callback != null) {
                        // Hands over the cached list itself, not a copy.
                        callback.onSuccess(bgMusicTags);
                    }
                }
            }
        });
    }

    @Override
    public List<BgMusicTag> getBgMusicTagList() {
        return bgMusicTags;
    }

    @Override
    public void clearBgMusicTagList() {
        // Clears only the tags; categoryNames keeps its entries, so music results fetched
        // afterwards are still labelled.
        if (bgMusicTags != null) {
            bgMusicTags.clear();
        }
    }

    @Override
    public void getPopularMusicList(int page,
                                    int pageSize, final OnlineMusicCallback callback) {
        MGHttpManager.getInstance().fetchBgMusicList(page, pageSize, new MGHttpCallback<OnlineMusicResponse>() {

            @Override
            public void handleResponse(OnlineMusicResponse response) {
                handleMusicResponse(response);
            }

            @Override
            public void onResponseFail(Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            void handleMusicResponse(OnlineMusicResponse response) {
                // Only null response or null data fails; a non-null empty list reaches onSuccess
                // with nothing labelled.
                if (response == null || response.data == null) {
                    if (callback != null) {
                        callback.onFailure();
                    }

                    return;
                }

                for (MusicInfo music : response.data) {
                    // Example: a loaded tag with categoryId 5 and name "Pop" gives every item with
                    // tabId 5 srcType "Pop"; a tabId without a loaded tag gives null.
                    music.srcType = categoryNames.get(music.tabId);
                    music.srcPosition = "online";
                }

                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    @Override
    public void getCategoryMusicList(int categoryId, int page,
                                     int pageSize, final OnlineMusicCallback callback) {
        MGHttpManager.getInstance().fetchBgMusicByTag(page, pageSize, categoryId, new MGHttpCallback<OnlineMusicResponse>() {
            @Override
            public void handleResponse(OnlineMusicResponse response) {
                handleMusicResponse(response);
            }

            @Override
            public void onResponseFail(Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            void handleMusicResponse(OnlineMusicResponse response) {
                if (response == null || response.data == null) {
                    if (callback != null) {
                        callback.onFailure();
                    }

                    return;
                }

                for (MusicInfo music : response.data) {
                    // The label comes from each item's own tabId, not from the categoryId that was
                    // requested.
                    music.srcType = categoryNames.get(music.tabId);
                    music.srcPosition = "online";
                }

                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    @Override
    public void getMusicSearchResult(String keywords, int page, int pageSize, final SearchMusicCallback callback) {
        MGHttpManager.getInstance().searchBgMusic(page, pageSize, keywords, new MGHttpCallback<SearchMusicResponse>() {
            @Override
            public void handleResponse(SearchMusicResponse response) {
                handleSearchResponse(response);
            }

            @Override
            public void onResponseFail(Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            void handleSearchResponse(SearchMusicResponse response) {
                if (response == null || response.data == null) {
                    if (callback != null) {
                        callback.onFailure();
                    }

                    return;
                }

                // The search and recommend lists are each labelled only when present and
                // non-empty; success is reported even if both are missing.
                if (response.data.search != null && response.data.search.size() > 0) {
                    for (MusicInfo music : response.data.search) {
                        music.srcType = categoryNames.get(music.tabId);
                        music.srcPosition = "online";
                    }
                }

                if (response.data.recommend != null && response.data.recommend.size() > 0) {
                    for (MusicInfo music : response.data.recommend) {
                        music.srcType = categoryNames.get(music.tabId);
                        music.srcPosition = "online";
                    }
                }

                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    @Override
    public void queryMusicHotWordList(final GetBGMHotWordListListener callback) {
        MGHttpManager.getInstance().fetchBgmHotWords(new MGHttpCallback<BGMHotWordListResponse>() {
            @Override
            public void handleResponse(BGMHotWordListResponse response) {
                handleHotWordResponse(response);
            }

            @Override
            public void onResponseFail(Throwable t) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            void handleHotWordResponse(BGMHotWordListResponse response) {
                // Only null checks apply here, so an empty keyword list is accepted: it clears the
                // cache and reports success with an empty list.
                if (response == null || response.data == null
                        || response.data.hotSearchKeywords == null) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                } else {
                    hotWords.clear();
                    hotWords.addAll(response.data.hotSearchKeywords);

                    if (callback != null) {
                        // Passes the response's own list; the cache holds the same elements in a
                        // separate list.
                        callback.onSuccess(response.data.hotSearchKeywords);
                    }
                }
            }
        });
    }

    @Override
    public List<BGMHotWordListResponse.BGMHotWordInfo> getBGMHotWordList() {
        // Live cached list, changed in place by later fetches and clears.
        return hotWords;
    }

    @Override
    public void clearBGMHotWordList() {
        if (hotWords != null) {
            hotWords.clear();
        }
    }
}
