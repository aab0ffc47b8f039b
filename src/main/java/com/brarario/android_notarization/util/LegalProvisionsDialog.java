/*
 * A dialog with no title that shows the privacy agreement text with agree and cancel buttons. By
 * default both buttons only close it. The two setters replace that default, so a listener passed
 * to them must dismiss the dialog itself if it should close. Because it is not cancelable, neither
 * the back key nor a touch outside closes it.
 */
package com.brarario.android_notarization.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brarario.android_notarization.R;

/**
 * 隐私协议对话框：协议内容、同意和取消按钮
 */
public class LegalProvisionsDialog extends Dialog {

    private Button agreeButton;
    private Button cancelButton;

    public LegalProvisionsDialog(Context context) {
        super(context);
        // Must come before setContentView, since the window rejects feature requests once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_legal_provisions);
        // 只能通过按钮关闭
        setCancelable(false);
        // Lookups happen after setContentView, because before it there are no views to find.
        TextView legalText = (TextView) findViewById(R.id.legal_text);
        legalText.setText(R.string.legal_provisions_text);
        agreeButton = (Button) findViewById(R.id.legal_agree);
        cancelButton = (Button) findViewById(R.id.legal_cancel);
        // One shared listener gives both buttons a plain dismiss until a caller replaces it.
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        agreeButton.setOnClickListener(dismissListener);
        cancelButton.setOnClickListener(dismissListener);
    }

    public void setAgreeClickListener(View.OnClickListener listener) {
        agreeButton.setOnClickListener(listener);
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setCancelButtonVisible(boolean visible) {
        // GONE removes the cancel button from the layout, leaving only agree.
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
