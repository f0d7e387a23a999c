/*
 * Receives each bridge call from the page, with a source code and the page's uid.
 */
package com.alnedex.flutter_plugin_tt_webview.view.webview2.listener;

import com.alnedex.flutter_plugin_tt_webview.view.webview2.hybrid.HFJsCallbackParam;

public interface IJsCallback {
    void callback(HFJsCallbackParam param, int source, String uid);
}
