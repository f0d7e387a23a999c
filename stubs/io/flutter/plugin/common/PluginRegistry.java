/*
 * Stand-in for the Flutter engine's PluginRegistry (the host, not served here): the Registrar
 * members the plugins call, and its permission-answer listener.
 */
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
  interface Registrar {
    BinaryMessenger messenger();

    Activity activity();

    Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
  }

  /** The host hands each permission answer of its activity to these listeners. */
  interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
