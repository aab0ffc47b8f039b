// Part of the stand-in for the card-reader SDK (NFC and USB readers, SAM decoding); CytaNoDriver describes it.
package cc.cytano.devicedriver;

import android.nfc.tech.NfcB;

/**
 * Stand-in for the card-reader SDK's NFC callback: NfcDriverEx calls onFindCard with the type-B
 * tag, its PUPI and its application data (both in hex) when a card comes into the field.
 */
public interface INfcCallBack {
    void onFindCard(NfcB captureObject, String strSN, String atr);

    void onApduIndex(int iIndex);

    boolean onDebugInfo(long pThizObject, String pszMessage);
}
