/*
 * Collects a mobile number for the person whose name and ID number arrive in the launching
 * intent's extras. It requests an SMS code, then submits the number with identity and OCR fields
 * for phone verification. Both requests turn a map into JSON and post it as the single "info"
 * parameter through ApiClient, and anonymous ApiCallback subclasses handle the replies. A Handler
 * runs a 180-second resend countdown on the SMS button, one tick per second, shared through the
 * countdown field. Each successful send time is saved as the "phone_time" preference, so
 * restoreCountdown can resume the wait when the screen is created again.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 手机号核验
 */
public class VerifyPhoneNumActivity extends AbstractActivity {

    /*界面控件*/
    private EditText nameEdit;
    private EditText idnumEdit;
    private EditText mobileEdit;
    private EditText smsCodeEdit;
    private Button smsButton;
    private CheckBox smsCheckBox;
    private TextView titleView;

    private Bundle extras;

    /*短信验证码发送按钮的倒计时相关参数*/
    private Handler countdownHandler;
    /**
     * Seconds left before the SMS button is enabled again; the handler counts it down and resets
     * it to 180 at zero, and restoreCountdown may lower it to the time still remaining.
     */
    private int countdown = 180;
    /**
     * Epoch milliseconds of the last successful SMS send, read back from the "phone_time"
     * preference.
     */
    private long lastSmsTime;//最后一次发送短信的时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone_num);
        extras = getIntent().getExtras();
        fillInfo();

