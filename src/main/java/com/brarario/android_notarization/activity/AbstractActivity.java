/*
 * Base class for the app's screens. It keeps process-wide state in statics: app and system info,
 * the verification serial sn, captured ID images, and the list of live activities. Each instance
 * adds itself to that list in onCreate and removes itself in onDestroy. It also offers shared
 * helpers for runtime permissions, SweetAlert dialogs and bitmap processing. onCreate lazily
 * builds the shared AppUpdater and Handler, which onStart uses to run a daily update check two
 * seconds after a screen starts. signClick opens the signature screen with request code 2000, and
 * onActivityResult decodes the returned Base64 signature into signBitmap, which showSign displays.
 */
package com.brarario.android_notarization.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.AppUpdater;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.PreferenceHelper;
import com.tandong.sa.activity.SmartActivity;
import com.tandong.sa.appInfo.AppInfo;
import com.tandong.sa.system.SystemInfo;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AbstractActivity extends SmartActivity {

    //app & system info
    public static AppInfo appInfo;
    public static SystemInfo systemInfo;
    /**
     * Shared by all instances and created once, together with appUpdater; only onStart uses it, to
     * post the delayed update check.
     */
    private static Handler handler;

    /**
     * These statics are shared by all screens. The blacklist request sends headPic, ocrPositive
     * and ocrNegative as they stand at submit time.
     */
    public static String headPic;
    public static String ocrPositive, ocrNegative;
    // 当前activity堆栈
    public static List<Activity> activityStack = new ArrayList<Activity>();

    private static AppUpdater appUpdater;
    /**
     * Process-wide verification serial that starts as an empty string; signClick tests it with
     * StringUtils.isEmpty before allowing a signature.
     */
    public static String sn = "";
    public static String ocrFrontResult;
    public static String cardHeadImg;
    public static String assetFileName;
    /**
     * Per-instance signature image: set from the request-2000 result in onActivityResult, recycled
     * and nulled by signClick before a new signature is requested, and shown by showSign only when
     * non-null.
     */
    public Bitmap signBitmap;

    /**
     * Permission hints are built as head + localized group name + tail, both in checkPermissions
     * and in onRequestPermissionsResult.
     */
    public String permissionTipHead = "亲爱的用户  \n\n 软件部分功能需要请求您的手机权限，请允许以下权限\n\n";
    public String permissionTipTail = "\n请到 “应用信息 -> 权限” 中授予！";

    @Override
    public void acquireWakeLock() {
        super.acquireWakeLock();
    }


    public void back(View v) {
        finish();
    }

    @Override
    public void disableSoftkeyBoardAutoShow() {
        super.disableSoftkeyBoardAutoShow();
    }

    public void checkPermissions(String[] permissions, int PERMISSIONS_REQUEST) {
        // Before Android 6.0 permissions are granted at install time, so there is nothing to check
        // or request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {

                // Handles only the first permission that is not granted. If its app-op reports
                // ignored, which includes permissions with no app-op at all, the settings hint is
                // shown instead of a request. Otherwise the whole array is requested at once, and
                // the result arrives in onRequestPermissionsResult with PERMISSIONS_REQUEST as its
                // code.
                if (checkPermissionOp(permissions[i]) == AppOpsManagerCompat.MODE_IGNORED) {
                    showErrorDialog(permissionTipHead + getPermissionGroupName(permissions[i]) + permissionTipTail);
                } else {
                    requestPermissionsCompat(permissions, PERMISSIONS_REQUEST);
                }
                return;
            }
        }
    }

    @Override
    public String getVersion() {
        return super.getVersion();
    }

    @Override
    public int getVersionCode() {
        return super.getVersionCode();
    }

    /**
     * Finishes every registered activity except ChooseInfoModeActivity instances, including the
     * caller. finish() only schedules destruction and onDestroy removes entries later, so the list
     * does not shrink while this loop walks it.
     */
    public void gotoMain(View v) {
        for (int i = 0; i < activityStack.size(); i++) {
            if (!(activityStack.get(i) instanceof ChooseInfoModeActivity)) {
                activityStack.get(i).finish();
            }
        }
    }

    public boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void hideSoftKeyboard(View view) {
        super.hideSoftKeyboard(view);
    }

    /**
     * Encodes the bitmap to JPEG at quality 100, reads only its bounds, then decodes it again with
     * an integer sample size. For example, a 4000x3000 image with a display height of 1920 gives
     * widthRatio 2 and heightRatio 1, so it is decoded at inSampleSize 2, about 2000x1500. If both
     * ratios are 0 or 1, be stays 1 and the image keeps its size.
     */
    public Bitmap compressBitmap(Bitmap sourceBitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass decodes no pixels and only fills options.outWidth
        // and outHeight.
        bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
                baos.size(), options);
        // 宽和高都按屏幕高度计算采样率
        int hh = getWindowManager().getDefaultDisplay().getHeight();
        int ww = getWindowManager().getDefaultDisplay().getHeight();
        int heightRatio = options.outHeight / hh;
        int widthRatio = options.outWidth / ww;

        int be = 1;// be=1表示不缩放

        // The larger ratio wins; when both are equal and above 1, the first branch takes it.
        if (heightRatio >= widthRatio && heightRatio > 1) {
            be = heightRatio;
        } else if (widthRatio >= heightRatio && widthRatio > 1) {
            be = widthRatio;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = be;// 设置采样率

        // -----------------根据以上设置的参数生成图片----------------------
        bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
                baos.size(), options);
        return bitmap;
    }

    /**
     * Maps a permission string to the Chinese name of its group, as shown in the hint dialog; an
     * unlisted permission is returned unchanged.
     */
    public String getPermissionGroupName(String permission) {
        switch (permission) {
            case "android.permission.READ_SMS":
            case "android.permission.RECEIVE_WAP_PUSH":
            case "android.permission.RECEIVE_MMS":
            case "android.permission.RECEIVE_SMS":
            case "android.permission.SEND_SMS":
            case "android.permission.READ_CELL_BROADCASTS":
                return "短信";
            case "android.permission.READ_CALENDAR":
            case "android.permission.WRITE_CALENDAR":
                return "日历";
            case "android.permission.READ_CALL_LOG":
            case "android.permission.READ_PHONE_STATE":
            case "android.permission.CALL_PHONE":
            case "android.permission.WRITE_CALL_LOG":
            case "android.permission.USE_SIP":
            case "android.permission.PROCESS_OUTGOING_CALLS":
            case "com.android.voicemail.permission.ADD_VOICEMAIL":
                return "电话";
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
                return "定位";
            case "android.permission.BODY_SENSORS":
                return "传感器";
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                return "文件存储";
            case "android.permission.WRITE_CONTACTS":
            case "android.permission.GET_ACCOUNTS":
            case "android.permission.READ_CONTACTS":
                return "通讯录/联系人";
            case "android.permission.CAMERA":
                return "相机/拍照";
            case "android.permission.INTERNET":
                return "数据网络";
            case "android.permission.RECORD_AUDIO":
                return "音视频/录音";
            case "android.permission.REQUEST_INSTALL_PACKAGES":
                return "安装未知来源安装包";
        }
        return permission;
    }

    /**
     * Returns MODE_IGNORED when the permission maps to no app-op, which makes checkPermissions
     * show the settings hint. Otherwise it notes the op for this package and returns the resulting
     * mode.
     */
    public int checkPermissionOp(String permission) {
        String opStr = AppOpsManagerCompat.permissionToOp(permission);
        if (TextUtils.isEmpty(opStr)) return AppOpsManagerCompat.MODE_IGNORED;
        return AppOpsManagerCompat.noteProxyOp(this, opStr, getPackageName());
    }

    @Override
    public void keepScreenOn() {
        super.keepScreenOn();
    }

    /**
     * Makes near-white pixels fully transparent and returns a new ARGB_8888 bitmap; the source
     * bitmap is not modified. The test uses only RGB, so alpha is ignored, and kept pixels are
     * copied with their alpha unchanged.
     */
    public Bitmap removeWhiteBackground(Bitmap sourceBitmap) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sourcePixel = sourceBitmap.getPixel(x, y);
                int red = (sourcePixel & 0x00ff0000) >> 16;
                int green = (sourcePixel & 0x0000ff00) >> 8;
                int blue = sourcePixel & 0x000000ff;
                int grey = (red + green + blue) / 3;
                // Integer average of RGB: (255,255,250) averages 253 and becomes 0, transparent
                // black, while (240,240,240) averages 240 and is kept.
                if (grey > 250) {
                    pixels[y * width + x] = 0;
                } else {
                    pixels[y * width + x] = sourcePixel;
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }


    /**
     * Does nothing below Android 6.0, matching the early return in checkPermissions.
     */
    public void requestPermissionsCompat(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, requestCode);
        }
    }

    public void showAlert(String message) {
        SweetAlertDialog sad = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        sad.setTitleText("提示");
        sad.setContentText(message);
        sad.setCancelable(true);
        sad.setCanceledOnTouchOutside(true);
        sad.setConfirmText("确定");
        sad.show();
    }

    public void showConfirmDialog(String info, int style, OnSweetClickListener listener) {
        SweetAlertDialog sad = new SweetAlertDialog(this, style);
        // 顶部的显示字
        sad.setTitleText("提示");
        // 提示语
        sad.setContentText(info);
        // 中间按钮
        sad.setConfirmText("确        定");
        // 监听事件
        sad.setConfirmClickListener(listener);
        sad.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2000 is the request code that signClick uses. A cancelled signature screen that returns
        // no data leaves signBitmap null, because signClick already cleared it.
        if (requestCode == 2000 && data != null) {
            String signStr = data.getStringExtra("sign");
            signBitmap = CommonUtils.decodeBase64ToBitmap(signStr);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SmartActivity.alwaysShowPrint = true; //debug enable
        // The first screen created builds these once per process, and later screens reuse them.
        if (appInfo == null) {
            appInfo = new AppInfo(this);
        }
        if (systemInfo == null) {
            systemInfo = new SystemInfo(this);
        }
        SmartActivity.userinfo = getApplicationContext().getPackageName();

        // handler is created together with appUpdater, and onStart depends on it existing.
        if (appUpdater == null) {
            appUpdater = new AppUpdater(this);
            handler = new Handler();
        }

        // Every created activity registers itself here so gotoMain can finish it; onDestroy takes it out.
        activityStack.add(this);
        // 软键盘默认不弹出
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // Removing the screen here keeps gotoMain from calling finish on screens that are already
        // destroyed.
        activityStack.remove(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //permission check
        List<String> deninedList = new ArrayList<String>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deninedList.add(permissions[i]);
            }
        }

        // Every denied permission is collected, but only the first one's group is named. For
        // example, denying CAMERA and RECORD_AUDIO gives a hint that mentions only 相机/拍照.
        if (deninedList.size() != 0) {
            showErrorDialog(permissionTipHead + getPermissionGroupName(deninedList.get(0)) + permissionTipTail);
        }
    }

    /**
     * 实现 APP 升级方法
     * <p>
     * 每一天检查一次升级信息
     */
    @Override
    protected void onStart() {
        super.onStart();

        // If the stored "day" equals today's day of the month, the check is skipped; only the day
        // number is compared, not the month.
        int date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        if (date != PreferenceHelper.getInstance(this).getInt("day")) {

            // Runs 2000 ms later and depends on handler having been created in onCreate.
            // deleteOldApk is called right after the task starts, without waiting for the task to
            // finish.
            handler.postDelayed(new Runnable() {

                public void run() {
                    new SoftUpdateTask().execute();

                    appUpdater.deleteOldApk ();
                }
            }, 2000);

        }
    }

    /**
     * 异步进行升级
     */
    class SoftUpdateTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs checkUpdate off the main thread; its returned string is passed to
            // onPostExecute.
            return appUpdater.checkUpdate();
        }

        @Override
        protected void onPostExecute(String result) {
            // The update dialog opens only when the result contains the soft_update_info1 text;
            // any other result is dropped without a message.
            if (result.contains(getText(R.string.soft_update_info1))) {
                appUpdater.showUpdateDialog(result);
            }
        }

    }


    /**
     * 显示带取消和确定的对话框
     *
     * @param info
     * @param style
     * @param confirmListener
     * @param cancelListner
     */
    public void showConfirmCancelDialog(String info, int style, OnSweetClickListener confirmListener,
                                        OnSweetClickListener cancelListner) {
        SweetAlertDialog sad = new SweetAlertDialog(this, style);
        // 顶部的显示字
        sad.setTitleText("提示");
        // 提示语
        sad.setContentText(info);
        // 中间按钮
        sad.setConfirmText("确      定");
        sad.setConfirmClickListener(confirmListener);
        // 取消按钮
        sad.setCancelText("取      消");
        /* 显示cancel按钮 */
        sad.showCancelButton(true);
        sad.setCancelClickListener(cancelListner);
        sad.show();
    }

    public void showHtmlDialog(String html, int style, OnSweetClickListener listener) {
        SweetAlertDialog sad = new SweetAlertDialog(this, style);
        // 顶部的显示字
        sad.setTitleText("提示");
        // 提示语
        sad.setContentTextForHtml(html);
        // 中间按钮
        sad.setConfirmText("确定");
        // 监听事件
        sad.setConfirmClickListener(listener);
        sad.show();

        // 顶部的显示字
        sad.setTitleText("提示");
        // 提示语
        sad.setContentTextForHtml(html);
        // 中间按钮
        sad.setConfirmText("确定");
        // 监听事件
        sad.setConfirmClickListener(listener);
    }

    public void showWarningDialog(String info) {
        SweetAlertDialog sad = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
        sad.setTitleText("提示");
        sad.setContentText(info);
        sad.setCancelable(true);
        sad.setConfirmText("确定");
        sad.show();
    }

    @Override
    public void releaseWakeLock() {
        super.releaseWakeLock();
    }

    /**
     * 加载进度条
     */
    public SweetAlertDialog showLoadingDialog() {
        // The caller owns the returned dialog and must dismiss it, as submitClick does in both of
        // its callbacks.
        SweetAlertDialog pd = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pd.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pd.setTitleText("请稍等...");
        pd.show();
        return pd;
    }


    /**
     * 显示电子签名
     *
     * @param v
     */
    public void showSign(View v) {

        // No dialog at all is shown until a signature has been returned.
        if (signBitmap != null) {
            SweetAlertDialog sad = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
            sad.setTitleText("");
            sad.setConfirmText("确定");
            sad.show();
            sad.setCustomImage(signBitmap);
        }
    }

    /**
     * 电子签名页面
     *
     * @param v
     */
    public void signClick(View v) {

        // 如果没有进行人证核验，不允许电子签名
        if (StringUtils.isEmpty(sn)) {
            showErrorDialog("请先完成核验");
            return;

        }
        // Recycles the previous signature to free its pixels, then clears the field so that
        // showSign shows nothing until the new result arrives.
        if (signBitmap != null) {
            signBitmap.recycle();
        }
        signBitmap = null;
        // 打开电子签名页面
        Intent intent = new Intent(this, SignatureActivity.class);
        // Forwards this screen's extras unchanged to the signature screen.
        intent.putExtras(this.getIntent().getExtras());

        // This request code must match the 2000 checked in onActivityResult.
        this.startActivityForResult(intent, 2000);

    }

    public void showStringResDialog(int resId) {
        SweetAlertDialog sad = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sad.setTitleText("提示");
        sad.setContentText(getResources().getString(resId));
        sad.setConfirmText("确定");
        sad.show();
    }


    /**
     * 关于页面
     *
     * @param v
     */
    public void toAbout(View v) {
        this.gotoActivity(AboutActivity.class, false, getIntent().getExtras());
    }

    /**
     * 错误提示
     *
     * @param info
     */
    public void showErrorDialog(String info) {
        SweetAlertDialog sad = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        // 顶部的显示字
        sad.setTitleText("提示");
        // 提示语
        sad.setContentText(info);
        // 中间按钮
        sad.setConfirmText("确定");
        sad.show();
    }

    /**
     * 将图片纵向、横向缩放为指定大小
     *
     * @param org    原图
     * @param targetWidth    目标图像的宽
     * @param targetHeight    目标图像的高
     * @return Bitmap    新的图象
     */
    public Bitmap scaleBitmap(Bitmap org, double targetWidth, double targetHeight) {
        // Null input returns null rather than throwing.
        if (org == null) {
            return null;
        }

        float width = org.getWidth();
        float height = org.getHeight();

        // 计算缩放比例
        float scaledWidth = (float) targetWidth / width;
        // Each axis is scaled on its own, so the aspect ratio is not kept: a 400x200 source with a
        // 100x100 target gets factors 0.25 and 0.5 and comes out at 100x100. The final true
        // enables bilinear filtering.
        float scaledHeight = (float) targetHeight / height;
        Matrix m = new Matrix();
        m.postScale(scaledWidth, scaledHeight);
        return Bitmap.createBitmap(org, 0, 0, (int) width,
                (int) height, m, true);
    }
}
