/*
 * Runs the card scanner activity against a shadow camera that focuses at once and hands back a
 * JPEG held in a static field. Clicking the take-picture control therefore recognises a stub card
 * image. open registers one camera, builds the activity with a RecognitionEngine extra, and finds
 * the preview SurfaceView as the first child of the content's first view. It then fires that
 * view's surface callbacks. The main test pauses and resumes the activity around a destroyed
 * surface before capturing, and expects the card fields in the result. The second part checks that
 * the back control cancels.
 */
package com.ui.card;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.idcard.CardField;
import com.idcard.CardInfo;
import com.idcard.CardType;
import com.idcard.RecognitionEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static com.brarario.android_notarization.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TRCardScanTest.FocusingCamera.class)
public class TRCardScanTest {

    /** The camera focuses at once and takes the picture held here (JPEG). */
    @Implements(Camera.class)
    public static class FocusingCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instances itself, so a test sets the
         * picture here before the capture.
         */
        public static byte[] picture;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports a successful focus at once, so capture goes ahead without waiting.
            callback.onAutoFocus(true, null);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called; the shutter and raw callbacks are ignored.
            jpeg.onPictureTaken(picture, null);
        }
    }

    private ActivityController<TRCardScan> controller;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    private TRCardScan open() {
        // Registers camera 0, so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        controller = Robolectric.buildActivity(TRCardScan.class,
                new Intent().putExtra("engine", new RecognitionEngine()));
        TRCardScan scan = controller.setup().get();
        ViewGroup frame = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView preview = (SurfaceView) frame.getChildAt(0);
        holder = shadowOf(preview).getFakeSurfaceHolder();
        showSurface();
        return scan;
    }

    private void showSurface() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reports a 1080×1920 surface, then idles one second of main-looper time so the preview
        // setup posted to it runs.
        holder.emitSurfaceChanged(0, 1080, 1920);
        idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void recognizesTheCapturedCardAfterAPauseAndReturnsTheCardInfo() {
        String card = StubServer.documentImage("name=张三\nnumber=110105198503122034", StubServer.citizenPhoto("110105198503122034"));
        // Flag 0 is Base64.DEFAULT.
        FocusingCamera.picture = android.util.Base64.decode(card, 0);
        // The static card type is set for this capture and restored in finally, so later tests see
        // TUNCERTAIN again.
        TRCardScan.cardType = CardType.TIDCARD2;
        try {
            TRCardScan scan = open();
            // The user leaves and comes back: the camera released at pause opens again.
            controller.pause().stop();
            // Iterates over a copy in case a callback removes itself during surfaceDestroyed.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
            controller.restart().resume();
            showSurface();
            scan.getWindow().getDecorView().findViewWithTag("takepic").performClick();
            // Advances the looper in 100 ms steps inside the wait, so results posted back to the
            // main thread can finish the activity.
            waitFor(() -> {
                idleMainLooper(100, TimeUnit.MILLISECONDS);
                return scan.isFinishing();
            });
            assertEquals(TRCardScan.resultError, shadowOf(scan).getResultCode());
            CardInfo info = (CardInfo) shadowOf(scan).getResultIntent().getSerializableExtra("cardinfo");
            // The recognised name and number must match what was put into the document image.
            assertEquals("张三", info.getFieldString(CardField.NAME));
            assertEquals("110105198503122034", info.getFieldString(CardField.NUM));
        } finally {
            TRCardScan.cardType = CardType.TUNCERTAIN;
        }

        TRCardScan back = open();
        // The back control must end the activity with resultCancel.
        back.getWindow().getDecorView().findViewWithTag("back").performClick();
        assertEquals(TRCardScan.resultCancel, shadowOf(back).getResultCode());
    }
}
