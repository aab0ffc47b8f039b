/*
 * Runs app initialization, then looks in the asset root for the first file whose name contains
 * ".txt" and is longer than 24 characters. It stores that name, cut at its first dot, in
 * AbstractActivity.assetFileName. Two seconds later it opens LoginActivity.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.os.Handler;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.AppInitializer;
import com.tandong.sa.activity.SmartActivity;

/**
 * 欢迎界面
 */

public class WelcomeActivity extends SmartActivity {


    private void checkStoragePermission() {
        getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", "packageName");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化
        AppInitializer.init(this);
        setContentView(R.layout.activity_welcome);
        try {
            String[] filelist = getAssets().list("");

            for (int i = 0; i < filelist.length; i++) {
                // For a 30-character name whose only dot starts ".txt", the first 26 characters
                // are kept; the loop stops at the first match in the order list returns, and
                // without a match the field is left as it was.
                if(filelist[i].contains(".txt")&&filelist[i].length()>24){
                    AbstractActivity.assetFileName = filelist[i].substring(0,filelist[i].indexOf("."));
                    break;
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoActivity(LoginActivity.class,true);
            }
        },2000);

        checkStoragePermission();
    }
}
