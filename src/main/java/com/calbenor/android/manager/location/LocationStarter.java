/*
 * Each call is one synchronous read of cached fixes: it requests no updates and never waits, so
 * when no enabled provider has a fix the previous RunTime values stay as they were.
 */
package com.calbenor.android.manager.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.Permission;

/**
 * Keeps the device's last known position in RunTime ("lat", "lon"), which the post screen sends
 * with each upload. Nothing is asked for: without a granted location permission it does nothing.
 */
public class LocationStarter {

    @SuppressLint("MissingPermission")
    public static void start() {
        Context context = AppHolder.getContext();
        boolean granted = false;
        // The results are ORed together, so granting any one permission in the list is enough to
        // continue.
        for (String permission : Permission.locationPermissions) {
            granted |= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!granted || manager == null) {
            return;
        }
        Location best = null;
        // getProviders(true) lists only enabled providers, so a disabled one is never read.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // The fix with the newest timestamp wins, whatever its accuracy.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            RunTime.setValue("lat", String.valueOf(best.getLatitude()));
            RunTime.setValue("lon", String.valueOf(best.getLongitude()));
        }
    }
}
