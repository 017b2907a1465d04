/*
 * Carries a location, the config's params and a context to a subscriber that stores the location
 * outside the library's own table; the params object is held as passed.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/** Hands a location to a subscriber that persists it elsewhere. */
public class PersistEvent {
    public final Context context;
    public final TSLocation location;
    public final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }
}
