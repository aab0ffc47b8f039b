/*
 * Shows a toast with the short or the long duration; like any toast, it needs a thread with a
 * Looper, usually the main thread.
 */
package com.brarario.android_notarization.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
