/*
 * Exposes the library's operations to the host app as one instance per application context:
 * stopping tracking, changing pace, adding and removing geofences, uploading stored locations and
 * clearing the log. Geofences are written to the geofences table through GeofenceDAO and
 * registered with Play services' geofencing client in the same call. sync and destroyLog run on
 * the shared cached thread pool and call back on a pool thread, while the other methods run and
 * call back on the caller's thread. post is the blocking HTTP helper that both sync and
 * TSLog.uploadLog use.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The library's public API. */
public class BackgroundGeolocation {
    /**
     * A cached pool creates threads as needed and reuses idle ones; getThreadPool shares it so
     * TSLog.uploadLog runs on the same pool.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;

    /**
     * Keyed on the application context, so any Activity or Service context of the same app yields
     * the same instance; synchronized so two threads can't both construct one.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Stops the service before storing enabled=false; the callback is called synchronously and
     * there is no failure path.
     */
    public void stop(TSCallback callback) {
        TrackingService.stop(context);
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    /**
     * Only records the flag in the config; TSLocation reads it at construction, so locations built
     * after this carry the new is_moving value.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        // Passes a null callback, which addGeofences checks for before calling it.
        addGeofences(Collections.singletonList(geofence), null);
    }

    /** Stores the geofences and registers them with Play services, which fires the geofence receiver. */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        for (TSGeofence geofence : geofences) {
            // The row is inserted with replace-on-conflict, so re-adding an identifier overwrites
            // the stored geofence.
            dao.create(geofence);
            // Builds the Play services transition bitmask (ENTER 1, EXIT 2, DWELL 4); for example
            // entry plus dwell gives 1 | 4 = 5, and a geofence with none of the three flags gets
            // 0.
            int transitions = (geofence.getNotifyOnEntry() ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                    | (geofence.getNotifyOnExit() ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                    | (geofence.getNotifyOnDwell() ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
            request.addGeofence(new Geofence.Builder()
                    .setRequestId(geofence.getIdentifier())
                    .setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
                    .setTransitionTypes(transitions)
                    .setLoiteringDelay(geofence.getLoiteringDelay())
                    .build());
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // The same explicit intent and request code 0 are used on every call, so each call targets
        // the same PendingIntent; FLAG_MUTABLE lets Play services fill in the transition extras
        // that GeofencingEvent.fromIntent reads in the receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The callback below fires once the request is handed to the client, without waiting for
        // the returned Task.
        LocationServices.getGeofencingClient(context).addGeofences(request.build(), pendingIntent);
        TSLog.logger.info("Geofences added: " + geofences.size());
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    /** Removes the geofences of the given identifiers; an empty list removes all. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list is replaced by every stored identifier, and that resolved list is also
        // what Play services is asked to remove.
        List<String> ids = identifiers.isEmpty() ? dao.getIdentifiers() : identifiers;
        List<String> unknown = new ArrayList<>();
        for (String id : ids) {
            // An identifier with no stored row is reported as unknown; for example ["a","b"] with
            // only "a" stored deletes "a" and fails with "Unknown geofence: [b]".
            if (!dao.destroy(id)) {
                unknown.add(id);
            }
        }
        // Removal is requested for every id in the list, the unknown ones included.
        LocationServices.getGeofencingClient(context).removeGeofences(ids);
        if (unknown.isEmpty()) {
            callback.onSuccess();
        } else {
            callback.onFailure("Unknown geofence: " + unknown);
        }
    }

    /** POSTs the stored locations to the config's url; on 2xx they are deleted. */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(() -> {
            TSConfig config = TSConfig.getInstance(context);
            String url = config.getUrl();
            // getUrl returns "" when no url is set, so this is the unset case.
            if (url.isEmpty()) {
                callback.onFailure("No url configured");
                return;
            }
            LocationDAO dao = LocationDAO.getInstance(context);
            // Records are read before the upload, and only these ids are deleted afterwards, so
            // locations stored during the upload wait for the next sync.
            List<LocationModel> records = dao.all();
            try {
                // Copies params by reparsing their text, so adding "location" doesn't write into
                // the config's own params object.
                JSONObject body = new JSONObject(config.getParams().toString());
                JSONArray locations = new JSONArray();
                for (LocationModel record : records) {
                    locations.put(record.json);
                }
                // The body is the params keys plus "location", an array of the stored record JSONs
                // in id order.
                body.put("location", locations);
                int status = post(url, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
                // For example 201 passes while 199, 300 and 404 fail; on any failure the records
                // stay in the table.
                if (status < 200 || status >= 300) {
                    TSLog.logger.warn(TSLog.warn("Sync failed: HTTP " + status));
                    callback.onFailure("HTTP " + status);
                    return;
                }
            } catch (IOException | JSONException e) {
                TSLog.logger.warn(TSLog.warn("Sync failed: " + e));
                callback.onFailure(e.toString());
                return;
            }
            // Reached only after a 2xx response, so a failed upload never loses records.
            dao.destroy(records);
            TSLog.logger.info("Synced " + records.size() + " records");
            callback.onSuccess(records);
        });
    }

    /**
     * Runs on the pool; only SQLiteException is turned into onFailure.
     */
    public void destroyLog(final TSCallback callback) {
        threadPool.execute(() -> {
            try {
                TSLog.destroyLog(context);
            } catch (SQLiteException e) {
                callback.onFailure(e.toString());
                return;
            }
            callback.onSuccess();
        });
    }

    /** POSTs body to url and returns the response's status code. */
    public static int post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // try-with-resources closes the request stream before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode();
        } finally {
            // In finally so the connection is released whether the status was read or an exception
            // was thrown.
            connection.disconnect();
        }
    }
}
