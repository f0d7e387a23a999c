/*
 * Packs a page's bridge call into one JSON text and delivers it to Flutter as a postEventJson call
 * on the plugin's static channel, moving to the main thread first.
 */
package com.alnedex.flutter_plugin_tt_webview.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alnedex.flutter_plugin_tt_webview.FlutterPluginTtWebviewPlugin;
import com.alnedex.flutter_plugin_tt_webview.view.webview2.hybrid.HFJsCallbackParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5页面事件转发给Flutter, on the plugin's channel.
 */
public class ADH5IfManager {
    private static final String TAG = "ADH5IfManager";
    public static final String METHOD_POST_EVENT_JSON = "postEventJson";

    /**
     * Sends one JSON text {code, uid, handlerName, data} to Flutter, from the main thread.
     */
    public static void postEventJson(HFJsCallbackParam param, int code, String uid) {
        final String json;
        try {
            // JSONObject drops a key whose value is null, so a null uid or data leaves that field
            // out; data stays a string, so the page's JSON arrives nested as text.
            json = new JSONObject()
                    .put("code", code)
                    .put("uid", uid)
                    .put("handlerName", param.handlerName)
                    .put("data", param.data)
                    .toString();
        } catch (JSONException e) {
            Log.e(TAG, "postEventJson", e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted task because the engine may detach between posting and
                // running; the event is then dropped.
                if (FlutterPluginTtWebviewPlugin.channel != null) {
                    FlutterPluginTtWebviewPlugin.channel.invokeMethod(METHOD_POST_EVENT_JSON, json);
                }
            }
        });
    }
}
