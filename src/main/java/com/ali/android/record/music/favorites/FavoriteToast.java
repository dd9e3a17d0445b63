/*
 * Turns a favorite result code into a short toast, posting it through AppHolder instead of showing
 * it directly. Codes 1 and 3 each have their own message, while 2 and 4 share one string.
 */
package com.ali.android.record.music.favorites;

import android.content.Context;
import android.widget.Toast;

import com.ali.android.R;
import com.calbenor.base.app.AppHolder;

public class FavoriteToast {
    public static void showResultToast(final Context context, int code) {
        // Any other code, such as the initial 0, shows nothing.
        switch (code) {
            case 1:
                postToast(context, R.string.music_add_favorite_success);
                break;
            case 2:
                postToast(context, R.string.common_set_fail_tips);
                break;
            case 3:
                postToast(context, R.string.music_remove_favorite_success);
                break;
            case 4:
                postToast(context, R.string.common_set_fail_tips);
                break;
        }
    }

    private static void postToast(final Context context, final int toastRes) {
        // The lambda holds the context until the posted work runs.
        AppHolder.post(() -> showToast(context, toastRes));
    }

    private static void showToast(Context context, int toastRes) {
        Toast.makeText(context, toastRes, Toast.LENGTH_SHORT).show();
    }
}
