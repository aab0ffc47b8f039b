// Stand-in for SmartAndroid's base screen com.tandong.sa.activity.SmartActivity (only the members the app calls).
package com.tandong.sa.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class SmartActivity extends Activity {

    /** When set, print writes to the log. */
    public static boolean alwaysShowPrint;
    /** Log tag of print. */
    public static String userinfo;

    private PowerManager.WakeLock wakeLock;

    public static void print(String message) {
        if (alwaysShowPrint) {
            Log.i(userinfo == null ? "SmartActivity" : userinfo, String.valueOf(message));
        }
    }

    public void gotoActivity(Class<?> cls, boolean finishThis) {
        gotoActivity(cls, finishThis, null);
    }

    public void gotoActivity(Class<?> cls, boolean finishThis, Bundle extras) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        if (finishThis) {
            finish();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void savePreferenceLong(String key, long value) {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    /** Returns 0 when nothing is stored under the key. */
    public long getPreferenceLong(String key) {
        return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getLong(key, 0L);
    }

    /** Keeps the screen bright until releaseWakeLock. */
    @SuppressWarnings("deprecation")
    public void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, getClass().getSimpleName() + ":wakeLock");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void disableSoftkeyBoardAutoShow() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The versionName of this package. */
    public String getVersion() {
        return getPackageInfo().versionName;
    }

    /** The versionCode of this package. */
    @SuppressWarnings("deprecation")
    public int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
