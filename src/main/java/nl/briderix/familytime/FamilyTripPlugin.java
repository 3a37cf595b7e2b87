/*
 * Connects the web layer to trip tracking. start checks the id, key and URL, stores the trip in
 * TripStore, asks for location permission if it is missing, then starts TripService and returns
 * the permission level. stop halts the service, sends any waiting points on a separate thread and
 * only then clears the stored trip. status reports the permission level and the stored trip id.
 * home and openSettings handle the home site and the app settings page.
 */
package nl.briderix.familytime;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "FamilyTrip",
    permissions = { @Permission(
        alias = "locatie",
        strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
    ) }
)
public class FamilyTripPlugin extends Plugin {

  // Checks the strongest grant first. Before Android 10, hasBackground equals hasFine, so that
  // case yields "altijd".
  private String perm() {
    if (TripService.hasBackground(getContext())) return "altijd";
    if (TripService.hasFine(getContext())) return "tijdens-gebruik";
    if (getPermissionState("locatie") == PermissionState.DENIED) return "nee";
    return "onbekend";
  }

  // Legt vast op welke eigen site de gebruiker thuishoort.
  @PluginMethod
  public void home(PluginCall c) {
    if (Safe.setHome(getContext(), c.getString("host"))) c.resolve();
    else c.reject("Alleen de eigen site");
  }

  @PluginMethod
  public void start(PluginCall c) {
    Integer id = c.getInt("id");
    String sleutel = c.getString("sleutel");
    String url = c.getString("url");
    if (id == null || sleutel == null || url == null) {
      c.reject("id, sleutel en url zijn nodig");
      return;
    }
    // Only https URLs on an own host pass, with no user part and a port that is either absent or
    // 443.
    if (!Safe.ownUrl(url)) {
      c.reject("Alleen de eigen site");
      return;
    }
    // Bewaar de reis nog vóór er om toestemming wordt gevraagd; een andere reis
    // dan de bewaarde begint met een lege lijst punten.
    TripStore store = new TripStore(getContext());
    try {
      JSONObject oud = store.trip();
      // Passing null also wipes pending points, so a stored trip 7 followed by start with id 8
      // begins empty, while restarting trip 7 keeps its unsent points.
      if (oud == null || oud.optInt("id") != id) store.setTrip(null);
      JSONObject trip = new JSONObject();
      trip.put("id", id);
      trip.put("sleutel", sleutel);
      trip.put("url", url);
      store.setTrip(trip);
    } catch (Exception e) {
      c.reject("Opslaan lukte niet");
      return;
    }
    if (!TripService.hasFine(getContext())) {
      // The same call comes back in afterPermission, which resolves or rejects it.
      requestPermissionForAlias("locatie", c, "afterPermission");
      return;
    }
    begin(c);
  }

  @PermissionCallback
  private void afterPermission(PluginCall c) {
    // Coarse location alone is enough, because hasFine accepts either permission.
    if (!TripService.hasFine(getContext())) {
      c.reject("NOT_AUTHORIZED");
      return;
    }
    begin(c);
  }

  private void begin(PluginCall c) {
    try {
      TripService.start(getContext());
    } catch (Exception e) {
      c.reject("Starten lukte niet");
      return;
    }
    // Ook zonder achtergrond-toestemming lukt het starten; de stand gaat mee terug.
    JSObject r = new JSObject();
    r.put("toestemming", perm());
    c.resolve(r);
  }

  @PluginMethod
  public void stop(PluginCall c) {
    TripStore store = new TripStore(getContext());
    // These are read before the service stops, and the thread sends this snapshot.
    JSONObject trip = store.trip();
    JSONArray punten = store.points();
    getContext().stopService(new Intent(getContext(), TripService.class));
    // Laatste batch eerst versturen, pas dan schoonmaken.
    new Thread(() -> {
      // Sending blocks on the network, hence the thread; the trip and its points are cleared
      // whatever the response code.
      if (trip != null && punten.length() > 0) TripService.send(trip, punten);
      store.setTrip(null);
      c.resolve();
    }).start();
  }

  @PluginMethod
  public void status(PluginCall c) {
    JSObject r = new JSObject();
    r.put("toestemming", perm());
    JSONObject trip = new TripStore(getContext()).trip();
    // The id is present only while a trip is stored.
    if (trip != null) r.put("id", trip.optInt("id"));
    c.resolve(r);
  }

  // Opent de app-instellingen, waar de gebruiker toestemming alsnog kan geven.
  @PluginMethod
  public void openSettings(PluginCall c) {
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    c.resolve();
  }
}
