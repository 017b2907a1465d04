/*
 * Reports whether location is switched on and whether the GPS and network providers are enabled,
 * as a small JSON object; one instance per application context.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** The state of the device's location providers. */
public class TSLocationManager {
    private static TSLocationManager instance;
    private final Context context;

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new TSLocationManager(app);
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
    }

    public JSONObject getCurrentLocationProvider() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Provider states are read at call time; nothing is cached.
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Map<String, Object> state = new HashMap<>();
        state.put("enabled", manager.isLocationEnabled());
        state.put("gps", gps);
        state.put("network", network);
        // Built from a HashMap, so key order in the output isn't fixed.
        return new JSONObject(state);
    }
}
