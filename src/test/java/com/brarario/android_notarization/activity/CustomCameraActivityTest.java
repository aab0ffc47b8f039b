package com.brarario.android_notarization.activity;

import android.graphics.Bitmap;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TRCardScanTest.FocusingCamera.class)
public class CustomCameraActivityTest {

    @Test
    public void capturesThenRetakesOrKeepsAndReturnsThePhotoTurnedForTheCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        String picture = StubServer.documentImage("name=张三\nnumber=110105198503122034", null);
        TRCardScanTest.FocusingCamera.picture = android.util.Base64.decode(picture, 0);
        Bitmap shot = CommonUtils.decodeBase64ToBitmap(picture);
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class,
                TestSupport.intent(CustomCameraActivity.class, null).putExtra("ocr", 1)).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        View taken = camera.findViewById(R.id.show_img);
        camera.findViewById(R.id.pz).performClick();
        assertEquals(View.VISIBLE, taken.getVisibility());
        camera.findViewById(R.id.no).performClick();
        assertEquals(View.GONE, taken.getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.pz).getVisibility());

        camera.findViewById(R.id.pz).performClick();
        camera.findViewById(R.id.yes).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(1000, shadowOf(camera).getResultCode());
        Bitmap photo = CommonUtils.decodeBase64ToBitmap(shadowOf(camera).getResultIntent().getStringExtra("photo"));
        assertEquals(shot.getHeight(), photo.getWidth());
        assertEquals(shot.getWidth(), photo.getHeight());
    }
}
