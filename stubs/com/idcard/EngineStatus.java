// Part of the stand-in for the OCR engine (a native library); RecognitionEngine describes it.
package com.idcard;

/**
 * Stand-in for the OCR engine's result codes that TRCardScan tells apart.
 */
public enum EngineStatus {
    TR_OK, TR_FAIL, TR_TIME_OUT, TR_NO_SUPPOR, TR_BUILD_ERR
}
