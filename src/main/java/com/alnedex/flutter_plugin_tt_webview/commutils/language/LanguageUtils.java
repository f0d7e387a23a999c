/*
 * Checks only the language code of the first configured locale, so zh-CN and zh-TW both count as
 * Chinese.
 */
package com.alnedex.flutter_plugin_tt_webview.commutils.language;

import android.content.Context;

import java.util.Locale;

public class LanguageUtils {

    /**
     * 当前语言是否为中文
     */
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return "zh".equals(locale.getLanguage());
    }
}
