/*
 * Tests the path from a geofence transition broadcast to EventBus, the location table, the stub
 * server and the wake lock. setUp starts a fresh stub server for every test, points the config's
 * url at it and adds home and work, both at 45.5, -73.6 with a 200 m radius. Tests call deliver to
 * broadcast a transition from that same point and idle the main looper. Results are read from the
 * events collected in posted, the DAO, the server's received bodies, the shadow power manager and
 * the played tones. Sync results come from another thread, so the tests wait for them.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

import stubserver.StubHttpServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Events from both subscribers in post order; the tests assert on its size and on the type at
     * each position.
     */
    private final List<Object> posted = new ArrayList<>();
    private StubHttpServer server;

    @Subscribe
    public void onLocation(TSLocation location) {
        posted.add(location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        posted.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = new StubHttpServer();
        EventBus.getDefault().register(this);
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.url()));
        // Any failure to add the geofences fails the test during setup, so the tests can assume
        // both geofences exist.
        BackgroundGeolocation.getInstance(context).addGeofences(Arrays.asList(
                fence("home", new JSONObject().put("room", "kitchen")), fence("work", null)), new TSCallback() {
            @Override public void onSuccess() { }
            @Override public void onFailure(String reason) { throw new AssertionError(reason); }
        });
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.close();
    }

    private static TSGeofence fence(String id, JSONObject extras) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(id).setLatitude(45.5).setLongitude(-73.6).setRadius(200)
                .setNotifyOnEntry(true).setNotifyOnExit(true).setExtras(extras).build();
    }

    /** Delivers a transition to the manifest receiver as Play services would. */
    private void deliver(int transition, String... ids) {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        // A fixed timestamp keeps every delivered fix identical.
        location.setTime(1_700_000_000_000L);
        context.sendBroadcast(new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra("geofence_transition", transition)
                .putExtra("geofence_ids", ids)
                .putExtra("triggering_location", location));
        // Broadcasts wait on the paused main looper; idling runs the receiver, so posted is filled
        // by the time deliver returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enterIsPostedPersistedSyncedAndTheTaskEnds() throws Exception {
        deliver(1, "home");

        // The ENTER posts a TSLocation and then a GeofenceEvent whose geofence object carries the
        // identifier, transition 1 and home's extras.
        assertEquals(2, posted.size());
        assertTrue(posted.get(0) instanceof TSLocation);
        JSONObject geofence = ((GeofenceEvent) posted.get(1)).getLocation().toJson().getJSONObject("geofence");
        assertEquals("home", geofence.getString("identifier"));
        assertEquals(1, geofence.getInt("transition"));
        assertEquals("kitchen", geofence.getJSONObject("extras").getString("room"));

        // An empty table means the record was sent and removed, so the first body's location array
        // must hold it.
        Await.until(() -> LocationDAO.getInstance(context).all().isEmpty());
        JSONObject sent = new JSONObject(server.bodies.get(0)).getJSONArray("location").getJSONObject(0);
        assertEquals("home", sent.getJSONObject("geofence").getString("identifier"));
        assertEquals(45.5, sent.getJSONObject("coords").getDouble("latitude"), 0);

        // The task's wake lock is still held here; it is released by a delayed main-looper task,
        // so the test waits for that task to be scheduled before idling one second.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Await.until(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void unknownGeofenceIsLoggedAndSkipped() {
        // An id that was never added: only one event is posted, nothing is stored, the id itself
        // is logged as an error, and the wake lock is still released.
        deliver(2, "nowhere");

        assertEquals(1, posted.size());
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("TSLocationManager").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("nowhere")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void nothingIsPersistedWhenTheConfigOrALicensedSubscriberSaysSo() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        // The counts trace each delivery: 1 event with maxRecordsToPersist 0, 3 after the second
        // delivery and 5 after the third, with nothing stored or sent in any case.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        deliver(1, "home");
        assertEquals(1, posted.size());

        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", -1).put("persistMode", 0));
        deliver(1, "home");
        assertEquals(3, posted.size());

        // A PersistEvent subscriber takes over persistence only behind the licence, which refuses here.
        Object subscriber = new Object() {
            @Subscribe
            public void onPersist(PersistEvent event) {
                posted.add(event);
            }
        };
        config.updateWithJSONObject(new JSONObject().put("persistMode", 1));
        EventBus.getDefault().register(subscriber);
        try {
            deliver(1, "home");
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        assertEquals(5, posted.size());
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        assertTrue(server.bodies.isEmpty());
    }

    @Test
    public void failedSyncKeepsTheRecord() throws Exception {
        // With status 500 the single attempt reaches the server, but the record is kept.
        server.status = 500;
        deliver(1, "home");
        Await.until(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        assertEquals(1, server.bodies.size());
        assertEquals(1, LocationDAO.getInstance(context).all().size());

        // After the server is closed, a transition 4 for work leaves both records in the table:
        // the failed one and the new one.
        server.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliver(4, "work");
        Await.until(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        assertEquals(2, LocationDAO.getInstance(context).all().size());
    }

    @Test
    public void debugToneOnlyWhenDebugIsOn() throws Exception {
        // The first delivery runs with debug off and plays nothing; once debug is set, one
        // delivery plays exactly one tone.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        deliver(1, "home");
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("debug", true));
        deliver(1, "home");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void aTaskReleasesItsWakeLockOnce() {
        BackgroundTaskManager tasks = BackgroundTaskManager.getInstance();
        int taskId = tasks.startBackgroundTask(context);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // The second stop finds no map entry and returns, so the lock is released once and stays
        // released.
        tasks.stopBackgroundTask(context, taskId);
        tasks.stopBackgroundTask(context, taskId);
        assertFalse(wakeLock.isHeld());
    }
}
