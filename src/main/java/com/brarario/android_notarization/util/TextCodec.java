package com.brarario.android_notarization.util;

import external.codec.binary.text.BinaryTextCodec;

public class TextCodec {

    public static byte[] toBytes(String text) throws CryptoException {
        if (text == null) {
            return null;
        } else {
            try {
                return BinaryTextCodec.decode(text.getBytes());
            } catch (RuntimeException e) {
                throw new CryptoException(e.getMessage(), e);
            }
        }
    }

    public static String toText(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            byte[] b=BinaryTextCodec.encode(bytes);
            String s=new String(b);
            return s;
        }
    }

}
