/*
 * Application subclass that sets up shared helpers and static values when the app is created.
 * These are an AssistTool, the application-context helper, a preference store, a persistent
 * 26-character transaction number and a storage directory path. transactionNo, assistTool and
 * wisdomStudyDir stay null until onCreate has run.
 */
package com.brarario.android_notarization.util;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.tandong.sa.tools.AssistTool;

import java.io.File;

public class CrashApplication extends Application {

    /**
     * Evaluated once at class load, from the shared external storage root.
     */
    public static String resourceRootDir= Environment.getExternalStorageDirectory().toString()+"/FaceResource/";

    public static String wisdomStudyDir;

    // Sub-directory paths under the resource root; built here but not kept
    static {
        String readResourceDir=resourceRootDir+"readResource/";

        String writeDir=resourceRootDir+"write/";
    }




    public String transNoKey="transNo";
    public static AssistTool assistTool;

    public PreferenceHelper store;

    public static String transactionNo;

    /**
     * Generates and saves a new number only when the stored one is missing or empty, so the same
     * value survives restarts; store must already be set.
     */
    public void initTransactionNo(){
        transactionNo=store.getString(transNoKey);
        if(TextUtils.isEmpty(transactionNo)) {
            transactionNo = RandomCodeUtils.generateRandomString(26);
            store.putString(transNoKey, transactionNo);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        assistTool = new AssistTool(this);
        AppContextHelper.getInstance().init(getApplicationContext());
        // Must come before initTransactionNo, which reads and writes through store.
        this.store = PreferenceHelper.getInstance(this);
        initTransactionNo();
        // On Android 10 (Q) and later this uses the app-specific external files directory; older
        // versions use the shared external storage root.
        wisdomStudyDir = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                (getExternalFilesDir(null)).getAbsolutePath() :
                Environment.getExternalStorageDirectory().getPath()) +
                File.separator+"wisdomstudy"   + File.separator;

    }
}
