/*
 * Creates, at startup, the directory named by CrashApplication.wisdomStudyDir and the log
 * directory that FileLogger writes into. mkdirs leaves existing directories alone, and its result
 * is ignored.
 */
package com.brarario.android_notarization.util;

import android.app.Activity;

import java.io.File;

/**
 * 启动时的初始化：创建升级安装包和日志要写入的目录
 */
public class AppInitializer {

    public static void init(Activity activity) {
        new File(CrashApplication.wisdomStudyDir).mkdirs();
        FileLogger.getLogDir(activity).mkdirs();
    }
}
