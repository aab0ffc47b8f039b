package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import b.a.a.a_2;
import b.a.a.e_2;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.ErrorMessages;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.FileLogger;

import java.util.HashMap;
import java.util.Map;

public class UserInputSelfVerifyActivity extends AbstractActivity {

    private EditText nameInput;
    private EditText idnumInput;
    private TextView titleView;
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_input_self_verify);
        initViews();
        extras = getIntent().getExtras();
    }

    private void initViews(){
        nameInput = findViewById(R.id.user_name);
        idnumInput = findViewById(R.id.user_idnum);
        titleView = findViewById(R.id.title_head);
        titleView.setText("输入身份信息");
    }

    public void getSelfVerify(View view){
        String name = nameInput.getText().toString().replace(" ","");
        String idnum = idnumInput.getText().toString().replace(" ","");
        if (d.a.a.a.a_2.c(name)){
            showStringResDialog(R.string.name_null);
            return;
        }
        if (d.a.a.a.a_2.c(idnum)){
            showStringResDialog(R.string.idnum_null);
            return;
        }
        if (idnum.length() != 18 || !CommonUtils.isIdCardNumber(idnum)) {
            showStringResDialog(R.string.idnum_format_err);
            return;
        }
        verifySelfInfo(name,idnum);
    }

    private void verifySelfInfo(final String name, final String idnum) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_name", name);
        params.put("user_idnum", idnum);
        params.put("token", extras.getString("token"));
        params.put("guid", extras.getString("guid"));
        Map<String, String> postData = new HashMap<>();
        postData.put("info", a_2.l(params));
        final SweetAlertDialog loadingDialog = showLoadingDialog();
        ApiClient.post("http://api.notary.example/clientinterface/hotLoadSelfVerifyData.do", postData,
                new ApiCallback(this) {
                    @Override
                    protected void onError(Throwable throwable) {
                        loadingDialog.dismissWithAnimation();
                    }

                    @Override
                    protected void onResponse(String respose) {
                        loadingDialog.dismissWithAnimation();
                        FileLogger.writeLog("获取自证结果=" + respose, UserInputSelfVerifyActivity.this);
                        try {
                            e_2 respJson = a_2.f(respose);
                            if (d.a.a.a.a_2.a("ok", respJson.p("result"))) {
                                e_2 data = respJson.o("data");
                                cardHeadImg = data.p("p1");
                                headPic = data.p("p0");
                                ocrNegative = data.p("ocr_negative");
                                ocrPositive = data.p("ocr_positive");
                                extras.putString("cardHeadImg", cardHeadImg);
                                extras.putString("name", data.p("user_name"));
                                extras.putString("ocrImgSource", "1");
                                extras.putString("cameraImgSource", "1");
                                extras.putString("idnum", data.p("user_idnum"));
                                extras.putString("show_info_type", "0");
                                extras.putBoolean("isSelfverify", true);
                                verifyStatus = data.p("sn");
                                extras.putString("mark", data.p("result"));
                                extras.putString("xsd", data.p("xsd"));
                                extras.putString("sn", data.p("sn"));
                                gotoActivity(MenuActivity.class, true, extras);
                            } else {
                                showAlert(ErrorMessages.getErrorMessage(respJson.p("error")));
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            FileLogger.writeLog("证件核验错误=" + e1.getMessage(), UserInputSelfVerifyActivity.this);
                            showToast("系统异常=" + e1.getMessage());
                        }
                    }
                });
    }

}
