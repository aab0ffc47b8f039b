/*
 * Collects images of both sides of an identity card from the camera or the album, and fills the
 * fields that ocrNextClick checks before going on to ShowInfoActivity. For a standard ID card,
 * each image goes through IdCardRecognizer on a worker thread, and ocrHandler turns the result
 * into name, number, card image and a cropped portrait. For other cards (the "isOtherIdcard"
 * extra), the image is only compressed, and the back image is uploaded so the server can return
 * the portrait. targetSide, set when a side is tapped, tells every later step which side the
 * current bitmap belongs to.
 */
package com.brarario.android_notarization.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.StringUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.BitmapCropUtils;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.FileLogger;
import com.brarario.android_notarization.util.IdCardRecognizer;
import com.brarario.android_notarization.util.PreferenceHelper;
import com.brarario.android_notarization.util.RandomCodeUtils;
import com.brarario.android_notarization.view.ActionPopup;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Captures the front and back of a card by camera or album, runs recognition through ocrHandler, and
 * requires both sides before moving on.
 */
public class OCRInfoActivity extends AbstractActivity {

	private int targetSide;
	private TextView titleView;
	private Bundle extras;
	private PreferenceHelper prefs;

	/**
	 * The request codes passed to checkPermissions are 300 for the camera and 200 for storage.
	 */
	private String[] cameraPermissions = new String[] { Manifest.permission.CAMERA };
	private int cameraRequestCode = 300;
	private String[] storagePermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
	private int storageRequestCode = 200;

	private ActionPopup choosePopup;
	private ImageView frontImage;
	private ImageView backImage;
	private SweetAlertDialog progressDialog;

	/**
	 * Holds the image being processed, written by camera and album results (sometimes from a
	 * worker thread) and read by ocrHandler, which recycles it after recognition.
	 */
	private Bitmap bitmap;

	/**
	 * Recognition output; ocrHandler reads the keys "card", "name", "idnum" and "photo".
	 */
	private Map<String, String> ocrResult;
	private String frontImageData;
	private String backImageData;
	/**
	 * Holds the portrait: for ID cards it is cropped from the recognised "photo", for other cards
	 * it is returned by the server; ocrNextClick requires it in both cases.
	 */
	private String photoData;
	private String name;
	private String idNumber;

	private boolean isOtherIdcard = false; //是否是其他身份证件

	private RelativeLayout hintLayout;

	/**
	 * 上传身份证某一面进行处理
	 */
	private void uploadIdCard(String img) {
		Date date = new Date();
		String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
		Map<String, String> params = new HashMap<>();
		String sn = RandomCodeUtils.generateRandomString(10);
		params.put("imgBase64", img);
		params.put("sn", sn);
		// The sign is the MD5 of today's date as yyyy-MM-dd, a fixed salt and the 10-character
		// random sn, so each request carries a fresh sn and a matching sign.
		params.put("sign", CommonUtils.md5Hex(dateStr + "YOUR_SIGN_SALT" + sn)); //加盐
		SweetAlertDialog dialog = showLoadingDialog();
		ApiClient.postJson(this, "https://ocr-api.example/idcard/idcardProfilePicture", params, new ApiCallback(this) {
			@Override
			protected void onResponse(String resp) {
				FileLogger.writeLog("请求结果=" + resp,  OCRInfoActivity.this);
				dialog.dismissWithAnimation();
				try {
					JSONObject json = JSON.parseObject(resp);
					// A non-negative state counts as success, and data then holds the portrait,
					// which replaces photoData.
					if (json.getIntValue("state") >= 0) {
						photoData = json.getString("data");
					} else {
						showAlert(json.getString("msg"));
					}
				} catch (Exception e) {
					showAlert("系统异常=" + e.getMessage());
				}
			}

			@Override
			protected void onError(Throwable ex) {
				// The previous back image's portrait is dropped, so it is not sent with this one.
				dialog.dismissWithAnimation();
				photoData = null;
			}
		});
	}

	private Handler ocrHandler;

