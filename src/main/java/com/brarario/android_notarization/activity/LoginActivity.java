/*
 * Runs the login screen. On creation it fetches a captcha image on a background thread, requests
 * server feature switches, shows the legal provisions dialog, and then offers fingerprint or
 * gesture unlock when preferences enable them. Password login checks the typed id, password and
 * captcha locally, posts them with the random code that fetched the captcha, saves the returned
 * guid and token, and routes to device binding or mode selection. Fingerprint and gesture logins
 * instead post the saved guid and token with login type "2" or "5". The switch fields go into
 * every login bundle, so they stay "1" until the switch response has arrived with result "ok".
 */
package com.brarario.android_notarization.activity;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.StringUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.ErrorMessages;
import com.brarario.android_notarization.util.FileLogger;
import com.brarario.android_notarization.util.LegalProvisionsDialog;
import com.brarario.android_notarization.util.PreferenceHelper;
import com.brarario.android_notarization.util.RandomCodeUtils;
import com.brarario.android_notarization.view.GestureLockView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**登录页面
 * **/
public class LoginActivity extends AbstractActivity implements GestureLockView.GestureCallback {

    /**
     * Sent as login_address by loginWithType.
     */
    private String loginAddress;
    /**
     * Set in onCreate before anything reads it. It holds the fingerprint and gesture flags, the
     * saved loginid, guid and token, and the gesture password.
     */
    private PreferenceHelper prefs;
    /**
     * Read only by doLogin, which strips spaces from each value before checking it.
     */
    private EditText loginIdEdit,pwdEdit,captchaEdit;
    private ImageView captchaImage;
    private ImageView welcomeImage;
    private GestureLockView gestureLock;
    private RelativeLayout gestureLayout;
    private TextView gestureMsg;
    private CheckBox acceptCheckBox;
    /**
     * Replaced on every loadCaptcha call. doLogin sends it as random_code, so the typed captcha
     * must match the image fetched under the latest code.
     */
    private String randomCode;
    /**
     * Created in onCreate on the main thread. Any message makes it show captchaBitmap, and it also
     * schedules the welcome fade.
     */
    private Handler uiHandler;
    /**
     * Written by the captcha thread and read on the main thread only after that thread posts its
     * message.
     */
    private Bitmap captchaBitmap;
    /**
     * Each switch defaults to "1" and is replaced only by an "ok" switch response. The law rules
     * value is forwarded under the bundle key fun_lllegal.
     */
    private String funRp = "1",funImg = "1",funAddBlack = "1",funBlack = "1",funMobile = "1",funBankNo = "1",funLawRules = "1";

