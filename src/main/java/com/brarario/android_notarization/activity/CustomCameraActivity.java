/*
 * Shows a live camera preview, takes one still photo and returns it to the caller as a Base64
 * string. The surface callbacks drive the camera: surfaceCreated opens the camera chosen by the
 * "cameraType" extra and starts the preview, surfaceChanged restarts it, and surfaceDestroyed
 * releases it. captrue takes a picture only while previewing is true, then rotates and re-decodes
 * it into capturedBitmap and shows it for review. pz then either returns the photo with result
 * code 1000 or goes back to the preview. The "ocr" and "passport" extras only change the guide
 * image drawn over the preview.
 */
package com.brarario.android_notarization.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.CameraHelper;
import com.brarario.android_notarization.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 功能：拍照页面
 */
public class CustomCameraActivity extends AbstractActivity implements
		SurfaceHolder.Callback, PreviewCallback {

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Button actionButton;
	private RelativeLayout previewLayout;
	private ImageView cameraImage, sketchImage;
	private Camera camera;
	/**
	 * Guards captrue so that a second tap cannot call takePicture before the first picture
	 * arrives; it becomes true only after startPreview finishes without error, or on retake in pz.
	 */
	private boolean previewing = false;
	private int cameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		};
	};
	private Bitmap capturedBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_custom_camera);
		// Defaults to 0 when the extra is missing, and the value goes straight to Camera.open;
		// FaceLiveActivity sends 0 for the back camera and 1 for the front.
		cameraType = getIntent().getIntExtra("cameraType",0);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		cameraImage = (ImageView) findViewById(R.id.camera_img);
		actionButton = (Button) findViewById(R.id.pz);
		previewLayout = (RelativeLayout) findViewById(R.id.show_img);
		SeekBar seekBar = (SeekBar) findViewById(R.id.camera_zoom);
		LinearLayout seekLayout = (LinearLayout) findViewById(R.id.seekbar_layout);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// The screen size is read here, before the surface exists, because configureCamera needs
		// it to size the surface view.
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		sketchImage = (ImageView) findViewById(R.id.sketch_img);
		// ocr==1 draws the font guide image, rotated by 0 degrees; ocr==2 only clears the
		// background; passport==1 stretches the passport hint over the view. The passport extra is
		// checked only when ocr is neither 1 nor 2.
		if (getIntent().getIntExtra("ocr", 0) == 1) {
			sketchImage.setBackgroundDrawable(null);
			sketchImage.setImageBitmap(CommonUtils.rotateBitmap(
					0,
					BitmapFactory
							.decodeResource(getResources(), R.mipmap.font)));

		}
		else if(getIntent().getIntExtra("ocr", 0) == 2) {
			sketchImage.setBackgroundDrawable(null);
		}
		else if(getIntent().getIntExtra("passport",0)==1){
			sketchImage.setBackgroundDrawable(null);
			sketchImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.mipmap.passport_hint));
			sketchImage.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	/**
	 * Returns null instead of throwing when the camera cannot be opened, for example without
	 * permission, so surfaceCreated can show its error dialog.
	 */
	private Camera openCamera(int type) {
		try {
			return Camera.open(type);

		} catch (Exception e) {
			return null;
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The preview callback is cleared before the preview is stopped and the camera
			// released; camera is then set to null so a later surfaceChanged returns early.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * 拍照并显示照片
	 */
	public void captrue(View view) {
		if (!previewing) {
			return;
		}
		// Cleared before takePicture so further taps are ignored until pz resumes the preview.
		previewing = false;
		camera.takePicture(new ShutterCallback() {

			@Override
			public void onShutter() {
			}
		}, null, new PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				camera.stopPreview();
				// The JPEG is decoded, rotated for the camera facing, re-encoded at quality 100
				// and decoded again as RGB_565, which uses 2 bytes per pixel instead of 4: a
				// 1920x1080 picture takes 4,147,200 bytes rather than 8,294,400.
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				Bitmap resBitmap = CameraHelper.getInstance()
						.rotateBitmapForCamera(cameraType, bm);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				resBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] bytes = bos.toByteArray();
				Options options = new Options();
				options.inPreferredConfig = Config.RGB_565;
				capturedBitmap = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length, options);
				cameraImage.setImageBitmap(capturedBitmap);
				previewLayout.setVisibility(View.VISIBLE);
				actionButton.setVisibility(View.GONE);
			}
		});

	}

	private void configureCamera(Camera camera) {
		Camera.Parameters params = camera.getParameters();
		List<Size> sizes = params.getSupportedPreviewSizes();
		List<Size> pictureSizes = params.getSupportedPictureSizes();
		// 640x480 is the fallback; it is replaced only when the camera lists 1920x1080 among its
		// preview or picture sizes.
		params.setPreviewSize(640, 480);
		params.setPictureSize(640, 480);
		for (Size size : sizes) {
			if (size.height != 1080) {
				continue;
			}
			if (size.width == 1920) {
				params.setPreviewSize(size.width, size.height);
				break;
			}
		}

		for (Size size : pictureSizes) {
			if (size.width == 1920 && size.height == 1080) {
				params.setPictureSize(size.width, size.height);
			}
		}
		// Continuous focus and auto flash are set only for the back camera and only when the mode
		// is supported; getSupportedFlashModes can return null on a camera without flash, hence
		// the null check.
		if (cameraType == Camera.CameraInfo.CAMERA_FACING_BACK
				&& params.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			// set the focus mode

			List<String> flashModes = params.getSupportedFlashModes();
			if (flashModes != null
					&& flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			}
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		camera.setParameters(params);
		camera.cancelAutoFocus();

		// The preview size is read back from the camera after setParameters, so it is the size
		// that was applied.
		Size previewSize = camera.getParameters().getPreviewSize();

		// Width and height are swapped because the preview is shown in portrait. On a 1080x1920
		// screen with a 640x480 preview, factor = min(1080/480, 1920/640) = 2.25, giving a centred
		// 1080x1440 view.
		float factor = Math.min(screenWidth * 1.0f / previewSize.height,
				screenHeight * 1.0f / previewSize.width);
		int width = (int) (previewSize.height * factor);
		int height = (int) (previewSize.width * factor);

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				width, height);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		surfaceView.setLayoutParams(rlParams);
	}

	/**
	 * Parameters and layout are set first, then display, orientation, callback and start; if
	 * setPreviewDisplay throws, previewing is not set to true and captrue ignores taps.
	 */
	private void startPreview(Camera camera, SurfaceHolder holder) {
		try {
			configureCamera(camera);
			camera.setPreviewDisplay(holder);
			CameraHelper.getInstance().setCameraDisplayOrientation(this,
					cameraType, camera);
			camera.setPreviewCallback(this);
			camera.startPreview();
			previewing = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (camera == null) {
			return;
		}
		// The preview is stopped and fully reconfigured because the surface size or format may
		// have changed.
		camera.stopPreview();
		startPreview(camera, holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = openCamera(cameraType);
		if (camera == null) {
			showErrorDialog("请允许拍照权限,或者相机打开异常");
			return;
		}
		startPreview(camera, holder);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Stays -1 until onCreate reads the display size.
	 */
	private int screenWidth = -1, screenHeight = -1;

	@Override
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
	}

	/**
	 * The wake lock taken here is released in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		keepScreenOn();
		acquireWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
	}

	/**
	 * Handles the review buttons. "yes" encodes capturedBitmap with bitmapToBase64Under150Kb at
	 * quality 100 into the "photo" extra and finishes; "no" resumes the preview and hides the
	 * review layout.
	 */
	public void pz(View view) {
		switch (view.getId()) {
		case R.id.yes:
			Intent resultIntent = new Intent();
			resultIntent.putExtra("photo",
					CommonUtils.bitmapToBase64Under150Kb(capturedBitmap, 100));

			if (capturedBitmap != null) {
				capturedBitmap.recycle();
				capturedBitmap = null;
			}
			// The caller, FaceLiveActivity, checks only the request code and that data is
			// non-null, not this result code.
			setResult(1000, resultIntent);
			finish();
			break;
		case R.id.no:
			previewing = true;
			camera.startPreview();
			previewLayout.setVisibility(View.GONE);
			actionButton.setVisibility(View.VISIBLE);
			break;
		}
		if (capturedBitmap != null && !capturedBitmap.isRecycled()) {
			capturedBitmap.recycle();
		}
	}
}
