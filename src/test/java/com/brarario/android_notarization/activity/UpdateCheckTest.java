/*
 * Drives the update prompt that appears when a login screen starts. Here the stub server
 * advertises a newer version. "Update now" must start a package-install VIEW intent. "Close"
 * stores today's day of month under "day", so the prompt stays away for the rest of the day. A
 * forced update makes "close" exit the app. The steps share one process's preferences and static
 * updater, so their order matters.
 */
package com.brarario.android_notarization.activity;

import android.content.Intent;
import android.os.Environment;

import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static com.brarario.android_notarization.TestSupport.clickDialogButton;
import static com.brarario.android_notarization.TestSupport.dialogText;
import static com.brarario.android_notarization.TestSupport.waitFor;
import static com.brarario.android_notarization.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Idles two seconds of main-looper time, so the update prompt has time to arrive before the
     * caller waits for it.
     */
    private static LoginActivity startedScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return login;
    }

    @Test
    public void newerVersionIsInstalledOrClosedForTheRestOfTheDay() {
        TestSupport.freshServer();
        // the updater is made with the first screen of the process; let this test's screen make it
        ReflectionHelpers.setStaticField(AbstractActivity.class, "appUpdater", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The boolean is false here and true for the later forced update, whose close button ends
        // the app.
        StubServer.setUpdate(2, "2.0", false, "新增身份证核验记录");
        LoginActivity login = startedScreen();
        waitForDialog("软件升级\n新增身份证核验记录\n关        闭\n立即更新");
        clickDialogButton("立即更新");
        Intent install = TestSupport.nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        startedScreen();
        waitForDialog("软件升级");
        clickDialogButton("关        闭");
        // Closing the optional prompt must store the current day of month.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).getInt("day"));

        startedScreen();
        // Waits 1.5 s of wall-clock time. The stored day matches today, so no prompt may appear.
        long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertFalse(dialogText().contains("软件升级"));

        // Setting the stored day to 0 stops it from matching today, so the next screen shows the
        // prompt again.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).putInt("day", 0);
        StubServer.setUpdate(3, "3.0", true, "必须更新");
        startedScreen();
        waitForDialog("必须更新");
        // expectExit wraps the click because closing a forced update is expected to end the
        // process, and the first login screen ends up finishing.
        TestSupport.expectExit(() -> clickDialogButton("关        闭"));
        assertTrue(login.isFinishing());
    }
}
