/*
 * Reads an ID card over NFC through a card-reader driver that fetches the card record from a
 * remote SAM bridge, shows the holder's name, number and photo, and redraws the card's two faces
 * as images built from template bitmaps. onCreate binds views, posts an account request, shows a
 * one-time hint and registers the driver callback. When a card is found, the callback opens a
 * device handle once and calls readIdCard, which hands the record to parseIdCardInfo to fill the
 * holder fields and headBitmap; the UI thread then draws both faces into ocrNegative and
 * ocrPositive. cardVerify and nfcNextClick, and selfVerify after it, do nothing until name, number
 * and photo are all set, then post or forward those values. onDestroy releases the driver and its
 * handle.
 */
package com.brarario.android_notarization.activity;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.lang3.StringUtils;

import cc.cytano.ILotusCallBack;
import cc.cytano.JuZhuZhengInfoParam;
import cc.cytano.CytaNoDriver;
import cc.cytano.CytaNoParam;
import cc.cytano.SamvErrorInfoParam;
import cc.cytano.TwoIdInfoParam;
import cc.cytano.devicedriver.INfcCallBack;
import cc.cytano.devicedriver.NfcDriverEx;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.ErrorMessages;
import com.brarario.android_notarization.util.FileLogger;
import com.brarario.android_notarization.util.PreferenceHelper;
import com.tandong.sa.activity.SmartActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * NFC信息页面
 */
public class NFCInfoActivity extends AbstractActivity {
    /**
     * Host passed to GetTwoIdInfoBySamvBridge in readIdCard; because it is public and static, a
     * change made anywhere affects the next card read.
     */
    public static String samServerHost = "samcq.highwillow.cn";

    /**
     * Passed with samvAccount to GetTwoIdInfoBySamvBridge on every read.
     */
    public static int samvAppId = 10020;
    public static String samvAccount = "13800000000";

    private EditText nameEdit;
    private EditText idNumEdit;
    private ImageView headImage;
    private TextView titleView;
    private Button verifyButton;
    private Button externalNfcButton;
    private RelativeLayout hintLayout;
    /**
     * Set only by parseIdCardInfo from the card's name and number fields; an empty value blocks
     * cardVerify, nfcNextClick and selfVerify.
     */
    private String userName, userIdNum;
    /**
     * Decoded from the card's JPEG photo in parseIdCardInfo, recycled and nulled when a read
     * yields an empty name; the three actions need it non-null.
     */
    private Bitmap headBitmap;
    /**
     * Shared by loadNfcAccount and the card-read path; onFindCard replaces it with a new dialog
     * for each card found.
     */
    private SweetAlertDialog loadingDialog;
    private boolean dialogDismissed;
    private NfcAdapter nfcAdapter;
    private PreferenceHelper hintPrefs;
    /**
     * Extras of the launching intent, read by bindViews and the actions, so the activity must be
     * started with extras; the actions add keys to this bundle and pass it to the next activity.
     */
    private Bundle intentExtras;
    //读证模块
    private CytaNoDriver cardDriver = null;
    /**
     * -1 means no device is open; onFindCard opens it on the first card, and onDestroy closes it
     * and resets it to -1.
     */
    private long deviceHandle = -1;

    //证件信息
    private String sex;
    private String nation;
    /**
     * Digit string from the card; drawCardFront takes 4, 2 and the remaining digits as year, month
     * and day, so 19900105 draws 1990, 1 and 5.
     */
    private String birthday;
    private String address;
    private String signedDepartment;
    /**
     * Both validity strings go through formatDate in drawCardBack and are sent unformatted as
     * beginDate and endDate by cardVerify.
     */
    private String validityBegin;
    private String validityEnd;