    /**
     * Checks run in order: sensor hardware, a secure lock screen, then enrolled fingerprints. The
     * first check that fails sets errorMsg, which is shown after the chain. When all pass, a scan
     * dialog appears and a match logs in with type "2". FingerprintManager exists from API 23,
     * hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkFingerprint(){
        if (prefs.getBoolean("fingerprint")) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            String errorMsg = "";
            // A null manager and missing hardware both give the unsupported message.
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                errorMsg = "该手机不支持指纹识别";
            } else {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Fingerprint authentication needs a secure lock screen, so the user is asked to
                // set one first.
                if (!keyguardManager.isKeyguardSecure()) {
                    errorMsg = "您需要先设置密码";
                } else {
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        // Shared by the dialog button and the callbacks. Cancelling it stops the
                        // sensor listening.
                        final CancellationSignal cancellationSignal = new CancellationSignal();
                        final SweetAlertDialog alertDialog = new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                        alertDialog.setCustomImage(R.mipmap.fingerprint);
                        alertDialog.setTitleText("指纹解锁");
                        // Back cannot close the dialog while the sensor listens. The exits are the
                        // confirm button, which also cancels the signal, or a callback.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                        alertDialog.showConfirmButton(true);
                        alertDialog.setConfirmText("密码登录");
                        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                alertDialog.dismissWithAnimation();
                                cancellationSignal.cancel();
                            }
                        });
                        // A null crypto object makes this a plain identity check. A null handler
                        // delivers callbacks on the main looper, so the dialog can be changed
                        // directly.
                        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                                // An error ends this attempt. The dialog turns into an error with
                                // the system message, the current time is stored under
                                // fingerprint_time, and the confirm button remains as the way back
                                // to password login.
                                alertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                alertDialog.setTitleText("登录失败");
                                alertDialog.setContentText(errString.toString());
                                alertDialog.showConfirmButton(true);
                                alertDialog.setConfirmText("密码登录");
                                savePreferenceLong("fingerprint_time",System.currentTimeMillis());
                                cancellationSignal.cancel();
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();
                                alertDialog.showConfirmButton(true);
                                alertDialog.setConfirmText("密码登录");
                                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        alertDialog.dismissWithAnimation();
                                        cancellationSignal.cancel();
                                    }
                                });
                            }

                            @Override
                            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                                super.onAuthenticationHelp(helpCode, helpString);
                            }

                            @Override
                            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                alertDialog.dismissWithAnimation();
                                // Logs in with the saved guid and token. Type "2" marks
                                // fingerprint, where password login sends "0" and gesture login
                                // sends "5".
                                loginWithType("2");
                                cancellationSignal.cancel();
                            }
                        }, null);
                    } else {
                        errorMsg = "请设置指纹密码";
                    }
                }
            }
            // errorMsg stays empty only when the scan was started.
            if (!errorMsg.isEmpty()) {
                showErrorDialog(errorMsg);
            }
        }
    }

    /**
     * 加载验证码图片
     */
    private void loadCaptcha() {
        // Sixteen characters, regenerated on each call, including each tap on the image. The
        // download runs on a new thread because Android forbids network I/O on the main thread.
        // Any exception is only printed, so the previous image stays shown.
        randomCode = RandomCodeUtils.generateRandomString(16);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The random code goes in the query so the server issues the image for this
                    // code.
                    URL picUrl = new URL("https://api.notary-service.example/logsearch/initCaptcha.do?random_code="+randomCode);
                    InputStream in = picUrl.openStream();
                    // decodeStream returns null for a stream that is not a decodable image, and
                    // the handler then clears the ImageView.
                    captchaBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // The handler ignores the message code and simply shows captchaBitmap.
                    uiHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 加载功能开关状态
     * **/
    private void loadFunctionSwitches(){
        // The switch request carries no parameters.
        Map<String,String> params = new HashMap<String,String>();
        // The request is asynchronous. onError does nothing, so a failed request keeps the
        // defaults.
        ApiClient.post("https://api.notary-service.example/clientinterface/getVerifyFun.do", params, new ApiCallback(LoginActivity.this) {
            @Override
            protected void onError(Throwable th) {
            }

            @Override
            protected void onResponse(String response) {
                FileLogger.writeLog("功能状态="+response,LoginActivity.this);
                try {
                    JSONObject json = JSON.parseObject(response);
                    // The values are copied only when result is "ok". A key missing from the
                    // response yields null for that switch.
                    if (StringUtils.equals("ok",json.getString("result"))){
                        funRp = json.getString("fun_rp");
                        funImg = json.getString("fun_img");
                        funAddBlack =  json.getString("fun_addblack");
                        funBlack = json.getString("fun_black");
                        funMobile = json.getString("fun_mobile");
                        funBankNo =  json.getString("fun_bankno");
                        funLawRules = json.getString("fun_law_rules");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * findViews must come first, because captchaImage is null until it runs. Tapping the image
     * fetches a fresh captcha under a new random code.
     */
    private void setupListeners() {
        this.findViews();
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCaptcha();
            }
        });
    }

    /**
     * Binds the views, then resets the gesture lock and registers this activity as its callback.
     * The gesture checks and results below are routed here through that registration.
     */
    private void findViews() {
        loginIdEdit = (EditText)findViewById(R.id.login_et_login);
        pwdEdit = (EditText)findViewById(R.id.login_et_pwd);
        captchaImage = (ImageView) this.findViewById(R.id.login_iv_img);
        captchaEdit = (EditText)findViewById(R.id.login_img_code);
        welcomeImage = (ImageView) this.findViewById(R.id.welcome);
        gestureLock = (GestureLockView) this.findViewById(R.id.login_gesture);
        gestureLayout = (RelativeLayout) this.findViewById(R.id.gesture_layout);
        gestureMsg = (TextView) this.findViewById(R.id.login_gesture_msg);
        acceptCheckBox = (CheckBox) this.findViewById(R.id.accept_xy);

        gestureLock.reset();
        gestureLock.setGestureEvent(this);
    }

    /**
     * Checks run in order: id present and digits only, password present and 6 to 12 characters,
     * captcha present and exactly 4 digits. The first failure shows a message and returns. For
     * example, "12 34" is accepted as "1234" because spaces are removed first.
     */
    private void doLogin(){
        // Final because the response callback stores it and passes it in the bundle.
        final String loginId = loginIdEdit.getText().toString().replace(" ","");
        String password = pwdEdit.getText().toString().replace(" ","");
        String captcha = captchaEdit.getText().toString().replace(" ","");
        if (StringUtils.isEmpty(loginId)){
            showStringResDialog(R.string.loginid_null);
            return;
        }
        if(!CommonUtils.isDigitsOnly(loginId)){
            showToast(R.string.loginid_format_err);
            return;
        }
        if (StringUtils.isEmpty(password)){
            showStringResDialog(R.string.pwd_null);
            return;
        }
        // The length is measured after spaces are removed. "abc 12" becomes "abc12", which is 5
        // characters and is rejected.
        if (password.length() < 6 || password.length() >12){
            showStringResDialog(R.string.pwd_format_err);
            return;
        }
        if (StringUtils.isEmpty(captcha)){
            showStringResDialog(R.string.captcha_null);
            return;
        }
        // "12a4" has four characters but fails the digits check. "123" fails the length check.
        if (captcha.length() != 4 || !CommonUtils.isDigitsOnly(captcha)){
            showStringResDialog(R.string.captcha_format_err);
            return;
        }
        Map<String,String> params = new HashMap<String,String>();
        params.put("manager_id",loginId);
        params.put("manager_pwd",password);
        params.put("captcha",captcha);
        // Type "0" marks the password path, which also needs the captcha and random code.
        params.put("login_type","0");
        // This is the code from the latest loadCaptcha, matching the image now on screen.
        params.put("random_code",randomCode);
        // Dismissed in both onError and onResponse, so it never outlives the request.
        final SweetAlertDialog loadingDialog = showLoadingDialog();
        ApiClient.post("https://api.notary-service.example/clientinterface/login.do", params, new ApiCallback(LoginActivity.this) {
            @Override
            protected void onError(Throwable th) {
                loadingDialog.dismissWithAnimation();
            }

            @Override
            protected void onResponse(String response) {
                loadingDialog.dismissWithAnimation();
                //日志中隐藏 token
                FileLogger.writeLog(response == null ? null : response.replaceAll("\"token\"\\s*:\\s*\"[^\"]*\"", "\"token\":\"***\""),LoginActivity.this);
                try {
                    // The bundle is filled before the result is checked. On failure it is simply
                    // discarded.
                    JSONObject json = JSON.parseObject(response);
                    String result = json.getString("result");
                    Bundle bundle = new Bundle();
                    bundle.putString("loginid",loginId);
                    PreferenceHelper prefHelper = PreferenceHelper.getInstance(LoginActivity.this);
                    String guid = json.getString("guid");
                    String token = json.getString("token");
                    bundle.putString("guid",guid);
                    bundle.putString("token",token);
                    //这些状态值都是服务端加载过来的状态值
                    bundle.putString("fun_rp",funRp);
                    bundle.putString("fun_lllegal",funLawRules);
                    bundle.putString("fun_img",funImg);
                    bundle.putString("fun_black",funBlack);
                    bundle.putString("fun_addblack",funAddBlack);
                    bundle.putString("fun_bankno",funBankNo);
                    bundle.putString("fun_mobile",funMobile);
                    // Taken from the login response itself, not from the switch request.
                    bundle.putString("app_func_authority",json.getString("app_func_authority"));

                    // Only "fail" counts as failure. Every other result value goes down the
                    // success path.
                    if (StringUtils.equals("fail",result)){
                        //登录失败
                        String errorMsg = ErrorMessages.getErrorMessage(json.getString("error"));
                        // ErrorMessages turns the server error code into the text shown.
                        showAlert(errorMsg);
                    }else{
                        // Saving these is what lets later fingerprint and gesture logins send the
                        // same guid and token through loginWithType.
                        prefHelper.putString("loginid",loginId);
                        prefHelper.putString("guid",guid);
                        prefHelper.putString("token",token);
                        // An is_first value of "1" goes straight to device binding, without the
                        // device check.
                        if (StringUtils.equals("1",json.getString("is_first"))){
                            //首次登陆
                            gotoActivity(BindingDevicesActivity.class,false,bundle);
                        }else{
                            // An is_same_machine value of "0" asks whether to replace the bound
                            // device. Confirming opens binding; cancelling only closes the dialog.
                            // The credentials are already saved at this point.
                            if (StringUtils.equals("0",json.getString("is_same_machine"))){
                                //不同设备，登录提示换机
                                showConfirmCancelDialog("同一帐号只允许登录一台设备，是否替换？", SweetAlertDialog.WARNING_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        gotoActivity(BindingDevicesActivity.class,false,bundle);
                                    }
                                }, new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                });
                            }else{
                                //同一备登录
                                gotoActivity(ChooseInfoModeActivity.class,false,bundle);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Covers a response that is not JSON and a null parse result alike. The user
                    // sees the exception message in a toast.
                    e.printStackTrace();
                    showToast("系统异常="+e.getMessage());
                }
            }
        });
    }

    /**以下方法是关于指纹和手势登录的**/
    private void loginWithType(final String loginType) {
        // Uses the saved guid and token instead of typed input, and sends no captcha. Success
        // needs result to be exactly "ok", and there is no first-login branch. Otherwise the
        // routing matches doLogin.
        Map<String,String> params = new HashMap<String,String>();
        final String guid = prefs.getString("guid");
        final String token = prefs.getString("token");
        params.put("guid",guid);
        params.put("token",token);
        params.put("login_type",loginType);
        params.put("login_address",loginAddress);
        final SweetAlertDialog loadingDialog = showLoadingDialog();
        ApiClient.post("https://api.notary-service.example/clientinterface/login.do", params, new ApiCallback(LoginActivity.this) {
            @Override
            protected void onError(Throwable th) {
                loadingDialog.dismissWithAnimation();
            }

            @Override
            protected void onResponse(String response) {
                loadingDialog.dismissWithAnimation();
                FileLogger.writeLog("登录返回结果="+response,LoginActivity.this);
                try {
                    JSONObject json = JSON.parseObject(response);
                    String result = json.getString("result");
                    // Any result other than "ok", null included, is shown as an error.
                    if (StringUtils.equals(result,"ok")){
                        Bundle bundle = new Bundle();
                        bundle.putString("loginid",prefs.getString("loginid"));
                        bundle.putString("guid",guid);
                        bundle.putString("token",token);
                        //这些状态值都是服务端加载过来的状态值
                        bundle.putString("fun_rp",funRp);
                        bundle.putString("fun_lllegal",funLawRules);
                        bundle.putString("fun_img",funImg);
                        bundle.putString("fun_black",funBlack);
                        bundle.putString("fun_addblack",funAddBlack);
                        bundle.putString("fun_bankno",funBankNo);
                        bundle.putString("fun_mobile",funMobile);
                        bundle.putString("app_func_authority",json.getString("app_func_authority"));

                        // The same device check as doLogin: "0" offers a switch to binding, and
                        // anything else goes to mode selection.
                        if (StringUtils.equals("0",json.getString("is_same_machine"))){
                            //不同设备，登录提示换机
                            showConfirmCancelDialog("同一帐号只允许登录一台设备，是否替换？", SweetAlertDialog.WARNING_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    gotoActivity(BindingDevicesActivity.class,false,bundle);
                                }
                            }, new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                }
                            });
                        }else{
                            //同一备登录
                            gotoActivity(ChooseInfoModeActivity.class,false,bundle);
                        }
                    }else {
                        String error = json.getString("error");
                        String errorMsg = ErrorMessages.getErrorMessage(error);
                        showAlert(errorMsg);
                    }
                }catch (Exception e){
                    // The exception message is both shown and written to the log file.
                    showToast("系统异常"+e.getMessage());
                    FileLogger.writeLog("登录异常"+e.getMessage(),LoginActivity.this);
                }
            }
        });
    }

