/*
 * Wraps a search result as a type tag plus a payload, so one list can hold users, hashtags and
 * banners. Each static helper turns a raw list into tagged items, and readers cast data by
 * checking type first.
 */
package com.calbenor.android.ui.ugc.search;

import android.support.annotation.NonNull;

import com.ali.android.record.bean.activity.BannerPos;
import com.calbenor.android.entity.follow.UGCFollow;
import com.calbenor.android.entity.hashtag.HashTagItem;
import com.calbenor.base.util.FP;

import java.util.ArrayList;
import java.util.List;

/*
    search infomation item wrapper
 */
public class SearchItem<T> {
    /**
     * The three tags are negative, which keeps them apart from zero and positive values a list may
     * use for other rows.
     */
    public static final int TYPE_USER = -1;
    public static final int TYPE_HASH_TAG = -2;
    public static final int TYPE_BANNER = -3;

    public int type;
    public T data;

    public SearchItem(int type, T data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Returns a new list, empty for a null or empty input, so callers never get null.
     */
    public static List<SearchItem> wrapFollowList(List<UGCFollow> list) {
        if (FP.isEmpty(list)) return new ArrayList<>();
        List<SearchItem> result = new ArrayList<>();
        for (UGCFollow item : list) {
            result.add(new SearchItem<>(SearchItem.TYPE_USER, item));
        }
        return result;
    }

    public static List<SearchItem> wrapHashTagList(List<HashTagItem> list) {
        if (FP.isEmpty(list)) return new ArrayList<>();
        List<SearchItem> result = new ArrayList<>();
        for (HashTagItem item : list) {
            result.add(new SearchItem<>(SearchItem.TYPE_HASH_TAG, item));
        }
        return result;
    }

    /**
     * Wraps the whole banner slot as a single item rather than one item per banner.
     */
    public static SearchItem wrapBanner(@NonNull BannerPos banner) {
        return new SearchItem<>(SearchItem.TYPE_BANNER, banner);
    }
}
