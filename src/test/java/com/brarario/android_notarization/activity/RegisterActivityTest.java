/*
 * Walks `RegisterActivity`'s send-code button through three entries: an empty phone, an
 * eleven-character entry containing a letter, and a number written with spaces. The first two each
 * give their own toast. The spaced number leads to a code the stub server holds for the digits
 * alone.
 */
package com.brarario.android_notarization.activity;

import android.widget.EditText;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void registerSendsTheCodeToAnElevenDigitPhone() throws InterruptedException {
        TestSupport.freshServer();
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        EditText phone = screen.get().findViewById(R.id.regist_loginid);
        screen.get().findViewById(R.id.regist_send_sms_code).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        // Eleven characters long but not all digits, so it gets the eleven-digit toast rather than
        // being sent.
        phone.setText("1370013700a");
        screen.get().findViewById(R.id.regist_send_sms_code).performClick();
        assertEquals("手机号码应为11位数字", ShadowToast.getTextOfLatestToast());
        // The spaces are dropped: the code is found under 13700137000, and the sendSMS.do path is
        // not asked over HTTP.
        phone.setText("137 0013 7000");
        BindingDevicesActivityTest.awayFromTheHourTurn();
        BindingDevicesActivityTest.sendAndCountDown(screen, R.id.regist_send_sms_code, 60);
        assertNotNull(StubServer.smsCode("13700137000"));
        assertFalse(StubServer.askedOverHttp("/clientinterface/sendSMS.do"));
    }
}
