/*
 * Wraps a geofence transition for delivery: the constructor writes the geofence's identifier, the
 * transition code Play services reported and any extras into the location's geofence field, so the
 * location's JSON carries them when persisted or synced.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/** A geofence transition; its location records which geofence and transition it was. */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", geofence.getIdentifier());
            json.put("transition", event.getGeofenceTransition());
            // putOpt skips null extras, so the key is left out rather than written as null.
            json.putOpt("extras", geofence.getExtras());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("GeofenceEvent: " + e.getMessage()));
        }
        // Attached even after a put failure, in which case the object holds only the keys added
        // before it.
        location.setGeofence(json);
    }

    public TSLocation getLocation() {
        return location;
    }
}
