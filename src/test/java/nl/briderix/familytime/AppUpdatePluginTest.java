/*
 * Drives the AppUpdate plugin's info, openSettings and install calls through Page, the way the web
 * page would call them. Each install test first builds a real apk with aapt into the site's www
 * folder and passes that apk's SHA-256, so the download and the hash check run on real bytes. The
 * shadow package manager's install flag is set to false before every test. It is turned on only
 * where a step needs the installer to start, so the same install first answers toestemming false
 * and later true.
 */
package nl.briderix.familytime;

import static nl.briderix.familytime.Page.error;
import static nl.briderix.familytime.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
  /**
   * There is one site process for the whole JVM, so apks written into its root by earlier tests
   * stay there.
   */
  private final OwnSite site = OwnSite.get();
  private final Application app = RuntimeEnvironment.getApplication();
  private final Page page = new Page();

  @Before
  public void noInstalls() {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // Robolectric keeps it from test to test
  }

  /** An apk of a package and version, made by aapt, served by the site; gives its SHA-256. */
  private String apk(String name, String pkg, int version) throws Exception {
    // The manifest goes to a throwaway folder, while the apk lands under site.root/www with the
    // given name, and the tests then fetch it by that name.
    Path dir = Files.createTempDirectory("apk"), manifest = dir.resolve("AndroidManifest.xml"), apk = site.root.resolve("www/" + name);
    Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\"/>");
    // aapt must be on the PATH and the framework resources must be at this fixed path. The version
    // code set here decides the "Je hebt deze versie al" case below, where 1 equals the versie
    // that info reports.
    Process p = new ProcessBuilder("aapt", "package", "-f", "--version-code", "" + version, "-M", manifest.toString(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()).inheritIO().start();
    // A non-zero exit fails the test before any hash is taken of a missing or partial file.
    assertEquals(0, p.waitFor());
    // BigInteger with signum 1 reads the digest as unsigned, and %064x pads it to 64 lowercase hex
    // digits, so a digest that starts with a zero byte keeps its leading zeros.
    return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk))));
  }

  private JSONObject install(String url, String hash) throws Exception {
    return page.call("AppUpdate", "install", json("url", url, "sha256", hash));
  }

  @Test
  public void infoGivesTheVersionAndWhetherInstallsMay() throws Exception {
    // Null options reach the plugin as an empty object, because Page.send replaces them.
    JSONObject r = page.call("AppUpdate", "info", null).getJSONObject("data");
    assertEquals(1, r.getLong("versie"));
    assertEquals("1.0", r.getString("naam"));
    assertFalse(r.getBoolean("mag"));
  }

  @Test
  public void openSettingsOpensThisAppsInstallSetting() throws Exception {
    assertTrue(page.call("AppUpdate", "openSettings", null).getBoolean("success"));
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
    assertEquals(Uri.parse("package:nl.briderix.familytime"), i.getData());
  }

  @Test
  public void installDownloadsChecksAndStartsTheInstaller() throws Exception {
    String hash = apk("v2.apk", "nl.briderix.familytime", 2);
    // With installs not allowed, the call still succeeds but reports toestemming false.
    assertFalse(install("https://home-site.example/v2.apk", hash).getJSONObject("data").getBoolean("toestemming"));
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // The listener is registered before the second install so that its voortgang events collect
    // under the listener's own callback id, and the last of them must report 100.
    String events = page.send("AppUpdate", "addListener", json("eventName", "voortgang"));
    assertTrue(install("https://home-site.example/v2.apk", hash).getJSONObject("data").getBoolean("toestemming"));
    List<JSONObject> voortgang = page.answers(events);
    assertEquals(100, voortgang.get(voortgang.size() - 1).getJSONObject("data").getInt("procent"));
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    // The apk reaches the installer as a content uri under the app's file provider, with read
    // permission granted on the intent.
    assertEquals("content://nl.briderix.familytime.fileprovider/updates/family-time.apk", i.getDataString());
    assertEquals("application/vnd.android.package-archive", i.getType());
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void installRejectsEachFailedCheckWithItsMessage() throws Exception {
    String hash = apk("v2.apk", "nl.briderix.familytime", 2);
    // These three checks fail while installs are still not allowed, so the url and hash checks
    // come before the permission check. The broken parts are the http scheme, a foreign host, and
    // then an upper-case hash, which gets the same message as a missing one.
    assertEquals("Alleen downloaden van de eigen site", error(install("http://home-site.example/v2.apk", hash)));
    assertEquals("Alleen downloaden van de eigen site", error(install("https://elders.example/v2.apk", hash)));
    assertEquals("Controlecode ontbreekt", error(install("https://home-site.example/v2.apk", hash.toUpperCase())));
    // The checks that follow need a download, which is why installs are allowed first.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("De download klopt niet (controlecode). Probeer het nog eens.",
        error(install("https://home-site.example/v2.apk", hash.replace(hash.charAt(0), hash.charAt(0) == 'a' ? 'b' : 'a'))));
    // A download whose hash does not match must leave no file behind in the updates cache.
    assertFalse(new File(app.getCacheDir(), "updates/family-time.apk").exists());
    // The second apk has another package name but a matching hash, so only the package check can
    // reject it.
    assertEquals("Dit is niet de Family Time-app", error(install("https://home-site.example/ander.apk", apk("ander.apk", "nl.ander", 2))));
    assertEquals("Je hebt deze versie al", error(install("https://home-site.example/v1.apk", apk("v1.apk", "nl.briderix.familytime", 1))));
    // weg.apk was never built, so the site answers 404, and the message carries that status.
    assertEquals("Downloaden lukte niet (404)", error(install("https://home-site.example/weg.apk", hash)));
  }
}
