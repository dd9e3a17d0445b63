/*
 * One-shot event carrying a string resource id for a snackbar; the nested interface is what a
 * screen implements to show it.
 */
package com.calbenor.android.base.arch;

import android.support.annotation.StringRes;

public class SnackbarMessage extends SingleLiveEvent<Integer> {

    public interface SnackbarObserver {

        /**
         * Called when there is a new message to be shown.
         *
         * @param snackbarMessageResourceId The new message, non-null.
         */
        void onNewMessage(@StringRes int snackbarMessageResourceId);
    }
}
