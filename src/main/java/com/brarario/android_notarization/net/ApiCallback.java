/*
 * Turns raw HTTP results from ApiClient into calls on onError and onResponse. handleError reports
 * the failure to the subclass first and then shows a toast chosen by exception type.
 * handleResponse intercepts two session-expired error codes with a dialog that, on confirm,
 * finishes the stacked activities that are not LoginActivity instances. Every other response,
 * including text that fails to parse, goes to onResponse.
 */
package com.brarario.android_notarization.net;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brarario.android_notarization.activity.AbstractActivity;
import com.brarario.android_notarization.activity.LoginActivity;
import com.brarario.android_notarization.util.ToastUtil;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public abstract class ApiCallback {

    /**
     * Used both to show the toasts and to own the session-expired dialog.
     */
    private Context context;

    public ApiCallback(Context context) {
        this.context = context;
    }

    protected abstract void onError(Throwable throwable);

    protected abstract void onResponse(String response);

    /**
     * 请求出错，处理统一错误信息
     */
    public void handleError(Throwable throwable) {
        onError(throwable);
        // Both the org.json and fastjson JSON exceptions map to the same data-format message; the
        // checks run in order, so the first matching type decides the toast, and anything
        // unmatched gets the generic failure toast.
        if (throwable instanceof JSONException
                || throwable instanceof com.alibaba.fastjson.JSONException) {
            ToastUtil.showShortToast(context, "返回数据格式错误");
        } else if (throwable instanceof NoHttpResponseException) {
            ToastUtil.showShortToast(context, "服务端返回数据出错..");
        } else if (throwable instanceof ConnectException) {
            ToastUtil.showShortToast(context, "网络不太给力...");
        } else if (throwable instanceof UnknownHostException) {
            ToastUtil.showShortToast(context, "网络异常，请检查你的网络连接是否可用");
        } else if (throwable instanceof ConnectTimeoutException) {
            ToastUtil.showShortToast(context, "网络连接超时");
        } else if (throwable instanceof SocketTimeoutException) {
            ToastUtil.showShortToast(context, "网络连接超时，请检查您的网络环境");
        } else {
            ToastUtil.showToast(context, "请求失败，系统异常");
        }
        throwable.printStackTrace();
    }

    public void handleResponse(final String response) {

        try {
            JSONObject jsonElement = JSON.parseObject(response);
            String responseCode = jsonElement.getString("error");


            // StringUtils.equals is null-safe, so a response without an "error" field simply falls
            // through to onResponse.
            if (StringUtils.equals("err1012", responseCode)
                    || StringUtils.equals("err1014", responseCode)) {
                SweetAlertDialog pDialog = new SweetAlertDialog(context,
                        SweetAlertDialog.WARNING_TYPE);
                pDialog.setTitleText("提示");
                pDialog.setConfirmText("确      定");
                pDialog.setContentText("登录过期，请重新登录");
                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Null entries and LoginActivity instances are skipped, so every other
                        // activity on the stack is finished before the dialog closes.
                        for (int i = 0; i < AbstractActivity.activityStack
                                .size(); i++) {
                            if (!(AbstractActivity.activityStack.get(i) instanceof LoginActivity)) {
                                if (AbstractActivity.activityStack.get(i) != null)
                                    AbstractActivity.activityStack.get(i)
                                            .finish();
                            }
                        }
                        sDialog.dismissWithAnimation();

                    }
                });
                pDialog.show();
                // onError receives null here rather than a Throwable, so implementations must
                // accept a null argument; the return skips onResponse for the expired session.
                onError(null);
                return;
            }
        } catch (Exception e) {
            // A parse failure is only logged; control then reaches onResponse with the original
            // string, so subclasses may receive non-JSON text.
            e.printStackTrace();
        }
        onResponse(response);
    }
}
