/*
 * Shows the name and ID number passed in the launching intent and takes a mobile number. It posts
 * the number with identity, token and image-source fields to a check whose reply carries badResult
 * and blackResult flags. The request body is a map turned into JSON and sent as the single "info"
 * parameter through ApiClient, and a loading dialog stays open until the ApiCallback gets a reply
 * or an error. The raw reply is written through FileLogger. An "ok" result is then shown as an
 * HTML summary of two hit or no-hit lines, and any other result is mapped to an error message.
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
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.ErrorMessages;
import com.brarario.android_notarization.util.FileLogger;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 黑名单核验页面
 */
public class YunBlackVerifyActivity extends AbstractActivity {

    private EditText phoneEdit;
    private EditText nameEdit;
    private EditText idnumEdit;

    private TextView titleView;


    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yun_black_verify);
        extras = getIntent().getExtras();
        initViews();
    }


    private void initViews(){
        phoneEdit=findViewById(R.id.black_phone_num);
        nameEdit=findViewById(R.id.black_name);
        idnumEdit=findViewById(R.id.black_idnum);
        titleView=findViewById(R.id.title_head);

        TextView nameStrText = findViewById(R.id.black_name_str );
        TextView idnumStrText = findViewById(R.id.black_idnum_str);
        TextView phoneNumStrText = findViewById(R.id.black_phone_num_str);

        titleView.setText("\u98ce\u63a7\u6838\u9a8c");

        // The intent must carry extras; name and ID number are copied into the fields for display,
        // but submitBlack sends the extras' values, not the edited text.
        nameEdit.setText(extras.getString("name"));
        idnumEdit.setText(extras.getString("idnum"));
    }

    /*点击提交按钮*/
    public void submitBlack(View view){
        final String phone = phoneEdit.getText().toString().replaceAll(" ","");

        if(StringUtils.isEmpty(phone)){
            showErrorDialog("\u624b\u673a\u53f7\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }

        // Both the length test and CommonUtils.isMobileNumber must pass; the length test runs
        // first and short-circuits the second.
        if (phone.length()!=11 || !CommonUtils.isMobileNumber(phone)) {
            showErrorDialog("\u8bf7\u8f93\u5165\u6709\u6548\u768411\u4f4d\u624b\u673a\u53f7\u7801");
            return;
        }

        // The whole map goes to the server as the single "info" parameter, after passing through
        // JSON.toJSONString.
        Map map = new HashMap();
        map.put("user_name",extras.getString("name"));
        map.put("user_idnum",extras.getString("idnum"));
        map.put("mobile_phone",phone);
        map.put("is_pri","0");
        map.put("token",extras.getString("token"));
        map.put("guid",extras.getString("guid"));
        map.put("login_id",extras.getString("loginid"));
        map.put("data_source",extras.getString("dataSource"));
        map.put("id_type",extras.getString("idType"));

        map.put("sp_pic_source",extras.getString("cameraImgSource"));
        map.put("ocr_pic_source",extras.getString("ocrImgSource"));

        Map<String,String> params=new HashMap<>();
        params.put("info",JSON.toJSONString(map));

        // Opened only after the number passes validation; both callbacks dismiss it, so no reply
        // or error leaves it showing.
        final SweetAlertDialog dialog = showLoadingDialog();
        ApiClient.post("https://notary.example/clientinterface/getViolatingLawsAndRulesInfo.do",
                params, new ApiCallback(YunBlackVerifyActivity.this) {
                    @Override
                    protected void onError(Throwable e) {
                        dialog.dismissWithAnimation();
                    }

                    @Override
                    protected void onResponse(String response) {
                        dialog.dismissWithAnimation();

                        // Logged before parsing, so the raw reply is kept even when it cannot be
                        // parsed.
                        FileLogger.writeLog("\u9ed1\u540d\u5355\u6838\u9a8c\u8fd4\u56de\u7ed3\u679c="+response, YunBlackVerifyActivity.this);
                        try{
                            JSONObject json = JSON.parseObject(response);
                            String flag = json.getString("result");
                            // sn is assigned before the result is checked, so it changes on error
                            // replies as well.
                            sn = json.getString("sn");

                            // Only the literal "ok" is success; anything else, including a missing
                            // result, goes to the error branch.
                            if(StringUtils.equals("ok", flag)){
                                JSONObject data = json.getJSONObject("data");
                                String str = "";

                                // Each flag is marked in red as a hit only when it equals the
                                // string "1"; "0", any other value or a missing key reads as not
                                // hit. With badResult "1" and blackResult "0", the first line is a
                                // red hit and the second is not hit, split by <br>.
                                str += "<b>";
                                str += StringUtils.equals("1", data.getString("badResult"))?"\u4e0d\u826f\u4fe1\u606f  <font color='#FF0000'>\u547d\u4e2d</font>":"\u4e0d\u826f\u4fe1\u606f  \u672a\u547d\u4e2d";
                                str += "<br>";
                                str += StringUtils.equals("1", data.getString("blackResult"))?"\u9ed1\u540d\u5355  <font color='#FF0000'>\u547d\u4e2d</font>":"\u9ed1\u540d\u5355  \u672a\u547d\u4e2d";
                                str += "<b>";

                                // The text is shown as HTML with the success dialog type, whatever
                                // the flags say.
                                showHtmlDialog( str, SweetAlertDialog.SUCCESS_TYPE, null);

                            }else{
                                String errorCode = json.getString("error");
                                showAlert(ErrorMessages.getErrorMessage(errorCode));
                            }

                        }catch (Exception e){
                            // Any exception thrown while parsing the reply, reading data or
                            // building the text ends here with a generic alert.
                            e.printStackTrace();
                            showAlert("\u7cfb\u7edf\u5f02\u5e38");
                        }
                    }
                });



    }
}
