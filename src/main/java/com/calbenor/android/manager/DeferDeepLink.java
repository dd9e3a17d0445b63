/*
 * Singleton that asks the Facebook SDK for a deferred app link and passes its target URI, or null
 * when there is none, to every callback registered in the inherited items collection, each on the
 * main thread.
 */
package com.calbenor.android.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.facebook.applinks.AppLinkData;
import com.calbenor.android.collection.SafeCollection;
import com.calbenor.base.app.AppHolder;

public class DeferDeepLink extends SafeCollection<DeferDeepLink.Callback> {

    public static DeferDeepLink getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void fetchDeferredLink(Context context) {
        // Passes the application context, so the pending request holds no activity.
        AppLinkData.fetchDeferredAppLinkData(context.getApplicationContext(), this::onAppLinkData);
    }

    private void onAppLinkData(final AppLinkData appLinkData) {
        if (appLinkData != null) {
            Uri targetUri = appLinkData.getTargetUri();
            dispatchDeferredUri(targetUri);
        } else {
            // Null is still dispatched so callbacks learn that no deferred link exists.
            dispatchDeferredUri((Uri) null);
        }
    }

    private void dispatchDeferredUri(Uri uri) {
        synchronized (items) {
            if (items != null && !items.isEmpty()) {
                for (Callback callback : items) {
                    notifyCallback(callback, uri);
                }
            }
        }
    }

    private void notifyCallback(Callback callback, Uri uri) {
        if (callback == null) {
            return;
        }
        Runnable job = () -> invokeCallback(callback, uri);
        // Off the main thread the call is posted through AppHolder and runs after the lock on
        // items is released; on the main thread it runs at once, under the lock.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppHolder.post(job);
        } else {
            job.run();
        }
    }

    private static void invokeCallback(Callback callback, Uri uri) {
        if (callback != null) {
            callback.onDeferredTargetUri(uri);
        }
    }

    static class InstanceHolder {

        static final DeferDeepLink INSTANCE = new DeferDeepLink();
    }

    public interface Callback {

        void onDeferredTargetUri(Uri uri);
    }
}
