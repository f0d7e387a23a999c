/*
 * Stand-in for the Flutter engine's BinaryMessenger (the host, not served here). Instead of
 * encoded messages it routes method calls: the host's side sends a call to the handler a plugin
 * set on a channel, and receives what a plugin sends with invokeMethod.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> pluginHandlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> hostHandlers = new HashMap<>();

  void setPluginHandler(String channel, MethodChannel.MethodCallHandler handler) {
    pluginHandlers.put(channel, handler);
  }

  void deliverToHost(String channel, MethodCall call) {
    MethodChannel.MethodCallHandler handler = hostHandlers.get(channel);
    if (handler != null) {
      handler.onMethodCall(call, null);
    }
  }

  /** The host's side: calls the plugin on that channel, as the Dart side would. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = pluginHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }

  /** The host's side: receives the calls a plugin sends on that channel. */
  public void setHostHandler(String channel, MethodChannel.MethodCallHandler handler) {
    hostHandlers.put(channel, handler);
  }
}
