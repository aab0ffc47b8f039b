/*
 * Generates random alphanumeric strings of a requested length.
 */
package com.brarario.android_notarization.util;

import java.security.SecureRandom;

public class RandomCodeUtils {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom random = new SecureRandom();

    /** 指定长度的随机字母和数字 */
    public static String generateRandomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from 62 letters and digits using SecureRandom, so
            // 8 characters give 62^8 combinations; length 0 gives an empty string.
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}
