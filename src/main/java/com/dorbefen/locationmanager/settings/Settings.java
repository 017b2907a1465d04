/*
 * Keeps the location manager's settings as static fields, backed by SharedPreferences. Each
 * TaggedValue in entries names one setting (type, default, optional minimum and handler) and links
 * it by name to a public static field here. loadConfig reads a JSON config into those fields and
 * the preferences, persistDefaults fills in stored defaults, and buildJson/logSettings read the
 * preferences back out. validate either runs verifyIntegrity, which compares a digest built from
 * the package name with a key in the manifest meta-data and reports a mismatch through the log and
 * EventBus, or writes defaults. preferences and entries must be filled before any of these run.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LocationHelper;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Settings {

    public static final String DEFAULT_NAME = Application.decode("");
    public static final String DEFAULT_VALUE = Application.decode("");
    public static final String DEFAULT_SETTING = Application.decode("");
    public static final String DEFAULT_OPTION = Application.decode("");

    /**
     * These finals are assigned in the static initializer below, so each gets its value exactly
     * once when the class loads.
     */
    public static final String DEFAULT_ICON;
    public static final String DEFAULT_SMALL_ICON;
    public static final String DEFAULT_ENTRY;
    public static final String DEFAULT_SUBTITLE;
    public static final String DEFAULT_TEMPLATE;
    public static final String DEFAULT_PROPERTY;
    private static final String INTERNAL_VALUE;
    public static final String DEFAULT_SELECTION;
    public static final String DEFAULT_TITLE;
    public static final String DEFAULT_TEXT;
    public static final String DEFAULT_CHOICE;
    public static final String DEFAULT_COLOR;

    public static final Float DEFAULT_RADIUS;
    public static final Float DEFAULT_DISTANCE_FILTER;
    public static final Integer DEFAULT_HEARTBEAT_INTERVAL;
    public static final Float DEFAULT_MULTIPLIER;
    public static final Integer DEFAULT_GEOFENCE_RADIUS;
    public static final Boolean DEFAULT_DISABLED;
    public static final Integer DEFAULT_ELASTICITY;
    public static final Integer DEFAULT_TIMEOUT;
    public static final Integer DEFAULT_PRIORITY;

    public static final int DEFAULT_MODE = 0;
    public static final long DEFAULT_FASTEST_INTERVAL = 1000L;
    public static final long DEFAULT_INTERVAL = 10000L;
    public static final long DEFAULT_UPDATE_DELAY = 1000L;
    public static final boolean DEFAULT_AUTO_SYNC = true;
    public static final boolean DEFAULT_BATCH_SYNC = false;
    public static final long DEFAULT_DELAY = 0L;
    public static final int DEFAULT_MIN_RADIUS = 25;
    public static final long DEFAULT_STOP_TIMEOUT = 5L;
    public static final float DEFAULT_ACCURACY = 100.0F;
    public static final long DEFAULT_ACTIVITY_INTERVAL = 10000L;
    public static final int DEFAULT_MIN_CONFIDENCE = 75;
    public static final boolean DEFAULT_DEBUG = false;
    public static final int DEFAULT_SYNC_THRESHOLD = 0;
    public static final boolean DEFAULT_FOREGROUND_SERVICE = false;
    public static final int DEFAULT_PERSIST_MODE = 1;
    public static final int DEFAULT_MAX_RECORDS = -1;
    public static final boolean DEFAULT_SHOW_NOTIFICATION = true;
    public static final boolean DEFAULT_STOPPED = false;
    public static final int DEFAULT_MAX_DAYS = -1;
    public static final boolean DEFAULT_HEADLESS = false;
    public static final boolean DEFAULT_STOP_ON_TERMINATE = true;
    public static final boolean DEFAULT_START_ON_BOOT = false;
    public static final boolean DEFAULT_PREVENT_SUSPEND = false;
    public static final int DEFAULT_SCHEDULE_INTERVAL = -1;
    public static final boolean DEFAULT_ENABLE_TIMESTAMP = false;
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static final int DEFAULT_MAX_HISTORY = 3;

    /**
     * Registry of every known setting; loadConfig, persistDefaults and buildJson walk it in list
     * order, and it starts empty in the static initializer.
     */
    public static ArrayList<TaggedValue> entries;
    /**
     * Names of the settings the most recent loadConfig call took from its JSON; loadConfig clears
     * it first, so it never mixes two configs.
     */
    public static ArrayList<String> keys;

    /**
     * Every method that reads or writes a stored setting dereferences this, so it must be set
     * before any of them is called.
     */
    private static SharedPreferences preferences;

    /**
     * State flags read by validate and isPending: configured is set by loadConfig, initialized by
     * markInitialized, hasMetaData by getManifestKey and applicationFlag by verifyIntegrity.
     */
    private static boolean loaded;
    private static boolean initialized;
    private static boolean defaultsApplied;
    private static boolean forceVerify;
    private static boolean hasMetaData;
    private static boolean applicationFlag;
    private static boolean configured;

    /**
     * Live setting values. writeField finds them with getDeclaredField(entry.name), so each field
     * name must match its entry's name exactly; renaming one silently breaks loading for that
     * setting. Fields with no default stay null until loaded.
     */
    public static Boolean debugFlag;
    public static Boolean startOnBoot;
    public static String deviceId;
    public static Boolean stopped;
    public static Float speedFactor;
    public static Float defaultDistance;
    public static Integer interval;
    public static Float scaleFactor;
    public static Long minTime;
    public static Long maxTime;
    public static Integer maxDistance;
    public static Long lastTimestamp;
    public static Boolean moving;
    public static Float accuracyThreshold;
    public static Boolean ready;
    public static Long timeoutMillis;
    public static Integer maxRetries;
    public static ArrayList<Integer> trackedIds;
    public static Boolean headlessEnabled;
    public static Integer scheduleId;
    public static Long deadlineMillis;
    public static Boolean logEnabled;
    public static Boolean providerAvailable;
    public static Integer heartbeatMode;
    public static Integer locationProvider;
    public static String lastUrl;
    public static String accountToken;
    public static Boolean pending;
    public static Integer notifierId;
    public static Boolean activityEnabled;
    public static Integer powerMode;
    public static JSONObject settingsJson;
    public static JSONObject configJson;
    public static JSONObject sessionJson;
    public static String rawMode;
    public static String primaryHost;
    public static String secondaryHost;
    public static String mode;
    public static Integer priority;
    public static Long lastLocationTime;
    public static Boolean supported;
    public static Boolean motionEnabled;
    public static Boolean locationEnabled;
    public static Integer threshold;
    public static Boolean jobEnabled;
    public static Boolean retryEnabled;
    public static Boolean wakeEnabled;
    public static Boolean highAccuracy;
    public static Boolean backgroundEnabled;
    public static Boolean networkEnabled;
    public static Integer maxSpeed;
    public static Boolean enabledFlag;
    public static Integer minDisplacement;
    public static String userAgent;
    public static String apiKey;
    public static String tokenUrl;
    public static String overrideUrl;
    public static String baseUrl;
    public static String endpoint;
    public static JSONArray fields;
    public static String token;
    public static Boolean fastestEnabled;
    public static String version;
    public static Integer fastestInterval;
    public static Boolean active;
    public static Integer logLevel;
    public static Integer maxHistory;

    static {
        DEFAULT_ICON = "";
        DEFAULT_SMALL_ICON = "";
        DEFAULT_ENTRY = Application.decode("");
        DEFAULT_SUBTITLE = "";
        DEFAULT_TEMPLATE = "";
        DEFAULT_PROPERTY = Application.decode("");
        INTERNAL_VALUE = Application.decode("");
        DEFAULT_SELECTION = Application.decode("");
        DEFAULT_TITLE = "";
        DEFAULT_TEXT = "";
        DEFAULT_CHOICE = Application.decode("");
        DEFAULT_RADIUS = 100.0F;
        entries = new ArrayList<>();
        keys = new ArrayList<>();
        loaded = false;
        initialized = false;
        defaultsApplied = false;
        forceVerify = false;
        hasMetaData = false;
        applicationFlag = false;
        configured = false;
        DEFAULT_DISTANCE_FILTER = 10.0F;
        DEFAULT_HEARTBEAT_INTERVAL = 60;
        DEFAULT_MULTIPLIER = 1.0F;
        DEFAULT_GEOFENCE_RADIUS = 25;
        DEFAULT_DISABLED = false;
        DEFAULT_ELASTICITY = 0;
        DEFAULT_TIMEOUT = 60000;
        DEFAULT_PRIORITY = 0;
        DEFAULT_COLOR = null;
        // These three get initial values here so that getLogLevel and getMaxHistory can unbox them
        // before any config is loaded; the numbers equal DEFAULT_LOG_LEVEL and
        // DEFAULT_MAX_HISTORY.
        active = false;
        logLevel = 5;
        maxHistory = 3;
    }

    /**
     * On API 26 and higher enabledFlag is forced to true and stays true; on older versions the
     * stored value is returned and must not be null.
     */
    private static boolean isEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enabledFlag = true;
        }
        return enabledFlag;
    }

    /**
     * Getters returning a primitive unbox their field, so calling one before the field is assigned
     * throws NullPointerException.
     */
    private static boolean isSupported() {
        return supported;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static String getSecondaryHost() {
        // An empty host is turned into null so callers need only one check; a null field throws
        // here.
        return !secondaryHost.isEmpty() ? secondaryHost : null;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static String getToken() {
        return token;
    }

    private static Integer getMaxSpeed() {
        return maxSpeed;
    }

    private static String getAccountToken() {
        // Falls back to a fixed decoded string when no token has been set.
        return accountToken == null ? Application.decode("") : accountToken;
    }

    private static String getRawMode() {
        return rawMode;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static String getPrimaryHost() {
        return !primaryHost.isEmpty() ? primaryHost : null;
    }

    private static Integer getMaxDistance() {
        return maxDistance;
    }

    private static long getMinTime() {
        return minTime;
    }

    private static String getMode() {
        // A mode matching neither accepted name (case-insensitive) is logged and reset to a
        // fallback, and the reset is kept in the field for later calls.
        if (!mode.equalsIgnoreCase(Application.decode("")) && !mode.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + mode));
            mode = Application.decode("");
        }
        return mode;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getPowerMode() {
        return powerMode;
    }

    private static int getHeartbeatMode() {
        return heartbeatMode;
    }

    private static Integer getLocationProvider() {
        return locationProvider;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static String getTokenUrl() {
        return tokenUrl;
    }

    private static String getBaseUrl() {
        return baseUrl;
    }

    private static String getEndpoint() {
        return endpoint;
    }

    private static Integer getMinDisplacement() {
        return minDisplacement;
    }

    private static String getUrl() {
        // The override wins only when it is non-empty; otherwise baseUrl is returned.
        return !overrideUrl.isEmpty() ? overrideUrl : baseUrl;
    }

    private static float computeThreshold(float distance) {
        float result;
        // A non-positive input, or moving being true, returns the base distance unchanged.
        if (!(distance <= 0.0F) && !isMoving()) {
            // Round the input to a step of 5, then scale the base distance by it.
            float rounded = (float) (Math.floor(distance / 5.0 + 0.5) * 5.0 / 5.0);
            float clamped = !(rounded < 0.0F) ? rounded : 0.0F;
            float base = defaultDistance;
            // Traced: distance 12 gives floor(2.4 + 0.5) = 2, so rounded is 2; with
            // defaultDistance 10 and accuracyThreshold 0.5 the result is 2 * (10 * 0.5) + 10 = 20.
            result = clamped * (defaultDistance * accuracyThreshold) + base;
        } else {
            result = defaultDistance;
        }
        return result;
    }

    private static long getTimeoutMillis() {
        return timeoutMillis;
    }

    private static Boolean isTracked(String name) {
        // True only for settings applied by the latest loadConfig call.
        return keys.contains(name);
    }

    /**
     * Reads one setting from the preferences using the getter that matches its type, with the
     * entry's default as fallback.
     */
    private static Object readPreference(TaggedValue entity) {

        Object value;

        try {
            value = null;
            switch (entity.type) {
                case TaggedValue.TYPE_STRING:
                    // A null default is passed through so a missing string reads back as null.
                    String defaultString = (entity.defaultValue != null) ? entity.defaultValue.toString() : null;
                    value = preferences.getString (entity.name, defaultString);
                    break;

                case TaggedValue.TYPE_INTEGER:
                    value = preferences.getInt (entity.name, (Integer) entity.defaultValue);
                    break;

                case TaggedValue.TYPE_FLOAT:
                    value = preferences.getFloat (entity.name, (Float) entity.defaultValue);
                    break;

                case TaggedValue.TYPE_BOOLEAN:
                    value = preferences.getBoolean (entity.name, (Boolean) entity.defaultValue);
                    break;

                case TaggedValue.TYPE_LONG:
                    value = preferences.getLong (entity.name, (Long) entity.defaultValue);
                    break;

                case TaggedValue.TYPE_JSON_OBJECT:
                    try {
                        // JSON settings are stored as text; the default's text form is parsed when
                        // the key is absent, and text that fails to parse yields an empty object
                        // or array.
                        value = new JSONObject(preferences.getString(entity.name, entity.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entity.name));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;

                case TaggedValue.TYPE_JSON_ARRAY:
                    try {
                        value = new JSONArray(preferences.getString(entity.name, entity.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entity.name));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + entity.name + Application.decode("")));
            value = entity.defaultValue;
        }
        return value;
    }

    /**
     * Applies an entry's optional handler. A null value is first replaced by the default. The
     * handler must be a method declared in Settings, named e.handler, taking one parameter of the
     * entry's boxed type; its return value replaces the value.
     */
    private static Object invokeHandler(Object v, TaggedValue e) {
        if (v == null) { v = e.defaultValue; }
        if (e.handler != null) {
            try {
                Method method = null;
                // Only string, integer, float and long entries can find a handler; for a boolean
                // or JSON entry that names one, method stays null and the default is returned
                // instead of the input.
                switch (e.type) {
                    case TaggedValue.TYPE_STRING:
                        method = Settings.class.getDeclaredMethod(e.handler, String.class);
                        break;
                    case TaggedValue.TYPE_INTEGER:
                        method = Settings.class.getDeclaredMethod(e.handler, Integer.class);
                        break;
                    case TaggedValue.TYPE_FLOAT:
                        method = Settings.class.getDeclaredMethod(e.handler, Float.class);
                        break;
                    case TaggedValue.TYPE_LONG:
                        method = Settings.class.getDeclaredMethod(e.handler, Long.class);
                        break;
                }

                if (method != null) {
                    // A handler declared void makes invoke return null, so the setting's field
                    // would be set to null.
                    v = method.invoke(Settings.class, v);
                } else {
                    v = e.defaultValue;
                }
            } catch (NoSuchMethodException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
                ex.printStackTrace();
                v = null;
            } catch (IllegalAccessException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
                ex.printStackTrace();
                v = null;
            } catch (InvocationTargetException ex) {
                TSLog.logger.error(TSLog.error(ex.getMessage()));
                ex.printStackTrace();
                v = null;
            }
        }
        return v;
    }

    /**
     * Reads one setting from a config object; the caller checks that the key exists, since
     * config.get throws when it is missing.
     */
    private static Object readJsonValue(JSONObject config, TaggedValue entity) throws JSONException {

        Object value = config.get(entity.name);
        // org.json's NULL marker equals null, so an explicit JSON null falls back to the entry's
        // default.
        if (value.equals(null)) {
            value = entity.defaultValue;
        } else {
            try {
                // The typed getters coerce, so a numeric string such as "5" becomes 5; string and
                // JSON entries keep the raw value from get.
                switch (entity.type) {
                    case TaggedValue.TYPE_BOOLEAN:
                        value = config.getBoolean(entity.name);
                        break;
                    case TaggedValue.TYPE_INTEGER:
                        value = config.getInt(entity.name);
                        break;
                    case TaggedValue.TYPE_FLOAT:
                        value = (float) config.getDouble(entity.name);
                        break;
                    case TaggedValue.TYPE_LONG:
                        value = config.getLong(entity.name);
                        break;
                }
            } catch (NumberFormatException | JSONException e) {
                TSLog.logger.warn(TSLog.warn(Application.decode("") + entity.name + Application.decode("") + value
                        + Application.decode("") + entity.defaultValue + Application.decode("")));
                return entity.defaultValue;
            }
            // Values below the entry's minimum are replaced by that minimum.
            if (entity.minimum != null) {
                // Only integer, float and long entries are clamped; for example an integer entry
                // with minimum 10 given 3 is logged and becomes 10.
                Object minimumValue = null;
                switch (entity.type) {
                    case TaggedValue.TYPE_INTEGER:
                        minimumValue = ((Integer) value < (Integer) entity.minimum) ? entity.minimum : null;
                        break;
                    case TaggedValue.TYPE_FLOAT:
                        minimumValue = ((Float) value < (Float) entity.minimum) ? entity.minimum : null;
                        break;
                    case TaggedValue.TYPE_LONG:
                        minimumValue = ((Long) value < (Long) entity.minimum) ? entity.minimum : null;
                        break;
                }
                if (minimumValue != null) {
                    TSLog.logger.warn(TSLog.warn(Application.decode("") + entity.name + Application.decode("") + value
                            + Application.decode("") + minimumValue));
                    value = minimumValue;
                }
            }
        }
        return value;
    }

    /**
     * Each of these setters updates the field and writes it under a fixed key; apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    private static void setLastLocationTime(long timestamp) {
        lastLocationTime = timestamp;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.decode(""), lastLocationTime);
        editor.apply();
    }

    private static void setStartOnBoot (Boolean startOnBootValue) {
        SharedPreferences.Editor editor = preferences.edit();

        startOnBoot  = startOnBootValue;
        editor.putBoolean (Application.decode(""), startOnBootValue);
        editor.apply();
    }

    private static void setSpeedFactor(Float speedFactor) {
        Settings.speedFactor = speedFactor;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat (Application.decode(""), Settings.speedFactor);
        editor.apply();
    }

    private static void setScheduleId(Integer scheduleId) {
        Settings.scheduleId = scheduleId;
    }

    /**
     * Stores a value under the entry's own name using the put method for its type; JSON values are
     * stored as text, which readPreference parses back.
     */
    private static void writePreference(Object value, TaggedValue e, SharedPreferences.Editor editor) {
        switch (e.type) {
            case TaggedValue.TYPE_STRING:
                editor.putString(e.name, (value != null) ? value.toString() : null);
                break;

            case TaggedValue.TYPE_INTEGER:
                editor.putInt(e.name, (Integer) value);
                break;

            case TaggedValue.TYPE_FLOAT:
                editor.putFloat(e.name, (Float) value);
                break;

            case TaggedValue.TYPE_BOOLEAN:
                editor.putBoolean(e.name, (Boolean) value);
                break;

            case TaggedValue.TYPE_LONG:
                editor.putLong(e.name, (Long) value);
                break;

            case TaggedValue.TYPE_JSON_OBJECT:
            case TaggedValue.TYPE_JSON_ARRAY:
                editor.putString(e.name, value.toString());
                break;
        }
    }

    /**
     * When applicationFlag is set, the caller's texts are replaced by fixed ones, and both the log
     * line and the posted SettingsFailureEvent carry the replaced texts.
     */
    private static void reportFailure(String errorHeader, String footer) {
        if (applicationFlag) {
            errorHeader = Application.decode("");
            footer = Application.decode("");
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(errorHeader));
        sb.append(TSLog.boxRow(footer));

        Log.i(Application.decode(""), sb.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(errorHeader, footer));
    }

    /**
     * Load configuration from JSON object.
     */
    private static void loadConfig(JSONObject config) {
        // Skips read-only entries and names absent from the config, so settings not mentioned keep
        // their current field and stored values.
        keys.clear();

        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0, len = entries.size(); i < len; i++) {
            TaggedValue e = entries.get(i);
            if (!e.readOnly && config.has(e.name)) {
                try {
                // The name is recorded before reading, so an entry whose read throws JSONException
                // still counts for isTracked.
                keys.add(e.name);
                Object value = readJsonValue(config, e);
                // The field receives the handler's output, but the preferences receive the clamped
                // value from before the handler, so the two can differ.
                writeField(invokeHandler(value, e), e);
                writePreference(value, e, editor);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Applied after the loop so that a logLevel or maxHistory from this config takes effect;
        // all writes are applied together by one editor.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        editor.apply();
        configured = true;
    }

    private static void setLoaded(boolean loaded) {
        Settings.loaded = loaded;
    }

    private static boolean verify(Context context) {
        return verifyIntegrity(context);
    }

    private static String getApiKey() {
        return apiKey;
    }

    // Maps a configured accuracy value to a location request priority.
    private static Integer mapPriority(Integer level) {
        // Maps -2, -1 and 0 to 100, 100 to 104, and 1000 or 3000 to 105; 10 and every other value
        // map to 102. A null input throws on unboxing.
        int value = level;
        Integer result;
        if (value != -2 && value != -1 && value != 0) {
            if (value != 10) {
                if (value == 100) {
                    return 104;
                }
                if (value == 1000 || value == 3000) {
                    return 105;
                }
            }
            result = 102;
        } else {
            result = 100;
        }
        return result;
    }

    private static void setDefaultDistance(float distance) {
        defaultDistance = distance;
    }

    /**
     * With forceVerify set, only the integrity check runs and its result is dropped. Otherwise
     * defaults are written when the application flag is clear and any of initialized,
     * defaultsApplied or hasMetaData is still false.
     */
    private static void validate(Context context) {
        if (forceVerify) {
            verifyIntegrity(context);
        } else if (!checkApplicationFlag(context) && (!initialized || !defaultsApplied || !hasMetaData)) {
            persistDefaults();
        }
    }

    private static void writeField(Object value, TaggedValue e) {
        try {
            // Matches the entry name to a field of this class; a missing field is logged and the
            // value is dropped.
            Field field = Settings.class.getDeclaredField(e.name);
            field.set(field, value);
        } catch (NoSuchFieldException ex) {
            TSLog.logger.error(TSLog.error(Application.decode("") + e.name));
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            TSLog.logger.error(TSLog.error(Application.decode("") + e.name));
            ex.printStackTrace();
        }
    }

    private static void setDeviceId(String deviceId) {
        Settings.deviceId = deviceId;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.decode(""), Settings.deviceId);
        editor.apply();
    }

    private static void setDebugFlag(boolean debug) {
        Settings.debugFlag = debug;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), debug);
        editor.apply();
    }

    private static boolean isReady() {
        return ready;
    }

    private static String getUserAgent() {
        return userAgent;
    }

    /**
     * Each listed case assigns the value it matched, so the result equals the input for every
     * integer; a null input throws on unboxing.
     */
    private static Integer mapErrorCode(Integer errorCode) {

        switch (errorCode) {
            case -2:
                errorCode = -2;
                break;

            case -1:
                errorCode = -1;
                break;

            case 0:
                errorCode = 0;
                break;

            case 1:
                errorCode = 1;
                break;

            case 2:
                errorCode = 2;
                break;
        }
        return errorCode;
    }

    /**
     * Reads a key from the application's manifest meta-data.
     */
    private static String getManifestKey(Context context) {
        String key = null;

        try {
            // Looks up the app's own meta-data; finding the key also sets hasMetaData, and an
            // unknown package leaves the result null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            String value = b.getString(Application.decode(""));
            if (value != null) {
                hasMetaData = true;
                key = value;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return key;
    }

    private static void setLastUrl(String url) {
        Settings.lastUrl = url;
    }

    private static void setStopped(boolean stopped) {
        Settings.stopped = stopped;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), stopped);
        editor.apply();
    }

    private static boolean isPending() {
        // Pending counts only while loaded is false.
        return pending && !loaded;
    }

    private static Float getSpeedFactor() {
        return speedFactor;
    }

    private static Integer getNotifierId() {
        return notifierId;
    }

    private static ArrayList<Integer> parseTracks(String s) {
        ArrayList<Integer> ids = new ArrayList<>();

        // replaceAll and split take regular expressions. Each token is matched case-insensitively
        // against five names giving ids 0, 1, 2, 8 and 7; unknown tokens are logged and skipped,
        // and repeated tokens give repeated ids in input order.
        List<String> items = Arrays.asList(s.replaceAll(Application.decode(""), "").split(Application.decode("")));
        for (String item: items) {
            if (item.equalsIgnoreCase(Application.decode(""))) {
                ids.add(0);
            }
            else if (item.equalsIgnoreCase(Application.decode(""))) {
                ids.add(1);
            }
            else if (item.equalsIgnoreCase(Application.decode(""))) {
                ids.add(2);
            }
            else if (item.equalsIgnoreCase(Application.decode(""))) {
                ids.add(8);
            }
            else if (item.equalsIgnoreCase(Application.decode(""))) {
                ids.add(7);
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + item));
            }
        }
        return ids;
    }

    private static boolean checkApplicationFlag(Context context) {
        boolean flagSet = false;
        String packageName = context.getPackageName();
        try {
            // Read an ApplicationInfo flag constant by reflection and test it against the app's flags.
            Field f = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            // The flag constant is a static field, so the object passed to getInt is ignored; a
            // missing field or package leaves the result false.
            flagSet = ((ai.flags & f.getInt(f)) != 0);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return flagSet;
    }

    private static JSONObject getSettingsJson() {
        return settingsJson;
    }

    private static boolean isActivityEnabled() {
        return activityEnabled;
    }

    public static boolean isLocationReady(Context context) {
        // Delegates to LocationHelper; applyHelper likewise only forwards to its license check.
        return LocationHelper.isLicensed(context);
    }

    private static boolean hasLocationProvider() {
        // Short-circuits, so locationProvider is read only when a provider is marked available.
        return providerAvailable && locationProvider.intValue() != 0;
    }

    private static Integer getFastestInterval() {
        return fastestInterval;
    }

    public static void applyHelper(Context context) {
        LocationHelper.checkLicense(context);
    }

    private static JSONArray getFields() {
        return fields;
    }

    private static String getVersion() {
        return version;
    }

    /**
     * Compares a digest of the package name against the key from the manifest meta-data.
     */
    private static boolean verifyIntegrity(Context context) {
        boolean verified = false;

        // Stored here so that reportFailure, called on the paths below, sees the current flag.
        applicationFlag = checkApplicationFlag(context);

        String expectedPackage = context.getPackageName();

        String expectedKey = getManifestKey(context);
        // Without a manifest key no digest is computed; the failure is reported and false
        // returned.
        if (expectedKey == null) {
            reportFailure(Application.decode(""), Application.decode(""));
        } else {
            MessageDigest digest;
            try {
                // An unavailable algorithm is reported with the package name and returns false
                // before initialized is set.
                digest = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {
                reportFailure(Application.decode(""), expectedPackage);
                return verified;
            }

            // Set before comparing, so a mismatch still leaves initialized true and validate will
            // no longer write defaults for that reason.
            markInitialized();

            try {
                // The input is the package name joined with two fixed strings, encoded with a
                // fixed charset; the same name always gives the same digest.
                byte[] result = digest.digest((expectedPackage + Application.decode("") + Application.decode(""))
                        .getBytes(Application.decode("")));
                // The BigInteger is built as positive from the digest bytes, and the width
                // argument is twice the byte count, e.g. 64 for a 32-byte digest, one character
                // per half-byte.
                String computedKey = String.format(Application.decode("") + (result.length * 2) + Application.decode(""), new BigInteger(1, result));

                // Case-insensitive, so the manifest key may use either letter case; a match
                // returns true at once.
                if (computedKey.equalsIgnoreCase(expectedKey)) {
                    return true;
                }
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(Application.decode("")));
            }

            // Reached on a mismatch or on an error while hashing; both report a failure with the
            // package name and return false.
            reportFailure(Application.decode(""), expectedPackage);
        }

        return verified;
    }

    private static boolean isStopped() {
        return stopped;
    }

    private static boolean isActive() {
        return active;
    }

    private static boolean isLocationEnabled() {
        return locationEnabled;
    }

    private static long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Builds a JSON object of all settings present in the preferences.
     */
    private static JSONObject buildJson() {

        JSONObject json = new JSONObject();
        for (int i = 0, len = entries.size(); i < len; i++) {
            TaggedValue e = entries.get(i);
            // Only settings actually stored are included; absent ones are left out rather than
            // shown with their defaults.
            if (preferences.contains(e.name)) {
                Object value = readPreference(e);
                if (e.type == TaggedValue.TYPE_FLOAT) {
                    // Going through the text form keeps the float's short decimal: 0.1f becomes
                    // 0.1 instead of the widened 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(e.name, value);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("") + e.name + Application.decode("")), ex);
                }
            }
        }
        return json;
    }

    private static Integer getInterval() {
        return interval;
    }

    private static Integer getScheduleId() {
        return scheduleId;
    }

    private static float getScaleFactor() {
        return scaleFactor;
    }

    private static Integer getThreshold() {
        return threshold;
    }

    private static boolean isLoaded() {
        return loaded;
    }

    private static boolean isLogEnabled() {
        return logEnabled;
    }

    private static boolean isMoving() {
        return moving;
    }

    private static boolean isMotionEnabled() {
        return motionEnabled;
    }

    private static boolean isHeadless() {
        return headlessEnabled;
    }

    private static long getDeadline() {
        return deadlineMillis;
    }

    private static float getDefaultDistance() {
        return defaultDistance;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static float getAccuracyThreshold() {
        return accuracyThreshold;
    }

    private static ArrayList<Integer> getTrackedIds() {
        return trackedIds;
    }

    private static boolean isFastestEnabled() {
        return fastestEnabled;
    }

    private static String getLastUrl() {
        return lastUrl;
    }

    private static boolean isDebugFlag() {
        return debugFlag;
    }

    private static void reset() {
    }

    private static JSONObject getSessionJson() {
        return sessionJson;
    }

    public static boolean isConfigured() {
        return configured;
    }

    private static long getMaxTime() {
        return maxTime;
    }

    private static boolean hasDefaultDeviceId() {
        // Compares case-insensitively with a fixed decoded value; a null deviceId throws.
        return deviceId.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isHighAccuracy() {
        return highAccuracy;
    }

    private static void logSettings() {
        // Pretty-prints buildJson with an indent of 2 between a header and a footer; a JSON error
        // only drops the body.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));
        try {
            sb.append(buildJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean isWakeEnabled() {
        return wakeEnabled;
    }

    private static void persistDefaults() {

        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0, len = entries.size(); i < len; i++) {
            TaggedValue e = entries.get(i);
            // Entries already stored and enabled are left alone; the rest get their defaults in
            // both the field and the preferences.
            if (!preferences.contains(e.name) || !e.enabled) {
                Object value = e.defaultValue;
                value = invokeHandler(value, e);
                writeField(value, e);
                // The field gets the handler's output while the preferences get the raw default,
                // matching how loadConfig stores values.
                writePreference(e.defaultValue, e, editor);
            }
        }
        editor.apply();
    }

    private static boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    private static void markInitialized() {
        initialized = true;
    }

    private static boolean isJobEnabled() {
        return jobEnabled;
    }

    private static boolean isRetryEnabled() {
        return retryEnabled;
    }

    private static boolean isNetworkEnabled() {
        return networkEnabled;
    }
}
