/*
 * Fills in a name and ID number from a home-return permit and then forwards them, with the
 * incoming extras, to ShowInfoActivity. There are two routes to the data: a card photo sent to a
 * server for OCR, or a read of the card's chip over NFC. The photo route runs btnClick,
 * showPhotoPicker, onActivityResult (camera, gallery, then rotate screen) and
 * resolveHomeCertificate. The chip route runs the onFindCard callback set up in initCardReader,
 * then readCardInfo, parseCardInfo and decodePhoto. Both routes write photoBitmap, photoData and
 * the static AbstractActivity.ocrPositive and cardHeadImg, and both end by filling and enabling
 * the two edit fields.
 */
package com.brarario.android_notarization.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cc.cytano.ILotusCallBack;
import cc.cytano.JuZhuZhengInfoParam;
import cc.cytano.CytaNoDriver;
import cc.cytano.CytaNoParam;
import cc.cytano.SamvErrorInfoParam;
import cc.cytano.TwoIdInfoParam;
import cc.cytano.YongJu2017InfoParam;
import cc.cytano.YongJuNewInfoParam;
import cc.cytano.devicedriver.INfcCallBack;
import cc.cytano.devicedriver.NfcDriverEx;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.ErrorMessages;
import com.brarario.android_notarization.util.FileLogger;
import com.brarario.android_notarization.view.ActionPopup;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class HXZOCRActivity extends AbstractActivity{

    private TextView titleView;
    private EditText idNumEdit;
    private EditText nameEdit;
    private ImageView photoView;

    /**
     * Intent extras from the caller. The OCR request sends guid and token from here, and
     * submitInfo adds name and idnum before forwarding. If the caller supplies no extras, these
     * calls throw a NullPointerException.
     */
    private Bundle extras;

    /**
     * Size-limited Base64 of the current photo. submitInfo treats an empty value as no photo taken
     * yet.
     */
    private String photoData;

    /**
     * Latest photo from the camera, gallery, rotate screen or chip. It is reset to null each time
     * the upload button is pressed.
     */
    private Bitmap photoBitmap;
    /**
     * One loading dialog shared by the OCR request and the chip read. Each dismiss acts on
     * whichever instance was stored here last.
     */
    private SweetAlertDialog progressDialog;

    private ActionPopup popupWindow;

    //权限
    private String[] permissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Request code passed to checkPermissions when the camera permission is missing.
     */
    private int permissionRequestCode = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hxzocr);

        extras = getIntent().getExtras();

        bindViews();
        // The views must be bound before the card reader starts, because chip callbacks write into
        // them.
        initCardReader();
    }


    private void bindViews(){
        titleView = (TextView) findViewById(R.id.title_head);
        idNumEdit = (EditText) findViewById(R.id.hxz_cardnum);
        nameEdit = (EditText) findViewById(R.id.hxz_name);
        photoView = (ImageView) findViewById(R.id.hxz_img);

        titleView.setText("回乡证信息");

    }

    /**
     * Layout click handler. The upload button clears the old photo and opens the picker, and any
     * other view routed here submits the form.
     */
    public void btnClick(View view) {
        if (view.getId() == R.id.hxz_upload_img) { //拍摄回乡证正面
            photoBitmap = null;
            showPhotoPicker();
        } else {
            submitInfo();
        }
    }
    /**
     * 显示图片选择框
     */
    private void showPhotoPicker(){
        //判断权限
        if (!hasPermission(permissions[0])) {
            // Without camera permission, only the request is made and the picker is not shown, so
            // the user has to tap upload again.
            checkPermissions(permissions, permissionRequestCode);
            return;
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_take_photo:
                        Intent intent = new Intent(HXZOCRActivity.this,
                                CustomCameraActivity.class);
                        // The camera screen returns on request 1000 with the picture as a Base64
                        // "photo" extra.
                        intent.putExtra("passport", 1);
                        startActivityForResult(intent, 1000);
                        break;
                    case R.id.btn_pick_photo:
                        Intent pickIntent = new Intent(Intent.ACTION_PICK);
                        pickIntent.setType("image/*");// image/*
                        // The gallery pick returns on request 1200 with the image Uri in
                        // getData().
                        startActivityForResult(pickIntent, 1200);
                        break;
                    default:
                        break;
                }
                // The popup closes after either choice, and also after a tap on any other view
                // inside it.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        };
        popupWindow = new ActionPopup(this, listener);
        // 显示窗口
        popupWindow.showAtLocation(
                this.findViewById(R.id.hxz_root), Gravity.CENTER, 0,
                0);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera result: decode the Base64, rotate it by -90 degrees, and send it to OCR right
        // away without the rotate screen.
        if (requestCode == 1000 && data != null) {//摄像头拍照
            String photo = data.getStringExtra("photo");
            photoBitmap = CommonUtils.decodeBase64ToBitmap(photo);
            photoBitmap = CommonUtils.rotateBitmap(-90, photoBitmap);
            resolveHomeCertificate();
        } else if (requestCode == 1200 && data != null) { //图库选择图片

            Uri imgUri = data.getData();

            try {
                // If the Uri cannot be loaded, a toast is shown and nothing else changes.
                photoBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);

            } catch (IOException e) {
                e.printStackTrace();
                showToast("未获取到图片");
                return;
            }

            //图片压缩
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // The picked image is re-encoded losslessly as PNG so it can be decoded again as
            // RGB_565 with sampling.
            photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Both dimensions must exceed the limits. For example, 3000 wide by 4000 high gets
            // inSampleSize 4 (about 750x1000), 1000x1500 gets 2 (about 500x750), and 800x4000 is
            // not sampled.
            if (photoBitmap.getHeight() > 1920 && photoBitmap.getWidth() > 1080) {
                options.inSampleSize = 4;
            } else if (photoBitmap.getHeight() > 1280 && photoBitmap.getWidth() > 960) {
                options.inSampleSize = 2;
            }
            photoBitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0,
                    out.size(), options);

            //图片选择完成后进入图片旋转界面
            Intent rotateIntent = new Intent(this, PhotoRotateActivity.class);
            // The bitmap is handed over through a static field rather than the Intent, so it must
            // be set before the rotate screen starts.
            PhotoRotateActivity.rotatedBitmap = photoBitmap;
            startActivityForResult(rotateIntent, 1004);

        } else if (resultCode == 1300 && data != null) { //图片旋转完成
            String photo = data.getStringExtra("photo");
            photoBitmap = CommonUtils.decodeBase64ToBitmap(photo);
            resolveHomeCertificate();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 解析回乡证
     */
    private void resolveHomeCertificate(){
        // The same 150-limited Base64 is uploaded, kept in photoData for submitInfo, and stored in
        // ocrPositive for later screens.
        photoData = CommonUtils.bitmapToBase64WithLimit(photoBitmap,150);

        AbstractActivity.ocrPositive = photoData;

        Map<String,String> uploadMap = new HashMap<>();
        uploadMap.put("guid",extras.getString("guid"));
        uploadMap.put("token",extras.getString("token"));
        uploadMap.put("pic",photoData);

        Map<String ,String> params = new HashMap<>();
        // The request body has a single form field, "info", holding guid, token and pic as one
        // JSON string.
        params.put("info", JSON.toJSONString(uploadMap));

        progressDialog = showLoadingDialog();

        // Both callbacks dismiss the loading dialog first. An error shows nothing further here.
        ApiClient.post("https://notary.example/clientinterface/resolveRetruningHomeCertificate.do", params, new ApiCallback(this) {
            @Override
            protected void onError(Throwable err) {
                progressDialog.dismissWithAnimation();
            }

            @Override
            protected void onResponse(String response) {
                progressDialog.dismissWithAnimation();
                FileLogger.writeLog("回乡证解析结果="+response,HXZOCRActivity.this);
                try {
                    JSONObject json = JSON.parseObject(response);
                    String result = json.getString("result");

                    // Only result "ok" fills the fields. Any other result maps the "error" code
                    // through ErrorMessages and shows it as an alert.
                    if (StringUtils.equals("ok", result)) {
                        JSONObject data = json.getJSONObject("data");
                        nameEdit.setText(data.getString("name"));
                        idNumEdit.setText(data.getString("id_no"));

                        // head_data is read from the top-level object, not from data.
                        AbstractActivity.cardHeadImg = json.getString("head_data");
                        // The photo is shown only after OCR succeeds, and the fields are enabled
                        // so the user can correct them.
                        photoView.setImageBitmap(photoBitmap);
                        nameEdit.setEnabled(true);
                        idNumEdit.setEnabled(true);
                    } else {
                        String error = json.getString("error");
                        String errorMsg = ErrorMessages.getErrorMessage(error);
                        showAlert(errorMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("解析失败"+"+"+e.getMessage());
                    FileLogger.writeLog("护照解析失败="+e.getMessage(),HXZOCRActivity.this);
                }

            }
        });
    }

    //提交认证
    private void submitInfo(){
        // Spaces are removed before validation, so "Li Ming" is sent on as "LiMing". Other
        // whitespace is kept.
        String name = nameEdit.getText().toString().replace(" ","");
        String idnum = idNumEdit.getText().toString().replace(" ","");

        // Checks run in order (photo, name, ID number) and only the first failure is reported.
        if (StringUtils.isEmpty(photoData)) {
            showErrorDialog("请先拍摄护照");
        } else if (StringUtils.isEmpty(name)) {
            showStringResDialog(R.string.name_null);
        } else if (StringUtils.isEmpty(idnum)) {
            showStringResDialog(R.string.idnum_null);
        } else {
            extras.putString("name", name);
            extras.putString("idnum", idnum);
            gotoActivity(ShowInfoActivity.class, false, extras);
        }
    }


    /**
     * The driver is created once and released in onDestroy.
     */
    private CytaNoDriver cardDriver = null;
    /**
     * -1 means no device is open. The device is opened on the first card found and closed in
     * onDestroy.
     */
    private long deviceHandle = -1;
    private void initCardReader(){
        // A second call does not create another driver.
        if (cardDriver != null) {
            return;
        }
        cardDriver = new NfcDriverEx();
        if (cardDriver == null) {
            return;
        }
        cardDriver.setLogOutput(true);

        // The driver reports cards through this callback. onDebugInfo and onApduIndex do nothing.
        cardDriver.initDevice(this, new INfcCallBack() {
            @Override
            public boolean onDebugInfo(long l, String s) {
                return true;
            }

            @Override
            public void onFindCard(final NfcB nfcB, String s, String s1) {

                if (cardDriver == null) {
                    return;
                }

                // The device is opened lazily, on the first detected card.
                if (deviceHandle == -1) {
                    deviceHandle = cardDriver.OpenDevice("", 0, 0, 0, 0, true);
                }

                // If opening still fails, the card is ignored and no message is shown.
                if (deviceHandle == -1) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = showLoadingDialog();
                    }
                });

                // The static callback is pointed at this driver before every read.
                CytaNoDriver.m_lotusCallBack = (ILotusCallBack) cardDriver;
                // isRequestCard is false here, so readCardInfo skips the type/request/select block
                // and goes straight to the bridge read.
                readCardInfo(cardDriver, deviceHandle, nfcB, false);
            }

            @Override
            public void onApduIndex(int i) {

            }
        });

    }

    //读取RFID中的信息
    private void readCardInfo(final CytaNoDriver driver, long deviceHandle,
                             NfcB nfcB, boolean isRequestCard) {
        boolean resultCode = false;
        TwoIdInfoParam twoIdInfo = new TwoIdInfoParam();
        new SamvErrorInfoParam();
        CytaNoParam CardParam = new CytaNoParam();

        // This call always happens first, whatever the isRequestCard value.
        driver.ResolutionSamBridgeDomainName(deviceHandle);
        // In this branch the loading dialog is closed before the card exchange starts. Each step
        // that fails posts an error dialog and returns.
        if (true == isRequestCard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismissWithAnimation();
                    }
                }
            });
            if (!driver.SetCardType(deviceHandle, (char) 66)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("设置卡类型错误");
                    }
                });
                return;
            }
            if (driver.RequestB(deviceHandle, 0, CardParam) == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("卡通讯异常");
                    }
                });
                return;
            }
            if (driver.SelectB(deviceHandle, CardParam) == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("卡通讯异常");
                    }
                });
                return;
            }
        }

        // Reads the chip through the SAM bridge, using the host, app id and account from
        // NFCInfoActivity's static fields, plus the constant 31213L. On success, twoIdInfo is
        // filled in.
        resultCode = driver.GetTwoIdInfoBySamvBridge(
                this.getApplicationContext(), nfcB, deviceHandle,
                NFCInfoActivity.samServerHost, 31213L, NFCInfoActivity.samvAppId,
                NFCInfoActivity.samvAccount, twoIdInfo, 0, isRequestCard, false,
                false);
        // On failure, the driver's error text and code are written to the log and the dialog is
        // closed. No message is shown to the user.
        if (false == resultCode) {

            int errCode = driver.GetTwoIdErrorCode(deviceHandle);
            String error = driver.GetIdErrorInfo(errCode);
            FileLogger.writeLog(error+"---"+errCode,this);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismissWithAnimation();
                    }
                }
            });
            return;
        }

        // 未读到照片时由服务器解码
        if (twoIdInfo.unTwoIdPhotoJpegLength == 0) {
            driver.WlDecodeByServer(deviceHandle, "wl1.highwillow.cn", twoIdInfo);
        }
        if (true == resultCode) {
            this.parseCardInfo(driver, twoIdInfo, resultCode);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismissWithAnimation();
                    }
                }
            });
        }
    }

    /**
     * Fields rather than locals, so the posted Runnable can read them. They keep the previous
     * card's values until a new read sets them.
     */
    String cardName = "";
    String cardIdNo = "";

    /**
     * 解析芯片信息
     */
    public void parseCardInfo(final CytaNoDriver cardDriver, TwoIdInfoParam cardInfo, Boolean resultCode) {
        TwoIdInfoParam twoIdInfo = null;
        JuZhuZhengInfoParam juZhuZhengInfo = null;
        YongJu2017InfoParam yongJu2017Info = null;
        YongJuNewInfoParam yongJuNewInfo = null;
        int CardType = 0;
        juZhuZhengInfo = new JuZhuZhengInfoParam(); // 港澳台居住证;
        yongJu2017Info = new YongJu2017InfoParam(); // 2017 永久居留证;
        yongJuNewInfo = new YongJuNewInfoParam(); // 新一代永久居留证;
        // The conversion always runs, because the type field is read from the residence-permit
        // view.
        cardDriver.TwoId2JuZhuZheng(cardInfo, juZhuZhengInfo); // 取港澳台居住证
        // 判断证件类型
        String typeName = "";
        // If decoding fails, typeName stays "" and the card falls to type 1.
        try {
            typeName = new String(juZhuZhengInfo.arrTwoIdCertificateType, 0, juZhuZhengInfo.arrTwoIdCertificateType.length, "UTF-16LE").trim();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismissWithAnimation();
                    }
                }
            });
        }
        // The type field is trimmed and compared exactly. For example, "J" gives 3, "I" gives 4,
        // "Y" gives 5, and anything else, including "", gives 1.
        if (typeName.equals("J")) {
            // "港澳居住证"
            CardType = 3;
        } else if (typeName.equals("I")) {
            // "2017永久居留证"
            CardType = 4;
        } else if (typeName.equals("Y")) {
            // "永久居留证"
            CardType = 5;
        } else {
            CardType = 1;
        }

        // decodePhoto always reads the photo from the raw cardInfo, not from the converted views.
        twoIdInfo = cardInfo;

        switch (CardType) {
            case 1: // "二代证"
                twoIdInfo = cardInfo;
                break;
            case 3: // "港澳居住证"
                try {
                    cardName = new String(juZhuZhengInfo.arrTwoIdName, 0, juZhuZhengInfo.arrTwoIdName.length, "UTF-16LE").trim();
                    // A blank name closes the loading dialog and stops here, before the ID number,
                    // the photo and the UI update.
                    if(cardName.equals("")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismissWithAnimation();
                                }
                            }
                        });
                        return;
                    }
                    cardIdNo = new String(juZhuZhengInfo.arrTwoIdNo, 0, juZhuZhengInfo.arrTwoIdNo.length, "UTF-16LE").trim();
                    new String(juZhuZhengInfo.arrTwoIdPassNumber, 0, juZhuZhengInfo.arrTwoIdPassNumber.length, "UTF-16LE")
                            .trim();

                    // Called only after both name and ID number are decoded. An encoding exception
                    // before it skips the photo but still reaches the UI update below.
                    decodePhoto(twoIdInfo);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                break;
            case 4: // "2017永久居留证"
                // The 2017 layout is converted only in this branch, from the same raw record.
                cardDriver.TwoId2YongJu2017(cardInfo, yongJu2017Info);
                try {
                    new String(yongJu2017Info.arrYongJuEnglishName, 0, yongJu2017Info.arrYongJuEnglishName.length,
                            "UTF-16LE").trim();

                    cardIdNo = new String(yongJu2017Info.arrYongJuNo, 0, yongJu2017Info.arrYongJuNo.length, "UTF-16LE").trim();

                    cardName = new String(yongJu2017Info.arrYongJu2017ChineseName, 0, yongJu2017Info.arrYongJu2017ChineseName.length,
                            "UTF-16LE").trim();

                    decodePhoto(twoIdInfo);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                break;
            case 5: // "永久居留证"
                // The new-generation layout is converted only in this branch.
                cardDriver.TwoId2YongJuNew(cardInfo, yongJuNewInfo);
                try {
                    cardName = new String(yongJuNewInfo.arrYongJuNewChineseName, 0, yongJuNewInfo.arrYongJuNewChineseName.length, "UTF-16LE")
                            .trim();
                    new String(yongJuNewInfo.arrYongJuNewEnglishName, 0, yongJuNewInfo.arrYongJuNewEnglishName.length,
                            "UTF-16LE").trim();

                    new String(yongJuNewInfo.arrYongJuNewEnglishNameEx, 0,
                            yongJuNewInfo.arrYongJuNewEnglishNameEx.length, "UTF-16LE").trim();

                    cardIdNo = new String(yongJuNewInfo.arrYongJuNewNo, 0, yongJuNewInfo.arrYongJuNewNo.length, "UTF-16LE").trim();

                    decodePhoto(twoIdInfo);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                break;
        }
        // The dismiss and the field update are posted as two Runnables, in this order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismissWithAnimation();
                }
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both fields are enabled so that chip-read values can be edited before
                // submitting.
                nameEdit.setText(cardName);
                idNumEdit.setText(cardIdNo);
                photoView.setImageBitmap(photoBitmap);
                nameEdit.setEnabled(true);
                idNumEdit.setEnabled(true);

            }
        });

    }

    /**
     * Only the first unTwoIdPhotoJpegLength bytes are decoded, and a length of 0 shows an error
     * instead. The same Base64 goes into both cardHeadImg and ocrPositive, unlike the OCR path,
     * where cardHeadImg holds head_data.
     */
    public void decodePhoto(TwoIdInfoParam param) {
        if (param.unTwoIdPhotoJpegLength > 0) {
            // 身份证照片
            try {
                // photoBitmap is set on the calling thread. photoData and the two statics are set
                // only when this Runnable runs, which is no later than parseCardInfo's closing
                // updates.
                photoBitmap = BitmapFactory.decodeByteArray(param.arrTwoIdPhotoJpeg, 0,
                        param.unTwoIdPhotoJpegLength);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        photoView.setImageBitmap(photoBitmap);

                        photoData = CommonUtils.bitmapToBase64WithLimit(photoBitmap,150);
                        AbstractActivity.cardHeadImg = photoData;
                        AbstractActivity.ocrPositive = photoData;
                    }
                });
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("身份证头像获取失败");
                    }
                });
            }

        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog("身份证头像获取失败");
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The order is: uninit the NFC listener, then close the open device, then reset the handle
        // so no later call uses it.
        if (cardDriver != null) {
            cardDriver.unInitDevice(this);
            if (-1 != deviceHandle) {
                cardDriver.CloseDevice(deviceHandle);
                deviceHandle = -1;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects the reader each time the screen returns to the foreground. cardDriver is set
        // in onCreate, so the check is false only if creation did not happen.
        if(cardDriver != null) {
            cardDriver.connectDevice(this);
        }
    }
}
