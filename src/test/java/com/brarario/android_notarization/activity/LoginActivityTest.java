/*
 * Tests LoginActivity against the stub server. The covered paths are the privacy dialog, password
 * login with captcha, device binding and replacement, field checks, fingerprint login and gesture
 * login. Password tests first pass through agreed(), which accepts the dialog and ticks the box.
 * The captcha code is read back from StubServer once the new image is shown. Fingerprint and
 * gesture tests instead store a server session in preferences through signedInBefore, as a
 * password login would. The shared session array links that stored session to the guid and token
 * the next screen receives.
 */
package com.brarario.android_notarization.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.CrashApplication;
import com.brarario.android_notarization.util.LegalProvisionsDialog;
import com.brarario.android_notarization.util.PreferenceHelper;
import com.brarario.android_notarization.view.GestureLockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

import static com.brarario.android_notarization.TestSupport.CLERK;
import static com.brarario.android_notarization.TestSupport.CLERK_PASSWORD;
import static com.brarario.android_notarization.TestSupport.clickDialogButton;
import static com.brarario.android_notarization.TestSupport.dialogText;
import static com.brarario.android_notarization.TestSupport.nextStarted;
import static com.brarario.android_notarization.TestSupport.waitFor;
import static com.brarario.android_notarization.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The Robolectric application context, used for preferences and system-service shadows.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by signedInBefore: index 0 is the guid and index 1 the token of the stub session.
     */
    private String[] session;

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    /**
     * Clicks by the text shown on screen, for controls that tests locate by label.
     */
    static void click(Activity screen, String text) {
        TestSupport.clickText(screen.getWindow().getDecorView(), text);
    }


    /** Waits for the captcha image (a new one after tapping the shown one, if asked) and returns its code. */
    private static String captcha(LoginActivity login, boolean tap) {
        // When tap is true, the shown bitmap is kept so the wait can tell a new image from the old
        // one by identity.
        ImageView image = login.findViewById(R.id.login_iv_img);
        Bitmap shown = tap ? bitmap(image) : null;
        if (tap) {
            image.performClick();
        }
        // With tap false, shown is null, so any loaded image ends the wait.
        waitFor(() -> bitmap(image) != null && bitmap(image) != shown);
        return StubServer.latestCaptchaCode();
    }

    /**
     * Returns null while no drawable is set; otherwise the drawable is expected to be a
     * BitmapDrawable.
     */
    private static Bitmap bitmap(ImageView image) {
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static void login(LoginActivity login, String loginId, String password, String captcha) {
        ((EditText) login.findViewById(R.id.login_et_login)).setText(loginId);
        ((EditText) login.findViewById(R.id.login_et_pwd)).setText(password);
        ((EditText) login.findViewById(R.id.login_img_code)).setText(captcha);
        // Fills all three fields before clicking, so every case sets each field and none keeps
        // text from an earlier call.
        click(login, "登录");
    }

    private LoginActivity agreed() {
        // LoginActivity shows the privacy dialog on every start; this accepts it and ticks
        // accept_xy so later logins get past that check.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        clickDialogButton("同意");
        login.findViewById(R.id.accept_xy).performClick();
        return login;
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** A session of the clerk on this device, kept as a password login leaves it, for fingerprint and gesture logins. */
    private void signedInBefore(String key) {
        // Registering the session under CrashApplication.transactionNo ties it to this device in
        // the stub server.
        session = StubServer.signIn(CLERK, CrashApplication.transactionNo);
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        prefs.putString("loginid", CLERK);
        prefs.putString("guid", session[0]);
        prefs.putString("token", session[1]);
        // key turns on the fingerprint or gesture login that the next LoginActivity reads on
        // start.
        prefs.putBoolean(key, true);
    }

    @Test
    public void privacyAgreementShowsAgainAndLoginWaitsForTheTick() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The dialog is shown on start and holds legal_provisions_text; accepting it leaves no
        // dialog text.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LegalProvisionsDialog);
        assertTrue(dialogText().contains(login.getString(R.string.legal_provisions_text)));
        clickDialogButton("同意");
        assertEquals("", dialogText());
        // Logging in without the tick is refused with a privacy prompt, and the link text opens
        // the dialog again.
        login(login, CLERK, CLERK_PASSWORD, "1234");
        assertTrue(dialogText().contains("请仔细阅读并同意隐私协议"));
        click(login, "《隐私协议》");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LegalProvisionsDialog && ShadowDialog.getLatestDialog().isShowing());
        clickDialogButton("同意");
        assertEquals("", dialogText());

        // A second screen shows the dialog again, and refusing it exits the app.
        Robolectric.buildActivity(LoginActivity.class).setup();
        TestSupport.expectExit(() -> clickDialogButton("取消"));
    }

    @Test
    public void captchaSwitchesAndPasswordLoginByDeviceOrError() {
        // These server switches reach ChooseInfoModeActivity's intent: fun_rp as "0" and
        // fun_law_rules as fun_lllegal "0".
        StubServer.setSwitch("fun_rp", "0");
        StubServer.setSwitch("fun_law_rules", "0");
        LoginActivity login = agreed();
        String code = captcha(login, false);
        login(login, CLERK, "wrong123", code);
        waitForDialog("用户名或密码错误");
        // Picks a code that is sure to differ from the real one: "1111" if the code is "0000",
        // else "0000".
        login(login, CLERK, CLERK_PASSWORD, "0000".equals(code) ? "1111" : "0000");
        waitForDialog("验证码不正确");
        login(login, CLERK, CLERK_PASSWORD, code);
        // The server holds no session for this device yet, so a correct login goes to
        // BindingDevicesActivity with the login id and a token.
        Intent next = nextStarted(login);
        assertEquals(BindingDevicesActivity.class.getName(), screen(next));
        assertEquals(CLERK, next.getStringExtra("loginid"));
        assertFalse(next.getStringExtra("token").isEmpty());

        // A session on another device makes the next login ask to replace it, and confirming also
        // leads to binding.
        StubServer.signIn(CLERK, "another-phone");
        // Each later login taps the image for a new captcha before sending its code.
        login(login, CLERK, CLERK_PASSWORD, captcha(login, true));
        waitForDialog("同一帐号只允许登录一台设备，是否替换？");
        clickDialogButton("确      定");
        assertEquals(BindingDevicesActivity.class.getName(), screen(nextStarted(login)));

        // Once the session is on this device, login goes straight to ChooseInfoModeActivity with
        // the switches, the rights list and the token stored in preferences.
        StubServer.signIn(CLERK, CrashApplication.transactionNo);
        login(login, CLERK, CLERK_PASSWORD, captcha(login, true));
        next = nextStarted(login);
        assertEquals(ChooseInfoModeActivity.class.getName(), screen(next));
        assertEquals("0", next.getStringExtra("fun_rp"));
        assertEquals("0", next.getStringExtra("fun_lllegal"));
        assertEquals("1", next.getStringExtra("fun_img"));
        assertEquals("1|2|3|4|6|8", next.getStringExtra("app_func_authority"));
        assertEquals(next.getStringExtra("token"), PreferenceHelper.getInstance(app).getString("token"));
        assertFalse(StubServer.askedOverHttp("/clientinterface/login.do"));
    }

    @Test
    public void loginFieldsAreCheckedInOrder() {
        LoginActivity login = agreed();
        // Each row is login id, password, captcha and the expected message. The second row shows
        // the order: password and captcha are both empty, yet only the login id's non-digit
        // character is reported, so the first failed check wins.
        String[][] cases = {
                {"", CLERK_PASSWORD, "1234", "请输入账号"},
                {"1380a", "", "", "账号只能是数字"},
                {CLERK, "", "", "请输入密码"},
                {CLERK, "12345", "", "密码长度应为6到12位"},
                {CLERK, "1234567890123", "1234", "密码长度应为6到12位"},
                {CLERK, CLERK_PASSWORD, "", "请输入验证码"},
                {CLERK, CLERK_PASSWORD, "12a4", "验证码应为4位数字"},
                {CLERK, CLERK_PASSWORD, "123", "验证码应为4位数字"}};
        for (String[] c : cases) {
            login(login, c[0], c[1], c[2]);
            // A message may come as a dialog or a toast, so either passes.
            assertTrue(c[3], dialogText().contains(c[3]) || c[3].equals(ShadowToast.getTextOfLatestToast()));
            // Closing a shown dialog keeps the next case from reading this case's text.
            if (ShadowDialog.getLatestDialog().isShowing()) {
                clickDialogButton("确定");
            }
        }
    }

    private String fingerprintOpening() {
        // The fingerprint check runs when the screen starts, so each probe builds a new screen and
        // returns the latest dialog's text.
        Robolectric.buildActivity(LoginActivity.class).setup();
        return dialogText();
    }

    @Test
    public void fingerprintLoginAndItsRefusals() {
        signedInBefore("fingerprint");
        // The shadow sets the hardware and enrolled-fingerprint state that the screen checks.
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Each step fixes one condition and moves the refusal to the next check: no hardware, then
        // no secure lock screen, then no fingerprint enrolled.
        assertTrue(fingerprintOpening().contains("该手机不支持指纹识别"));
        fingerprint.setIsHardwareDetected(true);
        assertTrue(fingerprintOpening().contains("您需要先设置密码"));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        assertTrue(fingerprintOpening().contains("请设置指纹密码"));
        fingerprint.setDefaultFingerprints(1);

        assertTrue(fingerprintOpening().contains("指纹解锁"));
        // A failed match keeps the prompt, which still offers password login.
        fingerprint.authenticationFails();
        assertTrue(dialogText().contains("指纹解锁\n密码登录"));
        // The shadow keeps the current callback in a static field; sending the lockout error
        // through it drives the screen's error path directly.
        ReflectionHelpers.<FingerprintManager.AuthenticationCallback>getStaticField(ShadowFingerprintManager.class, "pendingCallback")
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "尝试次数过多");
        assertTrue(dialogText().contains("登录失败\n尝试次数过多"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A match on a fresh screen goes on to ChooseInfoModeActivity with the guid and login id
        // stored by signedInBefore.
        fingerprint.authenticationSucceeds();
        Intent next = nextStarted(login);
        assertEquals(ChooseInfoModeActivity.class.getName(), screen(next));
        assertEquals(session[0], next.getStringExtra("guid"));
        assertEquals(CLERK, next.getStringExtra("loginid"));
    }

    private static void draw(GestureLockView lock, String cells) {
        // Cells are digits 0–8, row-major on a 3×3 grid centred in the view. For a 300×600 view:
        // size is 100, and cell 5 gives x = 0 + 100·2.5 = 250 and y = 150 + 100·1.5 = 300.
        float size = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
        float x = 0, y = 0;
        // The loop runs once more than there are cells. The extra pass sends UP at the last cell's
        // point; DOWN goes to the first cell and MOVE to the rest.
        for (int i = 0; i <= cells.length(); i++) {
            if (i < cells.length()) {
                int cell = cells.charAt(i) - '0';
                x = (lock.getWidth() - size * 3) / 2 + size * (cell % 3 + 0.5f);
                y = (lock.getHeight() - size * 3) / 2 + size * (cell / 3 + 0.5f);
            }
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < cells.length() ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // Points depend on the view's laid-out size; at zero size every event lands at (0,0).
            lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    @Test
    public void gestureLoginChecksTheStoredGesture() {
        signedInBefore("isopen_gesture_lock");
        PreferenceHelper.getInstance(app).putString("gesturePWD", "0125");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View layout = login.findViewById(R.id.gesture_layout);
        TextView message = login.findViewById(R.id.login_gesture_msg);
        GestureLockView lock = login.findViewById(R.id.login_gesture);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // The stored gesture is "0125". Three cells are refused as too few, a wrong four-cell
        // gesture is refused with the layout still shown, and the right one hides the layout and
        // passes on the stored token.
        draw(lock, "012");
        assertEquals("最少连接4个点", message.getText().toString());
        draw(lock, "0345");
        assertEquals("密码验证不通过", message.getText().toString());
        assertEquals(View.VISIBLE, layout.getVisibility());
        draw(lock, "0125");
        assertEquals(View.GONE, layout.getVisibility());
        Intent next = nextStarted(login);
        assertEquals(ChooseInfoModeActivity.class.getName(), screen(next));
        assertEquals(session[1], next.getStringExtra("token"));
    }

    @Test
    public void failedPasswordLoginKeepsTheStoredSessionForGestureLogin() {
        signedInBefore("isopen_gesture_lock");
        PreferenceHelper.getInstance(app).putString("gesturePWD", "0125");
        LoginActivity login = agreed();
        // A failed password login leaves the stored session in place, so the gesture still logs in
        // with the earlier token.
        login(login, CLERK, "wrong123", captcha(login, false));
        waitForDialog("用户名或密码错误");
        draw(login.findViewById(R.id.login_gesture), "0125");
        assertEquals(session[1], nextStarted(login).getStringExtra("token"));
    }
}
