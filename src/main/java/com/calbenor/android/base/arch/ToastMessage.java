/*
 * The same one-shot event as the snackbar variant, but for toast messages given as string resource
 * ids.
 */
package com.calbenor.android.base.arch;

import android.support.annotation.StringRes;

public class ToastMessage extends SingleLiveEvent<Integer> {

    public interface ToastObserver {

        /**
         * Called when there is a new message to be shown.
         *
         * @param toastMessageResourceId The new message, non-null.
         */
        void onToast(@StringRes int toastMessageResourceId);
    }
}
