/*
 * Turns one geofencing event into location records, then ends a background task once the work is
 * done. The constructor runs the whole flow at once. It logs the transition and the triggering
 * fence ids, adds extras to the triggering location and posts that location on the default
 * EventBus. Then, for each triggering fence found in GeofenceDAO, it builds a GeofenceEvent, hands
 * the event's location to persistLocation and posts the event. Each path through persistLocation,
 * and the case where nothing reached it, either calls scheduleFinish or leaves that to the sync
 * callbacks. scheduleFinish stops the task identified by taskId one second later on the main
 * thread.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceHandler {
    public static String logTag                    = Application.decode("");

    private Context context;
    /**
     * Id of the background task this handler keeps alive; it is passed unchanged to
     * stopBackgroundTask when the work finishes.
     */
    private int taskId;

    /**
     * Processing starts inside the constructor, so context and taskId must be assigned first,
     * because handleGeofenceEvent and scheduleFinish read them.
     */
    public GeofenceHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(event);
    }

    /**
     * Posts through a Handler on the main looper, so the stop runs on the main thread whichever
     * thread calls this. The delay is in milliseconds, and each call posts a separate stop for the
     * same taskId.
     */
    private void scheduleFinish(long delay) {
    	Handler handler = new Handler(Looper.getMainLooper());
    	handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
                TSLog.logger.debug(logTag + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }
    
    /**
     * Adds the odometer and values from a sticky broadcast to the location's extras. It creates a
     * bundle when the location has none, so later code can read non-null extras.
     */
    private void addExtras(Location location) {
        Bundle extras       = location.getExtras();
        TSConfig config     = TSConfig.getInstance(context);

        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decode(""), Application.decode(""));
        extras.putFloat(Application.decode(""), config.getOdometer());

        // Read values from a sticky broadcast.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.decode("")));
        // A null receiver only fetches the last sticky intent and registers nothing. When no such
        // broadcast exists the result is null and these extras are skipped.
        if (stickyIntent != null) {
            // The cast makes this a float division: 50 and 100 give 0.5, and two missing extras
            // give -1 / -1 = 1.0. A zero divisor yields Infinity or NaN rather than an exception.
            float ratio = (float) stickyIntent.getIntExtra(Application.decode(""), -1) / stickyIntent.getIntExtra(Application.decode(""), -1);
            extras.putFloat(Application.decode(""), ratio);

            int state = stickyIntent.getIntExtra(Application.decode(""), -1);
            // Only states 2 and 5 set the flag; a missing extra reads as -1 and gives false.
            boolean stateMatches = state == 2 || state == 5;

            extras.putBoolean(Application.decode(""), stateMatches);
        }
        location.setExtras(extras);
    }
    private void handleGeofenceEvent(GeofencingEvent event) {
        // If the transition is none of the three handled types, action stays empty and eventName
        // keeps its initial value.
        String action = "";
        String eventName = Application.decode("");
        int transitionType = event.getGeofenceTransition();
        switch(transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action      = Application.decode("");
                eventName   = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action      = Application.decode("");
                eventName   = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action      = Application.decode("");
                eventName   = Application.decode("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, action);
        StringBuilder message = new StringBuilder();
        message.append(TSLog.header(Application.decode("") + eventName));

        // One log row is written per triggering fence before any DAO lookup, so unknown ids are
        // logged too.
        for (Geofence fence : event.getTriggeringGeofences()) {
            message.append(TSLog.boxRow(fence.getRequestId()));
        }
        message.append(Application.decode(""));
        TSLog.logger.info(message.toString());

        Location location   = event.getTriggeringLocation();
        addExtras(location);

        TSConfig config     = TSConfig.getInstance(context);
        GeofenceDAO dao     = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Add geofencing extras.
        Bundle extras = location.getExtras();
        // These puts rely on addExtras having given the location a non-null bundle.
        extras.putBoolean(Application.decode(""), config.getIsMoving());
        extras.putFloat(Application.decode(""), config.getOdometer());

        // Post the triggering location.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getCurrentActivity(), locationManager.getCurrentLocationProvider());
        EventBus.getDefault().post(tsLocation);

        boolean persisted = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // A maxRecordsToPersist of zero skips every fence, which leaves persisted false so the
            // finish below still runs.
            if (config.getMaxRecordsToPersist() == 0) { continue; }

            TSGeofence tsgeofence = dao.find(geofence.getRequestId());
            // Fences missing from GeofenceDAO are logged and skipped; they get no GeofenceEvent
            // and are not persisted.
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decode("") + geofence.getRequestId());
                continue;
            }
            // Persist and post a geofence event for each known geofence.
            TSLocation geofenceLocation = new TSLocation(context, location, ActivityRecognitionService.getCurrentActivity());
            GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, geofenceLocation);
            persistLocation(geofenceEvent.getLocation());
            // Set once persistLocation has been reached, since that method arranges the finish on
            // each of its paths.
            persisted = true;
            EventBus.getDefault().post(geofenceEvent);
        }
        // With nothing to persist, no persist path ends the background task.
        if (!persisted) {
            scheduleFinish(1000);
        }
    }
    /**
     * Applies, in order, the config filter, a hand-off to PersistEvent subscribers, the
     * persistence switches, and then a database write with optional auto-sync. The first step that
     * ends the work schedules the finish and returns.
     */
    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        // Check filtering-logic for whether location should be persisted
        if (!config.shouldPersist(location)) {
            scheduleFinish(1000);
            return;
        }

        // A PersistEvent subscriber handles persistence instead.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // Posting to subscribers depends on this check. When it fails only a warning is
            // logged, and the finish is scheduled either way.
            if (a.a().a(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decode("")));
            }
            scheduleFinish(1000);
            return;
        }

        // Disable persistence by setting #maxDaysToPersist to 0.
        if ((config.getMaxDaysToPersist() == 0) || (!config.getPersist())) {
            scheduleFinish(1000);
            return;
        }

        // Persist it.
        LocationDAO dao = LocationDAO.getInstance(context);
        if (dao.persist(location)) {
            // With auto-sync on, the finish moves into the sync callbacks, and the return skips
            // the immediate finish below.
            if (TSConfig.getInstance(context).getAutoSync()) {
                BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
                bgGeo.sync(new TSSyncCallback() {
                    @Override
                    public void onFailure(String message) {
                        scheduleFinish(1000);
                    }
                    @Override
                    public void onSuccess(List<LocationModel> locations) {
                        scheduleFinish(1000);
                    }
                });
                return;
            }
        } else {
            // A failed write is logged and then reaches the same finish as a successful write
            // without auto-sync.
            TSLog.logger.error(TSLog.error(Application.decode("") + location));
        }
        scheduleFinish(1000);
    }
}
