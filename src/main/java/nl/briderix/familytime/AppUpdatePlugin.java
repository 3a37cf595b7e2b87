package nl.briderix.familytime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AppUpdate – update voor de Android-app.
 *
 * De webpagina geeft de url en de controlecode door; deze plugin downloadt het
 * bestand. Vóór een bestand geïnstalleerd wordt, controleert de app zelf, of het:
 *  - van de eigen site komt;
 *  - dezelfde controlecode (SHA-256) heeft als opgegeven;
 *  - van Family Time is (zelfde package);
 *  - een hogere versie is dan wat je nu hebt (geen terugrol);
 *  - dezelfde ondertekening heeft als je huidige app (dezelfde ‘vingerafdruk’).
 *
 * Daarna toont Android zelf het installatievenster.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

  /**
   * A single worker thread runs downloads one after another, so two install calls never write the
   * shared cache file at the same time.
   */
  private final ExecutorService net = Executors.newSingleThreadExecutor();
  /**
   * The size cap is 200 MiB (209,715,200 bytes). It is checked against the announced length and
   * again against the bytes actually read.
   */
  private static final long MAX = 200L * 1024 * 1024;

  // versie-nummer van een package (werkt ook op oudere Android's)
  @SuppressWarnings("deprecation")
  static long code(PackageInfo p) {
    // From API 28 the long code also carries the major version in its upper 32 bits; older devices
    // only have the int versionCode.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
  }

  private PackageInfo self() throws PackageManager.NameNotFoundException {
    return getContext().getPackageManager()
        .getPackageInfo(getContext().getPackageName(), 0);
  }

  private boolean mayInstall() {
    // Below API 26 there is no per-app install permission, so installing is reported as allowed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || getContext().getPackageManager().canRequestPackageInstalls();
  }

  /** Versie + of installeren al is toegestaan. */
  @PluginMethod
  public void info(PluginCall call) {
    try {
      PackageInfo p = self();
      JSObject r = new JSObject();
      r.put("versie", code(p));
      r.put("naam", p.versionName);
      r.put("mag", mayInstall());
      call.resolve(r);
    } catch (Exception e) {
      call.reject("Versie onbekend");
    }
  }

  /** Open de systeeminstelling om ‘installeren uit deze bron’ toe te staan. */
  @PluginMethod
  public void openSettings(PluginCall call) {
    try {
      Intent i;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The package: URI opens the setting for this app directly instead of the general list.
        i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName()));
      } else {
        i = new Intent(Settings.ACTION_SECURITY_SETTINGS);
      }
      // Required because the plugin's context need not be an Activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("Instellingen openen lukte niet");
    }
  }

  /** Download, controleer en start de installatie. sha256 = de verwachte controlecode. */
  @PluginMethod
  public void install(PluginCall call) {
    final String url = call.getString("url");
    final String hash = call.getString("sha256", "");
    // All input checks happen before any network use. Missing permission resolves with toestemming
    // false rather than rejecting, so the page can tell the two cases apart.
    if (!Safe.ownUrl(url)) {
      call.reject("Alleen downloaden van de eigen site");
      return;
    }
    // Only exactly 64 lowercase hex characters pass, which is the form the digest comparison below
    // produces.
    if (hash == null || !hash.matches("[0-9a-f]{64}")) {
      call.reject("Controlecode ontbreekt");
      return;
    }
    if (!mayInstall()) {
      // geef terug dat er eerst toestemming nodig is
      JSObject r = new JSObject();
      r.put("toestemming", false);
      call.resolve(r);
      return;
    }
    net.execute(() -> {
      try {
        File apk = download(url, hash);
        check(apk);
        // The installer is started on the UI thread. Errors from download or check reach the page
        // with their own message.
        getActivity().runOnUiThread(() -> {
          try {
            start(apk);
            JSObject r = new JSObject();
            r.put("toestemming", true);
            call.resolve(r);
          } catch (Exception e) {
            call.reject("Installeren starten lukte niet");
          }
        });
      } catch (Exception e) {
        call.reject(e.getMessage() == null ? "Downloaden lukte niet" : e.getMessage());
      }
    });
  }

  // Download naar cache, meld de voortgang, en controleer de controlecode.
  private File download(String url, String hash) throws Exception {
    File dir = new File(getContext().getCacheDir(), "updates");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("Geen ruimte voor de download");
    File dest = new File(dir, "family-time.apk");
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setConnectTimeout(30000);
      c.setReadTimeout(60000);
      // A redirect arrives as a 3xx status, which the next check rejects.
      c.setInstanceFollowRedirects(false); // geen doorsturen naar een ander adres
      int s = c.getResponseCode();
      if (s != 200) throw new Exception("Downloaden lukte niet (" + s + ")");
      // This is -1 when the server sends no length; the cap then rests only on the running total.
      long len = c.getContentLengthLong();
      if (len > MAX) throw new Exception("Bestand te groot");

      MessageDigest md = MessageDigest.getInstance("SHA-256");
      try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(dest)) {
        byte[] buf = new byte[65536];
        long total = 0;
        int n, last = -1;
        while ((n = in.read(buf)) > 0) {
          total += n;
          if (total > MAX) throw new Exception("Bestand te groot");
          md.update(buf, 0, n);
          out.write(buf, 0, n);
          // For example, 655,360 of 2,000,000 bytes gives 32. An event goes out only when the
          // whole percentage changes, so there are about a hundred at most; without a known length
          // a single -1 is sent.
          int pct = len > 0 ? (int) (total * 100 / len) : -1;
          if (pct != last) {
            last = pct;
            JSObject o = new JSObject();
            o.put("procent", pct);
            notifyListeners("voortgang", o);
          }
        }
      }
      // controleer de controlecode voordat je installeert
      StringBuilder sb = new StringBuilder();
      // Two lowercase hex digits per byte, so 64 characters for SHA-256.
      for (byte b : md.digest()) sb.append(String.format("%02x", b));
      if (!sb.toString().equals(hash)) {
        // Removed so a mismatching download is never left in the cache.
        dest.delete();
        throw new Exception("De download klopt niet (controlecode). Probeer het nog eens.");
      }
      return dest;
    } finally {
      c.disconnect();
    }
  }

  /**
   * Controleer dat dit een legit Family Time-update is: zelfde package, hogere versie,
   * en dezelfde ondertekening als de huidige app. Zo niet, dan weigeren we.
   */
  private void check(File apk) throws Exception {
    PackageManager pm = getContext().getPackageManager();
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
    // The archive is read with the same signature flags as the installed app, so both certificate
    // sets come out in the same form.
    PackageInfo cand = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    if (cand == null || !getContext().getPackageName().equals(cand.packageName)) {
      apk.delete();
      throw new Exception("Dit is niet de Family Time-app");
    }
    PackageInfo me = pm.getPackageInfo(getContext().getPackageName(), flags);
    // The new version must be strictly higher; an equal version is refused as well.
    if (code(cand) <= code(me)) {
      apk.delete();
      throw new Exception("Je hebt deze versie al");
    }
    Set<String> mine = certs(me);
    Set<String> theirs = certs(cand);
    if (!mine.isEmpty() && !theirs.isEmpty() && !mine.equals(theirs)) {
      apk.delete();
      throw new Exception("De nieuwe versie is niet door Family Time ondertekend");
    }
  }

  // vingerafdruk(ken) uit de ondertekening van een package
  private static Set<String> certs(PackageInfo p) throws Exception {
    Signature[] sigs = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && p.signingInfo != null) {
      SigningInfo info = p.signingInfo;
      // With several signers all current signers are compared; with one signer, its full rotation
      // history is used.
      sigs = info.hasMultipleSigners()
          ? info.getApkContentsSigners()
          : info.getSigningCertificateHistory();
    } else if (p.signatures != null) {
      sigs = p.signatures;
    }
    Set<String> set = new HashSet<>();
    if (sigs != null) {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Each certificate becomes the text form of its SHA-256 digest, so the set comparison
      // ignores order and duplicates.
      for (Signature s : sigs) set.add(Arrays.toString(md.digest(s.toByteArray())));
    }
    return set;
  }

  // start de installatie-prompt (met leestoegang via de FileProvider)
  private void start(File apk) {
    Context ctx = getContext();
    // The authority must match the FileProvider registered as packageName + ".fileprovider", and
    // its paths must include cache/updates, or getUriForFile throws.
    Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(uri, "application/vnd.android.package-archive");
    // The installer can read the file only through this granted URI.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    ctx.startActivity(i);
  }
}
