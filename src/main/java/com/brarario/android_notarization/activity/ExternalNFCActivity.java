/*
 * Reads a Chinese second-generation ID card through an external USB card reader driven by the
 * CytaNoDriver library. It shows the name, number and photo, draws both card faces as Base64
 * images into static AbstractActivity fields, and forwards name and number to ShowInfoActivity.
 * onCreate makes the driver and registers this activity as its callback. nfcReadClick opens the
 * USB device on the UI thread, shows a loading dialog and starts a worker thread running readCard.
 * While decoding, the driver calls back into callBackReadWriteProcessInterface for bulk USB
 * transfers. The canRead and canDecode flags stop a second read from starting while one is
 * running.
 */
package com.brarario.android_notarization.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import cc.cytano.ILotusCallBack;
import cc.cytano.CytaNoDriver;
import cc.cytano.TwoIdInfoParam;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.FileLogger;
import com.tandong.sa.activity.SmartActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 通过外接USB读卡设备读取身份证信息的界面
 */
public class ExternalNFCActivity extends AbstractActivity implements ILotusCallBack {

    private EditText nameEdit;
    private EditText idNumEdit;
    private ImageView headImageView;
    private TextView titleText;
    private TextView nameLabel;
    private TextView idNumLabel;
    private TextView useHintText;

    /**
     * Bundle from the launching intent; nfcNextClick adds name, idnum and isnfc to it and passes
     * it on to the next screen.
     */
    private Bundle extras;
    private CytaNoDriver cytaNoDriver;

    /**
     * -1 means no driver handle is open. readCard opens a device only while this is -1, and after
     * a decode has run it resets it to -1 so the next read opens again.
     */
    private long deviceHandle = -1;
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbInterface usbInterface = null;
    /**
     * Set only when claimInterface succeeds in openUsbDevice; transferConnection then points to
     * the same connection.
     */
    private UsbDeviceConnection claimedConnection = null;

    /**
     * Connection used by callBackReadWriteProcessInterface for bulk transfers; it and both
     * endpoints stay null until openUsbDevice gets that far.
     */
    private UsbDeviceConnection transferConnection = null;
    private UsbEndpoint inEndpoint = null;

    private UsbEndpoint outEndpoint = null;

    /**
     * canRead gates nfcReadClick and is cleared when a read starts; canDecode gates the decode
     * step inside readCard. Both are set back to true when a read finishes.
     */
    private boolean canDecode = true;
    private boolean canRead = true;

    private String sex; // 性别

    private String nation; // 民族

    private String address; // 地址

    private String birthday; // 出生年月日

    private String signedDepartment; // 签发机关

    private String validityBegin; // 有效期限起始⽇期

    private String validityEnd; // 有效期限终⽌日期

    private String name; // 姓名

    private String idNumber; // 身份证号
    private Bitmap headBitmap;
    /**
     * Holds the raw sex text, then the raw nation code, before they are turned into display text.
     */
    private String rawValue;
    private TwoIdInfoParam idInfoParam;
    /**
     * Last driver result; after decoding it also decides whether the card fields get parsed.
     */
    private boolean operationOk = false;
    private SweetAlertDialog loadingDialog;

