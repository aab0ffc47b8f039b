/*
 * Binds the device to the signed-in account by SMS: one button asks the server to text a code, and
 * any other button sends the typed code back. Sending disables that button and starts a 180-second
 * countdown on a self-rescheduling Handler. The send time is saved in preferences, so if the
 * screen is reopened within three minutes the countdown resumes instead of re-enabling the button.
 * The extras bundle carries guid, token and loginid into both requests and is passed on to
 * ChooseInfoModeActivity after a successful bind.
 */
package com.brarario.android_notarization.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.ErrorMessages;
import com.brarario.android_notarization.util.FileLogger;
import com.tandong.sa.activity.SmartActivity;

import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 绑定设备界面
 */
public class BindingDevicesActivity extends SmartActivity {

	private EditText etSmsCode;

	private TextView titleHead, bindingHint;

	private Button bindingSendBtn;

	private Bundle bundle;

	/**
	 * Seconds left before the send button is enabled again; the Handler puts it back to 180 once
	 * it reaches zero.
	 */
	private int countdown = 180;

	private String loginid;

	/**
	 * Time in epoch milliseconds of the last successful send, read back from the "binding_time"
	 * preference.
	 */
	private long bindingTime;

	private Handler mHandler;

	/**
	 * 返回
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * Only the send button is told apart by id; every other view routed here submits the code.
	 */
	public void btnClick(View view) {
		switch (view.getId()) {
		case R.id.binding_send:
			sendBindingCode();
			break;
		default:
			submitBindCode();
			break;
		}

	}

