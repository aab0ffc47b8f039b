/*
 * Checks that `PhotoRotateActivity` shows the bitmap placed in its static `rotatedBitmap` field,
 * that the rotate button turns it a quarter turn, and that confirming finishes with result code
 * 1300 and the rotated photo as a Base64 extra.
 */
package com.brarario.android_notarization.activity;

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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoRotateActivityTest {

    @Test
    public void turnsThePhotoBy90AndConfirmReturnsIt() {
        // Set before the activity is built, because the screen shows this static bitmap; 40 by 30
        // makes a quarter turn visible as the width becoming 30.
        PhotoRotateActivity.rotatedBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        PhotoRotateActivity rotate = Robolectric.buildActivity(PhotoRotateActivity.class,
                TestSupport.intent(PhotoRotateActivity.class, null)).setup().get();
        ImageView photo = rotate.findViewById(R.id.photo_rotate_img);
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        rotate.findViewById(R.id.photo_rotate_btn).performClick();
        assertEquals(30, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        rotate.findViewById(R.id.photo_rotate_yes).performClick();
        // The test waits for finishing before reading the result, whose decoded photo is 30 wide
        // and 40 high.
        TestSupport.waitFor(rotate::isFinishing);
        assertEquals(1300, shadowOf(rotate).getResultCode());
        Bitmap returned = CommonUtils.decodeBase64ToBitmap(shadowOf(rotate).getResultIntent().getStringExtra("photo"));
        assertEquals(30, returned.getWidth());
        assertEquals(40, returned.getHeight());
    }
}
