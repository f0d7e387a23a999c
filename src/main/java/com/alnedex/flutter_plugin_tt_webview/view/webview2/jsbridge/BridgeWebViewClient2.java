package com.alnedex.flutter_plugin_tt_webview.view.webview2.jsbridge;

import android.content.Context;
import android.webkit.WebViewClient;

import com.alnedex.flutter_plugin_tt_webview.view.webview2.BridgeWebView2;

/**
 * BridgeWebView2's WebViewClient. It leaves shouldInterceptRequest as the platform has it, so a
 * request reaches the url form that subclasses override.
 */
public class BridgeWebViewClient2 extends WebViewClient {
    protected final BridgeWebView2 webView;
    protected final Context context;

    public BridgeWebViewClient2(BridgeWebView2 webView, Context context) {
        this.webView = webView;
        this.context = context;
    }
}
