/*
 * Checks the FamilyTrip plugin's start, stop, home, status and openSettings calls through Page. A
 * TripStore opened on the same application lets the test preset and inspect the stored trip and
 * its point queue. Granting fine location on the shadow application, or leaving it unset, steers
 * what start and status do. For stop, site.trips first registers the trip and its key with the
 * shared site process, so that the final upload lands there. start(id) builds the options a page
 * passes for a trip.
 */
package nl.briderix.familytime;

import static nl.briderix.familytime.Page.error;
import static nl.briderix.familytime.Page.json;
import static nl.briderix.familytime.Page.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class FamilyTripPluginTest {
  private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
  private final OwnSite site = OwnSite.get();
  private final Page page = new Page();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The plugin stores into the same place, which is why the assertions on store.trip() see what
   * start and stop did.
   */
  private final TripStore store = new TripStore(app);

  private JSONObject start(int id) throws Exception {
    return json("id", id, "sleutel", "geheim", "url", "https://home-site.example");
  }

  @Test
  public void startStoresANewTripWithAnEmptyQueueAndStartsTheService() throws Exception {
    // An earlier trip with one queued point shows that starting trip 8 replaces the trip and
    // empties the queue.
    store.setTrip(start(7));
    store.add(1, 52, 5, 8);
    shadowOf(app).grantPermissions(FINE);
    JSONObject r = page.call("FamilyTrip", "start", start(8));
    // With fine location granted, start answers at once with tijdens-gebruik instead of asking for
    // permission.
    assertEquals("tijdens-gebruik", r.getJSONObject("data").getString("toestemming"));
    assertEquals(TripService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(8, store.trip().getInt("id"));
    assertEquals(0, store.points().length());
  }

  @Test
  public void startRejectsMissingFieldsAndAForeignUrl() throws Exception {
    // A missing sleutel or a foreign url is refused before anything is stored, as the assertNull
    // below checks.
    assertEquals("id, sleutel en url zijn nodig", error(page.call("FamilyTrip", "start", json("id", 8, "url", "https://home-site.example"))));
    assertEquals("Alleen de eigen site", error(page.call("FamilyTrip", "start", json("id", 8, "sleutel", "k", "url", "https://elders.example"))));
    assertNull(store.trip());
  }

  @Test
  public void startWithoutLocationAsksForItAndARefusalAnswersNotAuthorized() throws Exception {
    // The running activity's shadow records the permission request that start makes when location
    // is not granted.
    MainActivity a = page.app.get();
    String refused = page.send("FamilyTrip", "start", start(8));
    // start waits on the permission dialog, so the test polls until the request appears and then
    // answers it itself.
    until(() -> shadowOf(a).getLastRequestedPermission() != null);
    PermissionsRequest q = shadowOf(a).getLastRequestedPermission();
    assertTrue(Arrays.asList(q.requestedPermissions).contains(FINE));
    // Every requested permission is denied and fed back through the activity's result callback, as
    // Android would after the dialog.
    int[] no = new int[q.requestedPermissions.length];
    Arrays.fill(no, PackageManager.PERMISSION_DENIED);
    a.onRequestPermissionsResult(q.requestCode, q.requestedPermissions, no);
    assertEquals("NOT_AUTHORIZED", error(page.answer(refused)));
    assertEquals(8, store.trip().getInt("id")); // the trip stays stored
  }

  @Test
  public void stopSendsTheLastPointsThenClearsTheTrip() throws Exception {
    // site.trips registers trip 9 with key geheim, the same key start(9) stores, so the upload is
    // accepted.
    site.trips("9 geheim");
    store.setTrip(start(9));
    store.add(1, 52, 5, 8);
    store.add(2, 52.1, 5, 9);
    assertTrue(page.call("FamilyTrip", "stop", null).getBoolean("success"));
    // stop has already uploaded before it answers: both queued points are on the site in their
    // order. Each point shows as its four stored numbers, so accuracy 8 stays 8.
    assertEquals(List.of("[1,52,5,8]", "[2,52.1,5,9]"), site.points(9));
    assertNull(store.trip());
    // stop also stops TripService.
    assertEquals(TripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void homeStoresAnOwnHostAndRejectsAForeignOne() throws Exception {
    // A host other than Safe.HOST can still count as own. The foreign one below is refused and
    // leaves the stored home unchanged.
    assertTrue(page.call("FamilyTrip", "home", json("host", "other-site.example")).getBoolean("success"));
    assertEquals("other-site.example", Safe.home(app));
    assertEquals("Alleen de eigen site", error(page.call("FamilyTrip", "home", json("host", "elders.example"))));
    assertEquals("other-site.example", Safe.home(app));
  }

  @Test
  public void statusGivesPermissionAndTheStoredTrip() throws Exception {
    JSONObject r = page.call("FamilyTrip", "status", null).getJSONObject("data");
    // With location neither granted nor refused, status says onbekend, and without a stored trip
    // the data has no id.
    assertEquals("onbekend", r.getString("toestemming"));
    assertFalse(r.has("id"));
    store.setTrip(start(7));
    shadowOf(app).grantPermissions(FINE);
    r = page.call("FamilyTrip", "status", null).getJSONObject("data");
    assertEquals("tijdens-gebruik", r.getString("toestemming"));
    assertEquals(7, r.getInt("id"));
  }

  @Test
  public void openSettingsOpensTheAppsDetails() throws Exception {
    assertTrue(page.call("FamilyTrip", "openSettings", null).getBoolean("success"));
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    assertEquals(Uri.parse("package:nl.briderix.familytime"), i.getData());
  }
}
