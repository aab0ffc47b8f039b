/*
 * Checks the start of the app. By the time the test runs, the application has made a 26-character
 * transaction number and stored it in preferences under "transNo". After two seconds of
 * main-looper time, the welcome screen must have started LoginActivity and be finishing.
 */
package com.brarario.android_notarization.activity;

import android.content.Context;
import android.content.Intent;

import com.brarario.android_notarization.util.CrashApplication;
import com.brarario.android_notarization.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void startKeepsTransactionNumberAndOpensLoginAfterTwoSeconds() {
        Context app = RuntimeEnvironment.getApplication();
        // The number is read before any activity is built, so it must already exist once the
        // application starts.
        assertEquals(26, CrashApplication.transactionNo.length());
        assertEquals(CrashApplication.transactionNo, PreferenceHelper.getInstance(app).getString("transNo"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Two simulated seconds is the delay the test expects before the next screen starts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
