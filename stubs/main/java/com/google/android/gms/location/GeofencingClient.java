/*
 * Stand-in for Google Play services' com.google.android.gms.location.GeofencingClient (not served by the
 * registries here). It keeps the registrations, as Play services does for the device; nothing here
 * watches the device's position, so transitions are delivered to the PendingIntent by the host.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, PendingIntent> registrations = new HashMap<>();

    GeofencingClient() {
    }

    /**
     * Play services returns a Task here, but this stub returns nothing.
     */
    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registrations) {
            for (Geofence geofence : request.getGeofences()) {
                registrations.put(geofence.getRequestId(), pendingIntent);
            }
        }
    }

    public void removeGeofences(List<String> requestIds) {
        synchronized (registrations) {
            registrations.keySet().removeAll(requestIds);
        }
    }
}
