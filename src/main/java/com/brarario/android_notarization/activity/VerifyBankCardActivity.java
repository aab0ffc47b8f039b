/*
 * Collects a bank card number for a person whose name and ID number arrive in the launching
 * Intent's extras, then submits them with other extras to a server for a consistency check.
 * onCreate stores the extras, binds the views and prefills the name and ID boxes. submitBankCard
 * receives the clicked View, builds the request, shows a loading dialog and reports the server's
 * verdict.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.ErrorMessages;
import com.tandong.sa.activity.SmartActivity;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 银行卡核验
 */
public class VerifyBankCardActivity extends AbstractActivity {

    /*界面控件*/
    private EditText nameEdit;
    private EditText idnumEdit;
    private EditText cardNoEdit;
    private TextView titleView;

    /**
     * Intent extras kept for the whole activity; fillInfo and submitBankCard both read them, so
     * they must be stored first.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_bank_card);
        extras = getIntent().getExtras();
        // Runs after the extras are stored, because it reads them.
        fillInfo();
    }

    /*设置初始信息*/
    private void fillInfo() {
        // Must come first, since the edit fields are null until initViews assigns them.
        initViews();
        nameEdit.setText(extras.getString("name"));
        idnumEdit.setText(extras.getString("idnum"));
    }

    private void initViews() {
        nameEdit = findViewById(R.id.bank_name);
        idnumEdit = findViewById(R.id.bank_idnum);
        cardNoEdit = findViewById(R.id.bank_card_no);
        titleView = findViewById(R.id.title_head);
        titleView.setText("银行卡核验");
    }

    /*点击提交按钮*/
    public void submitBankCard(View view) {
        // Spaces are stripped, so "1234 5678" is sent as "12345678".
        String cardNo = cardNoEdit.getText().toString().replaceAll(" ", "");

        // An empty number, including one typed as only spaces, stops here with a dialog and sends
        // no request.
        if (StringUtils.isEmpty(cardNo)) {
            showStringResDialog(R.string.bankcard_null);
            return;
        }

        String url = "http://api.service.example/clientinterface/getCardNo.do";
        // All fields go into one map that is serialized to JSON and sent as the single form
        // parameter "info". The name and ID come from the extras, not from the edit boxes, so
        // edits to those two boxes are not sent.
        Map<String, Object> map = new HashMap<>();
        map.put("user_name", extras.getString("name"));
        map.put("user_idnum", extras.getString("idnum"));
        map.put("bank_card_no", cardNo);
        map.put("ocr_positive", ocrPositive);
        map.put("ocr_negative", ocrNegative);
        map.put("guid", extras.getString("guid"));
        map.put("token", extras.getString("token"));
        map.put("is_pri", "0");
        map.put("client_source", "1");//客户来源
        map.put("data_source", extras.getString("dataSource"));
        map.put("id_type", extras.getString("idType"));
        map.put("login_id", extras.getString("loginid"));
        map.put("sp_pic_source", extras.getString("cameraImgSource"));
        map.put("ocr_pic_source", extras.getString("ocrImgSource"));

        Map<String, String> params = new HashMap<>();
        params.put("info", JSON.toJSONString(map));

        // Final so that both callback methods can dismiss it; each path dismisses it once.
        final SweetAlertDialog dialog = showLoadingDialog();
        ApiClient.post(url, params, new ApiCallback(this) {
            @Override
            protected void onError(Throwable e) {
                // On a network error the dialog is only dismissed; nothing is shown to the user
                // here.
                dialog.dismissWithAnimation();
            }

            @Override
            protected void onResponse(String response) {
                SmartActivity.print("银行卡核验返回数据=" + response);
                dialog.dismissWithAnimation();
                try {
                    JSONObject json = JSON.parseObject(response);
                    String result = json.getString("result");
                    // sn is stored from every parsed response, whether the check matched or not.
                    sn = json.getString("sn");
                    // Only a result of exactly "fail" counts as a mismatch; any other value, or a
                    // missing one, falls to the success branch.
                    if (StringUtils.equals("fail", result)) {
                        String errorCode = json.getString("error");
                        // The error code is turned into readable text by ErrorMessages before it
                        // is shown.
                        showAlert(ErrorMessages.getErrorMessage(errorCode));
                    } else {//核验一致
                        showWarningDialog("核验一致");
                    }
                } catch (Exception e) {
                    // A body that cannot be parsed or read ends here, and the exception message is
                    // shown to the user.
                    e.printStackTrace();
                    showAlert("系统异常=" + e.getMessage());
                }
            }
        });
    }
}
