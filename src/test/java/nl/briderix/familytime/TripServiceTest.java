/*
 * Runs TripService directly with fine location granted, GPS enabled and trip 7 stored before each
 * test. Each test feeds the service simulated GPS fixes and watches what reaches the shared site
 * and what stays queued in TripStore. move() keeps every fix far enough and late enough after the
 * last one to pass the service's update thresholds. Idling the main looper 120 s ahead fires the
 * heartbeat, which sends points that have not yet reached the upload count.
 */
package nl.briderix.familytime;

import static nl.briderix.familytime.Page.json;
import static nl.briderix.familytime.Page.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TripServiceTest {
  private final OwnSite site = OwnSite.get();
  private Application app;
  private TripStore store;
  /**
   * Counts the fixes made so far in this test. It gives each fix its own latitude and elapsed
   * time.
   */
  private int fixes;

  @Before
  public void trip() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    store = new TripStore(app);
    store.setTrip(json("id", 7, "sleutel", "geheim", "url", "https://home-site.example"));
  }

  private TripService start() {
    // startCommand(0, 1) passes no flags and start id 1.
    return Robolectric.buildService(TripService.class).create().startCommand(0, 1).get();
  }

  private void move(int n) {
    while (n-- > 0) {
      Location l = new Location(LocationManager.GPS_PROVIDER);
      l.setLatitude(52 + fixes++ / 1000.0); // 111 m apart, above the 30 m that GPS updates need
      l.setLongitude(5.1);
      // Accuracy 7.6 reaches the site rounded, as 8.
      l.setAccuracy(7.6f);
      // Every fix has the same wall-clock time, which the site gets in seconds: 1_700_000_000_123
      // ms becomes 1700000000.
      l.setTime(1_700_000_000_123L);
      l.setElapsedRealtimeNanos(fixes * 10_000_000_000L); // and 10 s
      shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
      ShadowLooper.idleMainLooper();
    }
  }

  @Test
  public void recordsEachLocationInTheForegroundWhileATripIsStored() throws Exception {
    site.trips("6 geheim");
    store.setTrip(json("id", 6, "sleutel", "geheim", "url", "https://home-site.example"));
    TripService s = start();
    // The service runs in the foreground with notification id 4711 on its own channel.
    assertEquals(4711, shadowOf(s).getLastForegroundNotificationId());
    assertEquals(TripService.CHANNEL, shadowOf(s).getLastForegroundNotification().getChannelId());
    move(1); // stored, and as the first point sent at once, so the site shows it
    // The first fix has fixes 0, so its latitude is 52 + 0/1000 = 52. The site line holds seconds,
    // latitude, longitude 5.1 and accuracy 8.
    until(() -> site.points(6).equals(List.of("[1700000000,52,5.1,8]")));
    store.setTrip(null);
    // Once the stored trip is gone, a new start makes the service stop itself.
    assertTrue(shadowOf(start()).isStoppedBySelf());
  }

  @Test
  public void uploadsTwentyPointsOrOnTheHeartbeatAndFollowsTheAnswer() throws Exception {
    site.trips("7 geheim");
    TripService s = start();
    move(1); // the first point goes at once
    // until waits for the upload: one point on the site and none left queued.
    until(() -> site.points(7).size() == 1 && store.points().length() == 0);
    move(19);
    // 19 more fixes stay queued, one short of the 20 that trigger an upload.
    assertEquals(19, store.points().length());
    move(1);
    // The 20th queued point sends all of them, so the site holds 1 + 20 = 21.
    until(() -> site.points(7).size() == 21 && store.points().length() == 0);
    move(1);
    // A single queued point goes out only on the heartbeat.
    ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
    until(() -> site.points(7).size() == 22 && store.points().length() == 0);
    // The site's key for trip 7 now differs from the stored key geheim, so the next upload is
    // refused.
    site.trips("7 ander");
    move(1);
    ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
    // This gives the refused upload time to return, and the idle that follows delivers its answer
    // on the main looper.
    Thread.sleep(500);
    ShadowLooper.idleMainLooper();
    assertEquals(1, store.points().length()); // refused: kept for later
    // With no trips left on the site, the answer to an upload ends the trip. That clears the trip
    // and the queue and stops the service.
    site.trips();
    until(() -> {
      ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS); // heartbeats, until one is not held up
      return store.trip() == null;
    });
    assertEquals(0, store.points().length());
    assertTrue(shadowOf(s).isStoppedBySelf());
  }
}
