/*
 * Stand-in for androidx.core's ContextCompat (served only by Google's repository, not reachable
 * here): hands on to the platform's own permission check.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
  public static int checkSelfPermission(Context context, String permission) {
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
