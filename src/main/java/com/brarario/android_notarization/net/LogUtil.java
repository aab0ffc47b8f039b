/*
 * Thin wrappers that send debug and error lines to the Android log under one fixed tag, plus a
 * helper that turns an exception's stack trace into a string.
 */
package com.brarario.android_notarization.net;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {

    private static final String TAG = "notarization";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /** 异常的完整堆栈文字 */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes into the StringWriter, so the returned text is the same trace
        // that would otherwise go to standard error.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
