/*
 * Sets up a WebView whose page can call into native code: initCommonHandler exposes a bridge
 * object that hands every page call to an IJsCallback, setWebViewCache picks the HTTP cache mode,
 * and setHFWebCharomClient forwards chrome events to a screen-side interface. Set these up before
 * loading a URL, since an added JavaScript interface only appears on the next page load.
 */
package com.alnedex.flutter_plugin_tt_webview.view.webview2;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alnedex.flutter_plugin_tt_webview.view.webview2.hybrid.HFJsCallbackParam;
import com.alnedex.flutter_plugin_tt_webview.view.webview2.hybrid.HFWebChromeClientInterface;
import com.alnedex.flutter_plugin_tt_webview.view.webview2.listener.IJsCallback;

/**
 * 带JS桥的WebView. The page calls native code through window.HFJsBridge.callHandler(handlerName,
 * data, uid).
 */
public class BridgeWebView2 extends WebView {
    public static final String JS_BRIDGE_NAME = "HFJsBridge";
    /** The source a call from the common handler is reported with. */
    public static final int SOURCE_COMMON_HANDLER = 0;

    public BridgeWebView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initCommonHandler(final Activity activity, final IJsCallback callback) {
        getSettings().setJavaScriptEnabled(true);
        // Page calls arrive on a WebView background thread, not the UI thread, so the callback
        // must switch threads before touching views or the Flutter channel.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void callHandler(String handlerName, String data, String uid) {
                // handlerName, data and uid reach the callback exactly as the page passed them.
                callback.callback(new HFJsCallbackParam(handlerName, data), SOURCE_COMMON_HANDLER, uid);
            }
        }, JS_BRIDGE_NAME);
    }

    public void setWebViewCache(Context context, boolean isCache) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // LOAD_DEFAULT uses cached responses as their HTTP headers allow; LOAD_NO_CACHE always
        // goes to the network.
        settings.setCacheMode(isCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
    }

    public void setHFWebCharomClient(final HFWebChromeClientInterface client) {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                client.receiveTitle(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                client.onProgressChanged(view, newProgress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                client.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true promises the WebView that filePathCallback will be called later;
                // false leaves the chooser to the WebView's default handling.
                return client.openFileChooser(webView, filePathCallback);
            }
        });
    }
}
