package nl.briderix.familytime;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * De opslag van de lopende reis — gebruikt door de achtergrond-service en
 * door de app, via SharedPreferences.
 *
 * De punten staan te wachten tot ze weg zijn. Ze worden pas gewist zodra ze
 * op de server staan, niet zodra ze de deur uit gaan — anders gaan er
 * verloren als het netwerk ertussen valt.
 */
final class TripStore {
  private static final String PREFS = "ft-reis";
  private final SharedPreferences p;

  TripStore(Context c) {
    // The application context avoids holding an activity or service. Plugin and service share the
    // "ft-reis" file.
    p = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** De lopende reis: {id, sleutel, url} — of null als er geen is. */
  synchronized JSONObject trip() {
    try {
      String s = p.getString("trip", null);
      return s == null ? null : new JSONObject(s);
    } catch (Exception e) {
      // Corrupt JSON reads as no trip.
      return null;
    }
  }

  synchronized void setTrip(JSONObject trip) {
    if (trip == null) {
      // Geen reis meer: dan ook de wachtende punten weg.
      p.edit().remove("trip").remove("punten").apply();
    } else {
      p.edit().putString("trip", trip.toString()).apply();
    }
  }

  /** De te verzenden punten, oudst eerst. */
  synchronized JSONArray points() {
    try {
      // A missing or corrupt list reads as empty.
      return new JSONArray(p.getString("punten", "[]"));
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  /** Een punt achteraan er bij. Boven 5000 punten vallen de OUDSTE weg:
      de laatste posities zijn het belangrijkst. */
  synchronized void add(double t, double lat, double lon, double nauw) {
    JSONArray a = points();
    try {
      JSONArray punt = new JSONArray();
      // Each point is [seconds, lat, lon, accuracy in whole metres], for example [1234, 52.1, 5.1,
      // 8].
      punt.put((long) t);
      punt.put(lat);
      punt.put(lon);
      punt.put(Math.round(nauw));
      a.put(punt);
    } catch (Exception ignored) {
    }
    // Points arrive one at a time, so this normally removes just the single oldest.
    while (a.length() > 5000) {
      JSONArray nieuw = new JSONArray();
      for (int i = 1; i < a.length(); i++) nieuw.put(a.opt(i));
      a = nieuw;
    }
    p.edit().putString("punten", a.toString()).apply();
  }

  /** De eerste n punten zijn veilig op de server — eruit. */
  synchronized void drop(int n) {
    JSONArray a = points(), rest = new JSONArray();
    // An n at or above the length leaves an empty list. An n of 0 keeps everything.
    for (int i = n; i < a.length(); i++) rest.put(a.opt(i));
    p.edit().putString("punten", rest.toString()).apply();
  }
}
