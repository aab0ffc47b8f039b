/*
 * Collects a handwritten signature from SignatureView and either returns it to the caller directly
 * or uploads it first, depending on the signType extra. Confirming captures the view as a bitmap.
 * In return mode the base64 image goes straight back with result code 2001. In upload mode it is
 * posted with guid, token and sn to signPicInfo.do and returned only after an ok answer and a tap
 * on the success dialog.
 */
package com.brarario.android_notarization.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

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
import com.brarario.android_notarization.view.SignatureView;

import java.util.HashMap;
import java.util.Map;

public class SignatureActivity extends AbstractActivity {

    private SignatureView signView;
    private Bundle extras;
    /**
     * Overwritten in onCreate. A missing signType extra reads as 0, which matches neither
     * constant, and since only SIGN_TYPE_RETURN is tested, 0 behaves as upload.
     */
    private int signType = SignatureActivity.SIGN_TYPE_UPLOAD;
    public static int SIGN_TYPE_UPLOAD = 1;
    public static int SIGN_TYPE_RETURN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();
        signType = extras.getInt("signType");
        setContentView(R.layout.activity_signature);
        signView = (SignatureView)findViewById(R.id.signature);
    }

    /**
     * 截屏方法,返回生成的图片
     */
    private Bitmap captureView(View v){
        // The cache is copied before being disabled, because disabling it lets the view drop the
        // cached bitmap; the returned copy stays usable.
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache(true);
        Bitmap bitmap=v.getDrawingCache();
        if(bitmap!=null){
            Bitmap copy=Bitmap.createBitmap(bitmap);
            v.setDrawingCacheEnabled(false);
            return copy;
        }
        // Null when the view produced no drawing cache.
        return null;
    }

    public void click(View view){
        if (view.getId() == R.id.signature_yes){
            final Bitmap signature = captureView(signView);
            // Rejects both a failed capture and an untouched pad.
            if (signature == null || signView.isEmpty()){
                showErrorDialog("请签名");
                return;
            }
            if (signType == SIGN_TYPE_RETURN){
                Intent intent = new Intent();
                intent.putExtra("sign",CommonUtils.bitmapToBase64Under80Kb(signature));
                // Result code 2001 is the same on both paths, so the caller cannot tell from the
                // code whether an upload happened.
                setResult(2001,intent);
                finish();
                return;
            }
            String signpic = CommonUtils.bitmapToBase64Under80Kb(signature);
            Map<String, Object> params = new HashMap<>();
            params.put("signpic",signpic);
            params.put("guid", extras.getString("guid"));
            params.put("token", extras.getString("token"));
            // sn is the serial value held by this activity and is sent with the signature.
            params.put("sn",sn);
            Map<String, String> postData = new HashMap<>();
            postData.put("info", JSON.toJSONString(params));
            final SweetAlertDialog loadingDialog = showLoadingDialog();
            ApiClient.post("https://api.notary.example/clientinterface/signPicInfo.do", postData, new ApiCallback(this) {
                @Override
                protected void onError(Throwable throwable) {
                    loadingDialog.dismissWithAnimation();
                }

                @Override
                protected void onResponse(String respose) {
                    FileLogger.writeLog("上传签名结果=" + respose, SignatureActivity.this);
                    loadingDialog.dismissWithAnimation();
                    try {
                        JSONObject respJson = JSON.parseObject(respose);
                        if (StringUtils.equals("ok",respJson.getString("result"))) {
                            // The result is set only when the success dialog is tapped; the
                            // signature is encoded again at that point.
                            showConfirmDialog("签名成功", SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    Intent intent = new Intent();
                                    intent.putExtra("sign",CommonUtils.bitmapToBase64Under80Kb(signature));
                                    setResult(2001,intent);
                                    finish();
                                }
                            });
                        } else {
                            // The server's error code is mapped to a readable message before being
                            // shown.
                            String error = respJson.getString("error");
                            String msg = ErrorMessages.getErrorMessage(error);
                            showAlert(msg);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        showErrorDialog("系统异常" + e1.getMessage());
                    }
                }
            });
        } else if (view.getId() == R.id.signature_clear){
            // Clears the pad; nothing is sent or returned.
            signView.clear();
        }
    }

}
