package nl.briderix.familytime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * FaceLock – inloggen met vingerafdruk of gezichtsherkenning op Android.
 *
 * Gebruikt de AndroidX Biometric-bibliotheek. DEVICE_CREDENTIAL staat uit: alleen
 * sterke biometrie (vinger / gezicht); geen terugval op PIN of wachtwoord van het apparaat.
 *
 * De sleutel wordt versleuteld bewaard, met een sleutel die in de AndroidKeyStore van het
 * apparaat leeft en bij gebruik biometrie vereist:
 *  - `setUserAuthenticationRequired(true)`: zonder vers vingerafdruk/gezicht komt er geen sleutel.
 *  - `setInvalidatedByBiometricEnrollment(true)`: voegt de gebruiker een andere vinger toe,
 *    dan wordt de sleutel meteen ongeldig en kan deze niet meer worden gebruikt. Het is dus
 *    niet mogelijk om eerst een vinger toe te voegen en zo later in te loggen.
 */
@CapacitorPlugin(name = "FaceLock")
public class FaceLockPlugin extends Plugin {

  private static final String ALIAS = "familytime_inloggen";
  private static final String PREFS = "facelock";
  /**
   * Only strong biometrics; a device PIN or password is accepted nowhere in this class.
   */
  private static final int AUTH = BiometricManager.Authenticators.BIOMETRIC_STRONG;

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private boolean can() {
    return BiometricManager.from(getContext()).canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS;
  }

  // ---- sleutel in de beveiligde opslag ----

  private static KeyStore ks() throws Exception {
    KeyStore k = KeyStore.getInstance("AndroidKeyStore");
    k.load(null);
    return k;
  }

