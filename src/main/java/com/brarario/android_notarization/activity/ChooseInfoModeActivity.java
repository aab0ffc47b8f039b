/*
 * Lets the operator choose how to capture a party's identity (OCR, NFC chip, manual entry,
 * passport and other document types) and opens the matching screen. Every choice first checks
 * storage permissions, then clears the shared image fields in AbstractActivity. It then writes
 * show_info_type and isOtherIdcard into the bundle received from the previous screen and passes
 * that bundle on. One choice opens a popup with three further options instead of navigating
 * directly. On creation the device model and NFC support are reported to the server. Pressing back
 * twice within two seconds finishes every activity in the shared stack and ends the process.
 */
package com.brarario.android_notarization.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.DialogHelper;
import com.brarario.android_notarization.util.FileLogger;
import com.brarario.android_notarization.util.PreferenceHelper;
import com.brarario.android_notarization.view.VerifyTypePopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zxing.activity.CaptureActivity;

/**
 * 获取当事人信息
 */
public class ChooseInfoModeActivity extends AbstractActivity implements View.OnClickListener {

	private LinearLayout ocrLayout, nfcLayout, inputLayout, passportLayout, hxzLayout, zzLayout,lsLayout;

	private Bundle bundle;
	private TextView titleHead;
	/**
	 * Id of the most recently clicked option view.
	 */
	private int idx;

	/** 两次退出间隔时间 */
	private long exitTime;

	/** 返回 */
	private Button back;
	private VerifyTypePopup homePopup;// 身份证弹出框

	/**封装Nfc的权限列表**/
	private String[] phonePermlist = {Manifest.permission.READ_PHONE_STATE};
	private int requestCodePermission = 400;
	private String mStoPermissionNameS[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * Rebuilt on every click with those storage permissions that are still not granted.
	 */
	List<String> mStoPermissions = new ArrayList<>();
	private int mStoRequestCodePermission = 200;

	/**
	 * 绑定监听器
	 */
	private void bindListener() {
		ocrLayout.setOnClickListener(this);
		nfcLayout.setOnClickListener(this);
		inputLayout.setOnClickListener(this);
		passportLayout.setOnClickListener(this);
		hxzLayout.setOnClickListener(this);
		zzLayout.setOnClickListener(this);
		lsLayout.setOnClickListener(this);
	}

	/**
	 * 上传手机型号信息
	 */
	private void uploadPhoneInfo() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String phone_model = Build.MODEL;//手机型号
		String phone_brand = Build.BRAND;
		String model_system = Build.VERSION.RELEASE;
		int model_sdk = Build.VERSION.SDK_INT;
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// "1" means an NFC adapter exists, even if NFC is turned off.
		String support_nfc = "0";
		if (nfcAdapter != null) {
			support_nfc = "1";
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("guid", bundle.getString("guid"));
		map.put("token", bundle.getString("token"));
		map.put("model_code", phone_model);
		map.put("brand_code", phone_brand);
		map.put("sys_code", model_system);
		map.put("sdk_code", model_sdk + "");
		map.put("support_nfc", support_nfc);
		Map<String, String> mapPhoneModel = new HashMap<>();
		mapPhoneModel.put("info", JSON.toJSONString(map));
		// The response is only written to the log and errors are ignored, so this report never
		// blocks the screen.
		ApiClient.post("https://gz.huiyuenet.cn/clientinterface/phoneModelInfo.do", mapPhoneModel,
				new ApiCallback(ChooseInfoModeActivity.this) {
					@Override
					protected void onResponse(String s) {
						FileLogger.writeLog("手机型号返回结果=" +s,ChooseInfoModeActivity.this);
					}

					@Override
					protected void onError(Throwable e) {

					}
				});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View v) {
		// When any storage permission is missing, the user gets an explanation dialog and the
		// click is dropped; after confirming and granting, the option must be tapped again.
		mStoPermissions.clear();
		for (int i = 0; i < mStoPermissionNameS.length; i++) {
			if (!hasPermission(mStoPermissionNameS[i])) {
				mStoPermissions.add(mStoPermissionNameS[i]);
			}
		}

		if (mStoPermissionNameS != null && mStoPermissionNameS.length > 0) {
			if (mStoPermissions.size() > 0) {

				DialogHelper.showConfirmDialog(ChooseInfoModeActivity.this,
						"软件需要使用本地存储对照片进行缓存压缩", "提示", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								checkPermissions(mStoPermissionNameS, mStoRequestCodePermission);
							}
						}, "取消", "确定");
				return;
			}
		}

		// These static fields are shared through AbstractActivity and are blanked before every new
		// capture flow begins.
		AbstractActivity.cardHeadImg = "";
		AbstractActivity.ocrNegative = "";
		AbstractActivity.ocrPositive = "";
		AbstractActivity.headPic="";

