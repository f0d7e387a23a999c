package com.alnedex.flutter_plugin_tt_webview.view.webview2.hybrid;

/**
 * 页面JS调用原生的参数: the handler it names and the data it passes.
 */
public class HFJsCallbackParam {
    public final String handlerName;
    public final String data;

    public HFJsCallbackParam(String handlerName, String data) {
        this.handlerName = handlerName;
        this.data = data;
    }
}