    /**
     * Builds the photo side of the card from the card_b_draw template and stores it, base64
     * encoded under 80 KB, in ocrPositive. Every position is a fraction of the template's width
     * and height, so the layout scales with the template resolution. Needs headBitmap, userName,
     * sex, nation, birthday, address and userIdNum already filled by parseIdCardInfo.
     */
    private void drawCardFront() {
        Bitmap bmBack = BitmapFactory.decodeResource(getResources(), R.mipmap.card_b_draw);

        int bw = bmBack.getWidth();
        int bh = bmBack.getHeight();

        // Text height is 5.4% of the template height; a 600 px tall template gives (int) 32.4 =
        // 32.
        int textSize = (int) (bh * 0.054);

        Paint mTextPaint = new Paint();
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setColor(Color.BLACK);


        //加载图片所需空间
        Bitmap bmCacheBack = Bitmap.createBitmap(bmBack.getWidth(), bmBack.getHeight(),
                Config.ARGB_8888);
        Canvas canvasBack = new Canvas(bmCacheBack);

        //绘制主图形
        canvasBack.drawBitmap(bmBack, 0, 0, null);
        //绘制head
        Bitmap tempHead = removeWhiteBackground(headBitmap);
        // With a 1000x600 template the photo is scaled to 256x325 and drawn at (684, 114), on the
        // right of the text block.
        Bitmap head = scaleBitmap(tempHead, (int) (bw * 0.256),
                (int) (bh * 0.543));
        canvasBack.drawBitmap(head, (int) (bw * 0.684), (int) (bh * 0.19), null);
        //绘制name
        canvasBack.drawText(userName, (int) (bw * 0.205),
                (int) (bh * 0.198), mTextPaint);
        //绘制性别
        canvasBack.drawText(sex, (int) (bw * 0.205), (int) (bh * 0.317),
                mTextPaint);
        canvasBack.drawText(nation, (int) (bw * 0.419), (int) (bh * 0.317),
                mTextPaint);

        // parseInt drops leading zeros, so month "01" is drawn as 1; a birthday shorter than 6
        // characters throws StringIndexOutOfBoundsException, and non-digit text throws
        // NumberFormatException.
        String year = birthday.substring(0, 4);
        String month = birthday.substring(4, 6);
        String day = birthday.substring(6);
        canvasBack.drawText(Integer.parseInt(year) + "", (int) (bw * 0.205),
                (int) (bh * 0.434), mTextPaint);
        canvasBack.drawText(Integer.parseInt(month) + "", (int) (bw * 0.345),
                (int) (bh * 0.434), mTextPaint);
        canvasBack.drawText(Integer.parseInt(day) + "", (int) (bw * 0.436),
                (int) (bh * 0.434), mTextPaint);

        // 地址每行12个字，最多三行
        if (address.length() < 13) {
            canvasBack.drawText(address, (int) (bw * 0.205), (int) (bh * 0.562),
                    mTextPaint);
        } else {
            canvasBack.drawText(address.substring(0, 12), (int) (bw * 0.205),
                    (int) (bh * 0.562), mTextPaint);
            if (address.length() > 24) {
                canvasBack
                        .drawText(address.substring(12, 24), (int) (bw * 0.205),
                                (int) (bh * 0.619), mTextPaint);
                if (address.length() > 24) {
                    canvasBack.drawText(address.substring(24), (int) (bw * 0.205),
                            (int) (bh * 0.676), mTextPaint);
                }
            } else {
                // Covers addresses of 13 to 24 characters, which put the remainder on the second
                // line.
                if (address.length() > 12) {
                    canvasBack.drawText(address.substring(12), (int) (bw * 0.205),
                            (int) (bh * 0.619), mTextPaint);
                }
            }
        }

        // The ID number uses a fixed 22 px size, unlike the other text, which scales with the
        // template height.
        mTextPaint.setTextSize(22);
        canvasBack.drawText(userIdNum, (int) (bw * 0.357), (int) (bh * 0.879),
                mTextPaint);

        // 保存
        canvasBack.save();
        canvasBack.restore();
        // cardVerify sends this as ocr_positive; a successful selfVerify replaces it with the
        // server's image.
        ocrPositive = CommonUtils.bitmapToBase64Under80Kb(bmCacheBack);
    }