    /**
     * 生成身份证签发机关、有效期限一面的图片
     */
    private void drawIssuerSide() {

        // All text and photo positions are fractions of the template size, so they land in the
        // same place at any resolution; for a 1000-px-wide template, x = 0.41 gives 410.
        Bitmap template = BitmapFactory.decodeResource(getResources(),
                R.mipmap.card_f_draw);
        int width = template.getWidth();
        int height = template.getHeight();
        Paint paint = new Paint();
        // Text height is 5.4% of the template height; a 600-px-high template gives (int) 32.4 =
        // 32.
        paint.setTextSize((int) (height * 0.054)); // 字体大小
        paint.setTypeface(Typeface.DEFAULT_BOLD); // 采用粗体
        paint.setColor(Color.BLACK);  // 采用的颜色
        // h and w repeat height and width and are only logged.
        int h = template.getHeight();
        int w = template.getWidth();

        SmartActivity.print("高="+h);
        SmartActivity.print("宽="+w);

        // Drawing goes into a new ARGB_8888 bitmap of the same size, with the template painted in
        // first as the background.
        Bitmap bitmap = Bitmap.createBitmap
                (template.getWidth(), template.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(template, 0, 0, null);// 画入底图

        // signedDepartment, validityBegin and validityEnd must already be filled by readCard.
        canvas.drawText(signedDepartment,
                (int) (width * 0.41), (int) (height * 0.774),
                paint);// 签发机关

        // Example: begin 20100121 and end 20200121 give 2010.01.21-2020.01.21; an end text shorter
        // than 6 characters is drawn unchanged.
        canvas.drawText(formatDate(validityBegin) + "-" + formatDate(validityEnd),
                (int) (width * 0.41), (int) (height * 0.902),
                paint);// 有效期限

        // save followed at once by restore leaves the canvas state unchanged.
        canvas.save();
        canvas.restore();
        // The finished image is stored as Base64 in the static ocrNegative field via
        // CommonUtils.bitmapToBase64Under80Kb, for other screens to read.
        AbstractActivity.ocrNegative = CommonUtils.bitmapToBase64Under80Kb(bitmap);
    }

    /**
     * 生成身份证人像面图片
     */
    private void drawPortraitSide() {
        // Needs headBitmap and all text fields already set; readCard calls this only after the
        // photo has been decoded.
        Bitmap template = BitmapFactory.decodeResource(getResources(),
                R.mipmap.card_b_draw);
        int width = template.getWidth();
        int height = template.getHeight();
        Paint paint = new Paint();
        paint.setTextSize((int) (height * 0.054)); // 字体大小
        paint.setTypeface(Typeface.DEFAULT_BOLD); // 采用粗体
        paint.setColor(Color.BLACK);  // 采用的颜色

        Bitmap bitmap = Bitmap.createBitmap
                (template.getWidth(), template.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(template, 0, 0, null);// 画入底图

        // The photo has its white background removed, is scaled to 25.6% × 54.3% of the template
        // and is placed at 68.4%, 19%. On a 1000 × 600 template it becomes 256 × 325 px at (684,
        // 114).
        Bitmap bmp = removeWhiteBackground(headBitmap);
        Bitmap scaledHead = scaleBitmap(bmp, (int) (width * 0.256), (int) (height * 0.543));
        canvas.drawBitmap(scaledHead, (int) (width * 0.684), (int) (height * 0.19), null);

        canvas.drawText(name, (int) (width * 0.205),
                (int) (height * 0.198), paint);// 姓名

        canvas.drawText(sex, (int) (width * 0.205),
                (int) (height * 0.317), paint);// 性别

        canvas.drawText(nation, (int) (width * 0.419),
                (int) (height * 0.317), paint);// 民族

        // Birthday must be yyyyMMdd with at least 6 characters: 19900521 splits into 1990, 05 and
        // 21.
        String y = birthday.substring(0, 4);
        String m = birthday.substring(4, 6);
        String d = birthday.substring(6);
        canvas.drawText(y, (int) (width * 0.205),
                (int) (height * 0.434), paint);// 出生年月日 ---年

        canvas.drawText(m, (int) (width * 0.345),
                (int) (height * 0.434), paint);// 出生年月日 ---月

        canvas.drawText(d, (int) (width * 0.436),
                (int) (height * 0.434), paint);// 出生年月日 ---日

        // The address wraps after its 12th character; a shorter address leaves the second line empty.
        String addressLine1 = StringUtils.substring(address, 0, 12);
        // StringUtils.substring returns an empty string when the start is past the end, so an
        // address of 12 characters or fewer draws an empty second line.
        String addressLine2 = StringUtils.substring(address, 12);

        canvas.drawText(addressLine1, (int) (width * 0.205),
                (int) (height * 0.562), paint);// 地址

        canvas.drawText(addressLine2, (int) (width * 0.205),
                (int) (height * 0.619), paint);// 地址

        canvas.drawText(idNumber, (int) (width * 0.327),
                (int) (height * 0.869), paint);// 身份证号码

        canvas.save();
        canvas.restore();

        // Stored as Base64 in the static ocrPositive field, the same way as the issuer side.
        AbstractActivity.ocrPositive = CommonUtils.bitmapToBase64Under80Kb(bitmap);
    }

    private void initView() {
        findViews();
    }

    private void findViews() {
        nameEdit = (EditText) findViewById(R.id.nfc_info_name);
        idNumEdit = (EditText) findViewById(R.id.nfc_info_idnum);
        headImageView = (ImageView) findViewById(R.id.nfc_info_head_img);
        titleText = (TextView) findViewById(R.id.title_head);
        nameLabel = (TextView) findViewById(R.id.nfc_info_name_str);
        idNumLabel = (TextView) findViewById(R.id.nfc_info_idnum_str);
        useHintText = (TextView) findViewById(R.id.nfc_use_hint);
        // The hint and verify controls are hidden; on this screen reading starts only from the
        // read button.
        titleText.setText("NFC读证");
        useHintText.setVisibility(View.GONE);
        findViewById(R.id.card_verify).setVisibility(View.GONE);
        setLeftDrawable(nameLabel, R.mipmap.id);
        setLeftDrawable(idNumLabel, R.mipmap.people_verify);
    }

    private void setLeftDrawable(TextView textView, int resId) {
        textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    /**
     * 将身份证中yyyyMMdd格式的日期转化为yyyy.MM.dd格式
     * <p>
     * 原有格式：20100121；<br>
     * 转化后格式：2010.01.21
     */
    private String formatDate(String s) {
        // A text shorter than 6 characters, such as 长期 on a card without end date, is kept as it
        // is. Everything after the 6th character is kept whole as the day part.
        if (s.length() < 6) {
            return s;
        }
        return s.substring(0, 4) + "." + s.substring(4, 6) + "." + s.substring(6);
    }

    /**
     * 读取身份证信息
     */
    private void readCard() {
        // Runs on the worker thread started by nfcReadClick; every view and dialog change is
        // posted with runOnUiThread.
        final long lCreateRet;
        boolean bDecodeRet;

        // A handle left open by an earlier attempt that stopped before decoding is reused instead
        // of opened again.
        if (deviceHandle == -1) {
            // 打开设备
            deviceHandle = cytaNoDriver.OpenDevice("", 0, 0, 0, 0, true);
        }
        lCreateRet = deviceHandle;
        FileLogger.writeLog("创建返回值=" + lCreateRet, this);
        // Open failed: close the dialog and re-enable the button. deviceHandle stays -1, so the
        // next tap tries to open again.
        if (lCreateRet == -1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismissWithAnimation();
                    }
                    canRead = true;
                }
            });
            return;
        }

