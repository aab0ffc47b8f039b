/*
 * Lets the user take a live photo and submit it with identity data for a liveness check. getPhoto
 * opens CustomCameraActivity with the chosen camera; onActivityResult re-encodes the returned
 * photo into photoData; submitReq posts photoData, the launch extras and the inherited OCR fields
 * as one JSON "info" field and shows the verdict. submitReq sends nothing until a photo has been
 * taken.
 */
package com.brarario.android_notarization.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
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
import com.tandong.sa.activity.SmartActivity;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：活体认证
 */
public class FaceLiveActivity extends AbstractActivity {

	/**
	 * 请求码：获取摄像头照片
	 */
	private int requestCode = 1001;

	/**
	 * 照片数据
	 */
	private String photoData;

	/**
	 * 用户名称，身份证号
	 */
	private TextView userNameView, userIdNumView, titleView;

	/**
	 * 用户照片
	 */
	private ImageView userPhoto;

	/**
	 * Checked means the front camera (1), unchecked the back camera (0).
	 */
	private CheckBox cameraTypeBox;

	/**
	 * 加载框
	 */
	private SweetAlertDialog progressDialog;

	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_live);
		userPhoto = (ImageView) findViewById(R.id.user_photo);
		cameraTypeBox = (CheckBox) findViewById(R.id.show_info_camera_type);
		extras = getIntent().getExtras();
		userNameView = (TextView) findViewById(R.id.user_name);
		userIdNumView = (TextView) findViewById(R.id.user_idnum);
		userNameView.setText(extras.getString("name"));
		userIdNumView.setText(extras.getString("idnum"));
		titleView = (TextView) findViewById(R.id.title_head);
		titleView.setText("活体核验");
	}

	/**
	 * 获取摄像头照片
	 */
	public void getPhoto(View view) {
		Intent intent = new Intent(this, CustomCameraActivity.class);
		// 后置：0;前置：1
		intent.putExtra("cameraType", cameraTypeBox.isChecked() ? 1 : 0);
		// ocr=2 makes the camera screen clear its overlay background without drawing a guide
		// image.
		intent.putExtra("ocr", 2);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result, such as when the camera screen is left with back, is ignored; an empty
		// "photo" shows the cancel message.
		if (requestCode == this.requestCode && data != null) {
			photoData = null;
			photoData = data.getStringExtra("photo");
			if (StringUtils.isEmpty(photoData)) {
				showStringResDialog(R.string.camera_cancel);
			} else {
				// The returned Base64 photo is decoded for display and encoded again under 80 KB,
				// so the uploaded photo is a second, smaller encoding than the one the camera
				// returned.
				Bitmap showBitmap = CommonUtils.decodeBase64ToBitmap(data
						.getStringExtra("photo"));
				photoData = CommonUtils.bitmapToBase64Under80Kb(showBitmap);
				userPhoto.setImageBitmap(showBitmap);
			}
		}
	}

	/**
	 * 提交服务端
	 * 
	 * @param v
	 */
	public void submitReq(View v) {
		if (StringUtils.isEmpty(photoData)) {
			showErrorDialog("请先拍摄照片");
			return;
		}
		// Values come from the launch extras plus the inherited ocrPositive and ocrNegative;
		// "is_pri" is fixed at "0" and "client_source" at "1". A missing extra becomes a null
		// value.
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_name", extras.getString("name"));
		params.put("user_idnum", extras.getString("idnum"));
		params.put("ocr_positive", ocrPositive);
		params.put("ocr_negative", ocrNegative);
		params.put("token", extras.getString("token"));
		params.put("guid", extras.getString("guid"));
		params.put("is_pri", "0");
		params.put("gj", extras.getString("gj"));
		params.put("data_source", extras.getString("dataSource"));// 数据来源
		params.put("id_type", extras.getString("idType"));
		params.put("sp_pic_source", extras.getString("cameraImgSource"));
		params.put("ocr_pic_source", extras.getString("ocrImgSource"));
		params.put("multi_live_pic", photoData);
		params.put("client_source", "1");

		// All parameters travel as a single "info" form field built by JSON.toJSONString from the map.
		Map<String, String> paramsPost = new HashMap<String, String>();
		paramsPost.put("info", JSON.toJSONString(params));
		// Kept in a field so that both onResponse and onError can dismiss it.
		progressDialog = showLoadingDialog();
		ApiClient.post("https://service.example/clientinterface/checkMultilLive.do",
				paramsPost, new ApiCallback(this) {

					@Override
					protected void onResponse(String responseString) {
						SmartActivity.print("活体认证结果==" + responseString);
						progressDialog.dismissWithAnimation();
						try {
							JSONObject json = JSON.parseObject(responseString);
							// sn is updated before the result check, so it changes even
							// when the result is not "ok".
							sn = json.getString("sn");
							// result "ok" with live_result "1" shows a pass; "ok" with any other
							// live_result shows a fail; any other result maps the "error" code
							// through ErrorMessages. A parse failure shows a system error.
							if (StringUtils.equals("ok", json.getString("result"))) {
								if (StringUtils.equals(json.getString("live_result"),
										"1"))
									showWarningDialog("活体通过");
								else
									showAlert("活体不通过");
							} else {
								showAlert(ErrorMessages.getErrorMessage(json
										.getString("error")));
							}
						} catch (Exception e) {
							e.printStackTrace();
							showErrorDialog("系统异常");
						}
					}

					@Override
					protected void onError(Throwable error) {
						// Network failure: the loading dialog is dismissed and photoData is kept,
						// so the user can submit again.
						progressDialog.dismissWithAnimation();
						showErrorDialog("网络异常");
					}
				});
	}
}
