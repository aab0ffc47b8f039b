/*
 * Works with the older android.hardware.Camera API. It sets the preview display orientation from
 * the sensor mount angle and the current screen rotation. It also rotates captured bitmaps by the
 * sensor angle and mirrors them when the id matches the front-facing constant.
 * rotateBitmapForCamera looks up that angle and passes it to rotateBitmap.
 */
package com.brarario.android_notarization.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {
    private static CameraHelper instance;

    private CameraHelper() {

    }

    /**
     * Creates the single shared instance lazily on the first call; the class keeps no other state.
     */
    public static CameraHelper getInstance() {
        if (instance == null) {
            instance = new CameraHelper();
        }
        return instance;
    }

    public Bitmap rotateBitmap(int cameraId, int rotation, Bitmap bm) {
        Matrix m = new Matrix();
        m.postRotate(rotation);

        // The horizontal flip is posted after the rotation, so it mirrors the already rotated
        // image, and only when cameraId equals the front-facing constant.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            m.postScale(-1, 1);
        }

        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        int screenDir = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // Any rotation value outside the four cases leaves screenDir at 0.
        switch (activity.getWindowManager()
                .getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                screenDir = 0;
                break;
            case Surface.ROTATION_90:
                screenDir = 90;
                break;
            case Surface.ROTATION_180:
                screenDir = 180;
                break;
            case Surface.ROTATION_270:
                screenDir = 270;
                break;
        }

        int result;
        // Front cameras add the screen angle and then negate it modulo 360 to allow for the
        // mirrored preview: a sensor at 270 with the screen at 90 gives (270+90)%360=0, then
        // (360-0)%360=0. Back cameras subtract instead: a sensor at 90 with the screen at 0 gives
        // 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + screenDir) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - screenDir + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    /**
     * Uses only the sensor's mount angle from CameraInfo; the current screen rotation is not
     * applied here.
     */
    public Bitmap rotateBitmapForCamera(int cameraId, Bitmap bitmap) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return rotateBitmap(cameraId, info.orientation, bitmap);
    }
}
