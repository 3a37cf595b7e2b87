package stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView provider, which Robolectric does not have. Robolectric's own
 * WebView shadow stays underneath; this adds an installed WebView package (Capacitor's Bridge checks
 * its version) and keeps every script evaluated in the page, in order, as the page would run them.
 * Registered for every Robolectric run in robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewStub extends ShadowWebView {
  private final List<String> scripts = new ArrayList<>();

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    // Fixed name and version only, unlike Android, which reports the installed provider's package.
    PackageInfo p = new PackageInfo();
    p.packageName = "com.android.webview";
    p.versionName = "124.0.0.0";
    return p;
  }

  @Override
  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }

  /** The scripts evaluated so far, oldest first. */
  public List<String> scripts() {
    return scripts;
  }

  /** Stand-in for the provider's service worker controller, which Robolectric lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // No service workers run here, so there is nothing to hand their requests to.
      return new ServiceWorkerController() {
        // Null here, unlike Android, which gives the service workers' settings.
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        // The client is ignored.
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient c) {
        }
      };
    }
  }
}