    /**
     * Builds the issuing side from the card_f_draw template with the signing authority and
     * validity range at 41% across, and stores it, base64 encoded under 80 KB, in ocrNegative.
     * Needs signedDepartment, validityBegin and validityEnd filled by parseIdCardInfo.
     */
    private void drawCardBack() {
        Bitmap bmBack = BitmapFactory.decodeResource(getResources(), R.mipmap.card_f_draw);

        int bw = bmBack.getWidth();
        int bh = bmBack.getHeight();

        int textSize = (int) (bh * 0.054);

        Paint mTextPaint = new Paint();
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Logs the template's pixel size through SmartActivity.print.
        SmartActivity.print("高=" + bmBack.getHeight());
        SmartActivity.print("宽=" + bmBack.getWidth());

        //加载图片所需空间
        Bitmap bmCacheBack = Bitmap.createBitmap(bmBack.getWidth(), bmBack.getHeight(),
                Config.ARGB_8888);
        Canvas canvasBack = new Canvas(bmCacheBack);

        //绘制主图形
        canvasBack.drawBitmap(bmBack, 0, 0, null);
        //绘制签发机关
        canvasBack.drawText(signedDepartment, (int) (bw * 0.41),
                (int) (bh * 0.774), mTextPaint);
        //绘制validity
        canvasBack.drawText(formatDate(validityBegin) + "-" + formatDate(validityEnd),
                (int) (bw * 0.41), (int) (bh * 0.902), mTextPaint);
        // 保存
        canvasBack.save();
        canvasBack.restore();
        ocrNegative = CommonUtils.bitmapToBase64Under80Kb(bmCacheBack);
    }

