/*
 * Builds a popup from popup_verify_type, handing its manual input, chip read, QR scan and cancel
 * buttons to ActionPopup with the caller's listener.
 */
package com.brarario.android_notarization.view;

import android.app.Activity;
import android.view.View;

import com.brarario.android_notarization.R;

/**
 * 选择自证方式（手动输入、读取芯片、扫描二维码）的弹出框，按钮点击交给调用者的监听器
 */
public class VerifyTypePopup extends ActionPopup {

    public VerifyTypePopup(Activity activity, View.OnClickListener listener) {
        super(activity, listener, R.layout.popup_verify_type, R.id.user_input, R.id.nfc_read, R.id.qrcode_scan, R.id.btn_cancel);
    }
}
