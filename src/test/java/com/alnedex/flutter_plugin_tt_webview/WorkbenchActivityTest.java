/*
 * Runs the workbench flow under Robolectric from the Flutter side: before each test a new plugin
 * is attached to a recording messenger and a resumed host activity, so openWorkbench calls go
 * through the channel and the started intent is captured on the host. open builds
 * WorkbenchActivity from that intent, loaded advances the main looper past the screen's delayed
 * start, and the tests then drive the WebView's chrome and view clients by hand and check views,
 * sent events and cached responses. Each attach replaces the plugin's static channel, so events go
 * to the latest messenger.
 */
package com.alnedex.flutter_plugin_tt_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnedex.flutter_plugin_tt_webview.commutils.encrypt.EncryptDESUtil;
import com.alnedex.flutter_plugin_tt_webview.utils.WebCacheUtils;
import com.alnedex.flutter_plugin_tt_webview.view.webview2.manager.JsHandlerManager2;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.RecordingResult;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WorkbenchActivityTest {
  /**
   * Must equal the plugin's channel name, or sends reach no handler.
   */
  private static final String CHANNEL = "flutter_plugin_tt_webview";
  private static final String URL = "https://workbench.example.com/app/index.html";
  private final BinaryMessenger messenger = new BinaryMessenger();
  private Activity host;

  @Before
  public void attach() {
    // setup() runs the activity to resumed; being attached as the plugin's activity, it starts the
    // screen itself, without a new-task flag.
    host = Robolectric.buildActivity(Activity.class).setup().get();
    FlutterPluginTtWebviewPlugin plugin = new FlutterPluginTtWebviewPlugin();
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(host.getApplicationContext(), messenger));
    plugin.onAttachedToActivity(new ActivityPluginBinding(host));
  }

  /**
   * A null url is skipped by the plugin, leaving WORK_BENCH_JUMP_URL absent from the intent; the
   * Boolean and Integer values exercise the typed extras.
   */
  private static Map<String, Object> args(String url, String nav) {
    Map<String, Object> args = new HashMap<>();
    args.put("WORK_BENCH_JUMP_URL", url);
    args.put("WORK_BENCH_MENUCHSNAME", "审批");
    args.put("WORK_BENCH_APP_ID", "app-7");
    args.put("WORK_BENCH_APP_NAV", nav);
    args.put("WORK_BENCH_IS_CACHE", false);
    args.put("WORK_BENCH_JUMP_FROM", 2);
    return args;
  }

  /** openWorkbench from Flutter, then the screen started from the plugin's intent. */
  private WorkbenchActivity open(Map<String, Object> args) {
    RecordingResult result = RecordingResult.send(messenger, CHANNEL, "openWorkbench", args);
    // One answer means the plugin replied exactly once.
    assertEquals(1, result.answers.size());
    // getNextStartedActivity removes the intent it returns, so each open consumes one started
    // screen.
    return Robolectric.buildActivity(WorkbenchActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
  }

  private static WorkbenchActivity loaded(WorkbenchActivity activity) {
    // Three seconds of queued main-looper work covers the screen's delayed first load, as the 2900
    // ms check below shows.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    return activity;
  }

  private static WebView webView(Activity activity) {
    return activity.findViewById(R.id.web_view);
  }

  private static WebChromeClient chrome(Activity activity) {
    return shadowOf(webView(activity)).getWebChromeClient();
  }

  @Test
  public void openWorkbenchStartsTheScreenWithTheCallArguments() {
    RecordingResult result = RecordingResult.send(messenger, CHANNEL, "openWorkbench", args(URL, "1"));
    assertEquals(1, result.answers.size());
    Intent intent = shadowOf(host).getNextStartedActivity();
    assertEquals(WorkbenchActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(URL, intent.getStringExtra("WORK_BENCH_JUMP_URL"));
    assertEquals("app-7", intent.getStringExtra("WORK_BENCH_APP_ID"));
    assertEquals("1", intent.getStringExtra("WORK_BENCH_APP_NAV"));
    // getIntExtra returns 2 only if the value was stored as an int; a text "2" would give the
    // default 0.
    assertEquals(2, intent.getIntExtra("WORK_BENCH_JUMP_FROM", 0));
    // false equals getBooleanExtra's default, so only hasExtra proves the value was passed.
    assertTrue(intent.hasExtra("WORK_BENCH_IS_CACHE"));
    // Any other method name is answered as not implemented.
    assertEquals(RecordingResult.NOT_IMPLEMENTED, RecordingResult.send(messenger, CHANNEL, "close", null).answers.get(0));
  }

  @Test
  public void loadsAfterThreeSecondsWithTitleProgressAndTopBar() {
    WorkbenchActivity activity = open(args(URL, "0"));
    TextView title = activity.findViewById(R.id.top_center_tv);
    assertEquals("审批", title.getText().toString());
    // Nothing is loaded at 2.9 seconds; once loaded reaches 3 seconds the URL is loaded.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
    assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    loaded(activity);
    assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());

    ProgressBar progress = activity.findViewById(R.id.top_progress_bar);
    View loading = activity.findViewById(R.id.loading_giv_group);
    // At 50 the bar and loading image both show; by 81 the loading image is gone; at 100 the bar
    // hides, and with nav "0" so does the top bar.
    chrome(activity).onProgressChanged(webView(activity), 50);
    assertEquals(View.VISIBLE, progress.getVisibility());
    assertEquals(50, progress.getProgress());
    assertEquals(View.VISIBLE, loading.getVisibility());
    chrome(activity).onProgressChanged(webView(activity), 81);
    assertEquals(View.GONE, loading.getVisibility());
    chrome(activity).onProgressChanged(webView(activity), 100);
    assertEquals(View.GONE, progress.getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.top_view_rl).getVisibility());

    shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), URL);
    assertEquals(webView(activity).getTitle(), title.getText().toString()); // no menu name: the page's title
    // With nav "1" the top bar stays after full progress, and WORK_BENCH_APP_NAME replaces the
    // title once the page finishes.
    Map<String, Object> named = args(URL, "1");
    named.put("WORK_BENCH_APP_NAME", "请假");
    WorkbenchActivity withNav = loaded(open(named));
    chrome(withNav).onProgressChanged(webView(withNav), 100);
    assertEquals(View.VISIBLE, withNav.findViewById(R.id.top_view_rl).getVisibility());
    shadowOf(webView(withNav)).getWebViewClient().onPageFinished(webView(withNav), URL);
    assertEquals("请假", ((TextView) withNav.findViewById(R.id.top_center_tv)).getText().toString());
  }

  private static int loadingImage(Activity activity) {
    ImageView image = activity.findViewById(R.id.loading_giv);
    // Tells which drawable resource the image was created from, so the two locale variants can be
    // told apart.
    return shadowOf(image.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void loadingImageFollowsTheLocale() {
    // Robolectric's default locale is not Chinese, so the plain loading image is expected.
    assertEquals(R.drawable.tt_workbench_loading, loadingImage(open(args(URL, "0"))));
  }

  @Test
  @Config(qualifiers = "zh-rCN")
  public void loadingImageIsChineseInAChineseLocale() {
    assertEquals(R.drawable.tt_workbench_loading_cn, loadingImage(open(args(URL, "0"))));
  }

  @Test
  public void noUrlShowsTheErrorLayoutWhoseButtonReloads() {
    // A null url leaves the extra out, and the screen shows the default error text with the web
    // view hidden.
    WorkbenchActivity activity = loaded(open(args(null, "0")));
    View error = activity.findViewById(R.id.error_tip_ll);
    assertEquals(View.VISIBLE, error.getVisibility());
    assertEquals(View.GONE, webView(activity).getVisibility());
    assertEquals(activity.getString(R.string.working_web_view_error_default),
      ((TextView) activity.findViewById(R.id.error_tip_tv)).getText().toString());

    // The retry button swaps the layouts back and reloads exactly once.
    activity.findViewById(R.id.error_tip_btn).performClick();
    assertEquals(View.GONE, error.getVisibility());
    assertEquals(View.VISIBLE, webView(activity).getVisibility());
    assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());

    activity.findViewById(R.id.top_left_btn).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pageCallReachesFlutterAsOneEvent() throws Exception {
    List<MethodCall> sent = new ArrayList<>();
    // Records every call the plugin sends toward Flutter on the channel.
    messenger.setHostHandler(CHANNEL, (call, result) -> sent.add(call));
    WorkbenchActivity activity = loaded(open(args(URL, "0")));
    Object bridge = shadowOf(webView(activity)).getJavascriptInterface("HFJsBridge");
    Method callHandler = bridge.getClass().getMethod("callHandler", String.class, String.class, String.class);
    // The bridge is an anonymous class in another package, so a reflective invoke needs access
    // turned on.
    callHandler.setAccessible(true);
    callHandler.invoke(bridge, "getUserInfo", "{\"id\":3}", "uid-19");
    // Page calls are forwarded through a main-looper post, so the event is only sent after the
    // looper idles.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, sent.size());
    JSONObject event = new JSONObject((String) sent.get(0).arguments);
    // The event carries the page's uid and handler name unchanged.
    assertEquals(1001, event.getInt("code"));
    assertEquals("uid-19", event.getString("uid"));
    assertEquals("getUserInfo", event.getString("handlerName"));
  }

  /**
   * A minimal GET for a subresource with no headers; only the URL varies between calls.
   */
  private static WebResourceResponse request(WebViewClient client, WebView view, String url) {
    return client.shouldInterceptRequest(view, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    });
  }

  @Test
  public void cachedFilesAnswerRequestsElseTheNetwork() throws Exception {
    String script = "https://workbench.example.com/app/main.js";
    // Cache layout: one folder per host, named by the host's MD5, holding files named by the full
    // URL's MD5; here main.js maps to its URL's MD5 plus ".js".
    String dir = WebCacheUtils.getDir(EncryptDESUtil.stringToMD5("workbench.example.com"));
    // mkdirs returns false when the folder already exists, hence the isDirectory check first.
    assertTrue(new File(dir).isDirectory() || new File(dir).mkdirs());
    try (FileOutputStream out = new FileOutputStream(dir + EncryptDESUtil.stringToMD5(script) + ".js")) {
      out.write("var a = 1;".getBytes("UTF-8"));
    }
    WorkbenchActivity activity = loaded(open(args(URL, "0")));
    WebViewClient client = shadowOf(webView(activity)).getWebViewClient();

    WebResourceResponse response = request(client, webView(activity), script);
    // The cached file answers the request: JavaScript mime type and first byte 'v' of "var a =
    // 1;".
    assertEquals("text/javascript", response.getMimeType());
    assertEquals('v', response.getData().read());
    // No cached .css file, so null is returned and the WebView fetches it from the network.
    assertNull(request(client, webView(activity), "https://workbench.example.com/app/main.css"));

    Map<String, Object> cached = args(URL, "0");
    // With WORK_BENCH_IS_CACHE true the same cached script is not served from the file.
    cached.put("WORK_BENCH_IS_CACHE", true);
    WorkbenchActivity webCache = loaded(open(cached));
    assertNull(request(shadowOf(webView(webCache)).getWebViewClient(), webView(webCache), script));
  }

  @Test
  public void geolocationPromptAsksForLocationOnlyWhenNotGrantedAndAnswersThePage() {
    List<Boolean> allowed = new ArrayList<>();
    // Records the allow flag of each answer given to the page.
    GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(allow);
    WorkbenchActivity activity = open(args(URL, "0"));
    // Without the permission granted, the screen asks for ACCESS_FINE_LOCATION.
    chrome(activity).onGeolocationPermissionsShowPrompt("https://workbench.example.com", callback);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
      shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    // Granted at application level, so the next screen sees it already held.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    WorkbenchActivity granted = open(args(URL, "0"));
    chrome(granted).onGeolocationPermissionsShowPrompt("https://workbench.example.com", callback);
    assertNull(shadowOf(granted).getLastRequestedPermission());
    // The first screen answered the page false, the granted one true.
    assertEquals(Arrays.asList(false, true), allowed);
  }

  @Test
  public void fileChooserCallbackGoesToJsHandlerManager() {
    WorkbenchActivity activity = open(args(URL, "0"));
    ValueCallback<Uri[]> callback = value -> { };
    // Params may be null here because BridgeWebView2 does not pass them on; true means the
    // callback is kept for later.
    assertTrue(chrome(activity).onShowFileChooser(webView(activity), callback, null));
    assertSame(callback, JsHandlerManager2.instance().valueCallback);
  }
}
