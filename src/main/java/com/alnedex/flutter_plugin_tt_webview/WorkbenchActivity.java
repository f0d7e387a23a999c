/*
 * Hosts a web page inside an activity. The activity reads its launch parameters from the intent,
 * wires the bridge WebView to its chrome and page clients, and loads the intent's URL three
 * seconds after creation. Progress callbacks drive the loading animation, the progress bar and the
 * top bar. Loading sets mIsLoadFail, dominMd5 and mUrl. The error button, the top-bar rule and
 * request interception then read those fields. When the caching flag is off, .js, .css, .png and
 * .html requests are answered from files in a directory keyed by the host's MD5, and other
 * requests go to the network.
 */
package com.alnedex.flutter_plugin_tt_webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.alnedex.flutter_plugin_tt_webview.bridge.ADH5IfManager;
import com.alnedex.flutter_plugin_tt_webview.commutils.encrypt.EncryptDESUtil;
import com.alnedex.flutter_plugin_tt_webview.commutils.language.LanguageUtils;
import com.alnedex.flutter_plugin_tt_webview.commutils.permission.EasyPermissions;
import com.alnedex.flutter_plugin_tt_webview.utils.WebCacheUtils;
import com.alnedex.flutter_plugin_tt_webview.utilslib.UHandlerUtils;
import com.alnedex.flutter_plugin_tt_webview.view.webview2.BridgeWebView2;
import com.alnedex.flutter_plugin_tt_webview.view.webview2.hybrid.HFJsCallbackParam;
import com.alnedex.flutter_plugin_tt_webview.view.webview2.hybrid.HFWebChromeClientInterface;
import com.alnedex.flutter_plugin_tt_webview.view.webview2.jsbridge.BridgeWebViewClient2;
import com.alnedex.flutter_plugin_tt_webview.view.webview2.listener.IJsCallback;
import com.alnedex.flutter_plugin_tt_webview.view.webview2.manager.JsHandlerManager2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import pl.droidsonroids.gif.GifImageView;

import rx.subscriptions.CompositeSubscription;

/**
 * 工作台web容器
 */

public class WorkbenchActivity extends Activity implements View.OnClickListener {

    private BridgeWebView2 mWebView;
    private LinearLayout mLoadingViewGroup;
    private GifImageView mLoadingView;
    private View mTopView;
    private View mTopLeftBtn;
    private TextView mTopTitleTv;
    private ProgressBar mProgressBar;

    private View mErrorLayout;
    private TextView mErrorTipTv;
    private TextView mErrorTipBtn;

    /**
     * Set only by startInitWebUrl, which copies scanUrl when the delayed load runs, so it is null
     * until then.
     */
    private String mUrl; //加载的URL
    private String mCurrentClsName; //用于标题显示
    private String mCurrentAppID;
    private String mCurrentIsNeedNav; //是否需要导航栏
    private String mCurrentMenuName; //应用名称
    /**
     * Only this exact value keeps the top bar visible after a page finishes loading.
     */
    private static final String NEED_NAV_FLAG = "1";

    private static boolean isFront = false;


    private boolean mIsWVCache; //是否缓存WebView
    private String scanUrl;
    private static final int MAX_PROGRESS = 100;
    private boolean mIsLoadFail;
    private int jumpFrom = 0;
    private long startTime = 0;
    private CompositeSubscription mCompositeSubscription;

