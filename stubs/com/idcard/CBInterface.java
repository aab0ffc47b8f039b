// Part of the stand-in for the OCR engine (a native library); RecognitionEngine describes it.
package com.idcard;

/**
 * Stand-in for the OCR engine's callback interface. TRCardScan implements it and hands itself to
 * the engine (setCallback) but overrides nothing, so the stand-in engine calls nothing back.
 */
public interface CBInterface {
}