		Class<?> cls = null;
		idx = v.getId();
		// show_info_type codes: 0 OCR, 1 NFC, 2 manual input, 3 passport, 4 the hxz screen, 5 the
		// zz popup; idcard_ls reuses 0 with isOtherIdcard true.
		switch (idx) {
			case R.id.idcard_ocr:
				bundle.putInt("show_info_type", 0);
				bundle.putBoolean("isOtherIdcard", false);
				cls = OCRInfoActivity.class;
				break;
			case R.id.idcard_nfc:

				// Each of the three NFC checks returns without navigating: missing phone-state
				// permission (which is then requested), no adapter, or NFC switched off.
				if (!hasPermission(phonePermlist[0])) {
					checkPermissions(phonePermlist, requestCodePermission);
					return;
				}

				bundle.putInt("show_info_type", 1);
				NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(ChooseInfoModeActivity.this);
				if (nfcAdapter == null) {
					showErrorDialog("此设备不支持NFC");
					return;
				} else if (!nfcAdapter.isEnabled()) {
					showErrorDialog("请打开NFC");
					return;
				}
				bundle.putBoolean("isOtherIdcard", false);
				cls = NFCInfoActivity.class;

				break;
			case R.id.idcard_input:
				bundle.putInt("show_info_type", 2);
				bundle.putBoolean("isOtherIdcard", false);
				cls = ShowInfoActivity.class;
				break;
			case R.id.idcard_passport:
				bundle.putInt("show_info_type", 3);
				bundle.putBoolean("isOtherIdcard", false);
				cls = PassportActivity.class;
				break;
			case R.id.idcard_hxz:
				bundle.putInt("show_info_type", 4);
				bundle.putBoolean("isOtherIdcard", false);
				cls = HXZOCRActivity.class;
				break;
			case R.id.idcard_zz://证照
				bundle.putInt("show_info_type", 5);
				bundle.putBoolean("isOtherIdcard", false);
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.user_input:// 用户手动输入
								// Manual input and QR scan set qrcode to true, while reading the
								// chip sets it to false; the key stays in the bundle for later
								// clicks.
								bundle.putBoolean("qrcode", true);
								gotoActivity(UserInputSelfVerifyActivity.class, false,
										bundle);
								break;
							case R.id.nfc_read:// 读取芯片
								bundle.putBoolean("qrcode", false);
								gotoActivity(NFCInfoActivity.class, false,
										bundle);
								break;
							case R.id.qrcode_scan:// 扫描二维码
								bundle.putBoolean("qrcode", true);
								gotoActivity(CaptureActivity.class, false,
										bundle);
								break;
							default:
								break;
						}
						// 关闭弹出框
						if (homePopup != null) {
							homePopup.dismiss();
						}
					}
				};
				homePopup = new VerifyTypePopup(ChooseInfoModeActivity.this, listener);
				// 设置弹出窗口在当前activity中的显示位置
				homePopup.showAtLocation(findViewById(R.id.choose_info_model), Gravity.CENTER, 0, 0);
				// Navigation for this option happens only from the popup listener, so the shared
				// gotoActivity call below is skipped.
				return; // 证照跳转的地方比较特殊
			case R.id.idcard_ls:
				bundle.putInt("show_info_type", 0);
				bundle.putBoolean("isOtherIdcard", true);
				cls = OCRInfoActivity.class;//按照OCR识别
				break;
			default:
				// Clicks from any other view do nothing, so no activity is opened without a class.
				return;
		}
		gotoActivity(cls, false, bundle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_info_mode);
		titleHead = (TextView) findViewById(R.id.title_head);
		ocrLayout = (LinearLayout) findViewById(R.id.idcard_ocr);
		nfcLayout = (LinearLayout) findViewById(R.id.idcard_nfc);
		inputLayout = (LinearLayout) findViewById(R.id.idcard_input);
		passportLayout = (LinearLayout) findViewById(R.id.idcard_passport);
		lsLayout = (LinearLayout) findViewById(R.id.idcard_ls);
		hxzLayout = (LinearLayout) findViewById(R.id.idcard_hxz);
		zzLayout = (LinearLayout) findViewById(R.id.idcard_zz);
		back = (Button) findViewById(R.id.title_back);
		titleHead.setText("获取当事人身份");
		back.setVisibility(View.GONE);
		bundle = getIntent().getExtras();
		PreferenceHelper.getInstance(this);

		bindListener();
		uploadPhoneInfo();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Presses more than 2000 ms apart only show the hint: a press at 0 ms and another at
			// 1500 ms exits, but a second press at 2500 ms shows the hint again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Walks the stack from the top down, so removing an entry does not shift the ones
				// still to visit; null entries are left in place.
				for (int i = activityStack.size() - 1; i >= 0; i--) {
					if (activityStack.get(i) != null) {
						activityStack.get(i).finish();
						activityStack.remove(i);
					}
				}
				System.exit(0);
			}
			// Consuming the back key stops the default handling from simply finishing this
			// activity.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
