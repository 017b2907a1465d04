/*
 * Holds the library's settings in one JSONObject loaded from the "config" string in private
 * SharedPreferences, with typed getters that fall back to defaults when a key is missing or of the
 * wrong type. Each set writes the key into the in-memory object and then saves the whole object
 * with apply(), so memory and storage stay in step. Building an instance also initialises TSLog
 * with the application context and pushes the log level and history window into it, as
 * updateWithJSONObject does after a merge. Reads and writes synchronize on the instance because it
 * is shared across threads.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The library's config: one JSON object kept in SharedPreferences. */
public class TSConfig {
    private static final String PREFS = "TSLocationManager";
    private static final String KEY = "config";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final JSONObject config;

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            // TSLog.init comes before the level and history are applied, because setMaxHistory
            // needs the log's database.
            TSLog.init(app);
            instance = new TSConfig(app);
            TSLog.setLogLevel(instance.getLogLevel());
            TSLog.setMaxHistory(instance.getMaxHistory());
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // A missing key yields "{}" and an empty config; unreadable text is logged and also
            // replaced by an empty config, which the next set saves over it.
            stored = new JSONObject(preferences.getString(KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Stored config unreadable: " + e.getMessage()));
            stored = new JSONObject();
        }
        config = stored;
    }

    /** Merges the given keys into the config. */
    public synchronized void updateWithJSONObject(JSONObject values) {
        // Merges rather than replaces: keys absent from values keep their old values, and each key
        // saves once through set. For example stored {"url":"a","debug":true} merged with
        // {"url":"b"} gives {"url":"b","debug":true}.
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            set(key, values.opt(key));
        }
        // Re-applied after every merge so a changed logLevel or maxHistory takes effect at once;
        // setMaxHistory also prunes old log rows.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
    }

    public synchronized void setPluginForEvent(int event, String plugin) {
        // Keeps a plugins map of plugin name to event; a later call for the same plugin overwrites
        // its event, and getPluginForEvent returns 0 for a plugin never set.
        JSONObject plugins = config.optJSONObject("plugins");
        if (plugins == null) {
            plugins = new JSONObject();
        }
        try {
            plugins.put(plugin, event);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        set("plugins", plugins);
    }

    public synchronized int getPluginForEvent(String plugin) {
        JSONObject plugins = config.optJSONObject("plugins");
        return (plugins == null) ? 0 : plugins.optInt(plugin, 0);
    }

    /** The persistence filter: persistMode 0 keeps nothing. */
    public boolean shouldPersist(TSLocation location) {
        // Any non-zero persistMode persists, for example 2 gives true.
        return getInt("persistMode", Settings.DEFAULT_PERSIST_MODE) != 0;
    }

    public synchronized JSONObject getParams() {
        JSONObject params = config.optJSONObject("params");
        // Returns the stored object itself when present, so callers that add keys should copy it
        // first, as sync does.
        return (params == null) ? new JSONObject() : params;
    }

    public synchronized float getOdometer() {
        // Read as a double and narrowed to float; 0 when absent.
        return (float) config.optDouble("odometer", 0);
    }

    public boolean getIsMoving() {
        return getBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public boolean getEnabled() {
        return getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    /** 1 tracks locations, 0 geofences only. */
    public int getTrackingMode() {
        // Defaults to 1 when unset.
        return getInt("trackingMode", 1);
    }

    public void setTrackingMode(int mode) {
        set("trackingMode", mode);
    }

    public int getMaxRecordsToPersist() {
        return getInt("maxRecordsToPersist", Settings.DEFAULT_MAX_RECORDS);
    }

    public int getMaxDaysToPersist() {
        return getInt("maxDaysToPersist", Settings.DEFAULT_MAX_DAYS);
    }

    public boolean getPersist() {
        return getBoolean("persist", true);
    }

    public boolean getAutoSync() {
        return getBoolean("autoSync", Settings.DEFAULT_AUTO_SYNC);
    }

    public synchronized String getUrl() {
        // "" when unset, which sync treats as no url.
        return config.optString("url", "");
    }

    public boolean getDebug() {
        return getBoolean("debug", Settings.DEFAULT_DEBUG);
    }

    public int getLogLevel() {
        return getInt("logLevel", Settings.DEFAULT_LOG_LEVEL);
    }

    public int getMaxHistory() {
        return getInt("maxHistory", Settings.DEFAULT_MAX_HISTORY);
    }

    private synchronized boolean getBoolean(String key, boolean fallback) {
        // optBoolean also accepts the strings "true" and "false"; any other type falls back.
        return config.optBoolean(key, fallback);
    }

    private synchronized int getInt(String key, int fallback) {
        // optInt truncates doubles and parses numeric strings; anything else falls back.
        return config.optInt(key, fallback);
    }

    private synchronized void set(String key, Object value) {
        try {
            // If put throws (for example on a NaN or infinite number) the save below is skipped,
            // so the stored text is unchanged.
            config.put(key, value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid config value for " + key + ": " + e.getMessage()));
            return;
        }
        // apply() saves in the background; the in-memory object already holds the new value, so
        // getters see it immediately.
        preferences.edit().putString(KEY, config.toString()).apply();
    }
}
