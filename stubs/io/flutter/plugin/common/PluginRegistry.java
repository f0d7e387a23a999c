/*
 * Stand-in for the Flutter engine's PluginRegistry (the host, not served here): the Registrar
 * members the plugins call.
 */
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
  interface Registrar {
    BinaryMessenger messenger();

    Activity activity();
  }
}
