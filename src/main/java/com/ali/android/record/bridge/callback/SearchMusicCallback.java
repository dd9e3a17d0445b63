/*
 * Receives music search results from IRecordBgMusic; a failure passes no error.
 */
package com.ali.android.record.bridge.callback;

import com.ali.android.record.bean.SearchMusicResponse;

public interface SearchMusicCallback {
    void onSuccess(SearchMusicResponse response);
    void onFailure();
}
