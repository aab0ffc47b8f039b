// Stand-in for the support library's android.support.v4.app.AppOpsManagerCompat (only the members the app calls).
package android.support.v4.app;

import android.app.AppOpsManager;
import android.content.Context;

public class AppOpsManagerCompat {

    public static final int MODE_IGNORED = AppOpsManager.MODE_IGNORED;

    /** The app op of a permission, or null when it has none. */
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    @SuppressWarnings("deprecation")
    public static int noteProxyOp(Context context, String op, String proxiedPackageName) {
        return context.getSystemService(AppOpsManager.class).noteProxyOp(op, proxiedPackageName);
    }
}