    /**
     * Left empty. This screen only verifies a stored gesture and never records a new one.
     */
    @Override
    public void onGestureSelected(String password) {

    }

    /**
     * A failure shows a message and keeps the overlay open for another try. A pass hides the
     * overlay and logs in with type "5". Any other value is only logged.
     */
    @Override
    public void onGestureAuthority(int result) {
        switch (result) {
            case GestureLockView.AUTHORITY_FAILED:
                //匹配失败
                gestureMsg.setText("密码验证不通过");
                break;
            case GestureLockView.AUTHORITY_PASSED:
                //本次验证通过
                gestureLayout.setVisibility(View.GONE);
                loginWithType("5");
                break;
        }
        Log.i(getPackageName(), "回调onGestureAuthority结果===" + result);
    }

    @Override
    public void onGestureEvent(int event, String password) {

    }

    /**
     * These warnings cover a second entry that differs from the first and a pattern joining fewer
     * than 4 points.
     */
    @Override
    public void onGestureWarning(int result) {
        switch (result) {
            case GestureLockView.WARNING_NOT_MATCH:
                gestureMsg.setText("与第一次输入的密码不一致");
                break;
            case GestureLockView.WARNING_TOO_SHORT:
                gestureMsg.setText("最少连接4个点");
                break;
        }
    }

