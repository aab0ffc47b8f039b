/*
 * Tests the custom camera screen with Robolectric camera shadows. The back camera reports a
 * 90-degree mounting and FocusingCamera returns a chosen JPEG. One test checks that a camera that
 * fails to open shows an error dialog. Another checks that a taken photo can be retaken or kept,
 * and that the kept photo comes back turned clockwise.
 */
package com.brarario.android_notarization.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.CommonUtils;
import com.ui.card.TRCardScanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TRCardScanTest.FocusingCamera.class)
public class CustomCameraActivityTest {

    /** Opens the camera screen for this Intent; the back camera, mounted at 90 degrees, takes the given picture (Base64 JPEG). */
    static CustomCameraActivity camera(Intent intent, String picture) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        // The test below expects the kept photo to be turned by this mounting angle.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        TRCardScanTest.FocusingCamera.picture = android.util.Base64.decode(picture, 0);
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // The fake holder fires no callbacks itself, so each registered surfaceCreated is called
        // by hand, as a real surface does once it exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return camera;
    }

    /** A camera another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Makes every Camera.open fail the way a camera held by another app does.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraThatCannotBeOpenedShowsAnError() {
        camera(TestSupport.intent(CustomCameraActivity.class, null), "");
        assertTrue(TestSupport.dialogText().contains("相机打开异常"));
    }

    private static boolean near(int a, int b) {
        // A tolerance of 40 per channel absorbs the small colour shifts of JPEG re-encoding.
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    @Test
    public void capturesThenRetakesOrKeepsAndReturnsThePhotoTurnedForTheCamera() {
        String picture = StubServer.documentImage("name=张三\nnumber=110105198503122034", StubServer.citizenPhoto("110105198503122034"));
        Bitmap shot = CommonUtils.decodeBase64ToBitmap(picture);
        CustomCameraActivity camera = camera(TestSupport.intent(CustomCameraActivity.class, null).putExtra("ocr", 1), picture);
        View taken = camera.findViewById(R.id.show_img);
        camera.findViewById(R.id.pz).performClick();
        assertEquals(View.VISIBLE, taken.getVisibility());
        camera.findViewById(R.id.no).performClick();
        assertEquals(View.GONE, taken.getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.pz).getVisibility());

        camera.findViewById(R.id.pz).performClick();
        camera.findViewById(R.id.yes).performClick();
        assertTrue(camera.isFinishing());
        // The screen reports a kept photo with result code 1000.
        assertEquals(1000, shadowOf(camera).getResultCode());
        Bitmap photo = CommonUtils.decodeBase64ToBitmap(shadowOf(camera).getResultIntent().getStringExtra("photo"));
        // Width and height swap: a 400x300 shot must come back as a 300x400 photo.
        assertEquals(shot.getHeight(), photo.getWidth());
        assertEquals(shot.getWidth(), photo.getHeight());
        int samples = 0, misses = 0;
        // Samples every eighth pixel from offset 3. A 400x300 shot gives 50 by 38, which is 1900
        // samples.
        for (int y = 3; y < shot.getHeight(); y += 8) {
            for (int x = 3; x < shot.getWidth(); x += 8, samples++) {
                // Turned clockwise: the shot's top row becomes the photo's right column.
                if (!near(shot.getPixel(x, y), photo.getPixel(photo.getWidth() - 1 - y, x))) {
                    misses++;
                }
            }
        }
        // Fewer than 2% may differ. For 1900 samples, 37 misses pass (1850 < 1900) but 38 do not.
        assertTrue(misses + " of " + samples, misses * 50 < samples);
    }
}
