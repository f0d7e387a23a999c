/*
 * Lets Flutter open the workbench web screen: attaching to the engine creates the channel and
 * routes its calls to onMethodCall, which copies the call's argument map into intent extras and
 * starts WorkbenchActivity from the current host activity. The channel lives in a static field so
 * ADH5IfManager can send page events back on it; it is null before attachment and after
 * detachment.
 */
package com.alnedex.flutter_plugin_tt_webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Opens the workbench web container; its page's bridge events go back to Flutter on the same
 * channel (ADH5IfManager).
 */
public class FlutterPluginTtWebviewPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    public static final String PLUGIN_NAME = "flutter_plugin_tt_webview";
    /**
     * Replaced on each engine attachment, so any reader must check it for null.
     */
    public static MethodChannel channel;
    private Context context;
    private Activity activity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), PLUGIN_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("openWorkbench".equals(call.method)) {
            Context from = activity != null ? activity : context;
            Intent intent = new Intent(from, WorkbenchActivity.class);
            if (activity == null) {
                // Without an activity, the application context needs a new task to start an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // WORK_BENCH_IS_CACHE is read as a boolean and WORK_BENCH_JUMP_FROM as an int; the
            // other keys as text.
            if (call.arguments instanceof Map) {
                // A non-map argument, null included, adds no extras; keys are turned into text
                // with String.valueOf.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) call.arguments).entrySet()) {
                    String key = String.valueOf(entry.getKey());
                    Object value = entry.getValue();
                    if (value instanceof Boolean) {
                        intent.putExtra(key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        intent.putExtra(key, (Integer) value);
                    } else if (value != null) {
                        // Other types, such as a Double 1.5, arrive as the text "1.5"; null values
                        // add no extra at all, so getStringExtra gives null for that key.
                        intent.putExtra(key, value.toString());
                    }
                }
            }
            from.startActivity(intent);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    /**
     * Until reattachment the activity is null, so a call in between starts the screen from the
     * application context.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }
}
