/*
 * Tests loading a person's self-verification record. `recordEngineComparison` posts a face
 * comparison through `ApiClient` and waits for an answer saying 一致. After that, typing the same
 * person on `UserInputSelfVerifyActivity` leads to `MenuActivity` and then `EngineResultActivity`.
 * `NfcReadingTest` also calls `recordEngineComparison`, passing its own clerk bundle. The `type`
 * helper fills a name and a number field and presses the first view reading 下一步, serving both the
 * input screen and `SelfVerifySelectActivity` with their own field ids.
 */
package com.brarario.android_notarization.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.net.ApiCallback;
import com.brarario.android_notarization.net.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import server.StubServer;
import zxing.activity.CaptureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Loading a person's self-verification record, and the self-verification identity screen. */
@RunWith(RobolectricTestRunner.class)
public class SelfVerifyTest {

    private static final String ID = "110105198503122034";
    /**
     * Rebuilt before each test; its guid and token also sign the engine comparison.
     */
    private Bundle clerk;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        clerk = TestSupport.clerkBundle();
    }

    private static void type(Activity screen, int nameId, int idnumId, String name, String idnum) {
        ((EditText) screen.findViewById(nameId)).setText(name);
        ((EditText) screen.findViewById(idnumId)).setText(idnum);
        // The Next button is found by its text anywhere in the window, so the helper needs no id,
        // and only the first match is clicked.
        ArrayList<View> next = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(next, "下一步", View.FIND_VIEWS_WITH_TEXT);
        next.get(0).performClick();
    }

    /** A face comparison of the person, as MenuActivity's engine check sends it, leaves the record. */
    static void recordEngineComparison(Bundle clerk) {
        Map<String, String> info = new HashMap<>();
        info.put("user_name", "张三");
        info.put("user_idnum", ID);
        // Both photos are the stub's citizen photo for `ID`, which is why the answer is required
        // to report a match.
        info.put("p0", StubServer.citizenPhoto(ID));
        info.put("p1", StubServer.citizenPhoto(ID));
        info.put("guid", clerk.getString("guid"));
        info.put("token", clerk.getString("token"));
        Map<String, String> form = new HashMap<>();
        form.put("info", JSON.toJSONString(info));
        // A one-element array lets the anonymous callback hand back either the response or the
        // error's text, and `waitFor` blocks until one arrives.
        String[] answer = new String[1];
        ApiClient.post("http://api.service.example/clientinterface/getOCRByEngine.do", form,
                new ApiCallback(RuntimeEnvironment.getApplication()) {
                    @Override
                    protected void onError(Throwable throwable) {
                        answer[0] = throwable.toString();
                    }

                    @Override
                    protected void onResponse(String response) {
                        answer[0] = response;
                    }
                });
        TestSupport.waitFor(() -> answer[0] != null);
        // The answer doubles as the failure message, so an error or refusal shows its own text.
        assertTrue(answer[0], answer[0].contains("一致"));
    }

    @Test
    public void typedPersonLoadsTheRecordIntoMenuAndEngineResult() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ChooseInfoModeActivity choose = Robolectric.buildActivity(ChooseInfoModeActivity.class,
                TestSupport.intent(ChooseInfoModeActivity.class, clerk)).setup().get();
        Map<Integer, Class<?>> choices = new HashMap<>();
        choices.put(R.id.qrcode_scan, CaptureActivity.class);
        choices.put(R.id.nfc_read, NFCInfoActivity.class);
        choices.put(R.id.user_input, UserInputSelfVerifyActivity.class);
        Intent next = null;
        // The popup is reopened through `idcard_zz` for each choice. Every choice passes
        // `show_info_type` 5, and the qrcode flag is true for scanning and typing but false for
        // NFC. The loop leaves `next` holding the typed-input intent.
        for (int choice : new int[]{R.id.qrcode_scan, R.id.nfc_read, R.id.user_input}) {
            choose.findViewById(R.id.idcard_zz).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
            next = TestSupport.nextStarted(choose);
            assertEquals(choices.get(choice).getName(), next.getComponent().getClassName());
            assertEquals(5, next.getIntExtra("show_info_type", 0));
            assertEquals(choice != R.id.nfc_read, next.getBooleanExtra("qrcode", false));
        }
        UserInputSelfVerifyActivity input = Robolectric.buildActivity(UserInputSelfVerifyActivity.class, next).setup().get();
        // A final digit of 5 instead of 4 fails the number check.
        type(input, R.id.user_name, R.id.user_idnum, "张三", "110105198503122035");
        assertTrue(TestSupport.dialogText().contains("身份证号码格式不正确"));
        // With no comparison recorded yet, the lookup reports no record, and the hot-load path is
        // not asked over HTTP.
        type(input, R.id.user_name, R.id.user_idnum, "张 三", ID);
        TestSupport.waitForDialog("无自证记录");
        assertFalse(StubServer.askedOverHttp("/clientinterface/hotLoadSelfVerifyData.do"));

        // Once the comparison exists, the same person reaches `MenuActivity`, which on setup
        // starts `EngineResultActivity`. That screen shows the name, number and match, and its sn
        // extra equals the static `AbstractActivity.sn`.
        recordEngineComparison(clerk);
        type(input, R.id.user_name, R.id.user_idnum, "张三", ID);
        Intent menuIntent = TestSupport.nextStarted(input);
        assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        assertTrue(input.isFinishing());
        assertTrue(menuIntent.getBooleanExtra("isSelfverify", false));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        Intent result = TestSupport.nextStarted(menu);
        assertEquals(EngineResultActivity.class.getName(), result.getComponent().getClassName());
        EngineResultActivity engine = Robolectric.buildActivity(EngineResultActivity.class, result).setup().get();
        String shown = TestSupport.texts(engine.getWindow().getDecorView());
        assertTrue(shown, shown.contains("张三") && shown.contains(ID) && shown.contains("一致"));
        assertEquals(result.getStringExtra("sn"), AbstractActivity.sn);
    }

    @Test
    public void selectScreenRefusesEmptyAndHandsOnNameAndNumber() {
        SelfVerifySelectActivity select = Robolectric.buildActivity(SelfVerifySelectActivity.class,
                TestSupport.intent(SelfVerifySelectActivity.class, clerk)).setup().get();
        // A blank name and an empty number keep the select screen open with the NFC-or-QR dialog;
        // a full pair finishes it and hands both values to `ShowInfoActivity`.
        type(select, R.id.show_info_name, R.id.show_info_idnum, " ", "");
        assertTrue(TestSupport.dialogText().contains("请刷NFC或返回上个页面选择二维码获取自证记录"));
        assertFalse(select.isFinishing());
        type(select, R.id.show_info_name, R.id.show_info_idnum, "张三", ID);
        Intent show = TestSupport.nextStarted(select);
        assertEquals(ShowInfoActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("张三", show.getStringExtra("name"));
        assertEquals(ID, show.getStringExtra("idnum"));
        assertTrue(select.isFinishing());
    }
}
