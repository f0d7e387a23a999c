/*
 * Reports whether every given permission is currently granted, returning false at the first one
 * that is not; with no permissions passed it returns true.
 */
package com.alnedex.flutter_plugin_tt_webview.commutils.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class EasyPermissions {

    /**
     * 是否已获得全部权限
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