	/**
	 * Camera control dialog
	 */
	private void showCameraPopup(int targetSide) {
		// Holds the clicked view id, R.id.ocr_f or R.id.ocr_b; the listener and ocrHandler read it
		// to know which side is being captured.
		this.targetSide = targetSide;
		final Intent cameraIntent = new Intent(this, CustomCameraActivity.class); // 调用自定义照相
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back side is sent to CustomCameraActivity as 1 in the "ocr" extra and the
				// front side as 2.
				switch (OCRInfoActivity.this.targetSide) {
				case R.id.ocr_b:
					cameraIntent.putExtra("ocr", 1);
					break;
				case R.id.ocr_f:
					cameraIntent.putExtra("ocr", 2);
					break;
				}
				switch (v.getId()) {
				case R.id.btn_take_photo:
					// Returning here skips the dismiss below, so the popup stays open and nothing
					// is launched while the permission is missing.
					if (!hasPermission(cameraPermissions[0])) {
						checkPermissions(cameraPermissions, cameraRequestCode);
						return;
					}
					// "0" marks a camera image and "1" an album image, in the extras that
					// ocrNextClick later forwards.
					extras.putString("ocrImgSource", "0");
					startActivityForResult(cameraIntent, 1000);
					break;
				case R.id.btn_pick_photo:
					if (!hasPermission(storagePermissions[0])) {
						checkPermissions(storagePermissions, storageRequestCode);
						return;
					}
					Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
					openAlbumIntent.setType("image/*");
					extras.putString("ocrImgSource", "1");
					startActivityForResult(openAlbumIntent, 1200);
					break;
				default:
					break;
				}
				if (choosePopup != null) {
					choosePopup.dismiss();
				}
			}
		};
		choosePopup = new ActionPopup(this, listener);
		choosePopup.showAtLocation(findViewById(R.id.ocrinfo_main), Gravity.CENTER, 0, 0);
	}

	/**
	 * initViews must run first so that frontImage and backImage exist before the listener is
	 * attached; both sides share one listener that passes the tapped view id on as targetSide.
	 */
	private void bindClickListeners() {
		initViews();
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				showCameraPopup(view.getId());
			}
		};
		frontImage.setOnClickListener(listener);
		backImage.setOnClickListener(listener);
	}

	private void initViews() {
		frontImage = (ImageView) findViewById(R.id.ocr_f);
		backImage = (ImageView) findViewById(R.id.ocr_b);
		hintLayout = (RelativeLayout) findViewById(R.id.ocr_hint);
		titleView = (TextView) findViewById(R.id.title_head);
		titleView.setText("OCR识别");
	}

	public void closeHint(View view) {
		hintLayout.setVisibility(View.GONE);
		// Saving the key means onCreate no longer shows the hint on later visits.
		prefs.putBoolean("ocr_info_hint", true);
	}

	/**
	 * 当前页面点击下一步的处理
	 * 
	 * @param view
	 */
	public void ocrNextClick(View view) {
		// Other cards yield no recognised name or number, so only the three images are required;
		// ID cards also need name and idNumber.
		if(isOtherIdcard) {
			if (StringUtils.isEmpty(frontImageData) || StringUtils.isEmpty(backImageData) || StringUtils.isEmpty(photoData)) {
				//识别结果不能为空
				showStringResDialog(R.string.ocr_card_err);
				return;
			}
		} else {
			if (StringUtils.isEmpty(name) || StringUtils.isEmpty(idNumber) || StringUtils.isEmpty(frontImageData) || StringUtils.isEmpty(backImageData) || StringUtils.isEmpty(photoData)) {
				//识别结果不能为空
				showStringResDialog(R.string.ocr_card_err);
				return;
			}
		}
		extras.putString("name", name);
		extras.putString("idnum", idNumber);
		// The images travel through static fields on AbstractActivity rather than through the
		// extras: the front goes to ocrNegative and the back to ocrPositive.
		AbstractActivity.ocrNegative = frontImageData;
		AbstractActivity.ocrPositive = backImageData;
		AbstractActivity.cardHeadImg = photoData;
		extras.putBoolean("isnfc", false);
		gotoActivity(ShowInfoActivity.class, false, extras);
	}

	/**
	 * Activity callback 通过不同的requestCode区分请求的处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1000) {
			showToast((data == null) ? "未获取到照片" : "已获取到照片");
		}

		// For other cards, a camera image is turned by -90 degrees and then stored through message
		// 3; for ID cards it goes to recognition through message 1 instead.
		if (requestCode == 1000 && data != null) {
			bitmap = CommonUtils.decodeBase64ToBitmap(data.getStringExtra("photo"));
			if (isOtherIdcard) { //如果是获取身份证以外的其他证件
				bitmap = CommonUtils.rotateBitmap(-90,bitmap);
			} else {//获取身份证
				progressDialog = showLoadingDialog();
				ocrHandler.sendEmptyMessage(1);
				return;
			}
		} else if (requestCode == 1200 && data != null) {
			// The album image is decoded on a worker thread, so the loading dialog has to be
			// posted to the UI thread.
			final Uri originalUri = data.getData();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog = showLoadingDialog();
							}
						});
						Date date = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						sdf.format(date);
						Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), originalUri);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						// The JPEG bytes are decoded again with a sample size. An image taller
						// than 1920 and wider than 1080 uses 4, so a 4000x3000 photo becomes
						// 1000x750. Above 1280 by 960 it uses 2, and smaller images keep full
						// size. RGB_565 also uses 2 bytes per pixel instead of 4.
						if (originalBitmap.getHeight() > 1920 && originalBitmap.getWidth() > 1080) {
							opts.inSampleSize = 4;
						} else if (originalBitmap.getHeight() > 1280 && originalBitmap.getWidth() > 960) {
							opts.inSampleSize = 2;
						}
						bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), opts);
						sdf.format(new Date());

						// Other cards are sent to PhotoRotateActivity, which receives the bitmap
						// through its static field.
						if(isOtherIdcard) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismissWithAnimation();
								}
							});
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Intent intentPhoto = new Intent(OCRInfoActivity.this, PhotoRotateActivity.class);
									PhotoRotateActivity.rotatedBitmap = bitmap;
									startActivityForResult(intentPhoto, 1004);
								}
							});
						} else {
							// ocrHandler was created on the main thread, so handleMessage runs there
							// even when the message is sent from this worker thread.
							ocrHandler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismissWithAnimation();
								showToast("未获取到照片");
							}
						});
					}
				}
			}).start();
			return;
		} else if (resultCode == 1300 && data != null) {
			bitmap = CommonUtils.decodeBase64ToBitmap(data.getStringExtra("photo"));
		} else {
			return;
		}
		// Reached only by rotated camera images of other cards and by the 1300 result; every other
		// path has already returned.
		ocrHandler.sendEmptyMessage(3);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ocrinfo);
		extras = getIntent().getExtras();
		prefs = PreferenceHelper.getInstance(this);

		// Decides which path every captured image takes: recognition for ID cards, or plain
		// compression and upload for other cards.
		isOtherIdcard = extras.getBoolean("isOtherIdcard", false); //是否是其他类型身份证

		bindClickListeners();
		if (!prefs.getBoolean("ocr_info_hint")) {
			hintLayout.setVisibility(View.VISIBLE);
		}

		// Created in onCreate without a Looper argument, so it runs on the main thread. Message 1
		// starts recognition, message 2 applies its result, and message 3 stores an image that was
		// not recognised.
		ocrHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					postDelayed(new Runnable() {
						@Override
						public void run() {
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Recognition runs off the main thread, and the bitmap is
									// recycled right after it, so message 2 must not touch it;
									// sending 2 brings control back to the main thread.
									ocrResult = IdCardRecognizer.recognizeIdCard(bitmap); //对证件进行识别
									if (bitmap != null && !bitmap.isRecycled()) {
										bitmap.recycle();
									}
									sendEmptyMessage(2);
								}
							}).start();
						}
					}, 10);
					break;
				case 2:
					if (progressDialog != null) {
						progressDialog.dismissWithAnimation();
					}
					// For the back side, all four keys must be non-empty. The local photoData here
					// is the card image from "card", not the portrait field.
					if (targetSide == R.id.ocr_b) {
						if (ocrResult != null) {
							String photoData = ocrResult.get("card");
							if (!(StringUtils.isEmpty(ocrResult.get("name"))) && !(StringUtils.isEmpty(ocrResult.get("idnum"))) && !(StringUtils.isEmpty(ocrResult.get("photo"))) && !(StringUtils.isEmpty(photoData))) {
								OCRInfoActivity.this.photoData = ocrResult.get("photo");
								// The portrait is centre-cropped and re-encoded to stay under 60
								// KB before it is stored as the portrait field.
								Bitmap crop = BitmapCropUtils.cropCenter(CommonUtils.decodeBase64ToBitmap(OCRInfoActivity.this.photoData));
								OCRInfoActivity.this.photoData = CommonUtils.bitmapToBase64Under60Kb(crop);
								// 获取背面信息
								name = ocrResult.get("name");
								idNumber = ocrResult.get("idnum");
								if (StringUtils.isNotEmpty(photoData)) {
									backImage.setImageBitmap(CommonUtils.decodeBase64ToBitmap(photoData));
									backImageData = photoData;
								}
								// Returning skips the error dialog that any missing key falls
								// through to.
								return;
							}
						}
						showErrorDialog("身份证解析失败");
					} else {
						// For the front side only the card image is kept; the name and number come
						// from the back side.
						String photoData = ocrResult.get("card");
						if (StringUtils.isNotEmpty(photoData)) {
							frontImage.setImageBitmap(CommonUtils.decodeBase64ToBitmap(photoData));
							frontImageData = photoData;
						}
					}
					break;
				case 3:
					if (progressDialog != null) {
						progressDialog.dismissWithAnimation();
					}
					if (targetSide == R.id.ocr_b) {
						// Only the back of another card is uploaded; the response fills photoData,
						// which ocrNextClick still requires.
						backImageData = CommonUtils.bitmapToBase64Under80Kb(bitmap);
						uploadIdCard(backImageData);
						backImage.setImageBitmap(bitmap);
					} else {
						frontImageData = CommonUtils.bitmapToBase64Under80Kb(bitmap);
						frontImage.setImageBitmap(bitmap);
					}
					break;
				default:
					break;
				}
			}
		};
	}

}
