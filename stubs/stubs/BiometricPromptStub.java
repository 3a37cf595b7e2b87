/*
 * Records authenticate's crypto object, executor and callback without showing anything. Unlike the
 * device, no dialog appears, the cancellation signal is ignored, and only succeed() or fail()
 * answer.
 */
package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's biometric prompt (Robolectric's own answers success without the
 * CryptoObject it was shown with). It keeps the prompt that is showing, so that a run can answer as
 * the user would: succeed() hands the same CryptoObject back, fail() gives an error with its code,
 * such as a cancel. Registered in robolectric.properties.
 */
@Implements(BiometricPrompt.class)
public class BiometricPromptStub {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal cancel, Executor e,
      BiometricPrompt.AuthenticationCallback cb) {
    crypto = c;
    executor = e;
    callback = cb;
  }

  /** Whether a prompt is showing. */
  public static boolean showing() {
    return callback != null;
  }

  /** The user's finger or face is recognised. */
  public static void succeed() {
    BiometricPrompt.AuthenticationResult r = new BiometricPrompt.AuthenticationResult(crypto,
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    answer(cb -> cb.onAuthenticationSucceeded(r));
  }

  /** The prompt ends with an error, such as BIOMETRIC_ERROR_USER_CANCELED. */
  public static void fail(int code, String message) {
    answer(cb -> cb.onAuthenticationError(code, message));
  }

  private static void answer(Consumer<BiometricPrompt.AuthenticationCallback> a) {
    BiometricPrompt.AuthenticationCallback cb = callback;
    callback = null;
    executor.execute(() -> a.accept(cb));
  }

  @Resetter
  public static void reset() {
    callback = null;
  }
}
