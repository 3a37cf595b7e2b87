/*
 * Drives the FaceLock plugin through Page, with Robolectric's biometric manager switched on or off
 * and the stub prompt answered from the test as a user would. withFinger sends a call, runs the
 * main looper until the prompt shows, then succeeds it and reads the answer, so each save or
 * unlock costs one prompt. By deleting the alias familytime_inloggen from the keystore, a test can
 * check that unlock answers geen and that status reports no key once that key is gone.
 */
package nl.briderix.familytime;

import static nl.briderix.familytime.Page.error;
import static nl.briderix.familytime.Page.json;
import static nl.briderix.familytime.Page.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import stubs.BiometricPromptStub;

@RunWith(RobolectricTestRunner.class)
public class FaceLockPluginTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final Page page = new Page();

  private void biometrics(boolean on) {
    // Both canAuthenticate and the authenticator type are set, and they hold for the rest of the
    // test.
    ShadowBiometricManager m = Shadow.extract(app.getSystemService(BiometricManager.class));
    m.setCanAuthenticate(on);
    m.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
  }

  /** Calls a method that shows the prompt, and answers it as a recognised user. */
  private JSONObject withFinger(String method, JSONObject options) throws Exception {
    String id = page.send("FaceLock", method, options);
    // send returns before the prompt is up, so until idles the main looper until authenticate has
    // recorded a callback. Succeeding earlier would find no executor to run on.
    until(BiometricPromptStub::showing);
    BiometricPromptStub.succeed();
    return page.answer(id);
  }

  private JSONObject status() throws Exception {
    return page.call("FaceLock", "status", null).getJSONObject("data");
  }

  @Test
  public void statusTellsBiometricsAndAStoredKey() throws Exception {
    biometrics(false);
    assertEquals("geen", status().getString("biometrie"));
    assertFalse(status().getBoolean("sleutel"));
    biometrics(true);
    // Saving once with biometrics on is what makes status report a stored key.
    withFinger("save", json("sleutel", "s3cret"));
    assertEquals("android", status().getString("biometrie"));
    assertTrue(status().getBoolean("sleutel"));
  }

  @Test
  public void saveThenUnlockGivesTheSameKeyBackAfterThePrompt() throws Exception {
    biometrics(true);
    assertTrue(withFinger("save", json("sleutel", "s3cret", "reden", "Aanzetten")).getJSONObject("data").getBoolean("bevestigd"));
    String data = app.getSharedPreferences("facelock", Context.MODE_PRIVATE).getString("data", "");
    // The stored preference must differ from the key as plain Base64, so save must not write the
    // key as given.
    assertNotEquals(android.util.Base64.encodeToString("s3cret".getBytes(), android.util.Base64.NO_WRAP), data);
    assertEquals("s3cret", withFinger("unlock", null).getJSONObject("data").getString("sleutel"));
  }

  @Test
  public void saveRejectsAnEmptyKeyAndAPhoneWithoutBiometrics() throws Exception {
    biometrics(false);
    assertEquals("sleutel ontbreekt", error(page.call("FaceLock", "save", json("sleutel", ""))));
    assertEquals("Vingerafdruk of gezichtsherkenning staat niet aan op deze telefoon",
        error(page.call("FaceLock", "save", json("sleutel", "s3cret"))));
  }

  @Test
  public void unlockAnswersGeenWithoutAUsableKeyAndAnnulerenOnCancel() throws Exception {
    // Before anything is saved, unlock answers code geen without showing a prompt, since the call
    // completes without anyone answering one.
    assertEquals("geen", page.call("FaceLock", "unlock", null).getJSONObject("error").getString("code"));
    biometrics(true);
    withFinger("save", json("sleutel", "s3cret"));
    String id = page.send("FaceLock", "unlock", null);
    until(BiometricPromptStub::showing);
    // A user cancel must come back as code annuleren, not as a generic failure.
    BiometricPromptStub.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "weg");
    assertEquals("annuleren", page.answer(id).getJSONObject("error").getString("code"));
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // A java.security.KeyStore must be loaded before use, even when there is no stream to read.
    ks.load(null);
    // Only the key goes; the saved data in the preferences stays behind. After that, unlock
    // answers geen and status reports no key.
    ks.deleteEntry("familytime_inloggen");
    assertEquals("geen", page.call("FaceLock", "unlock", null).getJSONObject("error").getString("code"));
    assertFalse(status().getBoolean("sleutel"));
  }

  @Test
  public void clearRemovesTheStoredKey() throws Exception {
    biometrics(true);
    withFinger("save", json("sleutel", "s3cret"));
    assertTrue(page.call("FaceLock", "clear", null).getBoolean("success"));
    assertFalse(status().getBoolean("sleutel"));
  }
}
