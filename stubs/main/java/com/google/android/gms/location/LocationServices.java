/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (not served by
 * the registries here): only the geofencing client.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
