/*
 * Converts between Base64 text and raw bytes with Apache Commons Codec; a null argument gives a
 * null result in both directions.
 */
package com.brarario.android_notarization.util;

import org.apache.commons.codec.binary.Base64;

public class TextCodec {

    public static byte[] toBytes(String text) throws CryptoException {
        if (text == null) {
            return null;
        } else {
            try {
                // A RuntimeException from decoding is rethrown as the checked CryptoException,
                // with the original kept as the cause.
                return Base64.decodeBase64(text.getBytes());
            } catch (RuntimeException e) {
                throw new CryptoException(e.getMessage(), e);
            }
        }
    }

    public static String toText(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            return new String(Base64.encodeBase64(bytes));
        }
    }

}
