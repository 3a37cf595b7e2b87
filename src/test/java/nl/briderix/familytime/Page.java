/*
 * send posts a JSON message to the bridge's androidBridge handler under a fresh callback id.
 * answers then scans the scripts that the WebView stub recorded for fromNative calls carrying that
 * id. Answers can arrive later, after a prompt or from other threads, so answer and until keep
 * idling the main looper until the answer appears. Every helper goes through app, so calls made on
 * one Page reach one activity and its bridge.
 */
package nl.briderix.familytime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import stubs.WebViewStub;

/**
 * The page's side of the app: starts MainActivity the way Android does, and calls the plugins the way
 * the page's JavaScript does, through the bridge's androidBridge interface, reading the answers that
 * come back as window.Capacitor.fromNative(...).
 */
final class Page {
  final ActivityController<MainActivity> app;
  /**
   * Numbers this Page's callback ids, so they are unique only within one Page.
   */
  private int calls;

  Page(Intent start) {
    // setup() runs create, start, resume and visible, so the bridge and its WebView exist before
    // the first call.
    app = Robolectric.buildActivity(MainActivity.class, start).setup();
  }

  Page() {
    this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
  }

  static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  WebView web() {
    return app.get().getBridge().getWebView();
  }

  /** The url the WebView was last told to load. */
  String url() {
    // The looper is idled first so that loads posted to the main looper have taken place.
    ShadowLooper.idleMainLooper();
    return shadowOf(web()).getLastLoadedUrl();
  }

  /** Sends plugin.method(options) and gives its callback id. */
  String send(String plugin, String method, JSONObject options) throws Exception {
    // The first send on a Page gives c1, the next c2, and so on.
    String id = "c" + ++calls;
    JSObject m = new JSObject();
    m.put("callbackId", id);
    m.put("pluginId", plugin);
    m.put("methodName", method);
    // Null options become {}, so every message carries an options object.
    m.put("options", options == null ? new JSONObject() : options);
    ((MessageHandler) shadowOf(web()).getJavascriptInterface("androidBridge")).postMessage(m.toString());
    return id;
  }

  /** Calls plugin.method(options) and waits for its answer: {success, data} or {success, error}. */
  JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    return answer(send(plugin, method, options));
  }

  /** Waits for the first answer to a call. */
  JSONObject answer(String id) throws Exception {
    until(() -> !answers(id).isEmpty());
    // Only the first answer is returned; listener events under one id can keep coming, and
    // answers() gives all of them.
    return answers(id).get(0);
  }

  /** Runs the main looper until the condition holds, for 20 s at most: other threads go on meanwhile. */
  static void until(Callable<Boolean> done) throws Exception {
    // The condition is tested before each round, and 4000 rounds with 5 ms sleeps make the 20 s
    // limit.
    for (int i = 0; !done.call(); i++, Thread.sleep(5)) {
      if (i == 4000) throw new AssertionError("waited in vain");
      ShadowLooper.idleMainLooper();
    }
  }

  /** Every answer that reached the page for a call so far, oldest first. */
  List<JSONObject> answers(String id) throws Exception {
    ShadowLooper.idleMainLooper();
    List<JSONObject> out = new ArrayList<>();
    String head = "window.Capacitor.fromNative(";
    for (String s : ((WebViewStub) Shadow.extract(web())).scripts()) {
      if (!s.startsWith(head)) continue;
      // Cutting the head and the last character, the closing parenthesis, leaves the JSON
      // argument.
      JSONObject o = new JSONObject(s.substring(head.length(), s.length() - 1));
      // Answers with another callbackId, or with none, are skipped.
      if (id.equals(o.optString("callbackId"))) out.add(o);
    }
    return out;
  }

  /** The message of a rejected call's answer. */
  static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  static JSONObject json(Object... kv) throws Exception {
    JSONObject o = new JSONObject();
    // Keys sit at even places and values at odd ones. An odd count throws
    // ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }
}
