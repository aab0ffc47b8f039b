// Stand-in for SmartAndroid's com.tandong.sa.appInfo.AppInfo (only the members the app calls).
package com.tandong.sa.appInfo;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    public AppInfo(Context context) {
        // The app keeps the object but calls nothing on it that needs the context.
    }

    /** The versionName of the package the context belongs to. */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
