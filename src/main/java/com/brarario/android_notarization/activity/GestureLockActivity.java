/*
 * Sets up a gesture password. The user draws a pattern twice on setGestureView in creator mode,
 * and showGestureView previews the first pattern. When both match, the pattern string and an
 * enabled flag are saved in preferences. The other GestureLockView callbacks only update
 * messageView with prompts and log the event.
 */
package com.brarario.android_notarization.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.util.PreferenceHelper;
import com.brarario.android_notarization.view.GestureLockView;

/**
 * 功能：手势锁
 */
public class GestureLockActivity extends AbstractActivity implements
        GestureLockView.GestureCallback {

    private GestureLockView showGestureView;
    private GestureLockView setGestureView;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_lock);
        initViews();
    }

    private void initViews() {
        showGestureView = (GestureLockView) findViewById(R.id.show_gesture_pwd);
        setGestureView = (GestureLockView) findViewById(R.id.set_gesture_pwd);
        messageView = (TextView) findViewById(R.id.gesture_msg);
        // Creator mode with this activity as listener; without setGestureEvent none of the
        // callbacks below would run.
        setGestureView.setModeCreator(GestureLockView.MODE_CREATOR);
        setGestureView.setGestureEvent(this);
    }

    @Override
    public void onGestureCreateSuccessful(final String result) {
        // The pattern is saved only inside the confirm click, just before finish, so nothing is
        // stored until the user confirms.
        showConfirmDialog("设置成功", SweetAlertDialog.SUCCESS_TYPE, new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Stored under "gesturePWD", with "isopen_gesture_lock" set to true; code that
                // reads them must use the same keys.
                PreferenceHelper.getInstance(GestureLockActivity.this)
                        .putString("gesturePWD", result);
                PreferenceHelper.getInstance(GestureLockActivity.this)
                        .putBoolean("isopen_gesture_lock", true);
                finish();
            }
        });
        Log.i(getPackageName(), "回调onGestureCreateSuccessful");
    }

    @Override
    public boolean verifyPassword(String password) {
        Log.i(getPackageName(), "回调verifyPassword");
        return false;
    }

    @Override
    public void onGestureCreate(int code) {
        switch (code) {
            // Other codes leave the message unchanged but are still logged.
            case GestureLockView.WARNING_TOO_SHORT:
                messageView.setText("最少连接4个点");
                break;
            case GestureLockView.WARNING_NOT_MATCH:
                messageView.setText("与第一次输入的密码不一致");
                break;
        }
        Log.d(getPackageName(), "回调onGestureCreate结果===" + code);
    }

    @Override
    public void onGestureCreateEffective(int code, String result) {
        // Called after the first valid pattern: the preview shows it and the user is asked to draw
        // it again.
        messageView.setText("请再次输入密码");
        showGestureView.setModePreview(result);
        Log.i(getPackageName(), "回调onGestureCreateEffective");
    }

    @Override
    public void onGestureAuthority(int code) {
        switch (code) {
            case GestureLockView.AUTHORITY_FAILED:
                messageView.setText("密码验证不通过");
                break;
            case GestureLockView.AUTHORITY_PASSED:
                messageView.setText("密码验证通过");
                break;
        }
        Log.i(getPackageName(), "回调onGestureAuthority结果===" + code);

    }

    /**
     * Closes the screen without saving a pattern.
     */
    public void hideGestureView(View view) {
        finish();
    }
}
