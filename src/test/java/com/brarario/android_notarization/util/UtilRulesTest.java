package com.brarario.android_notarization.util;

import android.graphics.Bitmap;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void errorMessagesMapKnownCodesAndKeepUnknownOnes() {
        assertEquals("用户名或密码错误", ErrorMessages.getErrorMessage("err1008"));
        assertEquals("银行卡不一致", ErrorMessages.getErrorMessage("err300"));
        assertEquals("err9999", ErrorMessages.getErrorMessage("err9999"));
    }

    @Test
    public void tripleDesRoundTripsAndWrongKeyOrIvFail() throws Exception {
        TripleDesCipher cipher = new TripleDesCipher();
        String key = "REPLACE_WITH_24_BYTE_KEY";
        String secret = cipher.encryptToString("110105198503122034", key, "12345678");
        assertEquals("110105198503122034", cipher.decryptToString(secret, key, "12345678", "UTF-8"));
        assertNotEquals("110105198503122034", cipher.decryptToString(secret, key, "87654321", "UTF-8"));
        assertThrows(CryptoException.class, () -> cipher.decryptToString(secret, "ANOTHER_KEY_OF_24_BYTES!", "12345678", "UTF-8"));
        assertThrows(CryptoException.class, () -> cipher.encryptToString("张三", "short", "12345678"));
    }

    @Test
    public void bitmapsShrinkUnderTheirLimitsAndEthnicCodesMap() {
        Bitmap noise = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 800; x++) {
                noise.setPixel(x, y, 0xff000000 | random.nextInt());
            }
        }
        assertTrue(Base64.decode(CommonUtils.bitmapToBase64Under60Kb(noise), 0).length <= 60 * 1024);
        assertTrue(Base64.decode(CommonUtils.bitmapToBase64Under150Kb(noise, 100), 0).length <= 150 * 1024);
        assertEquals("汉", CommonUtils.getEthnicName(1));
        assertEquals("基诺", CommonUtils.getEthnicName(56));
        assertEquals("", CommonUtils.getEthnicName(60));
    }
}
