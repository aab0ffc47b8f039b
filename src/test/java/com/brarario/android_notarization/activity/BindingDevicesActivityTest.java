/*
 * Tests the device-binding screen and the SMS countdown it shares with registration. They cover
 * sending a code, keeping the countdown across recreation, validating the code and binding this
 * device. They also check that stale send times are not restored on the binding or registration
 * screen. awayFromTheHourTurn and sendAndCountDown are static and package-visible.
 */
package com.brarario.android_notarization.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.CrashApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static com.brarario.android_notarization.TestSupport.CLERK;
import static com.brarario.android_notarization.TestSupport.texts;
import static com.brarario.android_notarization.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BindingDevicesActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    /** Keeps a send and the screen's recreation inside one hour, as the restore compares the hour. */
    static void awayFromTheHourTurn() throws InterruptedException {
        // Polls once a second while in the last ten seconds of an hour. At 14:59:55 it waits until
        // the hour turns.
        while (Calendar.getInstance().get(Calendar.MINUTE) == 59 && Calendar.getInstance().get(Calendar.SECOND) > 50) {
            Thread.sleep(1000);
        }
    }

    /** Sends the code from the screen's send button; checks the countdown, then that it survives a recreation and ends. */
    static void sendAndCountDown(ActivityController<?> screen, int sendId, int seconds) {
        screen.get().findViewById(sendId).performClick();
        // The toast appears only after the server has answered the send.
        waitFor(() -> "短信验证码已下发至您的手机".equals(ShadowToast.getTextOfLatestToast()));
        Button send = screen.get().findViewById(sendId);
        assertFalse(send.isEnabled());
        // After the first tick the label shows one second less: 180 gives 再次发送(179).
        assertEquals("再次发送(" + (seconds - 1) + ")", send.getText().toString());
        screen.recreate();
        send = screen.get().findViewById(sendId);
        assertFalse(send.isEnabled());
        // After recreation only the tens digit is fixed, which allows for seconds already passed:
        // 180 gives the pattern 再次发送(17d), so any of 170 to 179 passes.
        assertTrue(send.getText().toString(), send.getText().toString().matches("再次发送\\(" + (seconds / 10 - 1) + "\\d\\)"));
        // Advancing the main looper by the whole countdown plus five seconds runs the remaining
        // ticks, leaving the re-fetched button enabled with its plain label.
        ShadowLooper.idleMainLooper(seconds + 5, TimeUnit.SECONDS);
        assertTrue(send.isEnabled());
        assertEquals("再次发送", send.getText().toString());
    }

    @Test
    public void bindingSendsTheCodeKeepsTheCountdownAndBindsThisDevice() throws InterruptedException {
        Bundle extras = TestSupport.clerkBundle();
        // The session is issued for another device id, so this device is not yet bound. Its guid
        // and token replace those in the clerk bundle.
        String[] session = StubServer.signIn(CLERK, "old-phone");
        extras.putString("guid", session[0]);
        extras.putString("token", session[1]);
        ActivityController<BindingDevicesActivity> screen = Robolectric.buildActivity(BindingDevicesActivity.class,
                TestSupport.intent(BindingDevicesActivity.class, extras)).setup();
        // The hint shows the last four digits of the clerk number 13800138000, which are 8000.
        assertTrue(texts(screen.get().getWindow().getDecorView()).contains("绑定设备\n短信将下发至您尾号为8000的手机号"));
        awayFromTheHourTurn();
        sendAndCountDown(screen, R.id.binding_send, 180);

        BindingDevicesActivity binding = screen.get();
        EditText code = binding.findViewById(R.id.binding_smscode);
        // Contains a letter, so it fails the four-digit check.
        code.setText("12a4");
        LoginActivityTest.click(binding, "绑定");
        assertEquals("短信验证码应为4位数字", ShadowToast.getTextOfLatestToast());
        code.setText(StubServer.smsCode(CLERK));
        LoginActivityTest.click(binding, "绑定");
        Intent next = TestSupport.nextStarted(binding);
        assertEquals(ChooseInfoModeActivity.class.getName(), next.getComponent().getClassName());
        // The next screen receives the token of the session used here.
        assertEquals(session[1], next.getStringExtra("token"));
        assertEquals(CrashApplication.transactionNo, StubServer.boundDevice(CLERK));
        assertFalse(StubServer.askedOverHttp("/clientinterface/firstLoginBind.do"));
    }

    @Test
    public void countdownIsRestoredOnlyForARecentSend() {
        Context app = RuntimeEnvironment.getApplication();
        // Both stored send times are two hours old, outside the hour the restore compares, so
        // neither screen restores a countdown.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("binding_time", System.currentTimeMillis() - 2 * 3600 * 1000)
                .putLong("reg_time", System.currentTimeMillis() - 2 * 3600 * 1000).commit();
        Button send = Robolectric.buildActivity(BindingDevicesActivity.class,
                TestSupport.intent(BindingDevicesActivity.class, TestSupport.clerkBundle())).setup().get().findViewById(R.id.binding_send);
        assertTrue(send.isEnabled());
        assertEquals("发送验证码", send.getText().toString());
        // The registration screen is built without extras.
        send = Robolectric.buildActivity(RegisterActivity.class).setup().get().findViewById(R.id.regist_send_sms_code);
        assertTrue(send.isEnabled());
        assertEquals("发送验证码", send.getText().toString());
    }
}
