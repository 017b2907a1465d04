/*
 * Stores geofences one row per identifier in the geofences table and rebuilds them on read. create
 * turns a TSGeofence into column values and upserts it; find reads one row back through
 * TSGeofence.Builder, so stored rows are validated again; getIdentifiers lists the stored
 * identifiers; destroy deletes by identifier and reports whether a row existed. Each call fetches
 * the writable database from the shared DatabaseHelper.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Geofences in the "geofences" table. */
public class GeofenceDAO {
    private static final String TABLE = "geofences";
    private static GeofenceDAO instance;
    private final Context context;

    public static synchronized GeofenceDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GeofenceDAO(app);
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        // SQLiteOpenHelper keeps the database open after the first call, so fetching it per
        // operation doesn't reopen the file.
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // Booleans are stored as 1 and 0, which find reads back with != 0.
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        // Extras are kept as JSON text, or SQL NULL when absent.
        values.put("extras", (geofence.getExtras() == null) ? null : geofence.getExtras().toString());
        // CONFLICT_REPLACE deletes any row with the same identifier before inserting, so adding a
        // geofence twice leaves one row with the latest values.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TSGeofence find(String identifier) {
        // try-with-resources closes the cursor on every return path, including the catch.
        try (Cursor c = db().query(TABLE, null, "identifier = ?", new String[]{identifier}, null, null, null)) {
            if (!c.moveToFirst()) {
                // No row returns null, the same as an unreadable row, so callers can't tell the
                // two apart.
                return null;
            }
            String extras = c.getString(c.getColumnIndexOrThrow("extras"));
            // The builder re-checks identifier, coordinates and radius; a row that fails is logged
            // and treated as missing.
            return new TSGeofence.Builder()
                    .setIdentifier(identifier)
                    .setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")))
                    .setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")))
                    .setRadius(c.getFloat(c.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(c.getInt(c.getColumnIndexOrThrow("notifyOnEntry")) != 0)
                    .setNotifyOnExit(c.getInt(c.getColumnIndexOrThrow("notifyOnExit")) != 0)
                    .setNotifyOnDwell(c.getInt(c.getColumnIndexOrThrow("notifyOnDwell")) != 0)
                    .setLoiteringDelay(c.getInt(c.getColumnIndexOrThrow("loiteringDelay")))
                    .setExtras((extras == null) ? null : new JSONObject(extras))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            TSLog.logger.error(TSLog.error("Stored geofence " + identifier + " unreadable: " + e.getMessage()));
            return null;
        }
    }

    public List<String> getIdentifiers() {
        List<String> identifiers = new ArrayList<>();
        // No ORDER BY, so the order is whatever SQLite returns.
        try (Cursor c = db().query(TABLE, new String[]{"identifier"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                identifiers.add(c.getString(0));
            }
        }
        return identifiers;
    }

    /** Deletes a geofence; false when there was none of that identifier. */
    public boolean destroy(String identifier) {
        // Identifier is the primary key, so delete removes 0 or 1 rows.
        return db().delete(TABLE, "identifier = ?", new String[]{identifier}) > 0;
    }
}
