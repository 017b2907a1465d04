/*
 * Exercises the log store and its upload under Robolectric. Log calls go through TSLog.logger into
 * the "log" table of DatabaseHelper's database. Uploads are posted to a local StubHttpServer, and
 * destroy requests go through BackgroundGeolocation. Outcomes arrive later through callback, which
 * appends "success" or "failure: reason" to results. Each test therefore polls with Await.until
 * before reading results[0]. Config updates such as logLevel and maxHistory take effect on the
 * calls that follow them.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks may append from a thread other than the test's, so a copy-on-write list lets the
     * polling thread read it without locking.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final TSCallback callback = new TSCallback() {
        @Override public void onSuccess() { results.add("success"); }
        @Override public void onFailure(String reason) { results.add("failure: " + reason); }
    };

    /**
     * Reopens the writable database through the shared helper on each call, so the assertions read
     * the same table the logger writes.
     */
    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    @Test
    public void storedEntriesAreUploadedInOrder() throws Exception {
        // With this level the test expects the error and warn entries to be stored and the info
        // and debug calls to leave nothing.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("logLevel", 2));
        TSLog.logger.error(TSLog.error("first"));
        TSLog.logger.info("not stored");
        TSLog.logger.warn(TSLog.warn("second"));
        TSLog.logger.debug("not stored either");

        try (StubHttpServer server = new StubHttpServer()) {
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), callback);
            // The upload completes asynchronously, so the test waits for the callback before
            // reading the result or the received body.
            Await.until(() -> !results.isEmpty());
            assertEquals("success", results.get(0));
            String body = server.bodies.get(0);
            // Entries must reach the server in the order they were logged, so the error line has
            // to come before the warning in the body.
            assertTrue(body.indexOf("ERROR ‼️ first") < body.indexOf("WARN ⚠️ second"));
            assertTrue(body.contains("WARN ⚠️ second"));
            assertFalse(body.contains("not stored"));
        }
    }

    @Test
    public void uploadToAClosedPortFails() throws Exception {
        String url;
        // The server binds port 0, so the system picks a free port; closing it before the upload
        // leaves that port with no listener and the connection is refused.
        try (StubHttpServer server = new StubHttpServer()) {
            url = server.url();
        }
        TSLog.uploadLog(context, url, SQLQuery.create(), callback);
        Await.until(() -> !results.isEmpty());
        assertTrue(results.get(0).startsWith("failure: "));
    }

    @Test
    public void destroyLogEmptiesTheTable() throws Exception {
        TSConfig.getInstance(context);
        TSLog.logger.error("entry");
        assertTrue(DatabaseUtils.queryNumEntries(db(), "log") > 0);

        BackgroundGeolocation.getInstance(context).destroyLog(callback);
        Await.until(() -> !results.isEmpty());
        assertEquals("success", results.get(0));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "log"));
    }

    @Test
    public void entriesOlderThanMaxHistoryAreDropped() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        ContentValues old = new ContentValues();
        // Four days is 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms before now, inserted directly so
        // the row bypasses the logger.
        old.put("timestamp", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000);
        old.put("level", "INFO");
        old.put("message", "four days old");
        db().insert("log", null, old);
        TSLog.logger.error("recent");

        // Setting maxHistory to 3 prunes at once, with no wait, dropping the four-day-old row
        // while the entry logged just now stays.
        config.updateWithJSONObject(new JSONObject().put("maxHistory", 3));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "log", "message = ?", new String[]{"four days old"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "log", "message = ?", new String[]{"recent"}));
    }
}