    /**
     * 加载nfc账户接口
     */
    private void loadNfcAccount() {
        Map<String, Object> param = new HashMap<>();
        param.put("data_source", "GZ");

        Map<String, String> dataPrarm = new HashMap<>();
        // The body is one form field named info holding the JSON text, the same shape cardVerify
        // and selfVerify use.
        dataPrarm.put("info", JSON.toJSONString(param));

        loadingDialog = showLoadingDialog();

        ApiClient.post("https://gz.notary.example/clientinterface/getNFCAccountPlus.do", dataPrarm, new ApiCallback(this) {
            @Override
            protected void onError(Throwable throwable) {
                throwable.printStackTrace();
                loadingDialog.dismissWithAnimation();
            }

            @Override
            protected void onResponse(String msg) {
                FileLogger.writeLog("NFCINFO==" + msg, NFCInfoActivity.this);
                loadingDialog.dismissWithAnimation();
                try {
                    JSONObject jsonObject1 = JSON.parseObject(msg);
                    // A response without result makes getString return null, and the resulting
                    // NullPointerException is caught below.
                    if (jsonObject1.getString("result").equals("ok")) {
                        jsonObject1.getJSONObject("data");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs only from nfcNextClick when show_info_type is 5. It posts the holder's name, number,
     * token, guid and an 80 KB photo. On result ok it copies the server's images and identifiers
     * into fields and extras and opens MenuActivity; otherwise it shows the error text mapped by
     * ErrorMessages.
     */
    private void selfVerify() {
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(userIdNum) || headBitmap == null) {
            showToast(R.string.nfc_read_err);
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("user_name", userName);
        param.put("user_idnum", userIdNum);
        param.put("token", intentExtras.getString("token"));
        param.put("guid", intentExtras.getString("guid"));
        param.put("pc_photo", CommonUtils.bitmapToBase64Under80Kb(headBitmap));

        Map<String, String> postParam = new HashMap<>();
        postParam.put("info", JSON.toJSONString(param));

        final SweetAlertDialog waitDialog = showLoadingDialog();
        ApiClient.post("https://gz.notary.example/clientinterface/hotLoadSelfVerifyData.do", postParam, new ApiCallback(this) {
            @Override
            protected void onError(Throwable throwable) {
                waitDialog.dismissWithAnimation();
            }

            @Override
            protected void onResponse(String msg) {

                waitDialog.dismissWithAnimation();

                FileLogger.writeLog("获取自证结果=" + msg, NFCInfoActivity.this);
                try {
                    JSONObject jsonObject = JSON.parseObject(msg);
                    if (StringUtils.equals("ok", jsonObject.getString("result"))) {

                        JSONObject dataObject = jsonObject.getJSONObject("data");

                        // p1 overwrites the 150 KB photo encoding that nfcNextClick put under
                        // cardHeadImg just before this call.
                        cardHeadImg = dataObject.getString("p1");
                        headPic = dataObject.getString("p0");
                        ocrNegative = dataObject.getString("ocr_negative");
                        ocrPositive = dataObject.getString("ocr_positive");

                        intentExtras.putString("cardHeadImg", cardHeadImg);
                        intentExtras.putString("name", dataObject.getString("user_name"));
                        // Fixed flag values written into the extras passed to MenuActivity.
                        intentExtras.putString("ocrImgSource", "1");
                        intentExtras.putString("cameraImgSource", "1");
                        intentExtras.putString("idnum", dataObject.getString("user_idnum"));


                        intentExtras.putString("show_info_type", "0");
                        intentExtras.putBoolean("isSelfverify", true);


                        sn = dataObject.getString("sn");
                        // mark takes the result inside data, not the top-level result checked
                        // above.
                        intentExtras.putString("mark", dataObject.getString("result"));
                        intentExtras.putString("xsd", dataObject.getString("xsd"));
                        intentExtras.putString("sn", dataObject.getString("sn"));

                        gotoActivity(MenuActivity.class, true, intentExtras);
                    } else {
                        showAlert(ErrorMessages.getErrorMessage(jsonObject.getString("error")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    FileLogger.writeLog("证件核验错误=" + e.getMessage(), NFCInfoActivity.this);
                    // A malformed body or a missing data object, which throws
                    // NullPointerException, ends up here as a logged error and a toast with the
                    // exception message.
                    showToast("系统异常=" + e.getMessage());
                }
            }
        });
    }

    /**
     * Called from onCreate after intentExtras is assigned, which bindViews needs.
     */
    private void initViews() {
        bindViews();
    }

    /**
     * Creates the driver once, turns on its log output and registers the callback that starts each
     * card read. A second call does nothing while cardDriver is set.
     */
    private void initNfcDriver() {
        if (null == cardDriver) {
            cardDriver = new NfcDriverEx();
            if (null == cardDriver) {
                return;
            }
            cardDriver.setLogOutput(true);
            cardDriver.initDevice(this, new INfcCallBack() {

                @Override
                public void onFindCard(NfcB captureObject, String strSN, String atr) {
                    if (null == cardDriver) {
                        return;
                    }

                    // The device opens on the first card found; a failed open leaves -1, so the
                    // next card tries again.
                    if (-1 == deviceHandle) {
                        deviceHandle = cardDriver.OpenDevice("", 0, 0, 0, 0, true);
                    }
                    if (-1 == deviceHandle) {
                        return;
                    }

                    // Only posted to the UI thread; the read below starts at once without waiting
                    // for the dialog to show.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadingDialog = showLoadingDialog();
                        }
                    });

                    // The driver object is registered as its own lotus callback; the cast throws
                    // ClassCastException unless NfcDriverEx implements ILotusCallBack.
                    cardDriver.m_lotusCallBack = (ILotusCallBack) cardDriver;
                    readIdCard(cardDriver, deviceHandle, captureObject, false);

                }

                @Override
                public void onApduIndex(int iIndex) {

                }

                @Override
                public boolean onDebugInfo(long pThizObject, String pszMessage) {
                    return true;
                }
            });
        }
    }

    /**
     * A show_info_type of 5 hides the verify button and matches the self-verify route in
     * nfcNextClick; Bundle.getInt returns 0 for a missing key.
     */
    private void bindViews() {
        nameEdit = (EditText) findViewById(R.id.nfc_info_name);
        idNumEdit = (EditText) findViewById(R.id.nfc_info_idnum);
        headImage = (ImageView) findViewById(R.id.nfc_info_head_img);
        titleView = (TextView) findViewById(R.id.title_head);
        TextView nameLabel = (TextView) findViewById(R.id.nfc_info_name_str);
        TextView idNumLabel = (TextView) findViewById(R.id.nfc_info_idnum_str);
        externalNfcButton = (Button) findViewById(R.id.external_nfc_btn);
        hintLayout = (RelativeLayout) findViewById(R.id.nfc_hint);
        verifyButton = (Button) findViewById(R.id.card_verify);
        titleView.setText("NFC读证");
        externalNfcButton.setVisibility(View.GONE);
        if (intentExtras.getInt("show_info_type") == 5) {
            verifyButton.setVisibility(View.GONE);
        }
    }

    /**
     * 20200315 becomes 2020.03.15; a value of exactly 5 characters passes the length test and then
     * throws in substring(4, 6).
     */
    private String formatDate(String date) {
        if (date.length() < 5) {
            return date;
        } else {
            return date.substring(0, 4) + "." + date.substring(4, 6) + "."
                    + date.substring(6);
        }
    }

    /**
     * 处理nfc读证
     */
    private void readIdCard(CytaNoDriver cytaNoDriver, long deviceHandle, NfcB captureObject, final boolean sleeping) {

        // Runs on the thread that calls onFindCard, so every UI change is posted through
        // runOnUiThread. The one call, in onFindCard, passes sleeping false, which skips the
        // card-type block and goes straight to the bridge read. A successful read is passed to
        // parseIdCardInfo on this same thread.
        int iRet = 0;
        //二代证信息和照片(JPG格式)
        TwoIdInfoParam twoIdInfoParam = new TwoIdInfoParam();

        new SamvErrorInfoParam();

        // Runs before any card access on this handle; its result is not checked.
        cytaNoDriver.ResolutionSamBridgeDomainName(deviceHandle);

        // With sleeping true the loading dialog is dismissed first, then card type B is set and
        // RequestB and SelectB run in that order; a false or 0 from any of them shows an error
        // dialog and ends the read.
        if (true == sleeping) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (null != loadingDialog) {
                        loadingDialog.dismissWithAnimation();
                        dialogDismissed = true;
                    }


                }
            });

            if (!cytaNoDriver.SetCardType(deviceHandle, 'B')) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showErrorDialog("设置卡类型错误");
                    }
                });

                return;
            }