    public ValueCallback<Uri> mFilePathCallback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workbench_view);
        // Order matters: initView reads mCurrentClsName set by initData, and the listener and load
        // steps need mWebView found by initView.
        initData();
        initView();
        initListeners();
        initWebViewListeners();
        initJsHandler();
        loadWebView();
        initCompositeSubscription();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Clients are detached and JavaScript is turned off before destroy(). The field is
            // then nulled so that reloadWebView's null check stops any later use.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        destroySubscription();
        super.onDestroy();
    }

    private void initData() {
        startTime = System.currentTimeMillis();
        scanUrl = getIntent().getStringExtra("WORK_BENCH_JUMP_URL");
        mCurrentClsName = getIntent().getStringExtra("WORK_BENCH_MENUCHSNAME");
        mCurrentAppID = getIntent().getStringExtra("WORK_BENCH_APP_ID");
        mCurrentIsNeedNav = getIntent().getStringExtra("WORK_BENCH_APP_NAV");
        mCurrentMenuName = getIntent().getStringExtra("WORK_BENCH_APP_NAME");
        // Defaults to false when absent, which selects the local-file interception path in
        // MainWebViewClient.
        mIsWVCache = getIntent().getBooleanExtra("WORK_BENCH_IS_CACHE", false);
        jumpFrom = getIntent().getIntExtra("WORK_BENCH_JUMP_FROM", 0);
    }

    private void initView() {
        mTopView = findViewById(R.id.top_view_rl);
        mTopLeftBtn = findViewById(R.id.top_left_btn);
        mTopTitleTv = findViewById(R.id.top_center_tv);
        mTopTitleTv.setText(mCurrentClsName);

        mWebView = findViewById(R.id.web_view);
        // Bridge callbacks go to ADH5IfManager with event code 1001 and the caller's uid; the
        // source argument is not used.
        mWebView.initCommonHandler(WorkbenchActivity.this,
                new IJsCallback() {
                    @Override
                    public void callback(HFJsCallbackParam param, int source, String uid) {
                        ADH5IfManager.postEventJson(param, 1001, uid);
                    }
                });
        // MainWebViewClient supplies the page-finished title logic and the cache lookup in
        // shouldInterceptRequest.
        this.mWebView.setWebViewClient(new MainWebViewClient(this.mWebView,
                this));
        mLoadingView = findViewById(R.id.loading_giv);
        // Picks the Chinese or the default loading animation from the device language.
        if (LanguageUtils.isZh(this)) {
            mLoadingView.setImageResource(R.drawable.tt_workbench_loading_cn);
        } else {
            mLoadingView.setImageResource(R.drawable.tt_workbench_loading);
        }
        mLoadingViewGroup = findViewById(R.id.loading_giv_group);
        mErrorLayout = findViewById(R.id.error_tip_ll);
        mErrorTipTv = findViewById(R.id.error_tip_tv);
        mErrorTipBtn = findViewById(R.id.error_tip_btn);
        mErrorTipBtn.setOnClickListener(this);
        mProgressBar = findViewById(R.id.top_progress_bar);

    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        // Only the error-tip button is routed here; the top-left button has its own listener that
        // finishes the activity.
        if (vId == R.id.error_tip_btn) {
            reloadWebView();
        }
    }

    /**
     * 重新加载WebView
     */
    private void reloadWebView() {
        if (mWebView == null) {
            return;
        }
        // Reverses what showErrorLayout hid. mIsLoadFail is not cleared here, so after the reload
        // finishes the top bar stays visible.
        mWebView.setVisibility(View.VISIBLE);
        mLoadingViewGroup.setVisibility(View.VISIBLE);
        mErrorLayout.setVisibility(View.GONE);
        mWebView.reload();
    }


    /**
     * 初始化Subscription
     */
    private void initCompositeSubscription() {
        // Created at most once per activity; onDestroy unsubscribes it through
        // destroySubscription.
        if (this.mCompositeSubscription == null) {
            this.mCompositeSubscription = new CompositeSubscription();
        }
    }

    private void destroySubscription() {
        if (mCompositeSubscription != null) {
            mCompositeSubscription.unsubscribe();
        }
    }

    private void initListeners() {
        mTopLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorkbenchActivity.this.finish();
            }
        });
    }

    private void initWebViewListeners() {
        mWebView.setWebViewCache(this, mIsWVCache);
        mWebView.setHFWebCharomClient(new HFWebChromeClientInterface() {
            @Override
            public void receiveTitle(String title) {

            }

            @Override
            public void takePhoto(ValueCallback<Uri> uploadFile,
                                  ValueCallback<Uri[]> uploadFiles) {

            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // The location prompt is answered at once with the current grant. If permission is
                // missing, the system request (code 100) is started, but this page still receives
                // a denial. Passing false as the last argument stops the WebView from remembering
                // the answer.
                boolean hasLocationPermission = EasyPermissions.
                        hasPermissions(WorkbenchActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION);
                if (!hasLocationPermission) {
                    ActivityCompat.requestPermissions(WorkbenchActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                }
                callback.invoke(origin, hasLocationPermission, false);
            }


            @Override
            public boolean openFileChooser(WebView webView,
                                           ValueCallback<Uri[]> filePathCallback) {

                // Returning true tells the WebView the chooser is handled. The callback is only
                // stored in the JsHandlerManager2 singleton, and nothing in this class invokes it.
                JsHandlerManager2.instance().setValueCallback(filePathCallback);

                return true;
            }


            @Override
            public void openFileChooser(ValueCallback<Uri> filePathCallback) {
                // Older single-Uri chooser path: the callback is kept both in this activity's
                // field and in the shared manager.
                WorkbenchActivity.this.mFilePathCallback = filePathCallback;

                JsHandlerManager2.instance().setValueCallback(filePathCallback);

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading animation disappears past 80%. For example, at 85 the animation is
                // hidden while the progress bar still shows 85.
                if (newProgress > 80) {
                    mLoadingViewGroup.setVisibility(View.GONE);
                }
                setProgressChanged(newProgress);

                // Only a fully loaded page (100) applies the top-bar hiding rule.
                if (newProgress == MAX_PROGRESS) {
                    //如果不是导航型的，非错误状态隐藏顶部栏
                    hideTopViewByFinish();
                }
            }
        });

    }


    private void loadWebView() {
        UHandlerUtils.MessageListener listener = new UHandlerUtils.MessageListener() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        // The message listener does nothing; the handler is used only to delay the first load by
        // 3000 ms.
        handler = new UHandlerUtils.StaticHandler(listener, this);
        handler.postDelayed(runnable, 3000);
    }

    Handler handler;
    /**
     * Volatile and checked under the activity lock, so the delayed load body runs at most once.
     */
    volatile boolean isLoad = false;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            synchronized (WorkbenchActivity.this) {
                // isLoad is set before the finishing check, so a finishing activity also marks the
                // load done and never loads.
                if (isLoad) return;
                isLoad = true;
                if (WorkbenchActivity.this == null || isFinishing()) return;
                startInitWebUrl();
                loadUrl();
            }
        }
    };


    private void loadUrl() {
        // A null or empty jump URL shows the default error text instead of loading.
        if (TextUtils.isEmpty(mUrl)) {
            showErrorLayout(R.string.working_web_view_error_default);
            return;
        }
        mIsLoadFail = false;
        // The host MD5 must be computed before loadUrl, because shouldInterceptRequest builds its
        // cache directory from dominMd5.
        handlerUrl(mUrl);
        mWebView.loadUrl(mUrl);
    }

    private void startInitWebUrl() {
        mUrl = scanUrl;
    }

    private void showErrorLayout(int tipId) {
        // Marking the failure keeps hideTopViewByFinish from hiding the top bar, which stays
        // visible so the user can go back.
        mIsLoadFail = true;
        mLoadingViewGroup.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mErrorTipTv.setText(tipId);
        mTopView.setVisibility(View.VISIBLE);
    }

    public void setProgressChanged(int newProgress) {
        // At 100 the bar is hidden. Any lower value makes it visible again if it was hidden and
        // sets its progress.
        if (newProgress == MAX_PROGRESS) {
            mProgressBar.setVisibility(View.GONE);
        } else {
            if (mProgressBar.getVisibility() == View.GONE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mProgressBar.setProgress(newProgress);
        }
    }

    /**
     * 加载结束后隐藏顶部栏
     */
    private void hideTopViewByFinish() {
        //隐藏导航栏按钮
        if (TextUtils.isEmpty(mCurrentIsNeedNav) || (!TextUtils.isEmpty(mCurrentIsNeedNav) && !mCurrentIsNeedNav.equals(NEED_NAV_FLAG))) {
            // The condition reduces to "the navigation flag is not \"1\"". A null or "0" flag
            // hides the bar after a successful load, and "1" keeps it.
            if (!mIsLoadFail) {
                mTopView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the host of the loaded URL; empty until the first load.
     */
    String domin = "";

    /**
     * Null until handlerUrl runs; names the per-host cache directory.
     */
    String dominMd5;

    private void handlerUrl(String mUrl) {
        Uri uri = Uri.parse(mUrl);
        domin = uri.getHost();
        dominMd5 = EncryptDESUtil.stringToMD5(domin);
    }

    private String getMd5(String url) {
        return EncryptDESUtil.stringToMD5(url);
    }

    class MainWebViewClient extends BridgeWebViewClient2 {

        public MainWebViewClient(BridgeWebView2 mWebView, Context context) {
            super(mWebView, context);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }


        @Override
        public void onPageFinished(WebView view, String url) {

            // The menu name passed in the intent takes priority; without one the page's own title
            // is shown.
            if (TextUtils.isEmpty(mCurrentMenuName)) {
                mTopTitleTv.setText(view.getTitle());
            } else {
                mTopTitleTv.setText(mCurrentMenuName);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The request-object overload defers straight to the superclass, so the cache lookup
            // below lives only in the URL-string overload.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The caching flag set to true sends every request through the superclass's default
            // handling.
            if (mIsWVCache)
                return super.shouldInterceptRequest(view, url);//如果需要缓存走默认的网络请求

            WebResourceResponse response;
            String dir = WebCacheUtils.getDir(dominMd5);
            // The .js, .css and .png suffixes are matched with their dot, while the html check has
            // no dot.
            if (url.endsWith(".js") || url.endsWith(".css") || url.endsWith(".png") || url.endsWith("html")) {
                // Local name is the directory, then the MD5 of the full URL, then the text from
                // the last dot. For example, ".../main.js" becomes dir + md5(url) + ".js".
                String fileName = dir + getMd5(url) + url.substring(url.lastIndexOf("."), url.length());
                try {
                    // A missing file throws FileNotFoundException, which leads to the catch branch
                    // below.
                    FileInputStream fis = new FileInputStream(fileName);
                    if (fileName.endsWith(".js")) {
                        response = new WebResourceResponse("text/javascript",
                                "UTF-8", fis);
                        return response;
                    } else if (fileName.endsWith(".css")) {
                        response = new WebResourceResponse("text/css",
                                "UTF-8", fis);
                        return response;
                    } else if (fileName.endsWith(".png")) {
                        // Images and HTML are returned with an empty encoding string, while
                        // scripts and styles are declared as UTF-8.
                        response = new WebResourceResponse("image/png",
                                "", fis);
                        return response;
                    } else if (fileName.endsWith(".html")) {
                        response = new WebResourceResponse("text/html",
                                "", fis);
                        return response;
                    } else {
                        return super.shouldInterceptRequest(view, url);
                    }

                } catch (FileNotFoundException e) {
                    // On a cache miss, downloadRes is called with the computed target name, and
                    // the request then goes to the network.
                    downloadRes(url, fileName);
                    return super.shouldInterceptRequest(view, url);//本地没有缓存文件时走默认的网络请求
                }
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

            super.onLoadResource(view, url);
        }

        private void downloadRes(final String url, final String fileName) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        }
    }

    private void initJsHandler() {

    }
}
