/*
 * Fetches the Google advertising ID by binding to the Play services identifier service and calling
 * it through raw Binder transactions. getAdvertisingInfo blocks until the connection hands over
 * its binder through a one-slot queue, so it refuses the main thread. loadAdvertisingId runs that
 * fetch on WorkThreadPool and caches the result. getAdvertisingId returns the cached ID, or an
 * empty string while it starts a background load. Fetch failures are swallowed, so the cache
 * simply stays empty.
 */
package com.calbenor.base.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdClient{

    public static final String TAG = "AdvertisingIdClient";
    /**
     * Written on a worker thread by fetchAdvertisingId and read by getAdvertisingId; empty until a
     * fetch succeeds.
     */
    private static String advertisingId;

    public static AdvertisingIdInfo getAdvertisingInfo(Context context) throws Exception {
        // ServiceConnection callbacks arrive on the main thread, so blocking it in takeBinder
        // would wait forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        } else {
            try {
                // Throws NameNotFoundException when the Play Store package is absent; that is
                // rethrown to the caller.
                context.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (Exception e) {
                throw e;
            }

            AdvertisingIdClient.AdvertisingServiceConnection connection = new AdvertisingIdClient.AdvertisingServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            // bindService returns false when the service cannot be found or bound, which becomes
            // an IOException.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    // takeBinder blocks with no timeout until onServiceConnected supplies the
                    // binder.
                    AdvertisingIdClient.AdvertisingInterface adInterface = new AdvertisingIdClient.AdvertisingInterface(connection.takeBinder());
                    return new AdvertisingIdClient.AdvertisingIdInfo(adInterface.getId(),adInterface.isLimitAdTrackingEnabled(true));
                } catch (Exception e) {
                    throw e;
                } finally {
                    // Unbinds on both success and failure so the connection is not left open.
                    context.unbindService(connection);
                }
            } else {
                throw new IOException("Google Play connection failed");
            }
        }
    }

    private static final class AdvertisingInterface implements IInterface {
        private IBinder remote;

        public AdvertisingInterface(IBinder pendingBinder) {
            this.remote = pendingBinder;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        /**
         * Transaction code 1 returns the ID string. The interface token must match the descriptor
         * the remote side checks, and readException rethrows any exception reported by the
         * service.
         */
        public String getId() throws RemoteException {
            Parcel dataToSend = Parcel.obtain();
            Parcel received = Parcel.obtain();

            String id;
            try {
                dataToSend.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.remote.transact(1, dataToSend, received, 0);
                received.readException();
                id = received.readString();
            } finally {
                received.recycle();
                dataToSend.recycle();
            }

            return id;
        }

        /**
         * Transaction code 2 sends the preference as 1 or 0; a nonzero reply int means limit ad
         * tracking is on.
         */
        public boolean isLimitAdTrackingEnabled(boolean preference) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(preference ? 1 : 0);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return limitAdTracking;
        }
    }

    private static final class AdvertisingServiceConnection implements ServiceConnection {
        boolean connectionRequested = false;
        /**
         * Holds at most one binder, passed from onServiceConnected on the main thread to
         * takeBinder on the waiting thread.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
        AdvertisingServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
                // ignore
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder takeBinder() throws InterruptedException {
            // Each connection object serves a single take; a second call throws
            // IllegalStateException.
            if (this.connectionRequested) {
                throw new IllegalStateException();
            } else {
                this.connectionRequested = true;
                return this.binderQueue.take();
            }
        }
    }

    public static final class AdvertisingIdInfo {
        private final String id;
        private final boolean limitAdTracking;
        AdvertisingIdInfo(String adId, boolean limitAdTrackingEnabled) {
            this.id = adId;
            this.limitAdTracking = limitAdTrackingEnabled;
        }

        public String getId() {
            return this.id;
        }
    }

    /**
     * Each call queues a new fetch, so repeated calls while the ID is empty queue repeated
     * fetches.
     */
    public static void loadAdvertisingId(){ //开启workThread获取
        DebugLog.debug(TAG,"loadId");
        WorkThreadPool.execute(()-> {
            fetchAdvertisingId();
        });
    }

    private static void fetchAdvertisingId(){
        try {
            AdvertisingIdInfo info = AdvertisingIdClient.getAdvertisingInfo(AppHolder.getContext());
            if (info != null) {
                advertisingId = info.getId();
                DebugLog.debug(TAG,"gaid: " + advertisingId);
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    public static String getAdvertisingId(){
        if (!TextUtils.isEmpty(advertisingId)){
            return advertisingId;
        } else {
            loadAdvertisingId(); //异步取
            // Callers get an empty string until a background fetch has stored the ID.
            return ""; //后续啥时候有值了，后续用
        }
    }
}