    /**
     * The gesture view calls this to verify a drawn pattern against the gesturePWD preference,
     * using the null-safe StringUtils.equals.
     */
    @Override
    public boolean checkGesturePassword(String password) {
        String loginGesturePwd = prefs.getString("gesturePWD");
        if (StringUtils.equals(password,loginGesturePwd)){
            return true;
        }
        return false;
    }

    /**
     * Takes a View so it can serve as a layout onClick handler. Hiding the overlay exposes the
     * password form.
     */
    public void hideGestureView(View view){
        gestureLayout.setVisibility(View.GONE);
    }

    /**
     * The agreement checkbox must be ticked before any validation or request runs.
     */
    public void loginClick(View view){
        if (!acceptCheckBox.isChecked()){
            showErrorDialog("请仔细阅读并同意隐私协议");
            return;
        }
        doLogin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launcher's MAIN intent arrives while the app's task already exists, this
        // instance finishes. The user returns to the existing task instead of getting a second
        // login screen on top.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        // Order matters here. Views and prefs are bound first, and uiHandler must exist before
        // loadCaptcha starts the thread that posts to it.
        this.setContentView(R.layout.activity_login);
        prefs = PreferenceHelper.getInstance(LoginActivity.this);
        this.setupListeners();
        // The no-argument Handler binds to the current looper, which is the main thread in
        // onCreate.
        uiHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                captchaImage.setImageBitmap(captchaBitmap);
            }
        };
        loadCaptcha();
        loadFunctionSwitches();

        //显示隐私协议
        final LegalProvisionsDialog dialog = new LegalProvisionsDialog(LoginActivity.this);
        // Declining finishes every non-null entry in activityStack, then exits the process. The
        // loop runs from the last index down, so remove(i) never shifts entries it has yet to
        // visit.
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                for (int i = activityStack.size()-1; i>=0;i--){
                    if (null != activityStack.get(i)){
                        activityStack.get(i).finish();
                        activityStack.remove(i);
                    }
                }
                System.exit(0);
            }
        });
        // Agreeing only closes the dialog. loginClick still requires the checkbox to be ticked.
        dialog.setAgreeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

        //判断用户执行哪种登录方式：指纹或者手势
        if (prefs.getBoolean("fingerprint")){
            // Fingerprint takes precedence. The gesture overlay is shown only when fingerprint is
            // off and the gesture flag is on.
            checkFingerprint();
        }else if (prefs.getBoolean("isopen_gesture_lock")){
            gestureLayout.setVisibility(View.VISIBLE);
        }

        // The welcome image fades out 2000 ms after creation and is then removed from the layout.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation fadeOutAnim = AnimationUtils.loadAnimation(LoginActivity.this,R.anim.welcome);
                welcomeImage.startAnimation(fadeOutAnim);
                welcomeImage.setVisibility(View.GONE);
            }
        },2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // Pairs each grant result with the permission at the same index to collect the names that
        // were denied.
        List<String> lackedPermission = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                lackedPermission.add(permissions[i]);
            }
        }
    }

    /**
     * Shows the provisions again from the layout. Unlike the dialog in onCreate, only the agree
     * action is wired here.
     */
    public void showYSXY(View view){
        final LegalProvisionsDialog dialog = new LegalProvisionsDialog(LoginActivity.this);
        dialog.setAgreeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
