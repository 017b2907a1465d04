/*
 * Snapshot of one Android Location plus the pace flag and odometer read from TSConfig at
 * construction, an activity name and optional provider state. Each instance gets a random UUID
 * that stays the same across toJson calls, so its stored row and any upload can be matched. A
 * geofence object can be attached afterwards, and toJson then includes it.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** One recorded location. */
public class TSLocation {
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final boolean isMoving;
    private final float odometer;
    private final String activity;
    private final JSONObject provider;
    private JSONObject geofence;

    public TSLocation(Context context, Location location, String activity, JSONObject provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        // Read at construction, so a later changePace doesn't alter this location.
        this.isMoving = config.getIsMoving();
        this.odometer = config.getOdometer();
        this.activity = activity;
        this.provider = provider;
    }

    public TSLocation(Context context, Location location, String activity) {
        this(context, location, activity, null);
    }

    /** Records which geofence (identifier, transition, extras) this location belongs to. */
    public void setGeofence(JSONObject geofence) {
        this.geofence = geofence;
    }

    public JSONObject toJson() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; output is always
        // UTC with milliseconds and a literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            // Android's bearing is written under the key "heading".
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("uuid", uuid);
            json.put("timestamp", format.format(new Date(location.getTime())));
            json.put("coords", coords);
            json.put("is_moving", isMoving);
            json.put("odometer", odometer);
            json.put("activity", activity);
            // putOpt leaves out a null provider or geofence rather than writing null.
            json.putOpt("provider", provider);
            json.putOpt("geofence", geofence);
        } catch (JSONException e) {
            // On failure (for example a NaN coordinate) the JSON filled up to that point is
            // returned.
            TSLog.logger.error(TSLog.error("TSLocation#toJson: " + e.getMessage()));
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
