/*
 * Intercepts and routes a WebView's traffic for a hybrid page. Each resource request records a
 * Referer base from the first host containing the tenserpay key. It then serves jssdk.min.js from
 * the app assets, and otherwise asks the Flutter side over H5HybridPlugin.channel for a local file
 * path, blocking until the answer arrives and serving that file when it opens. Navigation
 * callbacks either send payment-scheme URLs to external apps or reload them with the captured
 * Referer, and pass remaining URLs to ILoadPage.forwardUrl. Page lifecycle and error events are
 * forwarded to the same ILoadPage.
 */
package com.quick.jsbridge.view.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.myoppo.h5_hybrid_plugin.H5HybridPlugin;
import com.quick.jsbridge.utils.LocalUrlCallback;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class QuickWebviewClient extends WebViewClient {
    private static final String TAG = QuickWebviewClient.class.getSimpleName();

    public static final String WEBCHAT_PAY_SCHEME = "weixin://wap/pay?";
    public static final String ALIPAYS_SCHEME = "alipays://";
    public static final String WX_PAY_SCHEME = "wx.tenpay.com";
    /**
     * Substring looked for in request hosts; the first request whose host contains it fixes
     * referer.
     */
    String tenserKey = "tenserpay";
    /**
     * Built as scheme + "://" + host + "/" from that first matching request; stays null until such
     * a request is seen, and the null check in shouldInterceptRequest keeps it from being replaced
     * afterwards.
     */
    String referer = null;
    /**
     * Owning page; supplies the Activity used for intents and UI-thread posts, and receives
     * forwarded URLs and lifecycle events.
     */
    private ILoadPage loadPage;

    public QuickWebviewClient(ILoadPage loadPage) {
        this.loadPage = loadPage;
    }

    /**
     * WebView calls this off the main thread, so waiting on the latch below stalls only this
     * request, not the UI. Steps run in order: record referer, serve the bundled SDK, let
     * localhost through, then ask Flutter for a local copy. An empty answer or an unopenable file
     * falls back to the default network load.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        String host = request.getUrl().getHost();

        Log.d(TAG, "url = " + request.getUrl().toString());
        if (!TextUtils.isEmpty(host)) {
            if (host.contains(tenserKey) && referer == null) {
                referer = request.getUrl().getScheme() + "://" + host + "/";
            }
        }

        //jssdk本地拦截 Android
        if (request.getUrl().toString().contains("jssdk.min.js")) {
            // Any URL containing jssdk.min.js, from any host, is answered from the asset of that
            // name; if the asset can't be opened, the request continues down the normal path
            // below.
            try {
                Log.d(TAG, "jssdk load assets");
                return new WebResourceResponse("application/x-javascript", "utf-8",
                        view.getContext().getAssets().open("jssdk.min.js"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // URLs containing localhost skip the Flutter lookup entirely and load normally.
        if (request.getUrl().toString().contains("localhost")) {
            return super.shouldInterceptRequest(view, request);
        }



        // The one-element array lets the anonymous callback hand the path back, and the latch with
        // count 1 makes this thread wait until getLocalUrl's callback fires on the UI thread.
        final String[] localUrl = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        getLocalUrl(request.getUrl().toString(), new LocalUrlCallback() {
            @Override
            public void result(String url) {
                Log.d(TAG, "result url = " + url);
                localUrl[0] = url;
                latch.countDown();
            }
        });
        try {
            // Waits with no timeout until one of the callback branches in getLocalUrl reports a
            // value; if interrupted, localUrl[0] is still null and the default load is used.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Null (a Map reply without localUrl) and empty (any failure branch) both mean the Flutter
        // side had no local copy.
        if (localUrl[0] == null || localUrl[0].equals("")) {
            return super.shouldInterceptRequest(view, request);
        } else {
            WebResourceResponse response = getLocalResponse(localUrl[0]);
            if (response == null) {
                return super.shouldInterceptRequest(view, request);
            }
            return response;
        }
    }

    /**
     * Treats url as a filesystem path, not a web address; the MIME type comes from its extension,
     * e.g. a path ending in .css gives text/css. Returns null when the file can't be opened, so
     * the caller falls back to the network.
     */
    WebResourceResponse getLocalResponse(String url) {
        try {
            File file = new File(url);
            InputStream fileStream = new FileInputStream(file);
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return new WebResourceResponse(mimeType, "UTF-8", fileStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Posts the channel call to the activity's UI thread, since Flutter method channels are
     * invoked on the platform thread. Each outcome reports to the callback: the localUrl entry of
     * a Map reply, or an empty string on a non-Map reply, an error, notImplemented or a thrown
     * exception.
     */
    public void getLocalUrl(String url, final LocalUrlCallback localUrlCallback) {
        final Map map = new HashMap();
        map.put("url", url);
        // appId is read from the plugin's static field at the time of each call.
        map.put("appId",H5HybridPlugin.appId);

        loadPage.getFragment().getPageControl().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    H5HybridPlugin.channel.invokeMethod("getLocalUrl", map, new MethodChannel.Result() {
                        @Override
                        public void success(Object o) {
                            if (o instanceof Map) {
                                String  url =(String) ((Map)o).get("localUrl");
                                localUrlCallback.result(url);
                            } else {
                                localUrlCallback.result("");
                            }
                            //回调成功
                        }

                        @Override
                        public void error(String s, String s1, Object o) {
                            //回调错误
                            localUrlCallback.result("");
                        }

                        @Override
                        public void notImplemented() {
                            //没有实现
                            localUrlCallback.result("");
                        }
                    });
                }catch (Exception e){
                    localUrlCallback.result("");
                    e.printStackTrace();
                }


            }
        });

    }

    /**
     * String-based overload. Payment handling comes first; any other URL is passed to forwardUrl
     * before the default handling runs.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains(WX_PAY_SCHEME)) {//微信H5支付
            HashMap<String, String> extraHeaders = new HashMap<String, String>(1);
            Log.d(TAG, "url referer = " + referer);
            // Adds the Referer captured in shouldInterceptRequest and loads the URL in this same
            // WebView; returning true stops WebView's own navigation, so the page isn't loaded
            // twice.
            extraHeaders.put("Referer", referer);
            view.loadUrl(url, extraHeaders);
            return true;
        }

        // Payment app scheme: opened through an ACTION_VIEW intent, and the URL counts as handled
        // whether or not an app accepted it.
        if (url.startsWith(WEBCHAT_PAY_SCHEME)) {//微信支付
            startActivity(url);
            return true;
        }

        if (url.startsWith(ALIPAYS_SCHEME) && startAliPay(url)) {
            Log.d(TAG, "alipays url lookup alipay ~~ ");
            return true;
        }

        loadPage.forwardUrl(view, url);
        return super.shouldOverrideUrlLoading(view, url);
    }


    /**
     * Launch failures, e.g. no app registered for the scheme, are caught and dropped.
     */
    private void startActivity(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            loadPage.getFragment().getPageControl().getActivity().startActivity(intent);
        } catch (Exception e) {
        }
    }


    /**
     * Request-based overload. It routes payments the same way as the string version, but calls
     * forwardUrl only for redirects, and only on Android N and later, where isRedirect exists.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Log.d(TAG, "-shouldOverrideUrlLoading-");
        String url = request.getUrl().toString();
        if (url.contains(WX_PAY_SCHEME)) {//微信H5支付
            Log.d(TAG, "request referer = " + referer);

            HashMap<String, String> extraHeaders = new HashMap<String, String>(1);
            extraHeaders.put("Referer", referer);
            view.loadUrl(url, extraHeaders);

            return true;
        }

        if (url.startsWith(WEBCHAT_PAY_SCHEME)) {//微信支付
            startActivity(url);
            return true;
        }

        if (url.startsWith(ALIPAYS_SCHEME) && startAliPay(url)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (request.isRedirect()) {
                loadPage.forwardUrl(view, url);
            }
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * Fires an ACTION_VIEW intent for the URL; the result is true even when starting the activity
     * throws.
     */
    private boolean startAliPay(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            loadPage.getFragment().getPageControl().getActivity().startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Parses an intent: URI and starts it only if the package manager resolves a default activity;
     * returns false on a parse failure or when nothing matches.
     */
    private boolean lookup(String url) {
        try {
            Activity activity = loadPage.getFragment().getPageControl().getActivity();
            PackageManager pm = activity.getPackageManager();
            Intent intent;
            intent = Intent.parseUri(url,
                    Intent.URI_INTENT_SCHEME);
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                activity.startActivity(intent);
                return true;
            }
        } catch (Throwable t) {
            Log.d(TAG, t.getMessage());
        }
        return false;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "-onPageStarted-");
        super.onPageStarted(view, url, favicon);
        // The base handler runs first, then the page is notified with the same arguments.
        loadPage.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "-onPageFinished-");
        super.onPageFinished(view, url);
        loadPage.onPageFinished(view, url);
    }

    /**
     * 返回错误
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d(TAG, "-onReceivedError-");
        super.onReceivedError(view, request, error);
        // Normalizes the API 23 error into the same onReceivedError(view, url, code, description)
        // call the legacy overload below makes.
        loadPage.onReceivedError(view, request.getUrl().toString(), error.getErrorCode(), error.getDescription().toString());
    }

    /**
     * 加载错误时回调
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG, "-onReceivedError-");
        super.onReceivedError(view, errorCode, description, failingUrl);
        loadPage.onReceivedError(view, failingUrl, errorCode, description);
    }

    /**
     * HTTP请求错误
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        super.onReceivedHttpError(view, request, errorResponse);
        // WebView reports HTTP status errors for any resource, not just the main page; the page
        // callback receives the status code and reason phrase in the code and description slots.
        loadPage.onReceivedError(view, request.getUrl().toString(), errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }


    /**
     * Reads a whole asset into a String in the platform default charset, copying 2048 bytes at a
     * time, and returns null if the asset can't be read. Both streams are closed in finally, each
     * in its own try, so one failed close doesn't skip the other.
     */
    public String getJSSDK(Context context, String name){

        ByteArrayOutputStream outputStream = null;
        InputStream is = null;
        String jsSource = null;

        try {
            is = context.getAssets().open(name);
            int len = 0;
            byte[] buf = new byte[2048];
            outputStream = new ByteArrayOutputStream();
            while ((len = is.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            jsSource = new String(outputStream.toByteArray());
            return jsSource;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null!=outputStream) {
                    outputStream.close();
                }
            } catch (IOException e) {
                outputStream = null;
                e.printStackTrace();
            }

            try {
                if (null!=is) {
                    is.close();
                }
            } catch (IOException e) {
                is = null;
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

    }


    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError
            error) {

    }
}
