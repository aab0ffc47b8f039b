/*
 * A single test of the main menu after login. It checks that the phone model is uploaded on start,
 * as seen in the log file. It checks that opening ID-card input first explains and requests
 * storage permission. It checks that a second back press exits, finishing every stacked screen.
 */
package com.brarario.android_notarization.activity;

import android.Manifest;
import android.view.KeyEvent;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.FileLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseInfoModeActivityTest {

    /**
     * A missing file reads as empty, so waitFor keeps polling instead of failing.
     */
    private static String log(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void asksForStorageFirstUploadsThePhoneModelAndExitsOnDoubleBack() {
        TestSupport.freshServer();
        // Clearing the shared stack leaves only screens built in this test to be finished on exit.
        AbstractActivity.activityStack.clear();
        FileLogger.getLogDir(RuntimeEnvironment.getApplication()).mkdirs(); // as the start (AppInitializer) does
        ChooseInfoModeActivity choose = Robolectric.buildActivity(ChooseInfoModeActivity.class,
                TestSupport.intent(ChooseInfoModeActivity.class, TestSupport.clerkBundle())).setup().get();
        File logFile = new File(FileLogger.getLogDir(choose), "notarization.log");
        TestSupport.waitFor(() -> log(logFile).contains("手机型号返回结果={\"result\":\"ok\"}"));
        // The result is logged, yet the request must not have gone over plain HTTP.
        assertFalse(StubServer.askedOverHttp("/clientinterface/phoneModelInfo.do"));

        choose.findViewById(R.id.idcard_input).performClick();
        assertTrue(TestSupport.dialogText().contains("软件需要使用本地存储对照片进行缓存压缩"));
        TestSupport.clickDialogButton("确定");
        ShadowActivity.PermissionsRequest request = shadowOf(choose).getLastRequestedPermission();
        // The storage request uses code 200 and asks for write and read together.
        assertEquals(200, request.requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(storage, request.requestedPermissions);
        // Once both are granted, the same click opens the info screen directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        choose.findViewById(R.id.idcard_input).performClick();
        assertEquals(ShowInfoActivity.class.getName(), TestSupport.nextStarted(choose).getComponent().getClassName());

        // A second screen on the stack, used to check that exit finishes it as well.
        AboutActivity above = Robolectric.buildActivity(AboutActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        choose.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(choose.isFinishing());
        // The second back press ends in System.exit(0), which expectExit intercepts.
        TestSupport.expectExit(() -> choose.dispatchKeyEvent(back));
        assertTrue(choose.isFinishing() && above.isFinishing());
    }
}
