/*
 * Sends app requests through one shared AsyncHttpClient and routes each outcome to an ApiCallback.
 * post adds the device transaction number as "imei" to the form parameters. When an "info" JSON
 * string is present, post also adds "imei" inside it and, for a fixed set of endpoints, encrypts
 * the user name and ID number before re-serializing. postJson sends the map unchanged as a JSON
 * body. In both methods, a failure goes to callback.handleError and a success to
 * callback.handleResponse.
 */
package com.brarario.android_notarization.net;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.brarario.android_notarization.util.CrashApplication;
import com.brarario.android_notarization.util.TripleDesCipher;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

public class ApiClient {

    /**
     * One static client, so the connection cap, retry count and timeout set below apply to every
     * request from both methods.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static TripleDesCipher crypto;

    static {
        // Up to ten concurrent connections, one retry after a failed attempt, and a 30000 ms
        // timeout.
        client.setMaxConnections(10);// 连接数
        client.setMaxRetriesAndTimeout(1, 60);// 重试次数
        client.setTimeout(30000);// 超时时间
        // Created once and reused for every encrypted field.
        crypto = new TripleDesCipher();
    }

    public static void post(String url, Map<String, String> params,
                            final ApiCallback callback) {

        String info = params.get("info");
        // The caller's map is changed in place: "imei" and, further down, "info" are overwritten,
        // so a map reused for another call already carries these values.
        params.put("imei", CrashApplication.transactionNo);
        if (StringUtils.isNotEmpty(info)) {
            // info is parsed into a raw Map so the two user fields can be replaced and the whole
            // object written back.
            Map infoMap = JSON.parseObject(info, Map.class);
            infoMap.put("imei", CrashApplication.transactionNo);
            String userName = (String) infoMap.get("user_name");
            String userIdnum = (String) infoMap.get("user_idnum");
            String checkUserIdnum_url = "http://api.service.example/clientinterface/idcardAndPhoto.do";
            String verifyPeopleOcrById_url = "http://api.service.example/clientinterface/getCardNo.do";
            String snByVerifyPeopleOcrById_url = "http://api.service.example/clientinterface/getMobilePhone.do";
            String getOCRByEngine_url = "http://api.service.example/clientinterface/getOCRByEngine.do";
            String addBlackList_url = "http://api.service.example/clientinterface/addBlackList.do";
            String getRelateBlackList_url = "http://api.service.example/clientinterface/getRelateBlackList.do";
            String queryOutBlackList_url = "http://api.service.example/clientinterface/queryOutBlackList.do";
            String uploadNFCData_url = "http://api.service.example/clientinterface/nfcVerifyData.do";
            String queryLastVerifyLogInfo_url = "http://api.service.example/clientinterface/queryLastVerifyLogInfo.do";
            String queryLawAndRule_url = "http://api.service.example/clientinterface/getViolatingLawsAndRulesInfo.do";
            // Exact string match against ten fixed endpoint URLs; any other URL, including the
            // same path with a different host or a query string, keeps the user fields as they
            // were.
            if (StringUtils.equals(url, checkUserIdnum_url)
                    || StringUtils.equals(url, verifyPeopleOcrById_url)
                    || StringUtils.equals(url, snByVerifyPeopleOcrById_url)
                    || StringUtils.equals(url, getOCRByEngine_url)
                    || StringUtils.equals(url, addBlackList_url)
                    || StringUtils.equals(url, getRelateBlackList_url)
                    || StringUtils.equals(url, queryOutBlackList_url)
                    || StringUtils.equals(url, uploadNFCData_url)
                    || StringUtils.equals(url, queryLastVerifyLogInfo_url)
                    || StringUtils.equals(url, queryLawAndRule_url)) {
                // Both fields must be non-empty or neither is encrypted; because both puts follow
                // both encryptions, an exception from either call leaves both values plain and is
                // only logged.
                if (StringUtils.isNotEmpty(userName)
                        && StringUtils.isNotEmpty(userIdnum)) {
                    try {
                        String newUserName = crypto.encryptToString(userName,
                                "REPLACE_WITH_24_BYTE_KEY", "12345678");
                        String newUserIdNum = crypto.encryptToString(userIdnum,
                                "REPLACE_WITH_24_BYTE_KEY", "12345678");
                        infoMap.put("user_name", newUserName);
                        infoMap.put("user_idnum", newUserIdNum);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Written back even when nothing was encrypted, so a non-empty info always carries
            // "imei" inside it.
            params.put("info", JSON.toJSONString(infoMap));
        }
        // RequestParams sends the map as form fields; with a null callback the result is dropped
        // in both handlers.
        client.post(url, new RequestParams(params),
                new TextHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        if (callback != null) {
                            callback.handleError(throwable);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        if (callback != null) {
                            callback.handleResponse(responseString);
                        }
                    }
                });
    }

    public static void postJson(Context context, String url,
                                Map<String, String> params, final ApiCallback callback) {
        try {
            // fastjson serializes the map into the request body; unlike post, no "imei" is added
            // and nothing is encrypted.
            client.post(context, url, new StringEntity(
                            JSON.toJSONString(params)), "application/json",
                    new TextHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            if (callback != null) {
                                callback.handleError(throwable);
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              String responseString) {
                            if (callback != null) {
                                callback.handleResponse(responseString);
                            }
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            // If the body cannot be built the error is only logged: no request is sent and the
            // callback is never invoked.
            e.printStackTrace();
        }
    }

}
