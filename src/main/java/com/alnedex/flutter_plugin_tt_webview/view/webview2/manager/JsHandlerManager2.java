package com.alnedex.flutter_plugin_tt_webview.view.webview2.manager;

import android.webkit.ValueCallback;

/**
 * Holds the page's pending file-chooser callback until a file is picked.
 */
public class JsHandlerManager2 {
    private static final JsHandlerManager2 INSTANCE = new JsHandlerManager2();

    /** ValueCallback&lt;Uri&gt; or ValueCallback&lt;Uri[]&gt;, as the page's WebView asked. */
    public ValueCallback<?> valueCallback;

    public static JsHandlerManager2 instance() {
        return INSTANCE;
    }

    public void setValueCallback(ValueCallback<?> callback) {
        valueCallback = callback;
    }
}
