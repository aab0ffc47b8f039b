/*
 * Encrypts and decrypts with Triple DES. The string methods Base64-encode the ciphertext through
 * TextCodec after encrypting and decode it before decrypting. The byte methods default to CBC mode
 * with PKCS5 padding and delegate to the WithTransformation variants. Those variants build the
 * key, the IV and the Cipher afresh on every call, so no state is kept between calls.
 */
package com.brarario.android_notarization.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDesCipher {

    /**
     * Plaintext and IV are turned into bytes with the platform default charset; the result is
     * Base64 text.
     */
    public String encryptToString(String data, String stringKey, String stringIv) throws CryptoException {
        byte[] response=encrypt(data.getBytes(), stringKey,stringIv.getBytes());
        return TextCodec.toText(response);
    }

    /**
     * charsetType names how the decrypted bytes are read back, for example "UTF-8"; an unknown
     * name throws UnsupportedEncodingException.
     */
    public String decryptToString(String encryData, String stringKey, String stringIv,String charsetType) throws CryptoException,UnsupportedEncodingException {
        byte[] data=TextCodec.toBytes(encryData);
        byte[] responseByte=decrypt(data, stringKey,stringIv.getBytes());
        return new String(responseByte,charsetType);
    }
    public byte[] encrypt(byte[] bytes, String stringKey, byte[] ivBytes) throws CryptoException {
        return encryptWithTransformation(bytes, stringKey, ivBytes, "DESede/CBC/PKCS5Padding");
    }

    public byte[] encryptWithTransformation(byte[] bytes, String stringKey, byte[] ivBytes, String transformation) throws CryptoException {
        try {
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            // DESedeKeySpec uses the first 24 bytes of the key string. A shorter key, an IV of the
            // wrong length for the mode, or a bad transformation name each surface as
            // CryptoException through the catch below.
            DESedeKeySpec keySpec = new DESedeKeySpec(stringKey.getBytes());
            SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public byte[] decrypt(byte[] bytes, String stringKey, byte[] ivBytes) throws CryptoException {
        return decryptWithTransformation(bytes, stringKey, ivBytes, "DESede/CBC/PKCS5Padding");
    }

    public byte[] decryptWithTransformation(byte[] bytes, String stringKey, byte[] ivBytes, String transformation) throws CryptoException {
        try {
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            DESedeKeySpec keySpec = new DESedeKeySpec(stringKey.getBytes());
            SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // Wrong key, IV or corrupted ciphertext usually fails here on padding and is wrapped
            // as CryptoException.
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
}
