/*
 * Walks through a geofence round trip against a stub HTTP server and prints each stage instead of
 * asserting. It points the config's url at the server, adds two geofences, then broadcasts an
 * ENTER for home to the geofence receiver. It prints what EventBus delivers to its two subscribers
 * and what the location table holds. After background work has scheduled its follow-up on the main
 * looper, it prints what the server received and how many records remain.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.location.TSLocation;

import java.time.Duration;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubHttpServer;

/** The host's part, run by name: two geofences, an ENTER for one, and what came back. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceExample {
    @Subscribe
    public void onLocation(TSLocation location) {
        System.out.println("posted TSLocation: " + location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        System.out.println("posted GeofenceEvent: " + event.getLocation());
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Try-with-resources closes the stub server when the block ends, even if a step throws.
        try (StubHttpServer server = new StubHttpServer()) {
            // Registered before anything is broadcast, so the two subscriber methods see every
            // posted event.
            EventBus.getDefault().register(this);
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.url()));
            BackgroundGeolocation.getInstance(context).addGeofences(Arrays.asList(
                    new TSGeofence.Builder().setIdentifier("home").setLatitude(45.5017).setLongitude(-73.5673)
                            .setRadius(150).setNotifyOnEntry(true).setExtras(new JSONObject().put("floor", 2)).build(),
                    new TSGeofence.Builder().setIdentifier("office").setLatitude(45.5088).setLongitude(-73.5540)
                            .setRadius(200).setNotifyOnEntry(true).setNotifyOnExit(true).build()),
                    new TSCallback() {
                        @Override public void onSuccess() { System.out.println("geofences added"); }
                        @Override public void onFailure(String reason) { System.out.println("add failed: " + reason); }
                    });

            Location location = new Location("gps");
            // This fix lies about 20 m from home's centre (0.0001° of latitude is about 11 m, and
            // 0.0002° of longitude at this latitude about 16 m), well inside its 150 m radius and
            // more than a kilometre from the office.
            location.setLatitude(45.5018);
            location.setLongitude(-73.5671);
            location.setAccuracy(12);
            location.setTime(System.currentTimeMillis());
            context.sendBroadcast(new Intent(context, GeofenceBroadcastReceiver.class)
                    .putExtra("geofence_transition", 1)
                    .putExtra("geofence_ids", new String[]{"home"})
                    .putExtra("triggering_location", location));
            // Robolectric holds broadcasts on the paused main looper until it is idled; this runs
            // the receiver before the records are read.
            shadowOf(Looper.getMainLooper()).idle();
            for (LocationModel record : LocationDAO.getInstance(context).all()) {
                System.out.println("persisted record " + record.id + ": " + record.json);
            }

            // Polls wall-clock time for up to 10,000 ms until a task is scheduled on the main
            // looper, because the follow-up comes from another thread and this thread cannot run
            // it until it exists.
            long deadline = System.currentTimeMillis() + 10_000;
            while (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // Advances the paused clock by one second, which runs the scheduled follow-up before
            // the server's bodies and the remaining record count are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("server received: " + server.bodies);
            System.out.println("records left after sync: " + LocationDAO.getInstance(context).all().size());
            EventBus.getDefault().unregister(this);
        }
    }
}
