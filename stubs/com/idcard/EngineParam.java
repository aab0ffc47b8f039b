// Part of the stand-in for the OCR engine (a native library); RecognitionEngine describes it.
package com.idcard;

/**
 * Stand-in for the OCR engine's settings that TRCardScan sets and reads back.
 */
public enum EngineParam {
    T_SET_HEADIMG, T_SET_RECMODE, T_SET_CHECKCOPY_MODE
}
