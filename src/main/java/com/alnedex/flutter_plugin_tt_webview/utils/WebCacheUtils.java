package com.alnedex.flutter_plugin_tt_webview.utils;

import java.io.File;

public class WebCacheUtils {

    /**
     * 域名缓存文件目录, under the app's cache folder (java.io.tmpdir on Android), ending with a
     * separator.
     */
    public static String getDir(String dominMd5) {
        return new File(System.getProperty("java.io.tmpdir"), "webcache" + File.separator + dominMd5).getPath()
                + File.separator;
    }
}
