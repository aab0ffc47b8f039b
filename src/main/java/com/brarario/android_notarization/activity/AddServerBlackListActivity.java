/*
 * Screen for adding a person to the server-side blacklist. The name and ID number come from the
 * launching intent's extras and prefill the form, and the user adds a memo. submitClick posts a
 * JSON-encoded record that combines those extras (token, guid, login id, data source, ID type,
 * image sources) with the images held in AbstractActivity's shared statics. A loading dialog
 * covers the request and is dismissed in both callbacks. A "fail" result shows the mapped error
 * text, and any other parsed response shows success.
 */
package com.brarario.android_notarization.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.ErrorMessages;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器端黑名单页面.
 *
 * 添加服务器端黑名单页面
 *
 */
public class AddServerBlackListActivity extends AbstractActivity {

    private TextView titleView;
    private EditText nameEdit;
    private EditText idNumEdit;
    private EditText memoEdit;
    private Bundle bunble;
    private Dialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_server_black_list);
        // Every later read of bunble assumes the launching intent carried extras.
        bunble = this.getIntent().getExtras();

        nameEdit = (EditText) findViewById(R.id.black_name);
        idNumEdit = (EditText) findViewById(R.id.black_idnum);
        TextView peopleNameTView = (TextView) findViewById(R.id.add_black_name_str);
        TextView peopleIdNumTView = (TextView) findViewById(R.id.add_black_idnum_str);
        titleView = (TextView) findViewById(R.id.title_head);
        memoEdit = (EditText) findViewById(R.id.black_info);
        nameEdit.setText(bunble.getString("name"));
        idNumEdit.setText(bunble.getString("idnum"));
        titleView.setText("添加黑名单");
    }

    public void submitClick(View v) {

        // 验证主要信息
        String memo = memoEdit.getText().toString().replace(" ", "");

        if (StringUtils.equals("", memo)) {
            this.showStringResDialog(R.string.memo_null);
            return;
        }

        Map<String, String> values = new HashMap<String, String>();

        values.put("user_name", bunble.getString("name"));
        values.put("user_idnum", bunble.getString("idnum"));
        values.put("memo", memo);
        values.put("token", bunble.getString("token"));
        values.put("guid", bunble.getString("guid"));
        // These are the shared statics as they stand at submit time, whichever screen last set
        // them.
        values.put("p0", headPic);
        values.put("ocr_positive", ocrPositive);
        values.put("ocr_negative", ocrNegative);
        values.put("login_id", bunble.getString("loginid"));
        values.put("is_pri", "0");

        values.put("data_source", bunble.getString("dataSource"));
        values.put("id_type", bunble.getString("idType"));
        values.put("sp_pic_source", bunble.getString("cameraImgSource"));
        values.put("ocr_pic_source", bunble.getString("ocrImgSource"));

        Map<String, String> datas = new HashMap<String, String>();

        // The whole record is sent as one JSON string under the single form field "info".
        datas.put("info", JSON.toJSONString(values));
        final SweetAlertDialog pd = this.showLoadingDialog();

        ApiClient.post("https://api.notary.example/clientinterface/addBlackList.do", datas, new ApiCallback(this) {
            @Override
            protected void onResponse(String response) {

                pd.dismissWithAnimation();

                try {
                    JSONObject jsonObject = JSON.parseObject(response);
                    // Only an explicit "fail" result counts as failure, so a response without a
                    // result field shows success. A parse exception falls into the catch and shows
                    // a generic error.
                    if (StringUtils.equals("fail", jsonObject.getString("result"))) {

                        String error = ErrorMessages.getErrorMessage(jsonObject.getString("error"));
                        AddServerBlackListActivity.this.showAlert(error);
                    } else {
                        showWarningDialog ("提交成功");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AddServerBlackListActivity.this.showAlert("系统异常");
                }
            }

            @Override
            protected void onError(Throwable throwable) {
                // A network error only closes the loading dialog; this callback shows no message.
                if(pd != null){
                    pd.dismiss();
                }
            }
        });
    }

}
