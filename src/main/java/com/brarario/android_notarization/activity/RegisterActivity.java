/*
 * Sends a registration SMS code to an 11-digit phone number and runs a 60-second resend countdown
 * on the send button. A Handler ticks once a second by re-posting message 1 to itself, relabeling
 * the button until the count reaches zero, then re-enabling it. A successful send stores the time
 * under "reg_time" so that restoreCountdown, called in onCreate after the Handler exists, can
 * resume the remaining seconds when the screen is recreated. onDestroy clears pending ticks.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.CommonUtils;
import com.tandong.sa.activity.SmartActivity;

import org.apache.commons.lang3.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		initialize();
		
		// Created after the views are bound, since ticks update sendCodeButton, and before
		// restoreCountdown, which posts to it.
		countdownHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Starting from 60 the label shows 59 down to 0; the tick after that resets the
				// count to 60, the text to plain, and re-enables the button.
				if (countdownSeconds > 0) {
					countdownSeconds--;
					sendCodeButton.setText("再次发送(" + countdownSeconds + ")");
					sendEmptyMessageDelayed(1, 1000);
				} else {
					sendCodeButton.setText("再次发送");
					countdownSeconds = 60;
					sendCodeButton.setEnabled(true);
				}
			}
		};
		
		restoreCountdown();
	}

	@Override
	protected void onDestroy() {
		// Dropping all queued messages stops ticks from touching the button after the screen is
		// gone.
		countdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private EditText phoneInput;
	
	private Button sendCodeButton;
	
	private Handler countdownHandler;
	private int countdownSeconds = 60;
	
	private long lastSendTime;
	
	private void initialize() {
		bindViews();
	}
	
	private void bindViews() {
		EditText smsCodeInput = (EditText) findViewById(R.id.regist_code);
		phoneInput = (EditText) findViewById(R.id.regist_loginid);
		EditText passwordInput = (EditText) findViewById(R.id.regist_pwd);
		sendCodeButton = (Button) findViewById(R.id.regist_send_sms_code);
	}
	
	public void registBtnClick(View view) {
		switch (view.getId()) {
			case R.id.regist_send_sms_code:
				sendSmsCode();
				break;
		}
	}
	
	/*
	 * 	发送短信验证码
	 */
	private void sendSmsCode() {
		// Spaces are removed, then the number must be non-empty, exactly 11 characters and all
		// digits, e.g. "123 4567 8901" becomes "12345678901" and passes.
		String phone = phoneInput.getText().toString().replaceAll(" ", "");
		if (StringUtils.isEmpty(phone)) {
			this.showToast(R.string.phone_null);
			return;
		} else {
			if (phone.length() != 11 || !CommonUtils.isDigitsOnly(phone)) {
				this.showToast(R.string.phone_format_err);
				return;
			}
		}
		
		// Request fields mobiles, funcType "register" and an empty userName go as one JSON string
		// in the "info" form field.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("mobiles", phone);
		paramMap.put("funcType", "register");
		paramMap.put("userName", "");
		
		Map<String, String> map = new HashMap<>();
		map.put("info", JSON.toJSONString(paramMap));
		
		// Disabled before the request to block repeat sends; it is re-enabled on a network error,
		// a failed result or an exception, and on success stays disabled until the countdown ends.
		sendCodeButton.setEnabled(false);
		ApiClient.post("https://service.example/clientinterface/sendSMS.do", map, new ApiCallback(RegisterActivity.this) {
			@Override
			protected void onError(Throwable t) {
				sendCodeButton.setEnabled(true);
			}

			@Override
			protected void onResponse(String responseStr) {
				// The single-pass do/while lets the failure branch leave with break.
				do {
					SmartActivity.print("返回结果=" + responseStr);
					
					try {
						JSONObject resultObj = JSON.parseObject(responseStr);
						// Success here is a result of "1"; the first tick is posted without delay
						// so the countdown starts at once.
						if (StringUtils.equals("1", resultObj.getString("result"))) {
							showToast("短信验证码已下发至您的手机");
							savePreferenceLong("reg_time", System.currentTimeMillis());  // 记录本次发送的时间, 用于在页面重建时恢复倒计时
							countdownHandler.sendEmptyMessage(1);
						} else {
							sendCodeButton.setEnabled(true);
							showToast("发送失败");
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						sendCodeButton.setEnabled(true);
						
						showToast("系统异常" + e.getMessage());
					}
				} while (false);
				
			}
		});
	}
	
	/*
	 * 	恢复页面销毁前的计时
	 */
	private void restoreCountdown() {
		lastSendTime = this.getPreferenceLong("reg_time");
		// A stored time of zero or less is treated as no earlier send.
		if (lastSendTime <= 0) {
			return;
		}
		
		Calendar currentDate = Calendar.getInstance();
		int currentYear = currentDate.get(Calendar.YEAR);
		int currentMonth = currentDate.get(Calendar.MONTH);
		int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);
		int currentHour = currentDate.get(Calendar.HOUR_OF_DAY);
		int currentMinute = currentDate.get(Calendar.MINUTE);
		int currentSecond = currentDate.get(Calendar.SECOND);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The stored millisecond time is formatted to whole seconds and parsed back in the local
		// time zone, then split into date and time fields.
		String regDateText = sdf.format(lastSendTime);
		try {
			Calendar regDate = Calendar.getInstance();
			regDate.setTime(sdf.parse(regDateText));
			
			int regYear = regDate.get(Calendar.YEAR);
			int regMonth = regDate.get(Calendar.MONTH);
			int regDay = regDate.get(Calendar.DAY_OF_MONTH);
			int regHour = regDate.get(Calendar.HOUR_OF_DAY);
			int regMinute = regDate.get(Calendar.MINUTE);
			int regSecond = regDate.get(Calendar.SECOND);
			
			// Resuming needs the same year, month, day and hour, so a send at 10:59:50 seen at
			// 11:00:10 is not resumed.
			if (regYear == currentYear 
					&& regMonth == currentMonth 
					&& regDay == currentDay
					&& regHour == currentHour) {
				if (currentMinute - regMinute <= 1) {  // 相差一分钟之内
					// Remaining seconds are 60 minus the elapsed seconds within the hour, e.g.
					// sent 10:15:40, now 10:16:05: 965 - 940 = 25 elapsed, 35 left.
					int currentTimeSec = currentMinute * 60 + currentSecond;
					int regTimeSec = regMinute * 60 + regSecond;
					countdownSeconds = 60 - (currentTimeSec - regTimeSec);
					
					// Only a positive remainder disables the button and starts ticking.
					if (countdownSeconds > 0) {
						sendCodeButton.setEnabled(false);
						
						countdownHandler.sendEmptyMessage(1);
					}
				}
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
	}
}
