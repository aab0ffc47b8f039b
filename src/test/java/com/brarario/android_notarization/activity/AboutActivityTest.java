package com.brarario.android_notarization.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;

import zxing.activity.CaptureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen opened by the title button, with the gesture and fingerprint login switches. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private AboutActivity about;
    /**
     * Read back to check that each switch is persisted.
     */
    private PreferenceHelper prefs;

    @Before
    public void openAbout() {
        TestSupport.freshServer();
        // The menu gets the clerk bundle so its title button has a session to hand on.
        // AboutActivity is then built from the Intent that click started, so it receives the same
        // extras.
        ChooseInfoModeActivity choose = Robolectric.buildActivity(ChooseInfoModeActivity.class,
                TestSupport.intent(ChooseInfoModeActivity.class, TestSupport.clerkBundle())).setup().get();
        choose.findViewById(R.id.title_btn).performClick();
        about = Robolectric.buildActivity(AboutActivity.class, TestSupport.nextStarted(choose)).setup().get();
        prefs = PreferenceHelper.getInstance(about);
    }

    /**
     * Clicks and returns the Intent the click started, failing after 20 s if none appears.
     */
    private Intent clicked(int id) {
        about.findViewById(id).performClick();
        return TestSupport.nextStarted(about);
    }

    @Test
    public void showsVersionContactManualAndScan() {
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.logo_version)).getText().toString());
        about.findViewById(R.id.about_customerContact).performClick();
        assertTrue(TestSupport.dialogText().contains("请联系系统管理人员或示例客服人员"));
        Intent manual = clicked(R.id.about_functionIntroduction);
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("http://manual.example/clientinterface/instructionManual.do", manual.getDataString());
        Intent scan = clicked(R.id.about_scanCodeEntry);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scan screen receives the clerk's login id from the settings screen's extras.
        assertEquals(TestSupport.CLERK, scan.getStringExtra("loginid"));
    }

    /** Draws through the given cells of the 3x3 gesture view, as a finger does. */
    private static void draw(View view, int... cells) {
        // Cells are squares of a third of the shorter side, and the grid is centred. For a 300x600
        // view the cell is 100 and the grid starts 150 down, so cell 5 (row 1, column 2) is
        // touched at x=250, y=300.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (view.getWidth() - 3 * cell) / 2 + cell * (cells[i] % 3 + 0.5f);
            float y = (view.getHeight() - 3 * cell) / 2 + cell * (cells[i] / 3 + 0.5f);
            // The first cell opens with DOWN and the rest follow as MOVE. An UP at the last cell's
            // point ends the stroke.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    @Test
    public void gesturePasswordIsDrawnTwiceToSwitchItOnAndSwitchedOffHere() {
        GestureLockActivity lock = Robolectric.buildActivity(GestureLockActivity.class, clicked(R.id.about_gesturePassword)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View pad = lock.findViewById(R.id.set_gesture_pwd);
        TextView message = lock.findViewById(R.id.gesture_msg);
        // Three cells are below the four-point minimum and are rejected.
        draw(pad, 0, 1, 2);
        assertEquals("最少连接4个点", message.getText().toString());
        draw(pad, 0, 4, 8, 5);
        assertEquals("请再次输入密码", message.getText().toString());
        // This differs from the first pattern only in its last cell (7 instead of 5), so the
        // confirmation fails. The next draw repeats the first pattern.
        draw(pad, 0, 4, 8, 7);
        assertEquals("与第一次输入的密码不一致", message.getText().toString());
        draw(pad, 0, 4, 8, 5);
        TestSupport.waitForDialog("设置成功");
        // The label includes the spaces the dialog shows, because clickText matches the whole text
        // exactly.
        TestSupport.clickDialogButton("确        定");
        // The saved password is the cell indices joined in drawing order: 0, 4, 8, 5.
        assertEquals("0485", prefs.getString("gesturePWD"));
        assertTrue(prefs.getBoolean("isopen_gesture_lock"));
        assertTrue(lock.isFinishing());

        // Clicking while the lock is on offers to switch it off.
        about.findViewById(R.id.about_gesturePassword).performClick();
        TestSupport.waitForDialog("是否关闭手势密码登录");
        TestSupport.clickDialogButton("是");
        assertFalse(prefs.getBoolean("isopen_gesture_lock"));
    }

    @Test
    public void fingerprintIsSwitchedOnAfterAScanAndOffHere() {
        // Hardware is present and the keyguard is secure, but no fingerprint is enrolled yet, so
        // the first click asks the user to set one.
        ShadowFingerprintManager fingerprints = Shadow.extract(about.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        shadowOf(about.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ArrayList<View> found = new ArrayList<>();
        // The switch is found by its text, and the same view is clicked in every step below.
        about.getWindow().getDecorView().findViewsWithText(found, "指纹登录", View.FIND_VIEWS_WITH_TEXT);
        View button = found.get(0);
        button.performClick();
        assertTrue(TestSupport.dialogText().contains("请设置指纹密码"));
        // With one enrolled fingerprint the verify dialog opens, but the preference stays off
        // until authentication succeeds.
        fingerprints.setDefaultFingerprints(1);
        button.performClick();
        assertTrue(TestSupport.dialogText().contains("验证指纹"));
        assertFalse(prefs.getBoolean("fingerprint"));
        // The success callback is delivered through the main looper, so it must be idled before
        // the dialog and preference change.
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.dialogText().contains("开启成功"));
        assertTrue(prefs.getBoolean("fingerprint"));
        TestSupport.clickDialogButton("确    定");

        button.performClick();
        TestSupport.waitForDialog("是否关闭指纹登录");
        TestSupport.clickDialogButton("是");
        assertFalse(prefs.getBoolean("fingerprint"));
    }

    @Test
    public void fingerprintSwitchSaysUnsupportedWithoutAFingerprintService() {
        // Without a fingerprint service the switch only reports that the phone is unsupported.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        TestSupport.clickText(about.getWindow().getDecorView(), "指纹登录");
        assertTrue(TestSupport.dialogText().contains("该手机不支持指纹识别"));
    }
}
