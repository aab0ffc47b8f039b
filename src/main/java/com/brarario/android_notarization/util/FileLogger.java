/*
 * Appends timestamped lines to one UTF-8 log file inside the app's private files directory.
 * getLogDir is shared with AppInitializer, which creates the directory at startup. writeLog opens
 * the file but does not create folders, so it depends on that directory already existing.
 */
package com.brarario.android_notarization.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把运行日志追加到应用私有目录下的日志文件
 */
public class FileLogger {

    private static final String LOG_DIR = "log";
    private static final String LOG_FILE = "notarization.log";

    /** 日志目录，由AppInitializer在启动时创建 */
    public static File getLogDir(Context context) {
        return new File(context.getFilesDir(), LOG_DIR);
    }

    /**
     * Synchronized on the class so that concurrent callers cannot interleave their lines; each
     * call opens the file, writes one line and closes it.
     */
    public static synchronized void writeLog(String message, Context context) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Writer writer = null;
        try {
            // true opens the file in append mode, so earlier lines are kept. A missing log
            // directory makes this throw, and the line is lost once the error is logged.
            writer = new OutputStreamWriter(new FileOutputStream(new File(getLogDir(context), LOG_FILE), true), "UTF-8");
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            // Write failures go only to logcat; the caller never learns of them.
            Log.e("FileLogger", "写日志失败：" + e.getMessage());
        } finally {
            // Closing in finally releases the file even when the write fails; writer is still null
            // if opening failed.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                Log.e("FileLogger", "关闭日志失败：" + e.getMessage());
            }
        }
    }
}
