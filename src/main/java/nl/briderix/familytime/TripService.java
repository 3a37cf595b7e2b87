package nl.briderix.familytime;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * De GPS-logger.
 *
 * Een "foreground service": zolang deze draait, blijft ze de reis volgen en
 * moet ze een notificatie tonen — zo ziet de gebruiker dat de app meekijkt.
 * De punten gaan in batches naar de server.
 */
public class TripService extends Service implements LocationListener {

  static final String CHANNEL = "reis";
  private static final int NOTE_ID = 4711;

  private LocationManager lm;
  private TripStore store;

  // Eén draad voor het netwerk, los van de hoofddraad; resultaten komen via de
  // handler weer op de hoofddraad.
  private final ExecutorService net = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Allows one upload in flight. It is set before the executor runs and cleared on the main thread
   * after the reply.
   */
  private volatile boolean sending = false;
  /**
   * 0 means no successful send yet, so the first non-forced flush always passes the one-minute
   * test.
   */
  private long lastSend = 0;

  /** Precieze of grove locatie-toestemming. */
  static boolean hasFine(Context c) {
    return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** Alleen als ze ook in de achtergrond mogen. Pas op Android 10 een eigen stap. */
  static boolean hasBackground(Context c) {
    // Before Android 10 there is no separate background permission, so a foreground grant counts.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return hasFine(c);
    return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  static void start(Context c) {
    Intent i = new Intent(c, TripService.class);
    // From Android 8 a background start needs startForegroundService, which obliges the service to
    // call startForeground soon; onStartCommand does that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
    else c.startService(i);
  }

  // Elke twee minuten alles versturen wat er ligt, ook als de GPS stil is.
  private static final long HARTSLAG = 120000;

  // Hartslag; als veld bewaard zodat onDestroy 'm kan opruimen.
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      // Forced only skips the 20-point and one-minute thresholds. It still waits while an upload
      // runs or when nothing is queued.
      flush(true);
      main.postDelayed(this, HARTSLAG);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    store = new TripStore(this);
    lm = (LocationManager) getSystemService(LOCATION_SERVICE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Also covers a START_STICKY restart after the trip was cleared or the permission revoked.
    if (store.trip() == null || !hasFine(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    Notification n = note();
    try {
      // From Android 10 a location foreground service must state its type. startForeground can
      // throw when a foreground start is not allowed, hence the catch.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(NOTE_ID, n);
    } catch (Exception e) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      lm.removeUpdates(this); // nooit dubbel inschrijven
      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        // GPS updates at most every 10 s and network every 30 s, each with 30 m minimum movement.
        // Both feed the same listener.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 30, this);
      }
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 30, this);
      }
    } catch (SecurityException e) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Hartslag opnieuw inplannen.
    main.removeCallbacks(tick);
    main.postDelayed(tick, HARTSLAG);
    return START_STICKY; // mocht Android 'm toch killen: opnieuw met een lege intent
  }

  private Notification note() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Reis opnemen", NotificationManager.IMPORTANCE_LOW));
    }
    // tik → app open
    Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 makes every call reuse one PendingIntent, updated in place.
    PendingIntent p = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_notify)
      .setContentTitle("Family Time volgt je reis")
      .setContentText("Tik op Stop Reis in de app als je klaar bent.")
      .setOngoing(true)
      .setContentIntent(p)
      .build();
  }

  @Override
  public void onLocationChanged(Location l) {
    // Geen reis meer? Dan luisteren we ook niet meer mee.
    if (store.trip() == null) {
      stopSelf();
      return;
    }
    // Missing accuracy is stored as 0.
    double nauw = l.hasAccuracy() ? l.getAccuracy() : 0;
    // getTime is in milliseconds. For example, 1234567 ms becomes 1234.567 s, which add truncates
    // to 1234.
    store.add(l.getTime() / 1000.0, l.getLatitude(), l.getLongitude(), nauw);
    flush(false);
  }

  @Override
  public void onProviderEnabled(String p) {
  }

  @Override
  public void onProviderDisabled(String p) {
  }

  @Override
  public void onStatusChanged(String p, int s, Bundle e) {
  }

  /**
   * Sends a snapshot. Points added during the upload stay queued, because drop removes only
   * pts.length() from the front.
   */
  void flush(boolean forceren) {
    JSONObject trip = store.trip();
    JSONArray pts = store.points();
    if (trip == null || sending || pts.length() == 0) {
      return;
    }

    // Zonder dwang pas versturen bij 20 punten of na een minuut sinds de vorige keer.
    long nu = System.currentTimeMillis();
    // For example, 12 points and 45 s since the last success means wait. At 20 points or 60 s it
    // sends.
    if (!forceren && pts.length() < 20 && (nu - lastSend) < 60_000) {
      return; // nog niet druk genoeg, en wacht dan netjes af
    }
    sending = true;
    net.execute(() -> {
      int code = send(trip, pts);
      main.post(() -> {
        if (code == 200) {
          // Runs on the main thread, like flush, so store and lastSend are not updated
          // concurrently.
          store.drop(pts.length()); // aangekomen: verzonden punten eruit
          lastSend = System.currentTimeMillis();
        } else if (code == 409) {
          // 409 is read as the server having ended the trip. Clearing also drops the queued
          // points.
          store.setTrip(null); // beëindigd op de server — stoppen
          stopSelf();
        }
        // ieder ander geval (geen net, server weg): niets wissen, later opnieuw
        sending = false;
      });
    });
  }

  /** HTTP-POST van de gelogde punten. Geeft de HTTP-code terug (0 = geen net). */
  static int send(JSONObject trip, JSONArray pts) {
    HttpURLConnection conn = null;
    try {
      // The url was checked by ownUrl when the trip started.
      URL u = new URL(trip.getString("url") + "/api/reis/punten");
      conn = (HttpURLConnection) u.openConnection();
      conn.setConnectTimeout(30000);
      conn.setReadTimeout(30000);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("X-Reis-Sleutel", trip.getString("sleutel"));
      JSONObject body = new JSONObject();
      body.put("id", trip.getInt("id"));
      body.put("punten", pts);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      // Any status is returned unchanged. Network or JSON errors give 0, which flush treats as try
      // again later.
      return conn.getResponseCode();
    } catch (Exception e) {
      return 0;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  @Override
  public void onDestroy() {
    main.removeCallbacks(tick); // nooit achter je rug om blijven tikken
    net.shutdown(); // an upload in flight still finishes, then the thread ends
    try {
      // Errors are ignored so super.onDestroy always runs.
      lm.removeUpdates(this);
    } catch (Exception ignored) {
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent i) {
    return null;
  }
}