        // Every message is one tick, whatever its what value. While countdown is positive, a tick
        // decrements it, relabels the button with the seconds left and posts itself again after
        // 1000 ms. The tick that finds zero restores the label, resets countdown to 180 and
        // enables the button. Starting from 180, the first tick shows 179 and the button comes
        // back about 180 seconds later.
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (countdown > 0) {
                    countdown--;
                    smsButton.setText("\u518d\u6b21\u53d1\u9001(" + countdown + ")");
                    sendEmptyMessageDelayed(1, 1000);
                } else {
                    smsButton.setText("\u518d\u6b21\u53d1\u9001");
                    countdown = 180;
                    smsButton.setEnabled(true);
                }
            }
        };

        // Must run after the handler exists, since restoreCountdown may post to it.
        restoreCountdown();
    }

    @Override
    protected void onDestroy() {
        // Drops all pending ticks so the self-reposting countdown stops touching the button once
        // the activity is gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /*设置初始信息*/
    private void fillInfo() {
        // Views must be bound before the extras are written into them; the intent is expected to
        // carry extras with "name" and "idnum".
        initViews();
        nameEdit.setText(extras.getString("name"));
        idnumEdit.setText(extras.getString("idnum"));
    }

    private void initViews() {
        nameEdit = findViewById(R.id.phone_name);
        idnumEdit = findViewById(R.id.phone_idnum);
        mobileEdit = findViewById(R.id.phone_mobile);
        smsCodeEdit = findViewById(R.id.phone_sms_code);
        smsButton = findViewById(R.id.phone_sms_btn);
        smsCheckBox = findViewById(R.id.phone_sms_flag);
        titleView = findViewById(R.id.title_head);

        TextView nameStrText = findViewById(R.id.phone_name_str);
        TextView idnumStrText = findViewById(R.id.phone_idnum_str);
        TextView mobileStrText = findViewById(R.id.phone_num_str);
        TextView codeStrText = findViewById(R.id.phone_code_str);

        titleView.setText("\u624b\u673a\u53f7\u6838\u9a8c");
    }


    /*判断是否可以直接设置全局的短信验证码发送时间*/
    private void restoreCountdown() {
        // The wait is resumed only when a saved send time exists and less than 180000 ms have
        // passed since it.
        lastSmsTime = getPreferenceLong("phone_time");

        if (lastSmsTime > 0) {
            Calendar c = Calendar.getInstance();
            int currentYear = c.get(Calendar.YEAR);
            int currentMonth = c.get(Calendar.MONTH);
            int currentDay = c.get(Calendar.DAY_OF_MONTH);
            int currentHour = c.get(Calendar.HOUR_OF_DAY);
            int currentMin = c.get(Calendar.MINUTE);
            int currentSec = c.get(Calendar.SECOND);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Round-tripping through this pattern drops the milliseconds.
            String timeStr = format.format(lastSmsTime);

            try {
                c.setTime(format.parse(timeStr));
                int oldYear = c.get(Calendar.YEAR);
                int oldMonth = c.get(Calendar.MONTH);
                int oldDay = c.get(Calendar.DAY_OF_MONTH);
                int oldHour = c.get(Calendar.HOUR_OF_DAY);
                int oldMin = c.get(Calendar.MINUTE);
                int oldSec = c.get(Calendar.SECOND);

                // Restores while the 180-second wait since the send is still running.
                if (System.currentTimeMillis() - lastSmsTime < 180000) {

                    //计算剩余的倒计时秒数
                    countdown = 180 - (int) ((System.currentTimeMillis() - lastSmsTime) / 1000);
                    // Example: a send 45,500 ms ago gives 45 whole seconds elapsed, so countdown
                    // becomes 135, the button is disabled and the first tick shows 134.
                    if (countdown > 0) {
                        smsButton.setEnabled(false);
                        countdownHandler.sendEmptyMessage(1);
                    }
                }

            } catch (ParseException e) {
                // A parse failure leaves countdown at its current value and starts no ticks.
                e.printStackTrace();
            }
        }

    }


    /*点击发送按钮*/
    public void sendSMS(View view) {

        // The checkbox must be ticked before a code can be requested; submitPhone also reads it to
        // decide whether a code is required.
        if (!smsCheckBox.isChecked()) {
            showStringResDialog(R.string.checkSMS_err);
            return;
        }

        // All spaces are stripped first, so "138 0013 8000" becomes the 11-character
        // "13800138000"; only the length is checked here, not the characters.
        String mobile = mobileEdit.getText().toString().replaceAll(" ", "");

        if (StringUtils.isEmpty(mobile)) {
            showStringResDialog(R.string.phone_null);
            return;
        }

        if (mobile.length()!=11) {
            showStringResDialog(R.string.phone_format_err);
            return;
        }

        String url = "https://notary.example/clientinterface/sendSMS.do";
        Map<String, Object> map = new HashMap<>();
        map.put("mobiles", mobile);
        map.put("funcType", "mobile");
        map.put("userName", extras.getString("name"));

        Map<String, String> params = new HashMap<>();
        params.put("info", JSON.toJSONString(map));
        smsButton.setEnabled(false);//避免短时间连续发送信息
        // The button is enabled again on a network error, on any result other than "1", or when
        // the reply can't be parsed; on success it stays disabled until the countdown ends.
        ApiClient.post(url, params, new ApiCallback(this) {
            @Override
            protected void onError(Throwable e) {
                smsButton.setEnabled(true);
            }

            @Override
            protected void onResponse(String response) {
                SmartActivity.print("\u8fd4\u56de\u7ed3\u679c=" + response);
                try {
                    JSONObject json = JSON.parseObject(response);
                    String flag = json.getString("result");
                    if (StringUtils.equals("1", flag)) {
                        showToast("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u5df2\u4e0b\u53d1\u81f3\u60a8\u7684\u624b\u673a");
                        // The send time is stored before ticking starts, so a screen created again
                        // can resume the remaining wait.
                        savePreferenceLong("phone_time", System.currentTimeMillis());
                        countdownHandler.sendEmptyMessage(1);
                    } else {
                        smsButton.setEnabled(true);
                        showToast("\u53d1\u9001\u5931\u8d25");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    smsButton.setEnabled(true);
                    showToast("\u7cfb\u7edf\u5f02\u5e38" + e.getMessage());
                }

            }
        });

    }


    /*点击提交按钮*/
    public void submitPhone(View view) {
        String mobile = mobileEdit.getText().toString().replaceAll(" ", "");
        String sms = smsCodeEdit.getText().toString().replaceAll(" ", "");

        if (StringUtils.isEmpty(mobile)) {
            showStringResDialog(R.string.phone_null);
            return;
        }
        if (StringUtils.isEmpty(mobile)) {
            showStringResDialog(R.string.phone_format_err);
            return;
        }
        // As in sendSMS, only the length of the space-stripped number is checked.
        if (mobile.length()!=11) {
            showErrorDialog("\u8bf7\u8f93\u5165\u6709\u6548\u768411\u4f4d\u624b\u673a\u53f7\u7801");
            return;
        }

        String url = "https://notary.example/clientinterface/getMobilePhone.do";
        Map map = new HashMap<String, Object>();
        // With the checkbox ticked, a non-empty code that passes CommonUtils.isValidSmsCode is
        // required and is_sms is "1"; otherwise is_sms is "0" and sms_code still carries whatever
        // was typed, possibly empty.
        if (smsCheckBox.isChecked()) {
            if (StringUtils.isEmpty(sms)) {
                showErrorDialog("\u77ed\u4fe1\u4e0d\u80fd\u4e3a\u7a7a");
                return;
            }
            if (!CommonUtils.isValidSmsCode(sms)) {
                showErrorDialog("\u77ed\u4fe1\u9a8c\u8bc1\u7801\u4e0d\u6b63\u786e");
                return;
            }
            map.put("is_sms", "1");
        } else {
            map.put("is_sms", "0");
        }

        // Shown only after all validation passes, so early returns never leave it open; both
        // callbacks dismiss it.
        final SweetAlertDialog dialog = showLoadingDialog();

        // Name and ID number come from the extras, not the edit fields, so editing them on screen
        // does not change what is sent.
        map.put("user_name", extras.getString("name"));
        map.put("user_idnum", extras.getString("idnum"));
        // ocrPositive and ocrNegative are inherited fields, sent as they stand.
        map.put("ocr_positive", ocrPositive);
        map.put("ocr_negative", ocrNegative);
        map.put("guid", extras.getString("guid"));
        map.put("token",extras.getString("token"));
        map.put("is_pri", "0");
        map.put("mobile_phone", mobile);
        map.put("sms_code", sms);
        map.put("client_source","1");//客户来源
        map.put("data_source", extras.getString("dataSource"));
        map.put("id_type",extras.getString("idType"));
        map.put("login_id", extras.getString("loginid"));

        map.put("sp_pic_source",extras.getString("cameraImgSource"));
        map.put("ocr_pic_source",extras.getString("ocrImgSource"));

        Map<String, String> params = new HashMap<>();
        params.put("info", JSON.toJSONString(map));

        ApiClient.post(url, params, new ApiCallback(this) {
            @Override
            protected void onError(Throwable e) {
                dialog.dismissWithAnimation();
            }

            @Override
            protected void onResponse(String response) {
                SmartActivity.print("\u8fd4\u56de\u6570\u636e=" + response);
                // Dismissed before parsing so the dialog closes whatever the reply contains.
                dialog.dismissWithAnimation();
                try {
                    JSONObject json = JSON.parseObject(response);
                    String result = json.getString("result");
                    // sn is assigned before the result is inspected, so it is overwritten on
                    // failure too.
                    sn = json.getString("sn");
                    // Only the literal "fail" counts as failure; any other result, including a
                    // missing one, reaches the success branch.
                    if (StringUtils.equals("fail", result)) {
                        String errorCode = json.getString("error");
                        // The server's error code is turned into display text by
                        // ErrorMessages.getErrorMessage.
                        showAlert(ErrorMessages.getErrorMessage(errorCode));
                    } else {//核验一致
                        showWarningDialog("\u6838\u9a8c\u4e00\u81f4");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors end here, with the exception message appended to the alert.
                    showAlert("\u7cfb\u7edf\u5f02\u5e38=" + e.getMessage());
                }
            }
        });
    }
}
