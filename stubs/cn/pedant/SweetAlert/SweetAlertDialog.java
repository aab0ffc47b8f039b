// Stand-in for the SweetAlert dialog library's cn.pedant.SweetAlert.SweetAlertDialog (only the members the app calls).
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with an icon (or a spinning bar), a title, a text and two buttons, built in code. A
 * button with no listener dismisses the dialog; the cancel button shows once it has a text or
 * showCancelButton(true) is called.
 */
public class SweetAlertDialog extends Dialog {

    private static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int CUSTOM_IMAGE_TYPE = 4;
    public static final int PROGRESS_TYPE = 5;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    /** Colours the spinning bar of a PROGRESS_TYPE dialog. */
    public class ProgressHelper {
        public void setBarColor(int color) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    private final LinearLayout rootView;
    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final TextView titleView;
    private final TextView contentView;
    private final Button cancelButton;
    private final Button confirmButton;
    private final ProgressHelper progressHelper = new ProgressHelper();
    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OnSweetClickListener listener = view == confirmButton ? confirmClickListener : cancelClickListener;
            if (listener != null) {
                listener.onClick(SweetAlertDialog.this);
            } else {
                dismissWithAnimation();
            }
        }
    };
    private int alertType;
    private Drawable customImage;
    private boolean showConfirm = true;
    private OnSweetClickListener confirmClickListener;
    private OnSweetClickListener cancelClickListener;

    public SweetAlertDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        int padding = dp(16);
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootView.setBackgroundColor(Color.WHITE);
        rootView.setPadding(padding, padding, padding, padding);
        rootView.setMinimumWidth(dp(280));

        imageView = new ImageView(context);
        rootView.addView(imageView, new LinearLayout.LayoutParams(dp(64), dp(64)));
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        rootView.addView(progressBar, new LinearLayout.LayoutParams(dp(64), dp(64)));

        titleView = addText(19);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        contentView = addText(15);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setGravity(Gravity.CENTER);
        rootView.addView(buttonRow);
        cancelButton = new Button(context);
        cancelButton.setText("取消");
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(buttonListener);
        buttonRow.addView(cancelButton);
        confirmButton = new Button(context);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(buttonListener);
        buttonRow.addView(confirmButton);

        setCanceledOnTouchOutside(false);
        changeAlertType(alertType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootView);
    }

    public void changeAlertType(int alertType) {
        this.alertType = alertType;
        switch (alertType) {
            case ERROR_TYPE:
                imageView.setImageResource(android.R.drawable.ic_delete);
                break;
            case SUCCESS_TYPE:
                imageView.setImageResource(android.R.drawable.checkbox_on_background);
                break;
            case WARNING_TYPE:
                imageView.setImageResource(android.R.drawable.ic_dialog_alert);
                break;
            case CUSTOM_IMAGE_TYPE:
                imageView.setImageDrawable(customImage);
                break;
            default:
                imageView.setImageDrawable(null);
                break;
        }
        imageView.setVisibility(alertType >= ERROR_TYPE && alertType <= CUSTOM_IMAGE_TYPE ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(alertType == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(showConfirm && alertType != PROGRESS_TYPE ? View.VISIBLE : View.GONE);
    }

    public SweetAlertDialog setTitleText(String text) {
        titleView.setText(text);
        titleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        contentView.setText(text);
        contentView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setContentTextForHtml(String html) {
        contentView.setText(Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY));
        contentView.setVisibility(TextUtils.isEmpty(html) ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancelButton.setText(text);
        return showCancelButton(!TextUtils.isEmpty(text));
    }

    public SweetAlertDialog showConfirmButton(boolean show) {
        showConfirm = show;
        changeAlertType(alertType);
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }

    /** The image of a CUSTOM_IMAGE_TYPE dialog. */
    public SweetAlertDialog setCustomImage(int resId) {
        return setCustomImage(getContext().getDrawable(resId));
    }

    public SweetAlertDialog setCustomImage(Bitmap bitmap) {
        return setCustomImage(new BitmapDrawable(getContext().getResources(), bitmap));
    }

    private SweetAlertDialog setCustomImage(Drawable drawable) {
        customImage = drawable;
        changeAlertType(alertType);
        return this;
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    /** Dismisses the dialog; the window's own exit animation plays. */
    public void dismissWithAnimation() {
        // The stub dismisses at once, unlike the SweetAlert library, whose dismissWithAnimation
        // first plays its own scale-out animation and only then dismisses.
        dismiss();
    }

    private TextView addText(int sizeSp) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(Color.DKGRAY);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, dp(8), 0, dp(8));
        textView.setVisibility(View.GONE);
        rootView.addView(textView);
        return textView;
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
