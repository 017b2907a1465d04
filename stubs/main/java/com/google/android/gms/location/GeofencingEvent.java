/*
 * Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent (not served by the
 * registries here). fromIntent reads the transition from the intent's extras, as Play services would
 * deliver it to the registered PendingIntent:
 *   "geofence_transition"  int, a Geofence.GEOFENCE_TRANSITION_* code
 *   "geofence_ids"         String[], the request ids of the triggering geofences
 *   "triggering_location"  android.location.Location
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra("geofence_transition", -1);
        String[] ids = intent.getStringArrayExtra("geofence_ids");
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        location = intent.getParcelableExtra("triggering_location", Location.class);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public int getGeofenceTransition() {
        return transition;
    }

    /**
     * No ids give an empty list here, while Play services returns null for non-transition events.
     */
    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