        idInfoParam = new TwoIdInfoParam();
        // The card number read here is only written to the log.
        FileLogger.writeLog("读取到的身份证编号=" + cytaNoDriver.GetTwoGenerationIDCardNo(lCreateRet), this);

        operationOk = cytaNoDriver.Beep(lCreateRet, 10);
        FileLogger.writeLog("蜂鸣返回=" + operationOk, this);
        // A failed beep aborts the read with the same cleanup, but keeps deviceHandle so the next
        // read skips OpenDevice.
        if (!operationOk) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismissWithAnimation();
                    }
                    canRead = true;
                }
            });
            return;
        }

        // 设置读卡类型为B卡
        operationOk = cytaNoDriver.SetCardType(lCreateRet, 'B');
        FileLogger.writeLog("设置卡类型返回=" + operationOk, this);
        if (!operationOk) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismissWithAnimation();
                    }
                    canRead = true;
                }
            });
            return;
        }

        // Blocks a second decode while one is running; canDecode is restored on every path
        // below.
        if (!canDecode) {
            // 防止重复点击
            return;
        } else {
            canDecode = false;
        }

        // 解码读证
        bDecodeRet = cytaNoDriver.GetTwoIdInfoBySamvBridge(getApplicationContext(), null, lCreateRet, NFCInfoActivity.samServerHost, 31213L, NFCInfoActivity.samvAppId, NFCInfoActivity.samvAccount, idInfoParam, 0, false, false, false);
        FileLogger.writeLog("解码返回返回=" + bDecodeRet, this);
        if (bDecodeRet) {
            // With no photo JPEG returned, a server decode is tried and its result replaces
            // operationOk. With a photo, operationOk is still true from SetCardType.
            if (idInfoParam.unTwoIdPhotoJpegLength == 0) {
                operationOk = cytaNoDriver.WlDecodeByServer(lCreateRet, "119.29.18.30", idInfoParam);
            }

            if (true == operationOk) {
                try {
                    try {
                        // Each field is a fixed-length UTF-16LE byte block, two bytes per
                        // character: 30 bytes give a 15-character name. trim strips the padding.
                        name = new String(idInfoParam.arrTwoIdName, 0, 30, "UTF-16LE").trim();
                        sex = new String(idInfoParam.arrTwoIdSex, 0, 2, "UTF-16LE").trim();
                        // Code 1 becomes 男; any other text, including empty, becomes 女.
                        sex = (rawValue = sex).equals("1") ? "男" : "女";
                        nation = new String(idInfoParam.arrTwoIdNation, 0, 4, "UTF-16LE").trim();
                        rawValue = nation;
                        try {
                            // The numeric nation code goes through CommonUtils.getEthnicName; text
                            // that is not a number leaves nation empty.
                            nation = CommonUtils.getEthnicName(Integer.parseInt(rawValue.toString()));
                        } catch (Exception e) {
                            nation = "";
                        }

                        birthday = new String(idInfoParam.arrTwoIdBirthday, 0, 16, "UTF-16LE").trim();
                        address = new String(idInfoParam.arrTwoIdAddress, 0, 70, "UTF-16LE").trim();
                        idNumber = new String(idInfoParam.arrTwoIdNo, 0, 36, "UTF-16LE").trim();
                        signedDepartment = new String(idInfoParam.arrTwoIdSignedDepartment, 0, 30, "UTF-16LE").trim();
                        validityBegin = new String(idInfoParam.arrTwoIdValidityPeriodBegin, 0, 16, "UTF-16LE").trim();
                        validityEnd = new String(idInfoParam.arrTwoIdValidityPeriodEnd, 0, 16, "UTF-16LE").trim();

                        // Only name and number are shown at once; the photo and card images follow
                        // only if a JPEG is present.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nameEdit.setText(name);
                                idNumEdit.setText(idNumber);
                            }
                        });

                        // The card images are drawn on the UI thread after headBitmap is set,
                        // because drawPortraitSide reads it.
                        if (idInfoParam.unTwoIdPhotoJpegLength > 0) {
                            headBitmap = BitmapFactory.decodeByteArray(idInfoParam.arrTwoIdPhotoJpeg, 0, idInfoParam.unTwoIdPhotoJpegLength);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    headImageView.setImageBitmap(headBitmap);
                                    drawIssuerSide();
                                    drawPortraitSide();
                                }
                            });

                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } finally {
                    canDecode = true;
                    canRead = true;
                    deviceHandle = -1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null) {
                                loadingDialog.dismissWithAnimation();
                            }
                        }
                    });
                }
            } else {
                // Same reset when the server decode fails.
                canDecode = true;
                canRead = true;
                deviceHandle = -1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismissWithAnimation();
                        }
                    }
                });
            }
        } else {
            //读取失败
            cytaNoDriver.GetTwoIdErrorCode(deviceHandle);
            // On a failed decode deviceHandle keeps its value, so the next read reuses the open
            // handle.
            canDecode = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismissWithAnimation();
                    }
                    canRead = true;
                }
            });
        }
    }

    /**
     * 查找并打开指定的USB读卡设备
     */
    private Boolean openUsbDevice() {
        // A device is used only if both its vendor id and product id match these constants; the
        // first match in the device map wins.
        final int iVID = 0x051A;
        final int iPID = 0x511B;
        Boolean bFindRet = Boolean.valueOf(false);

        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
                new Intent("com.android.example.USB_PERMISSION"), 0);
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        if (usbManager == null) {
            return bFindRet;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) { // deviceList不为空
            Iterator<UsbDevice> deviceIterator = deviceList.values()
                    .iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if (iVID == device.getVendorId()) {
                    if (iPID == device.getProductId()) {
                        usbDevice = device;
                        usbDevice.getDeviceName();

                        break;
                    }
                }
            }
        }

        if (null == usbDevice) {
            return bFindRet;
        }
        // 获取第0个接口
        usbInterface = usbDevice.getInterface(0);
        if (null == usbInterface) {
            return bFindRet;
        }
        //查看是够有权限
        if (!usbManager.hasPermission(usbDevice)) {
            // 没有权限,弹出对话框,获取USB访问权限
            usbManager.requestPermission(usbDevice, permissionIntent);
        }

        UsbDeviceConnection connection = null;
        if (usbManager.hasPermission(usbDevice)) {
            // 打开端口
            connection = usbManager.openDevice(usbDevice);
        }
        if (null == connection) {
            return bFindRet;
        }

        // force=true lets the claim detach a kernel driver already bound to interface 0.
        if (connection.claimInterface(usbInterface, true)) {
            // 占用这个端口0
            claimedConnection = connection;
        } else {
            // A connection whose interface could not be claimed is closed here so it is not left
            // open.
            connection.close();
        }

        if (null == claimedConnection) {
            return bFindRet;
        }

        transferConnection = claimedConnection;
        // Endpoint 1 is taken as OUT and endpoint 0 as IN. callBackReadWriteProcessInterface refuses
        // to run unless the connection and both endpoints are set.
        if (null != usbInterface.getEndpoint(1)) {
            // EP_OUT
            outEndpoint = usbInterface.getEndpoint(1);
        }

        if (null != usbInterface.getEndpoint(0)) {
            inEndpoint = usbInterface.getEndpoint(0);
        }

        // true means the interface was claimed; either endpoint may still be null if the interface
        // lacks it.
        bFindRet = true;
        return bFindRet;
    }

    @Override
    public boolean callBackExtendIdDeviceProcessInterface(Object tag, byte[] sCmd) {
        NfcB nfcB;

        nfcB = (NfcB) tag;
        if (null == nfcB) {
            return false;
        }

        // The length byte is read as signed, so only prefixes from 0 to 127 are valid.
        byte[] bsCmd = new byte[sCmd[0]];
        System.arraycopy(sCmd, 1, bsCmd, 0, sCmd[0]);

        try {
            byte[] bCmdRes;

            bCmdRes = nfcB.transceive(bsCmd);
            // An all-zero reply is treated as a failed read.
            if (CytaNoDriver.isZero(bCmdRes)) {
                FileLogger.writeLog("读取卡片数据全部为0", this);
                return false;
            }

            if (bCmdRes.length > 2) {
                // When the reply ends in 90 00 00, the length is reduced by one so the last byte
                // is dropped: a 10-byte reply is returned as 9 bytes ending in 90 00.
                if (((byte) 0x90 == bCmdRes[bCmdRes.length - 3])
                        && (0x00 == bCmdRes[bCmdRes.length - 2])
                        && (0x00 == bCmdRes[bCmdRes.length - 1])) {
                    // 截取返回字符
                    sCmd[0] = (byte) (bCmdRes.length - 1);
                } else {
                    sCmd[0] = (byte) bCmdRes.length;
                }

            } else {
                sCmd[0] = (byte) bCmdRes.length;
            }

            // sCmd must have room for the reply length plus one byte.
            System.arraycopy(bCmdRes, 0, sCmd, 1, sCmd[0]);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            FileLogger.writeLog(e.getMessage(), this);
        }
        return false;
    }

    @Override
    public boolean callBackReadWriteProcessInterface(long lLen, boolean bSend,
                                            byte[] arrByData) {
        long ret;
        int timeout = 3000;
        int i;

        long lBuffLen = arrByData.length;

        if (null == transferConnection) {
            return false;
        }

        if (null == outEndpoint) {
            return false;
        }

        if (null == inEndpoint) {
            return false;
        }

        // 65 bytes are needed because a received 64-byte packet is shifted right by one to make
        // room for the length byte.
        if (lBuffLen < 65) {
            return false;
        }

        if (true == bSend) {

            // Byte 0 is cleared so that a nonzero first byte shows a packet has arrived.
            arrByData[0] = 0;

            i = 0;
            // Polls at most 3001 times, each with a 3000 ms timeout, until a transfer fails or
            // returns a packet whose first byte is nonzero.
            for (;;) {
                ret = transferConnection.bulkTransfer(inEndpoint, arrByData, 64, timeout);
                if (ret <= 0) {
                    break;
                }
                if (arrByData[0] != 0) {
                    // Example: a 64-byte packet ends up in bytes 1–64 with 64 in byte 0.
                    System.arraycopy(arrByData, 0, arrByData, 1, (int) ret);
                    arrByData[0] = (byte) ret;
                    break;
                }

                i++;
                if (i > 3000) {
                    break;
                }
            }
            // Only a full 64-byte packet counts as success, in both directions.
            if (ret != 64) {
                return false;
            }
        } else {
            ret = transferConnection.bulkTransfer(outEndpoint, arrByData, 64, timeout);

            if (ret != 64) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean callBackDebugProcessInterface(long level, String message) {
        // Debug messages from the driver are accepted and dropped.
        return true;
    }

    @Override
    public void onIdTcpCloseCallBackInterface() {
    }

    @Override
    public boolean onIdTcpConnectCallBackInterface(String host, long port) {
        return false;
    }

    @Override
    public int onIdTcpRecvDataCallBackInterface(byte[] buffer) {
        return 0;
    }

    @Override
    public int onIdTcpSendDataCallBackInterface(byte[] buffer) {
        return 0;
    }

    public void nfcNextClick(View view) {

        // Continuing needs a name, a number and a photo from a successful readCard.
        if (StringUtils.isEmpty(name)
                || StringUtils.isEmpty(idNumber)
                || null == headBitmap) {
            showToast(R.string.nfc_read_err);
            return;
        }

        extras.putString("name", name);
        extras.putString("idnum", idNumber);
        // The photo is passed on through the static cardHeadImg field as Base64, not through the
        // bundle.
        AbstractActivity.cardHeadImg = CommonUtils.bitmapToBase64Under60Kb(headBitmap);
        extras.putBoolean("isnfc", true);
        gotoActivity(ShowInfoActivity.class, false, extras);
    }

    public void nfcReadClick(View view) {
        // canRead stays false until the worker's cleanup, so taps during a read are ignored.
        if (canRead) {
            // Opened on the UI thread before the worker starts, so the connection and endpoints
            // used by callBackReadWriteProcessInterface are set before reading begins.
            openUsbDevice();
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    readCard();
                }
            };
            // The dialog is assigned before the thread starts, so readCard's dismiss calls can
            // find it.
            loadingDialog = showLoadingDialog();
            canRead = false;
            new Thread(run).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcinfo);
        initView();
        extras = getIntent().getExtras();
        cytaNoDriver = new CytaNoDriver();
        // The callback must be set before any read, because the driver routes USB and NFC traffic
        // through this activity.
        cytaNoDriver.m_lotusCallBack = this;
        showConfirmDialog("外接设备LED呈黄色时，点击读取证件！", SweetAlertDialog.WARNING_TYPE, null);
    }

}
