/*
 * Receives the chrome events BridgeWebView2 forwards: page title, load progress, geolocation
 * prompts and file choosing.
 */
package com.alnedex.flutter_plugin_tt_webview.view.webview2.hybrid;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * What BridgeWebView2's WebChromeClient hands to its screen.
 */
public interface HFWebChromeClientInterface {
    void receiveTitle(String title);

    void takePhoto(ValueCallback<Uri> uploadFile, ValueCallback<Uri[]> uploadFiles);

    /**
     * The implementer answers the page through callback.invoke(origin, allow, retain).
     */
    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);

    /**
     * Its result is returned straight from onShowFileChooser.
     */
    boolean openFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback);

    void openFileChooser(ValueCallback<Uri> filePathCallback);

    void onProgressChanged(WebView view, int newProgress);
}
