/*
 * Lets the user type a name and ID number, checks them locally and posts them with token and guid
 * to hotLoadSelfVerifyData.do. On an ok result the returned data sets the cardHeadImg, headPic,
 * ocrNegative, ocrPositive and sn fields and a set of extras, and the screen hands off to
 * MenuActivity. Server errors are shown as mapped messages, and parse failures as a toast.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.StringUtils;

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
        // Read after initViews; only verifySelfInfo uses it, and it must be present before the
        // button is pressed.
        extras = getIntent().getExtras();
    }

    private void initViews(){
        nameInput = findViewById(R.id.user_name);
        idnumInput = findViewById(R.id.user_idnum);
        titleView = findViewById(R.id.title_head);
        titleView.setText("输入身份信息");
    }

    /**
     * Spaces are removed, then checks run in order: an empty name, an empty number, then length
     * and format. For example, a 17-character entry fails the length test, so isIdCardNumber is
     * not called.
     */
    public void getSelfVerify(View view){
        String name = nameInput.getText().toString().replace(" ","");
        String idnum = idnumInput.getText().toString().replace(" ","");
        if (StringUtils.isEmpty(name)){
            showStringResDialog(R.string.name_null);
            return;
        }
        if (StringUtils.isEmpty(idnum)){
            showStringResDialog(R.string.idnum_null);
            return;
        }
        if (idnum.length() != 18 || !CommonUtils.isIdCardNumber(idnum)) {
            showStringResDialog(R.string.idnum_format_err);
            return;
        }
        verifySelfInfo(name,idnum);
    }

    /**
     * The request carries only the typed name and number with the session's token and guid.
     */
    private void verifySelfInfo(final String name, final String idnum) {
        Map<String, Object> params = new HashMap<>();
        params.put("user_name", name);
        params.put("user_idnum", idnum);
        params.put("token", extras.getString("token"));
        params.put("guid", extras.getString("guid"));
        Map<String, String> postData = new HashMap<>();
        postData.put("info", JSON.toJSONString(params));
        final SweetAlertDialog loadingDialog = showLoadingDialog();
        ApiClient.post("https://api.notary.example/clientinterface/hotLoadSelfVerifyData.do", postData,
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
                            JSONObject respJson = JSON.parseObject(respose);
                            if (StringUtils.equals("ok", respJson.getString("result"))) {
                                // A missing data object makes the next call throw, which the catch
                                // below turns into a toast.
                                JSONObject data = respJson.getJSONObject("data");
                                cardHeadImg = data.getString("p1");
                                headPic = data.getString("p0");
                                ocrNegative = data.getString("ocr_negative");
                                ocrPositive = data.getString("ocr_positive");
                                extras.putString("cardHeadImg", cardHeadImg);
                                // The name and idnum forwarded come from the server response, not
                                // from the typed fields.
                                extras.putString("name", data.getString("user_name"));
                                // Both image sources are marked "1" because the images come from
                                // the server, not from a capture on this device.
                                extras.putString("ocrImgSource", "1");
                                extras.putString("cameraImgSource", "1");
                                extras.putString("idnum", data.getString("user_idnum"));
                                // Stored as a string, unlike the int that ShowInfoActivity reads
                                // with getInt.
                                extras.putString("show_info_type", "0");
                                extras.putBoolean("isSelfverify", true);
                                sn = data.getString("sn");
                                // The mark extra takes the result value inside data, not the
                                // top-level result checked above.
                                extras.putString("mark", data.getString("result"));
                                extras.putString("xsd", data.getString("xsd"));
                                extras.putString("sn", data.getString("sn"));
                                // Goes to MenuActivity directly with the filled extras, skipping
                                // the confirmation screen.
                                gotoActivity(MenuActivity.class, true, extras);
                            } else {
                                showAlert(ErrorMessages.getErrorMessage(respJson.getString("error")));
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
