// Part of the stand-in for the OCR engine (a native library); RecognitionEngine describes it.
package com.idcard;

/**
 * Stand-in for the OCR engine's card types, as TRCardScan names them. The stand-in engine reads
 * identity cards (TIDCARD2) and takes TUNCERTAIN as one.
 */
public enum CardType {
    TUNCERTAIN, TIDCARD2, TIDLPR, TIDXSZCARD, TIDJSZCARD, TIDTICKET, TIDSSCCARD, TIDPASSPORT,
    TIDBIZLIC
}
