/*
 * Holds one application Context in an eagerly created singleton. init keeps only the application
 * context of whatever Context it receives, so passing an activity does not hold on to that
 * activity.
 */
package com.brarario.android_notarization.util;

import android.content.Context;

/**
 * 保存应用的Context
 */
public class AppContextHelper {

    private static final AppContextHelper instance = new AppContextHelper();

    private Context context;

    private AppContextHelper() {
    }

    public static AppContextHelper getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
