/*
 * Keeps locations as JSON text in the locations table until a sync uploads them. persist
 * serialises a TSLocation once, all reads every row back oldest first, and destroy deletes exactly
 * the rows of the given records by id, which lets sync remove only what it sent.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Locations in the "locations" table, kept until they are synced. */
public class LocationDAO {
    private static final String TABLE = "locations";
    private static LocationDAO instance;
    private final Context context;

    public static synchronized LocationDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocationDAO(app);
        }
        return instance;
    }

    private LocationDAO(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public boolean persist(TSLocation location) {
        JSONObject json = location.toJson();
        ContentValues values = new ContentValues();
        // The uuid is copied into its own column beside the full JSON; optString gives "" if it is
        // missing.
        values.put("uuid", json.optString("uuid"));
        values.put("json", json.toString());
        // insert returns -1 on failure instead of throwing, which becomes false here.
        return db().insert(TABLE, null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        // Ids autoincrement, so ascending id is oldest first.
        try (Cursor c = db().query(TABLE, new String[]{"id", "json"}, null, null, null, null, "id ASC")) {
            while (c.moveToNext()) {
                try {
                    records.add(new LocationModel(c.getLong(0), new JSONObject(c.getString(1))));
                } catch (JSONException e) {
                    // An unparsable row is logged and left out of the result; since destroy only
                    // removes returned records, it stays in the table.
                    TSLog.logger.error(TSLog.error("Stored location " + c.getLong(0) + " unreadable: " + e.getMessage()));
                }
            }
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        // Deletes one id at a time; an id with no row deletes nothing, and an empty list does
        // nothing.
        SQLiteDatabase db = db();
        for (LocationModel record : records) {
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(record.id)});
        }
    }
}
