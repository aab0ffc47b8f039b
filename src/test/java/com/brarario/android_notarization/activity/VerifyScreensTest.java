/*
 * Covers the check screens opened from the menu for one party: live face detection, phone with SMS
 * code, bank card, the risk check and the camera-permission path. MenuActivityTest resets the
 * shared state before each test and settles it after. fromMenu builds the menu for 张三, clicks a
 * button and opens the screen from the started intent. expect clicks a control and waits for a
 * dialog containing the text, so the same helper covers local validation messages and answers from
 * the stub server.
 */
package com.brarario.android_notarization.activity;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.CommonUtils;
import com.brarario.android_notarization.util.ErrorMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import server.StubServer;

import static com.brarario.android_notarization.activity.MenuActivityTest.ZHANG;
import static com.brarario.android_notarization.activity.MenuActivityTest.click;
import static com.brarario.android_notarization.activity.MenuActivityTest.open;
import static com.brarario.android_notarization.activity.MenuActivityTest.party;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyScreensTest {

    @Before
    public void setUp() {
        MenuActivityTest.reset();
    }

    @After
    public void tearDown() {
        MenuActivityTest.settle();
    }

    /** The check screen the menu opens for 张三 with this button. */
    private static <T extends Activity> T fromMenu(Class<T> screen, int button) {
        return open(screen, click(MenuActivityTest.menu(party("张三", ZHANG)), button));
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Clicks the control and expects a dialog with the text, at once or after the server's answer. */
    private static void expect(Activity screen, int control, String text) {
        click(screen, control);
        TestSupport.waitForDialog(text);
    }

    /**
     * Reads a string resource from the application, for expected messages that are defined as
     * resources rather than as literals.
     */
    private static String app(int text) {
        return RuntimeEnvironment.getApplication().getString(text);
    }

    @Test
    public void liveDetectionSubmitsThePhotoAndSaysPassedOrNot() {
        FaceLiveActivity live = fromMenu(FaceLiveActivity.class, R.string.menu_face_live);
        assertEquals("张三", ((TextView) live.findViewById(R.id.user_name)).getText().toString());
        // Submitting before any photo has been taken is refused without calling the server.
        expect(live, R.string.btn_submit, "请先拍摄照片");
        Intent camera = click(live, R.string.btn_take_photo);
        assertEquals(CustomCameraActivity.class.getName(), camera.getComponent().getClassName());

        // A photo of the same citizen passes. Later, a plain grey 240×320 bitmap, encoded to
        // Base64 under 80 KB, is fed through the same camera intent and fails.
        shadowOf(live).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("photo", StubServer.citizenPhoto(ZHANG)));
        expect(live, R.string.btn_submit, "活体通过");
        Bitmap blank = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFF808080);
        shadowOf(live).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("photo", CommonUtils.bitmapToBase64Under80Kb(blank)));
        expect(live, R.string.btn_submit, "活体不通过");
    }

    @Test
    public void phoneCheckWithSmsCodeAndCountdownThenErrors() {
        VerifyPhoneNumActivity phone = fromMenu(VerifyPhoneNumActivity.class, R.id.menu_phone_verify);
        TextView send = phone.findViewById(R.id.phone_sms_btn);
        ((CheckBox) phone.findViewById(R.id.phone_sms_flag)).setChecked(true);
        // The number is typed with spaces, but the SMS code is looked up for the digits only, so
        // the screen strips the spaces before sending.
        type(phone, R.id.phone_mobile, "136 1234 5678");
        send.performClick();
        TestSupport.waitFor(() -> "短信验证码已下发至您的手机".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(send.isEnabled());
        // Right after sending, the button is disabled with 179 in its text. Idling 200 simulated
        // seconds runs the countdown out, and the button returns to plain text and becomes
        // enabled.
        assertEquals("再次发送(179)", send.getText().toString());
        type(phone, R.id.phone_sms_code, StubServer.smsCode("13612345678"));
        expect(phone, R.string.verify, "核验一致");
        ShadowLooper.idleMainLooper(200, TimeUnit.SECONDS);
        assertTrue(send.isEnabled());
        assertEquals("再次发送", send.getText().toString());

        ((CheckBox) phone.findViewById(R.id.phone_sms_flag)).setChecked(false);
        type(phone, R.id.phone_mobile, "13798765432");
        expect(phone, R.string.verify, ErrorMessages.getErrorMessage("err600"));
        type(phone, R.id.phone_mobile, "13000000000");
        expect(phone, R.string.verify, ErrorMessages.getErrorMessage("err602"));
    }

    @Test
    public void phoneAndSmsCodeRules() {
        VerifyPhoneNumActivity phone = fromMenu(VerifyPhoneNumActivity.class, R.id.menu_phone_verify);
        // Sending before the flag is ticked gives checkSMS_err. With the flag ticked, an empty
        // number and then a 10-digit number are refused.
        expect(phone, R.id.phone_sms_btn, app(R.string.checkSMS_err));
        ((CheckBox) phone.findViewById(R.id.phone_sms_flag)).setChecked(true);
        expect(phone, R.id.phone_sms_btn, app(R.string.phone_null));
        type(phone, R.id.phone_mobile, "1361234567");
        expect(phone, R.id.phone_sms_btn, app(R.string.phone_format_err));
        // After a format error the send button stays enabled, unlike after a successful send.
        assertTrue(phone.findViewById(R.id.phone_sms_btn).isEnabled());

        type(phone, R.id.phone_mobile, "");
        expect(phone, R.string.verify, app(R.string.phone_null));
        type(phone, R.id.phone_mobile, "1361234567");
        // Verification applies its own checks in order: an empty number, then a 10-digit number,
        // then a valid number with no code, then a code containing a letter. Only "1234" gets past
        // local checks, and the server then answers err1009.
        expect(phone, R.string.verify, "请输入有效的11位手机号码");
        type(phone, R.id.phone_mobile, "13612345678");
        expect(phone, R.string.verify, "短信不能为空");
        type(phone, R.id.phone_sms_code, "12a4");
        expect(phone, R.string.verify, "短信验证码不正确");
        type(phone, R.id.phone_sms_code, "1234");
        expect(phone, R.string.verify, ErrorMessages.getErrorMessage("err1009"));
    }

    @Test
    public void bankCardCheckRefusesEmptyAndMalformedThenAnswers() {
        VerifyBankCardActivity bank = fromMenu(VerifyBankCardActivity.class, R.id.menu_bank_verify);
        expect(bank, R.string.verify, app(R.string.bankcard_null));
        // 14 digits give err005. 19 digits with spaces check as consistent. A different 19-digit
        // number draws err300.
        type(bank, R.id.bank_card_no, "6222 0210 0112 34");
        expect(bank, R.string.verify, ErrorMessages.getErrorMessage("err005"));
        type(bank, R.id.bank_card_no, "6222 0210 0112 3456 789");
        expect(bank, R.string.verify, "核验一致");
        type(bank, R.id.bank_card_no, "6217000012345678907");
        expect(bank, R.string.verify, ErrorMessages.getErrorMessage("err300"));
    }

    @Test
    public void riskCheckTakesPhoneNumberAndShowsHtmlResult() {
        // This party comes from MenuActivityTest.WANG with dataSource "1" and idType "0", and the
        // screen is opened directly rather than from the menu.
        Bundle party = party("王强", MenuActivityTest.WANG);
        party.putString("dataSource", "1");
        party.putString("idType", "0");
        YunBlackVerifyActivity risk = open(YunBlackVerifyActivity.class, TestSupport.intent(YunBlackVerifyActivity.class, party));
        expect(risk, R.string.verify, "手机号不能为空");
        // "12345678901" has 11 digits and is still refused, so the format check looks beyond the
        // length.
        type(risk, R.id.black_phone_num, "12345678901");
        expect(risk, R.string.verify, "请输入有效的11位手机号码");
        type(risk, R.id.black_phone_num, "150 1111 2222");
        expect(risk, R.string.verify, "黑名单");
        String result = TestSupport.dialogText();
        // The (?s) flag lets .* run across line breaks, so the result must show both hit rows in
        // this order.
        assertTrue(result, result.matches("(?s).*不良信息\\s+命中.*黑名单\\s+命中.*"));
    }

    @Test
    public void missingPermissionIsRequestedOrExplainedAndDenialShowsTip() {
        Bundle party = TestSupport.clerkBundle();
        // Type 1 with isnfc set. Clicking the camera control must request only the CAMERA
        // permission.
        party.putInt("show_info_type", 1);
        party.putBoolean("isnfc", true);
        ShowInfoActivity show = open(ShowInfoActivity.class, TestSupport.intent(ShowInfoActivity.class, party));
        click(show, R.id.show_info_camera);
        String[] camera = {Manifest.permission.CAMERA};
        assertArrayEquals(camera, shadowOf(show).getLastRequestedPermission().requestedPermissions);
        // Denying request code 300 must raise the explanation dialog that names the app-info
        // permission path.
        show.onRequestPermissionsResult(300, camera, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.waitForDialog("相机/拍照");
        assertTrue(TestSupport.dialogText().contains("应用信息 -> 权限"));

        ShadowDialog.getLatestDialog().dismiss();
        // Keeps the last request, then sets the camera app-op to ignored. A second click shows the
        // explanation again, and assertSame checks that no new permission request was made.
        Object requested = shadowOf(show).getLastRequestedPermission();
        show.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_CAMERA, Process.myUid(), show.getPackageName(), AppOpsManager.MODE_IGNORED);
        click(show, R.id.show_info_camera);
        TestSupport.waitForDialog("相机/拍照");
        assertSame(requested, shadowOf(show).getLastRequestedPermission());
    }
}
