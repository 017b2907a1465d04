/*
 * Tests command dispatch, GPS tracking and geofence management under Robolectric. Each test drives
 * the public entry points against a shadowed location manager. Results are read from one shared
 * list filled by both callbacks, from the TSLocationManager log tag, from the config and from the
 * DAOs. Commands submitted through CommandTask take effect on another thread, so tests that depend
 * on their effect wait with Await. The tracking tests idle the main looper instead, since fixes
 * and callbacks are delivered there.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dorbefen.locationmanager.Await;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.settings.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Both callbacks append here in call order, so one assertion can check successes, failure
     * reasons, fixes and error codes together.
     */
    private final List<Object> results = new ArrayList<>();

    private final TSLocationCallback locationCallback = new TSLocationCallback() {
        @Override public void onLocation(TSLocation location) { results.add(location); }
        @Override public void onError(Integer error) { results.add(error); }
    };

    private final TSCallback callback = new TSCallback() {
        @Override public void onSuccess() { results.add("success"); }
        @Override public void onFailure(String reason) { results.add(reason); }
    };

    /**
     * Builds a GPS fix at the given latitude and a fixed longitude, stamped with the current
     * wall-clock and elapsed-realtime clocks.
     */
    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-73.6);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static List<String> logged() {
        return ShadowLog.getLogsForTag("TSLocationManager").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void emptyNamedCommandStopsTracking() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(context, locationCallback);
        assertTrue(TSConfig.getInstance(context).getEnabled());
        assertEquals(1, locationManager.getLocationUpdateListeners().size());

        // A one-element payload whose command name is empty; the wait below shows that it disables
        // tracking and removes the listener started above.
        CommandTask.submit(context, new JSONArray("[\"\"]"));

        Await.until(() -> !TSConfig.getInstance(context).getEnabled());
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void queuedCommandsRunInOrderAndAnUnknownOneIsLogged() throws Exception {
        // Two commands in one payload: an empty name with a null argument, then the unknown name
        // nope.
        CommandTask.submit(context, new JSONArray("[[\"\", null], [\"nope\"]]"));

        // The failure is logged with its stack trace below the message.
        Await.until(() -> logged().stream().anyMatch(msg -> msg.startsWith("‼️ nope\n")));
        List<String> log = logged();
        // indexOf finds the first match, so stop < unknown proves the first command was logged
        // before the second, and the entry right after nopenull must be the failure for nope.
        int stop = log.indexOf("null");
        int unknown = log.indexOf("nopenull");
        assertTrue(stop >= 0 && stop < unknown);
        assertTrue(log.get(unknown + 1).startsWith("‼️ nope\n"));
    }

    @Test
    public void malformedPayloadsAreLogged() throws Exception {
        // An empty array and an array holding an empty array are each logged as one error; the
        // count is read without waiting, so both errors are logged during submit itself.
        CommandTask.submit(context, new JSONArray());
        CommandTask.submit(context, new JSONArray("[[]]"));

        List<ShadowLog.LogItem> errors = ShadowLog.getLogsForTag("TSLocationManager").stream()
                .filter(item -> item.type == Log.ERROR).collect(Collectors.toList());
        assertEquals(2, errors.size());
    }

    @Test
    public void trackingRecordsEachLocationAndAnswersTheFirst() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService.start(context, locationCallback);
        locationManager.simulateLocation(location(45.5));
        // Moves the clock forward so the second fix falls a full update interval after the first.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Settings.DEFAULT_INTERVAL));
        locationManager.simulateLocation(location(45.6));
        shadowOf(Looper.getMainLooper()).idle();

        // Both fixes are stored, but only the first, at latitude 45.5, reaches the callback.
        assertEquals(1, results.size());
        assertEquals(45.5, ((TSLocation) results.get(0)).toJson().getJSONObject("coords").getDouble("latitude"), 0);
        assertEquals(2, LocationDAO.getInstance(context).all().size());

        // Geofences-only mode takes one current location and records nothing.
        TrackingService.changeTrackingMode(context, 0, locationCallback);
        // changeTrackingMode restarts through start, whose stop call removes the mode-1 listener.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        locationManager.simulateLocation(location(45.7));
        shadowOf(Looper.getMainLooper()).idle();
        // The 45.7 fix answers the one-shot request as the second result, and the record count
        // stays at 2.
        assertEquals(2, results.size());
        assertEquals(2, LocationDAO.getInstance(context).all().size());
    }

    @Test
    public void trackingNeedsPermissionAndAProvider() {
        // Without the permission, start stops at error 1; with the permission granted but GPS off,
        // it stops at error 2; in both cases it returns before setting enabled.
        TrackingService.start(context, locationCallback);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TrackingService.start(context, locationCallback);

        assertEquals(Arrays.asList(TrackingService.ERROR_PERMISSION_DENIED, TrackingService.ERROR_PROVIDER_DISABLED), results);
        assertFalse(TSConfig.getInstance(context).getEnabled());
    }

    @Test
    public void changePaceStoresIsMoving() {
        BackgroundGeolocation.getInstance(context).changePace(true, callback);
        assertTrue(TSConfig.getInstance(context).getIsMoving());
    }

    @Test
    public void geofencesAreAddedAndRemoved() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // a and b are added through the list call, which gives one success; c is added with no
        // callback, so it adds nothing to results.
        bgGeo.addGeofences(Arrays.asList(fence("a"), fence("b")), callback);
        bgGeo.addGeofence(fence("c"));

        bgGeo.removeGeofence("a", callback);
        assertNull(dao.find("a"));
        assertNotNull(dao.find("b"));
        // Removing a again fails with its reason, and removing an empty list succeeds and leaves
        // no identifiers at all, so results read success, success, the failure, success.
        bgGeo.removeGeofence("a", callback);
        bgGeo.removeGeofences(Collections.emptyList(), callback);
        assertTrue(dao.getIdentifiers().isEmpty());
        assertEquals(Arrays.asList("success", "success", "Unknown geofence: [a]", "success"), results);
    }

    private static TSGeofence fence(String id) throws TSGeofence.Exception {
        // A valid shape shared by the tests: latitude 45, longitude -73, radius 100.
        return new TSGeofence.Builder().setIdentifier(id).setLatitude(45).setLongitude(-73).setRadius(100).build();
    }

    @Test
    public void invalidGeofencesAreRefused() {
        // One builder per rule: no identifier, latitude 91 above 90, longitude -181 below -180,
        // and radius 0; each must throw with a message.
        List<TSGeofence.Builder> invalid = Arrays.asList(
                new TSGeofence.Builder().setRadius(100),
                new TSGeofence.Builder().setIdentifier("x").setLatitude(91).setRadius(100),
                new TSGeofence.Builder().setIdentifier("x").setLongitude(-181).setRadius(100),
                new TSGeofence.Builder().setIdentifier("x").setRadius(0));
        for (TSGeofence.Builder builder : invalid) {
            try {
                builder.build();
                fail("built an invalid geofence");
            } catch (TSGeofence.Exception expected) {
                assertNotNull(expected.getMessage());
            }
        }
    }
}