	/**
	 * 绑定设备
	 */
	private void submitBindCode() {
		// Spaces are stripped first, so "12 34" is accepted as "1234"; anything that is not
		// exactly four digits stops here with a toast.
		String code = etSmsCode.getText().toString().replace(" ", "");
		if (StringUtils.isEmpty(code) || !CommonUtils.isDigitsOnly(code) || code.length() != 4) {
			showToast(R.string.sms_format_err);
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("guid", bundle.getString("guid"));
		map.put("token", bundle.getString("token"));
		map.put("mobile_phone", bundle.getString("loginid"));
		map.put("code", code);

		Map<String, String> mapMobiles = new HashMap<String, String>();
		// The fields are sent as one JSON string under the single form key "info".
		mapMobiles.put("info", JSON.toJSONString(map));

		final SweetAlertDialog pDialog = new SweetAlertDialog(BindingDevicesActivity.this,
				SweetAlertDialog.PROGRESS_TYPE);
		pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		pDialog.setTitleText("请稍等...");
		pDialog.show();

		ApiClient.post("https://gz.huiyuenet.cn/clientinterface/firstLoginBind.do", mapMobiles,
				new ApiCallback(BindingDevicesActivity.this) {
					@Override
					protected void onResponse(String s) {
						// The progress dialog is dismissed in both onResponse and onError, so it
						// never stays on screen after the request ends.
						pDialog.dismissWithAnimation();
						FileLogger.writeLog("绑定设备结果=" + s, BindingDevicesActivity.this);
						try {
							JSONObject js = JSON.parseObject(s);
							// Success here is the string "ok", while the send-code request checks
							// for "1".
							if (StringUtils.equals("ok", js.getString("result"))) {// 成功
								gotoActivity(ChooseInfoModeActivity.class, false, bundle);
							} else {
								String jsonString = js.getString("error");
								String error = ErrorMessages.getErrorMessage(jsonString);
								SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(BindingDevicesActivity.this,
										SweetAlertDialog.ERROR_TYPE);
								sweetAlertDialog.setTitleText(error);
								sweetAlertDialog.setCancelable(true);
								sweetAlertDialog.setCanceledOnTouchOutside(true);
								sweetAlertDialog.setConfirmText("确定");
								sweetAlertDialog.show();
							}

						} catch (Exception e) {
							e.printStackTrace();
							FileLogger.writeLog("绑定设备异常=" + e.getMessage(), BindingDevicesActivity.this);
							showToast("系统异常" + e.getMessage());
						}
					}

					@Override
					protected void onError(Throwable e) {
						pDialog.dismissWithAnimation();
					}
				});
	}

	/**
	 * 发送绑定验证码
	 */
	private void sendBindingCode() {
		Map<String, String> mapMobiles = new HashMap<String, String>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobiles", bundle.getString("loginid"));
		map.put("funcType", "firstlogin");
		map.put("userName", "");
		mapMobiles.put("info", JSON.toJSONString(map));

		// Disabled before the request to block repeat taps; each failure path below enables it
		// again, and on success only the countdown enables it.
		bindingSendBtn.setEnabled(false);


		ApiClient.post("https://gz.huiyuenet.cn/clientinterface/sendSMS.do", mapMobiles,
				new ApiCallback(BindingDevicesActivity.this) {
					@Override
					protected void onResponse(String s) {
						FileLogger.writeLog("返回结果=" + s, BindingDevicesActivity.this);
						try {
							JSONObject js = JSON.parseObject(s);
							if (StringUtils.equals("1", js.getString("result"))) {// 成功
								showToast("短信验证码已下发至您的手机");
								//记录时间
								savePreferenceLong("binding_time", System.currentTimeMillis());
								mHandler.sendEmptyMessage(1);// 开始倒数
							} else {
								bindingSendBtn.setEnabled(true);
								showToast("发送失败");
							}

						} catch (Exception e) {
							e.printStackTrace();
							bindingSendBtn.setEnabled(true);
							showToast("系统异常" + e.getMessage());
						}
					}

					@Override
					protected void onError(Throwable e) {
						bindingSendBtn.setEnabled(true);
					}
				});

	}


	/**
	 * 恢复倒计时
	 */
	private void restoreCountdown() {
		bindingTime = getPreferenceLong("binding_time");
		if(bindingTime>0) {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DATE);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String date = simpleDateFormat.format(bindingTime);

			try {
				cal.setTime(simpleDateFormat.parse(date));

				int ly = cal.get(Calendar.YEAR);
				int lm = cal.get(Calendar.MONTH);
				int ld = cal.get(Calendar.DATE);
				int lhour = cal.get(Calendar.HOUR_OF_DAY);
				int lminute = cal.get(Calendar.MINUTE);
				int lsecond = cal.get(Calendar.SECOND);

				// Resumes only inside the 180000 ms window: a code sent 45 s ago gives waitSecond
				// 45 and countdown 135, and the first tick then shows 134.
				if (System.currentTimeMillis() - bindingTime < 180000) {
					int waitSecond = (int) ((System.currentTimeMillis() - bindingTime) / 1000);
					countdown =180 - waitSecond;
					if(countdown>0) {
						bindingSendBtn.setEnabled(false);
						mHandler.sendEmptyMessage(1);
					}
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_devices);
		bundle = getIntent().getExtras();
		etSmsCode = (EditText) findViewById(R.id.binding_smscode);
		titleHead = (TextView) findViewById(R.id.title_head);
		bindingHint = (TextView) findViewById(R.id.binding_hint);
		bindingSendBtn = (Button) findViewById(R.id.binding_send);
		loginid = bundle.getString("loginid");
		// Shows loginid from index 7 onward, which is the last four digits of an 11-digit number;
		// a loginid shorter than 7 characters throws here.
		bindingHint.setText("短信将下发至您尾号为" + loginid.substring(7) + "的手机号");
		titleHead.setText("绑定设备");

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each tick decrements first and then reschedules itself one second later, so a
				// fresh countdown from 180 first shows 179.
				if (countdown > 0) {
					countdown--;
					bindingSendBtn.setText("再次发送(" + countdown + ")");
					sendEmptyMessageDelayed(1, 1000);
				} else {
					bindingSendBtn.setText("再次发送");
					countdown =180;// 恢复原来时间
					bindingSendBtn.setEnabled(true);
				}
			}
		};

		// Must run after mHandler is created, because a resumed countdown sends it a message at
		// once.
		restoreCountdown();//恢复倒计时
	}

	@Override
	protected void onDestroy() {
		// Drops the pending delayed tick so the countdown chain stops with the activity.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
