/*
 * Checks two utilities. ErrorMessages maps a known code to its text and returns an unknown code
 * unchanged. TripleDesCipher returns the plain text when decrypting with the same key and IV, and
 * fails in different ways when the key or IV differs.
 */
package com.brarario.android_notarization.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void errorMessagesMapKnownCodesAndKeepUnknownOnes() {
        assertEquals("用户名或密码错误", ErrorMessages.getErrorMessage("err1008"));
        assertEquals("err9999", ErrorMessages.getErrorMessage("err9999"));
    }

    @Test
    public void tripleDesRoundTripsAndWrongKeyOrIvFail() throws Exception {
        TripleDesCipher cipher = new TripleDesCipher();
        String key = "REPLACE_WITH_24_BYTE_KEY";
        String secret = cipher.encryptToString("110105198503122034", key, "12345678");
        assertEquals("110105198503122034", cipher.decryptToString(secret, key, "12345678", "UTF-8"));
        // A different IV decrypts without throwing but yields other text. A different key, or a
        // key that is too short, throws CryptoException instead.
        assertNotEquals("110105198503122034", cipher.decryptToString(secret, key, "87654321", "UTF-8"));
        assertThrows(CryptoException.class, () -> cipher.decryptToString(secret, "ANOTHER_KEY_OF_24_BYTES!", "12345678", "UTF-8"));
        assertThrows(CryptoException.class, () -> cipher.encryptToString("张三", "short", "12345678"));
    }
}