            CytaNoParam cardParam = new CytaNoParam();
            iRet = cytaNoDriver.RequestB(deviceHandle, (byte) 0x00, cardParam);
            if (0 == iRet) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showErrorDialog("卡通讯异常");
                    }
                });

                return;
            }
            iRet = cytaNoDriver.SelectB(deviceHandle, cardParam);
            if (0 == iRet) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showErrorDialog("卡通讯异常");
                    }
                });

                return;
            }
        }

        // Fills twoIdInfoParam through the SAM bridge using the fixed host, app id and account
        // fields; sleeping is passed on to the driver.
        boolean readOk = cytaNoDriver.GetTwoIdInfoBySamvBridge(getApplicationContext(), captureObject, deviceHandle, samServerHost, 31213L, samvAppId, samvAccount, twoIdInfoParam, 0, sleeping, false, false);

        if (!readOk) {
            // On failure the driver's error code and text are written to the log file and the
            // dialog is dismissed; the user gets no message.
            int code = cytaNoDriver.GetTwoIdErrorCode(deviceHandle);
            String info = cytaNoDriver.GetIdErrorInfo(code);

            FileLogger.writeLog(info + "---" + code, NFCInfoActivity.this);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (null != loadingDialog) {
                        loadingDialog.dismissWithAnimation();
                        dialogDismissed = true;
                    }
                }
            });
            return;
        }

        // When the bridge returns no photo bytes, the driver asks a decoding server to fill the
        // photo into the same param. Its result is not checked: parseIdCardInfo reports a missing
        // photo if the length is still 0.
        if (twoIdInfoParam.unTwoIdPhotoJpegLength == 0) {
            cytaNoDriver.WlDecodeByServer(deviceHandle, "wl1.highwillow.cn", twoIdInfoParam);
        }

        //显示二代证信息
        if (true == readOk)
        {
            parseIdCardInfo(cytaNoDriver, twoIdInfoParam, true);
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (null != loadingDialog) {
                        loadingDialog.dismissWithAnimation();
                        dialogDismissed = true;
                    }
                }
            });
        }
    }

    /**
     * The ID fields are parsed only when the residence-permit conversion yields an empty
     * certificate type. Otherwise the read ends there: the fields and the photo stay as they were.
     */
    public void parseIdCardInfo(CytaNoDriver cytaNoDriver,
                                TwoIdInfoParam twoInfo, Boolean needUploadCardInfo) {

        //转换居住证信息
        JuZhuZhengInfoParam juZhuZhengInfoParam = new JuZhuZhengInfoParam();
        cytaNoDriver.TwoId2JuZhuZheng(twoInfo, juZhuZhengInfoParam);
        // Starts empty, so if decoding fails the card is still parsed as a second-generation ID;
        // UTF-16LE is a charset every Java platform must support.
        String cardType = "";
        try {
            cardType = (new String(juZhuZhengInfoParam.arrTwoIdCertificateType, 0,
                    juZhuZhengInfoParam.arrTwoIdCertificateType.length, "UTF-16LE")).trim();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (null != loadingDialog) {
                        loadingDialog.dismissWithAnimation();
                        dialogDismissed = true;
                    }


                }
            });
        }

        // 证件类型为空时按二代证解析各字段
        if (cardType.equals("")) {
            String name = "";
            try {
                name = (new String(twoInfo.arrTwoIdName, 0, twoInfo.arrTwoIdName.length,
                        "UTF-16LE")).trim();
                // An empty name ends the read and drops the previous photo on the UI thread, so
                // the three actions stay blocked until a later read succeeds; userName keeps its
                // old value.
                if (name.equals("")) {
                    SmartActivity.print("数据为空");
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (null != loadingDialog) {
                                loadingDialog.dismissWithAnimation();
                                dialogDismissed = true;
                            }
                            if (headBitmap != null) {
                                headBitmap.recycle();
                                headBitmap = null;
                            }


                        }
                    });
                    return;
                }
                userName = name;
                // 36 bytes of UTF-16LE give the 18-character ID number; each character below
                // likewise takes 2 bytes.
                userIdNum = (new String(twoInfo.arrTwoIdNo, 0, 18 + 18, "UTF-16LE"))
                        .trim();

                // The runnable reads the fields when it runs, not when it is posted.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        nameEdit.setText(userName);
                        idNumEdit.setText(userIdNum);
                    }
                });

                sex = (new String(twoInfo.arrTwoIdSex, 0, 2,
                        "UTF-16LE")).trim();
                // Only "1" maps to 男; any other value, including an empty one, becomes 女.
                sex = sex.equals("1") ? "男" : "女";

                // Two characters, parsed as an int and mapped by CommonUtils.getEthnicName;
                // anything that fails to parse or map leaves nation empty.
                String temp = (new String(twoInfo.arrTwoIdNation, 0,
                        4, "UTF-16LE")).trim();
                try {
                    nation = CommonUtils.getEthnicName(Integer.parseInt(temp.toString()));
                } catch (Exception e) {
                    nation = "";
                }
                // 16 bytes give 8 characters, the form drawCardFront splits into year, month and
                // day.
                temp = (new String(twoInfo.arrTwoIdBirthday, 0,
                        16, "UTF-16LE")).trim();
                birthday = temp;
                // 70 bytes give up to 35 characters, which drawCardFront wraps at 12 per line.
                address = (new String(twoInfo.arrTwoIdAddress, 0,
                        70, "UTF-16LE")).trim();
                signedDepartment = (new String(twoInfo.arrTwoIdSignedDepartment,
                        0, 30,
                        "UTF-16LE"))
                        .trim();//签发机关
                // Each validity value takes 8 characters, which formatDate turns into dotted
                // dates.
                this.validityBegin = (new String(twoInfo.arrTwoIdValidityPeriodBegin,
                        0, 16,
                        "UTF-16LE")).trim();
                this.validityEnd = (new String(twoInfo.arrTwoIdValidityPeriodEnd,
                        0, 16,
                        "UTF-16LE")).trim();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // This path leaves dialogDismissed unchanged and goes on to the photo step
                        // with whatever fields were already set.
                        if (null != loadingDialog) {
                            loadingDialog.dismissWithAnimation();
                        }
                    }
                });
            }
        } else {
            // 非二代证（如居住证）的字段未解析，结束本次读取
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (null != loadingDialog) {
                        loadingDialog.dismissWithAnimation();
                        dialogDismissed = true;
                    }
                }
            });
            return;
        }

        // The dialog is dismissed here once the fields are parsed, before the photo is decoded.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (null != loadingDialog) {
                    loadingDialog.dismissWithAnimation();
                }
            }
        });

        // Exceptions from decoding or posting are swallowed and fall through to the error dialog
        // below; the drawing runs later on the UI thread, outside this try.
        if (twoInfo.unTwoIdPhotoJpegLength > 0) {
            try {
                headBitmap = BitmapFactory.decodeByteArray(twoInfo.arrTwoIdPhotoJpeg, 0,
                        twoInfo.unTwoIdPhotoJpegLength);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Drawing happens only after a photo is decoded, so ocrNegative and
                        // ocrPositive are ready before the user can use the buttons.
                        headImage.setImageBitmap(headBitmap);

                        //绘制背面
                        drawCardBack();
                        //绘制对应识别的正面
                        drawCardFront();
                    }
                });

                return;
            } catch (Exception e) {
            }
        }

        // Reached when the record has no photo bytes or decoding threw.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showErrorDialog("身份证头像获取失败");
            }
        });

    }

    // 证件核验
    public void cardVerify(View view) {

        // Same guard as nfcNextClick: all three values must come from a successful card read.
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(userIdNum) || headBitmap == null) {
            showToast(R.string.nfc_read_err);
            return;
        }

        // The request sends the drawn card images, the token and guid from the extras, and fixed
        // values for data_source, is_pri and id_type. A result of ok only shows a success dialog,
        // and the activity stays open.
        Map<String, Object> param = new HashMap<>();
        param.put("user_name", userName);
        param.put("user_idnum", userIdNum);
        param.put("ocr_positive", ocrPositive);
        param.put("ocr_negative", ocrNegative);
        param.put("data_source", "4");
        param.put("token", intentExtras.getString("token"));
        param.put("guid", intentExtras.getString("guid"));
        param.put("is_pri", "0");
        param.put("id_type", "0");

        // The card fields are serialised here and then again inside info, so nfc_content reaches
        // the server as a JSON string inside JSON; the birthday goes under the key bore.
        Map<String, String> nfcMap = new HashMap<>();
        nfcMap.put("name", userName);
        nfcMap.put("id", userIdNum);
        nfcMap.put("sex", sex);
        nfcMap.put("nation", nation);
        nfcMap.put("address", address);
        nfcMap.put("bore", birthday);
        nfcMap.put("beginDate", validityBegin);
        nfcMap.put("endDate", validityEnd);
        nfcMap.put("grantDept", signedDepartment);
        nfcMap.put("head", CommonUtils.bitmapToBase64Under80Kb(headBitmap));
        param.put("nfc_content", JSON.toJSONString(nfcMap));

        Map<String, String> postParam = new HashMap<>();
        postParam.put("info", JSON.toJSONString(param));

        final SweetAlertDialog waitDialog = showLoadingDialog();
        ApiClient.post("https://gz.notary.example/clientinterface/nfcVerifyData.do", postParam, new ApiCallback(this) {
            @Override
            protected void onError(Throwable throwable) {
                waitDialog.dismissWithAnimation();
            }

            @Override
            protected void onResponse(String msg) {

                waitDialog.dismissWithAnimation();

                FileLogger.writeLog("证件核验返回结果=" + msg, NFCInfoActivity.this);
                try {
                    JSONObject jsonObject = JSON.parseObject(msg);
                    if (StringUtils.equals("ok", jsonObject.getString("result"))) {
                        showConfirmDialog("证件核验通过", SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        });
                    } else {
                        showAlert(ErrorMessages.getErrorMessage(jsonObject.getString("error")));
                    }
                } catch (Exception e) {
                    // Unlike selfVerify, this path does not print the stack trace.
                    FileLogger.writeLog("证件核验错误=" + e.getMessage(), NFCInfoActivity.this);
                    showToast("系统异常=" + e.getMessage());
                }
            }
        });
    }

    //关闭提示
    public void closeHint(View view) {
        // Saving the flag stops onCreate from showing the hint on later launches.
        hintLayout.setVisibility(View.GONE);
        hintPrefs.putBoolean("nfc_info_hint", true);
    }

    /**
     * Stores the holder's name, number and two photo encodings, sets isnfc, then either runs
     * selfVerify or opens ShowInfoActivity with the same bundle.
     */
    public void nfcNextClick(View view) {
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(userIdNum) || headBitmap == null) {
            showToast(R.string.nfc_read_err);
            return;
        }

        intentExtras.putString("name", userName);
        intentExtras.putString("idnum", userIdNum);
        // The bundle carries a larger encoding of the photo than cardHeadImg, which is limited
        // to 60 KB.
        intentExtras.putString("cardHeadImg", CommonUtils.bitmapToBase64Under150Kb(headBitmap, 100));
        // The cardHeadImg field keeps a smaller encoding, capped at 60 KB.
        cardHeadImg = CommonUtils.bitmapToBase64Under60Kb(headBitmap);

        intentExtras.putBoolean("isnfc", true);

        // show_info_type 5 means self-verification, the same value bindViews uses to hide the
        // verify button.
        if (intentExtras.getInt("show_info_type") == 5) {
            selfVerify();
        } else {
            gotoActivity(ShowInfoActivity.class, false, intentExtras);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcinfo);
        // Must be assigned before initViews, because bindViews reads show_info_type from these
        // extras.
        intentExtras = getIntent().getExtras();
        initViews();
        //获取NFC账户
        loadNfcAccount();

        //判断提示框是否显示
        hintPrefs = PreferenceHelper.getInstance(this);
        // The hint is shown until closeHint stores nfc_info_hint as true.
        if (!hintPrefs.getBoolean("nfc_info_hint")) {
            hintLayout.setVisibility(View.VISIBLE);
        }


        //监测手机功能
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A missing or disabled adapter only triggers a toast; initNfcDriver still runs below.
        if (nfcAdapter == null) {
            showToast("此设备不支持NFC");
        } else if (!nfcAdapter.isEnabled()) {
            showToast("请打开NFC");
        }

        initNfcDriver();

        Integer.parseInt(Build.VERSION.SDK);
    }

    @Override
    protected void onDestroy() {
        // The driver is uninitialised before the handle is closed, and the handle is reset to -1
        // only if one was opened.
        if (null != cardDriver) {
            cardDriver.unInitDevice(this);
            if (-1 != deviceHandle) {
                cardDriver.CloseDevice(deviceHandle);
                deviceHandle = -1;
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != nfcAdapter) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects the driver on every resume; onPause disables foreground dispatch on the
        // adapter.
        if (null != cardDriver) {
            cardDriver.connectDevice(this);
        }
    }

}
