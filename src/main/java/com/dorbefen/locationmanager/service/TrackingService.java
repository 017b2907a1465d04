/*
 * Starts and stops location tracking on the GPS provider and reports the outcome through a
 * callback. start first checks fine-location permission and that GPS is enabled; if either check
 * fails it answers onError with 1 or 2 and leaves the config untouched. Otherwise it marks
 * tracking enabled, drops any earlier listener and branches on the stored tracking mode. Mode 0
 * asks once for a current fix; any other mode registers a listener that posts and persists every
 * update and answers the callback for the first one only. The static listener is the state shared
 * by start and stop, and both lock the class.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracking through Android's LocationManager. Mode 1 records every location update;
 * mode 0 (geofences only) takes one current location.
 */
public class TrackingService {
    public static final int ERROR_PERMISSION_DENIED = 1;
    public static final int ERROR_PROVIDER_DISABLED = 2;

    private static LocationListener listener;

    public static synchronized void start(final Context context, final TSLocationCallback callback) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TSLog.logger.error(TSLog.error("Location permission denied"));
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            TSLog.logger.error(TSLog.error("Location provider disabled"));
            callback.onError(ERROR_PROVIDER_DISABLED);
            return;
        }
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);
        // This runs while start already holds the class lock, which is reentrant, so a restart or
        // mode change never leaves the old listener registered and recording each fix twice.
        stop(context);
        if (config.getTrackingMode() == 0) {
            manager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, context.getMainExecutor(), location -> {
                if (location != null) {
                    callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getCurrentActivity()));
                } else {
                    // A null fix is reported with the provider-disabled code, since only the two
                    // error codes exist.
                    callback.onError(ERROR_PROVIDER_DISABLED);
                }
            });
            return;
        }
        listener = new LocationListener() {
            private boolean first = true;

            @Override
            public void onLocationChanged(Location location) {
                TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getCurrentActivity(),
                        TSLocationManager.getInstance(context).getCurrentLocationProvider());
                // The fix is posted before it is persisted, so subscribers get it even when the
                // write fails; a failed write is only logged and never passed to the callback.
                EventBus.getDefault().post(tsLocation);
                if (!LocationDAO.getInstance(context).persist(tsLocation)) {
                    TSLog.logger.error(TSLog.error("Failed to persist location " + tsLocation));
                }
                // first belongs to this listener instance, so each start answers the callback
                // once, while later fixes are still posted and stored.
                if (first) {
                    first = false;
                    callback.onLocation(tsLocation);
                }
            }
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Settings.DEFAULT_INTERVAL,
                Settings.DEFAULT_DISTANCE_FILTER, listener, Looper.getMainLooper());
        TSLog.logger.info("Tracking started");
    }

    /** Switches between mode 1 (locations) and mode 0 (geofences only) while tracking is enabled. */
    public static void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        // The mode is stored before start runs, so it stays stored even if start then fails its
        // permission or provider check.
        TSConfig.getInstance(context).setTrackingMode(mode);
        start(context, callback);
    }

    public static synchronized void stop(Context context) {
        // Does nothing when no listener is registered, as after a mode-0 start, and never touches
        // the enabled flag.
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
            TSLog.logger.info("Tracking stopped");
        }
    }
}