  private static SecretKey newKey() throws Exception {
    KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setUserAuthenticationRequired(true)
        .setInvalidatedByBiometricEnrollment(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Timeout 0 means every single use of the key needs a fresh biometric, bound to this cipher
      // through the CryptoObject.
      b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
    KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    g.init(b.build());
    // The alias is always the same, so a new key replaces any earlier key under ALIAS.
    return g.generateKey();
  }

  private void wipe() {
    // Stored data and key are removed together so ciphertext never outlives its key. A failing key
    // deletion is ignored.
    prefs().edit().clear().apply();
    try {
      ks().deleteEntry(ALIAS);
    } catch (Exception ignored) {
    }
  }

  // ---- methoden ----

  @PluginMethod
  public void status(PluginCall call) {
    JSObject r = new JSObject();
    r.put("biometrie", can() ? "android" : "geen");
    // This only shows that ciphertext is stored; whether the key still works is found out in
    // unlock.
    r.put("sleutel", prefs().contains("data"));
    call.resolve(r);
  }

  /** Sla de inloggegevens op achter vingerafdruk / gezicht. */
  @PluginMethod
  public void save(PluginCall call) {
    final String sleutel = call.getString("sleutel");
    if (sleutel == null || sleutel.isEmpty()) {
      call.reject("sleutel ontbreekt");
      return;
    }
    if (!can()) {
      call.reject("Vingerafdruk of gezichtsherkenning staat niet aan op deze telefoon");
      return;
    }
    final Cipher c;
    try {
      // The old login is removed before the prompt, so a cancelled or failed save leaves nothing
      // stored and status reports sleutel false.
      wipe();
      c = Cipher.getInstance("AES/GCM/NoPadding");
      // The keystore picks the GCM IV on init. It is read from the cipher after doFinal and stored
      // next to the ciphertext.
      c.init(Cipher.ENCRYPT_MODE, newKey());
    } catch (Exception e) {
      call.reject("Opslaan lukte niet");
      return;
    }
    ask(call, c, call.getString("reden", "Inloggen met vingerafdruk aanzetten"), cipher -> {
      byte[] ct = cipher.doFinal(sleutel.getBytes(StandardCharsets.UTF_8));
      prefs().edit()
          .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
          .putString("data", Base64.encodeToString(ct, Base64.NO_WRAP))
          .apply();
      JSObject r = new JSObject();
      r.put("bevestigd", true);
      call.resolve(r);
    });
  }

  /** Haal de inloggegevens weer op na vingerafdruk / gezicht. */
  @PluginMethod
  public void unlock(PluginCall call) {
    final String ivB = prefs().getString("iv", null);
    final String dataB = prefs().getString("data", null);
    if (ivB == null || dataB == null) {
      // The code "geen" means nothing usable is stored. The same code is used for a missing or
      // invalidated key, so the page can handle all three cases alike.
      call.reject("geen", "geen");
      return;
    }
    final Cipher c;
    try {
      SecretKey key = (SecretKey) ks().getKey(ALIAS, null);
      if (key == null) {
        wipe();
        call.reject("geen", "geen");
        return;
      }
      c = Cipher.getInstance("AES/GCM/NoPadding");
      // A 128-bit tag is the length the keystore uses when encrypting.
      c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(ivB, Base64.NO_WRAP)));
    } catch (KeyPermanentlyInvalidatedException e) {
      // sleutel ongeldig geworden (bijv. nieuwe vinger toegevoegd): ruim op
      wipe();
      call.reject("geen", "geen");
      return;
    } catch (Exception e) {
      call.reject("Inloggen met vingerafdruk lukte niet");
      return;
    }
    ask(call, c, call.getString("reden", "Inloggen bij Family Time"), cipher -> {
      byte[] pt = cipher.doFinal(Base64.decode(dataB, Base64.NO_WRAP));
      JSObject r = new JSObject();
      r.put("sleutel", new String(pt, StandardCharsets.UTF_8));
      call.resolve(r);
    });
  }

  @PluginMethod
  public void clear(PluginCall call) {
    wipe();
    call.resolve();
  }

  /** Het systeemvenster voor vingerafdruk / gezicht tonen; `done` krijgt de bijbehorende cipher. */
  private void ask(PluginCall call, Cipher c, String reason, Done done) {
    // BiometricPrompt must be created and shown on the main thread.
    getActivity().runOnUiThread(() -> {
      BiometricPrompt prompt = new BiometricPrompt(getActivity(),
          ContextCompat.getMainExecutor(getContext()),
          new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
              BiometricPrompt.CryptoObject co = result.getCryptoObject();
              try {
                // Only the cipher unlocked by this authentication may be used; a missing one
                // counts as failure.
                if (co == null || co.getCipher() == null) throw new IllegalStateException();
                // Exceptions from done, such as a failed GCM tag check while decrypting, end up in
                // this rejection.
                done.run(co.getCipher());
              } catch (Exception e) {
                call.reject("Vingerafdruk lukte niet");
              }
            }

            @Override
            public void onAuthenticationError(int code, CharSequence msg) {
              if (code == BiometricPrompt.ERROR_USER_CANCELED
                  || code == BiometricPrompt.ERROR_CANCELED
                  || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                // annuleren krijgt een eigen code
                call.reject("annuleren", "annuleren");
              } else {
                // Other errors, such as lockout or no enrolled biometrics, pass on the system
                // message.
                call.reject(msg.toString());
              }
            }
          });
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
          .setTitle("Family Time")
          .setSubtitle(reason)
          // Geen terugval op PIN/wachtwoord: de sleutel vereist een verse biometrie (zie hierboven).
          .setNegativeButtonText("Annuleren")
          .setAllowedAuthenticators(AUTH)
          .setConfirmationRequired(false)
          .build();
      // The cipher has to go in a CryptoObject, since the auth-bound key stays locked otherwise.
      prompt.authenticate(info, new BiometricPrompt.CryptoObject(c));
    });
  }

  /**
   * Unlike Runnable, run may throw the checked exceptions that doFinal raises.
   */
  private interface Done {
    void run(Cipher cipher) throws Exception;
  }
}
