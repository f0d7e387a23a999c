/*
 * Shows the three plugins working side by side in one Robolectric run. The face plugin is
 * registered the older way, without keeping its permission listener. The network-check and webview
 * plugins attach through one shared FlutterPluginBinding and the same activity. send() sends one
 * call at a time and blocks until the shared answer counter moves, so the calls run in order and
 * print in order. After openWorkbench, the started intent is turned into a WorkbenchActivity whose
 * WebView and title are printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnedex.flutter_plugin_tt_webview.FlutterPluginTtWebviewPlugin;
import com.alnedex.flutter_plugin_tt_webview.R;
import com.alnedex.flutter_plugin_tt_webview.WorkbenchActivity;
import com.oppo.flutter_plugin_net_check.FlutterPluginNetCheckPlugin;
import com.rensanor.flutter_njksfaceandid_plugin.FlutterNjksfaceandidPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Flutter engine's part: registers the three plugins, sends each method as the Dart side
 * would, prints the answers, then opens the workbench from the intent openWorkbench sent.
 * Run: mvn -B -q test -Dtest=PluginsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {
  /**
   * Shared by every send; error and notImplemented both go through success, so every kind of
   * answer advances it.
   */
  private final AtomicInteger answered = new AtomicInteger();

  /** Sends one call and runs the background work and the main looper until it is answered. */
  private void send(BinaryMessenger messenger, String channel, String method, Map<String, Object> args)
      throws InterruptedException {
    int before = answered.get();
    messenger.send(channel, new MethodCall(method, args), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        System.out.println(channel + " " + method + " -> " + result);
        answered.incrementAndGet();
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        success("error " + errorCode + " " + errorMessage);
      }

      @Override
      public void notImplemented() {
        success("notImplemented");
      }
    });
    long deadline = System.currentTimeMillis() + 20000;
    // Waits for the count to pass the snapshot taken before sending. After 20 s it gives up and
    // returns without an answer, so a silent call cannot hang the run.
    while (answered.get() == before && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  @Test
  public void run() throws InterruptedException {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BinaryMessenger messenger = new BinaryMessenger();
    FlutterNjksfaceandidPlugin.registerWith(new PluginRegistry.Registrar() {
      @Override
      public BinaryMessenger messenger() {
        return messenger;
      }

      @Override
      public Activity activity() {
        return activity;
      }

      @Override
      public PluginRegistry.Registrar addRequestPermissionsResultListener(
          PluginRegistry.RequestPermissionsResultListener listener) {
        // The listener is dropped, so a camera permission request made here is never answered.
        return this;
      }
    });
    FlutterPlugin.FlutterPluginBinding engine =
        new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger);
    FlutterPluginNetCheckPlugin netCheck = new FlutterPluginNetCheckPlugin();
    netCheck.onAttachedToEngine(engine);
    netCheck.onAttachedToActivity(new ActivityPluginBinding(activity));
    FlutterPluginTtWebviewPlugin webview = new FlutterPluginTtWebviewPlugin();
    webview.onAttachedToEngine(engine);
    webview.onAttachedToActivity(new ActivityPluginBinding(activity));

    String face = "flutter_njksfaceandid_plugin";
    send(messenger, face, "getPlatformVersion", null);
    send(messenger, face, "face", null);
    Map<String, Object> card = new HashMap<>();
    card.put("faceType", "front");
    card.put("cardClear", 0.6);
    // Both scores are Doubles here; without a licence the call ends in the refusal anyway.
    card.put("cardIsIdCard", 0.7);
    send(messenger, face, "idcard", card);
    Map<String, Object> ping = new HashMap<>();
    ping.put("appVersion", "1.0.0");
    ping.put("userID", "example-user");
    ping.put("dormain", "localhost");
    send(messenger, "flutter_plugin_net_check", "getPingInfo", ping);
    // Reuses the ping map; only the "dormain" entry is needed for the lookup.
    send(messenger, "flutter_plugin_net_check", "getDormainIP", ping);
    Map<String, Object> open = new HashMap<>();
    open.put("WORK_BENCH_JUMP_URL", "https://workbench.example.com/index.html");
    open.put("WORK_BENCH_MENUCHSNAME", "审批");
    send(messenger, "flutter_plugin_tt_webview", "openWorkbench", open);

    WorkbenchActivity workbench = Robolectric.buildActivity(WorkbenchActivity.class,
        shadowOf(activity).getNextStartedActivity()).setup().get();
    // Advancing the main looper clock by 3 s runs posts the workbench queued with delays up to
    // that time, before the WebView is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    WebView web = workbench.findViewById(R.id.web_view);
    // ShadowWebView records the last URL passed to loadUrl.
    System.out.println("workbench loaded " + shadowOf(web).getLastLoadedUrl());
    System.out.println("workbench title " + ((TextView) workbench.findViewById(R.id.top_center_tv)).getText());
  }
}
