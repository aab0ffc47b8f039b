/*
 * Tests LegalProvisionsActivity: both agree and cancel finish it with result code 1002 and the
 * choice in the isAgreeLegal extra, and the signature image opens SignatureActivity in return mode
 * and shows the picture it sends back.
 */
package com.brarario.android_notarization.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegalProvisionsActivityTest {

    /**
     * null is passed as the bundle, so the screen is started with no extras.
     */
    private static LegalProvisionsActivity open() {
        return Robolectric.buildActivity(LegalProvisionsActivity.class,
                TestSupport.intent(LegalProvisionsActivity.class, null)).setup().get();
    }

    /**
     * A fresh screen is built for each call because the click finishes it.
     */
    private static boolean choice(int button) {
        LegalProvisionsActivity legal = open();
        legal.findViewById(button).performClick();
        assertTrue(legal.isFinishing());
        assertEquals(1002, shadowOf(legal).getResultCode());
        // Defaults to false, so a missing extra reads as cancel.
        return shadowOf(legal).getResultIntent().getBooleanExtra("isAgreeLegal", false);
    }

    @Test
    public void agreeOrCancelReturnsTheChoice() {
        assertTrue(choice(R.id.agree));
        assertFalse(choice(R.id.cancel));
    }

    @Test
    public void signatureImageOpensTheSignatureScreenAndShowsWhatComesBack() {
        LegalProvisionsActivity legal = open();
        ImageView image = legal.findViewById(R.id.sign_img);
        image.performClick();
        IntentForResult sign = shadowOf(legal).getNextStartedActivityForResult();
        assertEquals(SignatureActivity.class.getName(), sign.intent.getComponent().getClassName());
        assertEquals(SignatureActivity.SIGN_TYPE_RETURN, sign.intent.getIntExtra("signType", 0));
        // A blank 120×60 bitmap is encoded, so the width of the shown drawable proves the returned
        // picture was decoded and displayed.
        String signature = CommonUtils.bitmapToBase64Under80Kb(Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888));
        // 2001 is the result code the screen accepts from the signature screen, carrying the
        // picture under "sign".
        shadowOf(legal).receiveResult(sign.intent, 2001, new Intent().putExtra("sign", signature));
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
