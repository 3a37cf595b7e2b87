package nl.briderix.familytime;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(FamilyTripPlugin.class);
    registerPlugin(FaceLockPlugin.class);
    registerPlugin(AppUpdatePlugin.class);
    super.onCreate(savedInstanceState);
    String eigen = linkOf(getIntent());
    // Null unless the stored host still passes ownHost.
    String thuis = Safe.home(this);
    if (eigen != null) {
      // Een link naar de eigen site, aangeboden door Android.
      open(eigen);
    } else if (thuis != null && !thuis.equals(Safe.HOST) && savedInstanceState == null) {
      // Geen andere pagina gekozen: mee naar waar je thuishoort. Alleen bij de
      // eerste start — een draaiing mag je niet weer "thuis" brengen.
      open("https://" + thuis + "/");
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // While the activity is already running, new links arrive here instead of in onCreate.
    String url = linkOf(intent);
    if (url != null) open(url);
  }

  // Een VIEW-link die Android aan de app geeft; alleen de eigen site komt hier langs.
  private static String linkOf(Intent i) {
    if (i == null || !Intent.ACTION_VIEW.equals(i.getAction())) return null;
    Uri d = i.getData();
    return d != null && Safe.ownUrl(d.toString()) ? d.toString() : null;
  }

  private void open(String url) {
    // Without a bridge or WebView the link is dropped. Otherwise loadUrl is queued on the
    // WebView's thread.
    if (getBridge() == null) return;
    WebView wv = getBridge().getWebView();
    if (wv != null) wv.post(() -> wv.loadUrl(url));
  }
}
