/*
 * Success or failure notice, with no payload on either path.
 */
package com.ali.android.record.bridge.callback;

public interface UpdateFavoritesCallback {
    void onSuccess();
    void onFailed();
}
