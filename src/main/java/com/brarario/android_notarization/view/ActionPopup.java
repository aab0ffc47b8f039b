/*
 * Inflates a popup that offers taking a photo or picking one, and forwards every button click to
 * the caller's listener. Subclasses can supply their own layout and button IDs through the
 * protected constructor. The popup is full width, as tall as its content and focusable, and it
 * closes on a touch outside it.
 */
package com.brarario.android_notarization.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brarario.android_notarization.R;

/**
 * 选择拍照或从相册选取的弹出框，按钮点击交给调用者的监听器
 */
public class ActionPopup {

    private PopupWindow popupWindow;

    public ActionPopup(Activity activity, View.OnClickListener listener) {
        // The same listener receives all three buttons, so it has to tell them apart by the
        // clicked view.
        this(activity, listener, R.layout.popup_action, R.id.btn_take_photo, R.id.btn_pick_photo, R.id.btn_cancel);
    }

    protected ActionPopup(Activity activity, View.OnClickListener listener, int layoutId, int... buttonIds) {
        // Inflating with a null parent drops the layout root's own layout params, so the popup
        // size set below applies.
        View contentView = LayoutInflater.from(activity).inflate(layoutId, null);
        for (int buttonId : buttonIds) {
            // Every listed ID must be present in the inflated layout.
            contentView.findViewById(buttonId).setOnClickListener(listener);
        }
        // The final true makes the popup focusable, so it receives key events such as back.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 点击弹出框外部时关闭
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // On some Android versions, outside-touch dismissal works only with a non-null background,
        // such as the transparent one set above.
        popupWindow.setOutsideTouchable(true);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        // The buttons only forward to the listener, so closing the popup after a click is up to
        // the caller.
        popupWindow.dismiss();
    }
}
