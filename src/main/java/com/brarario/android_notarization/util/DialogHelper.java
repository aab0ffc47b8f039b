/*
 * Static helpers that build, show and return AlertDialogs. One is a two-button confirm dialog with
 * caller-supplied labels; the other is a one-button dialog that back presses and outside taps
 * cannot dismiss.
 */
package com.brarario.android_notarization.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    /**
     * Returns the dialog already showing, so the caller can dismiss it itself.
     */
    public static Dialog showConfirmDialog(Context c, String message, String title,
                                           DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel,
                                           String okText, String cancelText
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c).setTitle(title);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(okText, ok);
        builder.setNegativeButton(cancelText, cancel);
        builder.create();
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Uses the Holo light theme and a fixed confirm label; because setCancelable is false, the
     * positive button is the only way to close it through the UI.
     */
    public static Dialog showNonCancelableDialog(Context context, String title, String message, DialogInterface.OnClickListener ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                AlertDialog.THEME_HOLO_LIGHT).setTitle(title);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton("确认", ok);
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

}
