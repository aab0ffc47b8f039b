/*
 * Collects a passport's details for the notarization flow. The upload button opens a popup, once
 * camera permission is held, that offers the gallery (request 1200) or a custom camera screen
 * (request 1000). Camera photos come back as Base64, are turned -90 degrees and uploaded at once.
 * Gallery images are shrunk, handed to PhotoRotateActivity through its static field, and return
 * with result code 1300 before upload. uploadPassport fills the name, number and country fields
 * from the server reply, and submit checks them and forwards them to ShowInfoActivity.
 */
package com.brarario.android_notarization.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.ErrorMessages;
import com.brarario.android_notarization.util.FileLogger;
import com.brarario.android_notarization.view.ActionPopup;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PassportActivity extends AbstractActivity {
	
	private TextView titleView;
	private EditText nameInput, cardNumInput;
	private EditText countryInput;
	private ImageView photoImage;
	/**
	 * Bundle from the launching intent: uploadPassport reads guid and token from it, and submit
	 * adds the entered values to this same bundle and passes it on, so both assume the activity
	 * was started with extras.
	 */
	private Bundle intentExtras;
	private Bitmap photo;
	/**
	 * Base64 of the last uploaded photo; submit treats an empty value as no passport photo taken
	 * yet.
	 */
	private String photoData;
	
	private SweetAlertDialog loadingDialog;
	private ActionPopup photoPopup;
	
	/**
	 * Permission list and request code handed together to checkPermissions when the camera
	 * permission is missing.
	 */
	private String[] permissions = { Manifest.permission.CAMERA };
	private int permissionRequestCode = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passport);
		
		intentExtras = this.getIntent().getExtras();
		
		initViews();
	}
	
	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_head);
		
		TextView name = (TextView) findViewById(R.id.passport_namestr);
		TextView cardNum = (TextView) findViewById(R.id.passport_cardnumstr);
		cardNumInput = (EditText) findViewById(R.id.passport_cardnum);
		nameInput = (EditText) findViewById(R.id.passport_name);
		
		photoImage = (ImageView) findViewById(R.id.passport_img);
		
		TextView country = (TextView) findViewById(R.id.passport_countrystr);
		countryInput = (EditText) findViewById(R.id.passport_country);
		
		titleView.setText("护照信息");
	}
	
	/**
	 * Any clicked view other than the upload button runs submit; before a new pick the previous
	 * bitmap is dropped so a stale image is not reused.
	 */
	public void btnClick(View view) {
		switch (view.getId()) {
			case R.id.passport_upload_img:
				photo = null;
				showPhotoPicker();
				break;
				
			default:
				submit();
				break;
		}
	}
	
	/*
	 * 显示选择图片框
	 */
	private void showPhotoPicker() {
		// Without camera permission the permission request is made and the popup is not shown by
		// this call, so the gallery option is also unreachable until permission is held.
		if (!this.hasPermission(permissions[0])) {
			this.checkPermissions(permissions, permissionRequestCode);
			return;
		}
		
		// Both choices start a screen for a result: 1200 for the gallery picker, 1000 for the
		// camera screen, and the popup is dismissed after either tap.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.btn_pick_photo:
						// 图片库
						Intent pick = new Intent(Intent.ACTION_PICK);
						pick.setType("image/*");
						startActivityForResult(pick, 1200);
						break;
						
					case R.id.btn_take_photo:
						/* 显示拍照界面 */
						Intent intent = new Intent(PassportActivity.this, CustomCameraActivity.class);
						intent.putExtra("passport", 1);
						startActivityForResult(intent, 1000);
						break;
				}
				
				if (photoPopup != null) {
					photoPopup.dismiss();
				}
			}
		};
		
		photoPopup = new ActionPopup(this, listener);
		photoPopup.showAtLocation(findViewById(R.id.passport_root), Gravity.CENTER, 0, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera branch, chosen by request code: the returned "photo" extra is Base64, decoded and
		// turned -90 degrees, and uploaded without the rotation screen.
		if (requestCode == 1000 && data != null) {
			String photoBase64 = data.getStringExtra("photo");
			photo = CommonUtils.decodeBase64ToBitmap(photoBase64);
			photo = CommonUtils.rotateBitmap(-90, photo);
			
			uploadPassport();
		} else if (requestCode == 1200
				&& data != null) {
			Uri photoUri = data.getData();
			Bitmap bm = null;
			try {
				// If the image can't be read, a toast is shown and the method returns before
				// super.onActivityResult runs.
				bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
			} catch (IOException e) {
				e.printStackTrace();
				
				this.showToast("未获取到图片");
				return;
			}
			
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 新建一个字节数组输出流
            // Re-encoding to PNG and decoding with RGB_565 and a sample size limits memory; both
            // sides must exceed a pair of limits, e.g. 1200x1600 skips the first pair (1600 ≤
            // 1920), meets the second and decodes at 600x800, while 3000x4000 decodes at 750x1000.
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos); // 将位图数据压缩到字节数组输出流中
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inPreferredConfig = Bitmap.Config.RGB_565;
            if (bm.getHeight() > 1920 && bm.getWidth() > 1080) {
                op.inSampleSize = 4;
            } else if (bm.getHeight() > 1280 && bm.getWidth() > 960) {
                op.inSampleSize = 2;
            }
            photo = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), op);
            
            Intent intent = new Intent(PassportActivity.this, PhotoRotateActivity.class);
            // The bitmap is handed over through a static field, so it must be set before the
            // screen starts, because PhotoRotateActivity reads it in onCreate.
            PhotoRotateActivity.rotatedBitmap = photo;
            startActivityForResult(intent, 1004);
		} else if (resultCode == 1300
				&& data != null) {
			// 照片旋转后的返回值
			String photoBase64 = data.getStringExtra("photo");
			photo = CommonUtils.decodeBase64ToBitmap(photoBase64);
			
			uploadPassport();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*
	 * 上传护照照片并解析信息
	 */
	private void uploadPassport() {
		// The Base64 is kept in photoData for submit and also published in the shared static
		// ocrPositive.
		photoData = CommonUtils.bitmapToBase64WithLimit(photo, 150);
		AbstractActivity.ocrPositive = photoData;
		
		// guid, token and the image go as one JSON string in a single form field named "info".
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("guid", intentExtras.getString("guid"));
		paramMap.put("token", intentExtras.getString("token"));
		paramMap.put("pic", photoData);
		
		Map<String, String> params = new HashMap<>();
		params.put("info", JSON.toJSONString(paramMap));
		
		// The loading dialog is dismissed in both the error and response callbacks.
		loadingDialog = showLoadingDialog();
		
		ApiClient.post("https://service.example/clientinterface/resolvePassportData.do", params, new ApiCallback(PassportActivity.this) {
			@Override
			protected void onError(Throwable t) {
				loadingDialog.dismissWithAnimation();
			}

			@Override
			protected void onResponse(String responseStr) {
				loadingDialog.dismissWithAnimation();
				// 解析结果
				FileLogger.writeLog("护照解析结果=" + responseStr, PassportActivity.this);
				
				try {
					JSONObject result = JSON.parseObject(responseStr);
					// Success only when result is "ok"; the fields come from the nested data
					// object, but head_data is read from the top level.
					if (StringUtils.equals("ok", result.getString("result"))) {
						JSONObject data = result.getJSONObject("data");
						nameInput.setText(data.getString("name"));
						cardNumInput.setText(data.getString("passport_no"));
						countryInput.setText(data.getString("country"));
						
						AbstractActivity.cardHeadImg = result.getString("head_data");
						
						// The preview is set only after a successful parse, so a failed upload
						// leaves the previous image shown.
						photoImage.setImageBitmap(photo);
						
						// Name and number become editable after a successful parse; the country
						// field is not touched here.
						nameInput.setEnabled(true);
						cardNumInput.setEnabled(true);
					} else {
						// 请求失败
						String errorLog = result.getString("error");
						// The server's error code is turned into a readable message before being
						// shown.
						errorLog = ErrorMessages.getErrorMessage(errorLog);
						
						showAlert(errorLog);
					}
				} catch (Exception e) {
					// 有可能报nullpointer异常
					e.printStackTrace();
					
					// Any parsing failure, such as a reply that isn't JSON or has no data object,
					// ends here with a toast and a line in the log file.
					PassportActivity.this.showToast("解析失败" + "+" + e.getMessage());
					FileLogger.writeLog("护照解析失败=" + e.getMessage(), PassportActivity.this);
				}
			}
		});
	}
	
	private void submit() {
		// Spaces are removed from all three inputs; the checks run photo, name, number, country,
		// and only the first failure is shown.
		String name = nameInput.getText().toString().replace(" ", ""); 
		String idNum = cardNumInput.getText().toString().replace(" ", "");
		String country = countryInput.getText().toString().replace(" ", "");
		
		if (StringUtils.isEmpty(photoData)) {
			showErrorDialog("请先拍摄护照");
			return;
		}
		
		if (StringUtils.isEmpty(name)) {
			showStringResDialog(R.string.name_null);
			return;
		}
		
		if (StringUtils.isEmpty(idNum)) {
			showStringResDialog(R.string.idnum_null);
			return;
		}
		
		if (StringUtils.isEmpty(country)) {
			showStringResDialog(R.string.country_null);
			return;
		}
		
		// Characters listed in the pattern are stripped from the name, e.g. "Li,Wei/" becomes
		// "LiWei"; country is stored under the key "gj".
		intentExtras.putString("name", name.replaceAll("[|?*<\\\":>+\\[\\]/'@#$%&,]", ""));
		intentExtras.putString("idnum", idNum);
		intentExtras.putString("gj", country);
		
		gotoActivity(ShowInfoActivity.class, false, intentExtras);
	}

}
