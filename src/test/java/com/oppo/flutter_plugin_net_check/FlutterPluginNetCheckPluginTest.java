/*
 * Tests the network-check plugin over its method channel, with no engine. attach() binds a new
 * plugin to an in-process BinaryMessenger and the activity before each test, and each test sends
 * calls through RecordingResult. getPingInfo runs its diagnosis on a background thread, which
 * posts log lines and the finished log to the main looper. So the tests wait for answers, then
 * drain the looper before counting them. Concurrent calls are checked to each get exactly their
 * own answer.
 */
package com.oppo.flutter_plugin_net_check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.RecordingResult;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterPluginNetCheckPluginTest {
  private static final String CHANNEL = "flutter_plugin_net_check";
  private final BinaryMessenger messenger = new BinaryMessenger();

  @Before
  public void attach() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FlutterPluginNetCheckPlugin plugin = new FlutterPluginNetCheckPlugin();
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger));
    plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
  }

  private static Map<String, String> args(String dormain) {
    Map<String, String> args = new HashMap<>();
    args.put("appVersion", "2.1.0");
    args.put("userID", "user-42");
    // The key is spelled "dormain", as the channel reads it; its value is the domain the diagnosis
    // resolves and connects to.
    args.put("dormain", dormain);
    return args;
  }

  private RecordingResult pingInfo(String dormain) throws InterruptedException {
    RecordingResult result = RecordingResult.send(messenger, CHANNEL, "getPingInfo", args(dormain));
    result.await(1);
    // await returns at the first answer; idling again delivers anything still queued, such as a
    // second answer, so the count below can catch it.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, result.answers.size());
    assertTrue(result.onMainThread.get(0));
    return result;
  }

  @Test
  public void pingInfoAnswersOnceWithTheDiagnosisLog() throws Exception {
    String log = (String) pingInfo("localhost").answers.get(0);
    assertTrue(log, log.contains("诊断域名: localhost"));
    assertTrue(log, log.contains("2.1.0") && log.contains("user-42"));
    assertTrue(log, log.contains("当前是否联网: 已联网"));
    assertTrue(log, log.contains("127.0.0.1"));
    // The diagnosis logs "TCP连接 <addr>:80" followed by 成功 or 失败 for each resolved address.
    // Matching only the prefix passes whether or not anything listens on port 80.
    assertTrue(log, log.contains("TCP连接 127.0.0.1:80"));
  }

  @Test
  public void pingInfoLogsAFailedLookup() throws Exception {
    // Names under .invalid never resolve, so the lookup throws UnknownHostException and the
    // diagnosis is left with no addresses to connect to.
    String log = (String) pingInfo("no-such-host.invalid").answers.get(0);
    assertTrue(log, log.contains("解析失败"));
    // With no addresses the connect loop runs zero times, so no TCP line may appear.
    assertTrue(log, !log.contains("TCP连接"));
  }

  @Test
  public void dormainIpResolvesOrAnswersEmpty() throws Exception {
    assertEquals("127.0.0.1", RecordingResult.send(messenger, CHANNEL, "getDormainIP", args("localhost")).await(1));
    assertEquals("", RecordingResult.send(messenger, CHANNEL, "getDormainIP", args("no-such-host.invalid")).await(1));
  }

  @Test
  public void dormainIpDuringAPingLeavesThePingItsAnswer() throws Exception {
    // Both calls are in flight at once; each RecordingResult must get only its own answer.
    RecordingResult ping = RecordingResult.send(messenger, CHANNEL, "getPingInfo", args("localhost"));
    RecordingResult ip = RecordingResult.send(messenger, CHANNEL, "getDormainIP", args("localhost"));
    assertTrue((String) ping.await(1), ((String) ping.answers.get(0)).contains("诊断域名: localhost"));
    assertEquals("127.0.0.1", ip.await(1));
    assertEquals(1, ip.answers.size());
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    // Arguments may be null for a method the plugin does not handle.
    assertEquals(RecordingResult.NOT_IMPLEMENTED, RecordingResult.send(messenger, CHANNEL, "traceroute", null).answers.get(0));
  }
}
