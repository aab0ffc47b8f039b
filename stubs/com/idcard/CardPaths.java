// Part of the stand-in for the OCR engine (a native library); RecognitionEngine describes it.
package com.idcard;

import android.os.Environment;

/**
 * Stand-in for the OCR engine's folders, where TRCardScan writes its debug log, the engine log
 * and the scanned images. Each ends with a separator.
 */
public class CardPaths {
    public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/idcard/";
    public static final String logDir = rootDir + "log/";
    public static final String engineLogDir = rootDir + "enginelog/";
    public static final String imageDir = rootDir + "image/";
}
