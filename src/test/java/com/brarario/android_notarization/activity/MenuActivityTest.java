/*
 * Tests MenuActivity and the screens it leads to, running against the stub server. The screen
 * reads the party from the intent bundle built by party(). It reads the card portrait, the OCR
 * images and the camera photo from static AbstractActivity fields set by photos(). reset() clears
 * those statics, the activity stack and sn before each test. settle() after each test waits until
 * no loading dialog remains, so no late reply lands in the next test. Three ID numbers give
 * different server answers: ZHANG gets no hit, WANG hits the blacklist and violation records, and
 * LI's portrait is used as a non-matching camera photo.
 */
package com.brarario.android_notarization.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.ErrorMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    static final String ZHANG = "110105198503122034", WANG = "310115197809261614", LI = "440106199207184529";

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        // Waiting here stops a reply to this test's request from reaching the next test's screens.
        settle();
    }

    static void reset() {
        TestSupport.freshServer();
        // activityStack and sn are static and outlive each screen; clearing them keeps earlier
        // screens and verification numbers out of this test.
        AbstractActivity.activityStack.clear();
        AbstractActivity.sn = "";
        // By default the camera photo matches the card portrait, so comparisons come out as a
        // match.
        photos(StubServer.citizenPhoto(ZHANG), StubServer.citizenPhoto(ZHANG));
    }

    /** Waits for the requests still under way (each shows a loading dialog), so none answers into the next test. */
    static void settle() {
        // Checks every shown dialog, not only the latest, since a later dialog may cover a loading
        // one.
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog.isShowing() && TestSupport.texts(dialog.getWindow().getDecorView()).contains("请稍等")));
    }

    /** The card portrait and images as the OCR read leaves them, and the camera photo. */
    static void photos(String card, String camera) {
        // The one card picture serves as the portrait and as both OCR sides.
        AbstractActivity.cardHeadImg = card;
        AbstractActivity.ocrPositive = card;
        AbstractActivity.ocrNegative = card;
        AbstractActivity.headPic = camera;
    }

    /** The bundle ShowInfoActivity hands MenuActivity after an ID card read by OCR. */
    static Bundle party(String name, String idnum) {
        // Starts from the clerk bundle, so rights and switches come from it unless a test
        // overrides them.
        Bundle bundle = TestSupport.clerkBundle();
        bundle.putString("name", name);
        bundle.putString("idnum", idnum);
        bundle.putInt("show_info_type", 0);
        bundle.putString("ocrImgSource", "0");
        bundle.putString("cameraImgSource", "0");
        return bundle;
    }

    static MenuActivity menu(Bundle party) {
        return open(MenuActivity.class, TestSupport.intent(MenuActivity.class, party));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Asserts the intent names this screen before building it, so a wrong start fails here and
        // not inside the screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks the control with this id, or else the button showing this text, and returns the screen it starts. */
    static Intent click(Activity screen, int control) {
        View view = screen.findViewById(control);
        if (view != null) {
            view.performClick();
        } else {
            TestSupport.clickText(screen.getWindow().getDecorView(), screen.getString(control));
        }
        // Returns null when nothing was started, which tests use to assert a refusal.
        return shadowOf(screen).getNextStartedActivity();
    }


    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void menuShowsPartyAndWarnsOfBlacklistedPersonWithDetailsLink() throws Exception {
        // WANG's own portrait is used, so the blacklist warning, not a photo mismatch, is under
        // test.
        photos(StubServer.citizenPhoto(WANG), StubServer.citizenPhoto(WANG));
        MenuActivity menu = menu(party("王强", WANG));
        assertEquals("王强", text(menu, R.id.menu_name));
        assertEquals(WANG, text(menu, R.id.menu_idnum));
        assertTrue(((ImageView) menu.findViewById(R.id.menu_head)).getDrawable() != null);
        TestSupport.waitForDialog("此身份信息在黑名单中，请谨慎操作");
        TestSupport.clickDialogButton("参看详情");
        Intent details = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        // The details link is fetched for real, and the page the stub server serves must list the
        // offence.
        String page = new String(new URL(details.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("提供虚假材料"));
    }

    @Test
    public void realPersonVerificationOpensTheResultScreenTheServerNames() {
        MenuActivity menu = menu(party("张三", ZHANG));
        click(menu, R.id.menu_peopele_verify);
        // A card read by OCR with both photos leads to VerifyPersonResultNewActivity, and the
        // check leaves a verification number in sn.
        Activity result = open(VerifyPersonResultNewActivity.class, TestSupport.nextStarted(menu));
        assertEquals("一致", text(result, R.id.person_result));
        assertEquals("比对结果:一致", text(result, R.id.person_sw_camera_mark));
        assertEquals("比对结果:一致", text(result, R.id.person_ocr_camera_mark));
        assertFalse(AbstractActivity.sn.isEmpty());

        // With no card portrait, a non-matching camera photo and show_info_type 2, the server
        // names the other result screen and reports a mismatch.
        photos("", StubServer.citizenPhoto(LI));
        Bundle typed = party("张三", ZHANG);
        typed.putInt("show_info_type", 2);
        menu = menu(typed);
        menu.findViewById(R.id.menu_peopele_verify).performClick();
        result = open(VerifyPersonResultActivity.class, TestSupport.nextStarted(menu));
        assertEquals("比对结果:不一致", text(result, R.id.person_sw_camera_mark));
    }

    @Test
    public void engineCompareShowsMarkAndSimilarityAndLastVerificationFindsIt() {
        MenuActivity menu = menu(party("张三", ZHANG));
        // Asking for the last result before any check shows err1021.
        click(menu, R.string.menu_select_info);
        TestSupport.waitForDialog(ErrorMessages.getErrorMessage("err1021"));

        menu.findViewById(R.id.menu_img_verify).performClick();
        Activity result = open(EngineResultActivity.class, TestSupport.nextStarted(menu));
        assertEquals("一致", text(result, R.id.engine_mark));
        String similarity = text(result, R.id.engine_result);
        // Similarity is shown with exactly two decimals, such as 87.35, and the last-result screen
        // repeats the same text.
        assertTrue(similarity, similarity.matches("\\d+\\.\\d\\d"));

        click(menu, R.string.menu_select_info);
        Activity last = open(LastVerifyResultActivity.class, TestSupport.nextStarted(menu));
        assertEquals("一致", text(last, R.id.verify_result));
        assertEquals(similarity, text(last, R.id.verify_fs));
    }

    @Test
    public void violationsQueryOpensDetailsOnHitElseSaysNotHitAndGotoMainKeepsModeChoice() {
        // The choice screen is built first so it is on the activity stack when going home.
        ChooseInfoModeActivity choose = open(ChooseInfoModeActivity.class, TestSupport.intent(ChooseInfoModeActivity.class, TestSupport.clerkBundle()));
        MenuActivity menu = menu(party("张三", ZHANG));
        click(menu, R.id.menu_black_verify);
        // ZHANG has no violation record, so only a "not hit" dialog shows and no screen starts.
        TestSupport.waitForDialog("未命中");

        menu = menu(party("王强", WANG));
        menu.findViewById(R.id.menu_black_verify).performClick();
        Activity details = open(LllegalActivity.class, TestSupport.nextStarted(menu));
        assertTrue(text(details, R.id.badinfo).contains("虚构事实骗取公证书"));
        // Going home finishes the details screen and the menu but leaves the choice screen.
        click(details, R.string.btn_goto_main);
        assertTrue(details.isFinishing());
        assertTrue(menu.isFinishing());
        assertFalse(choose.isFinishing());
    }

    @Test
    public void addToServerBlacklistNeedsMemoThenRelationQueryFindsPerson() {
        MenuActivity menu = menu(party("张三", ZHANG));
        // Waits for the loading dialog to close, so the absence of a blacklist warning is read
        // after the check finished.
        TestSupport.waitFor(() -> !TestSupport.dialogText().contains("请稍等"));
        assertFalse(TestSupport.dialogText().contains("黑名单"));
        Activity add = open(AddServerBlackListActivity.class, click(menu, R.id.menu_add_black));
        click(add, R.string.btn_submit);
        // Submitting without a memo is refused with memo_null.
        assertTrue(TestSupport.dialogText().contains(add.getString(R.string.memo_null)));
        ((EditText) add.findViewById(R.id.black_info)).setText("冒用他人身份");
        click(add, R.string.btn_submit);
        TestSupport.waitForDialog("提交成功");

        // A new menu for the same number now shows the blacklist warning, read from the server
        // over a request that did not go over plain HTTP.
        menu(party("张三", ZHANG));
        TestSupport.waitForDialog("此身份信息在黑名单中");
        assertFalse(StubServer.askedOverHttp("/clientinterface/getRelateBlackList.do"));
    }

    @Test
    public void signatureRefusedBeforeVerificationThenSignedAndShownWhereTheCheckEnds() {
        // The controller is kept so the menu can be sent to the background and brought back later.
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class,
                TestSupport.intent(MenuActivity.class, party("张三", ZHANG))).setup();
        MenuActivity menu = controller.get();
        // Signing before any check starts nothing and asks for the check first.
        assertNull(click(menu, R.string.menu_sign));
        assertTrue(TestSupport.dialogText().contains("请先完成核验"));
        menu.findViewById(R.id.menu_img_verify).performClick();
        EngineResultActivity result = open(EngineResultActivity.class, TestSupport.nextStarted(menu));
        // Moves the menu to the background while the result screen is in front.
        controller.pause().stop();
        // sn is read after the check, because the stub server files the signature under it.
        String sn = AbstractActivity.sn;

        Intent signing = click(result, R.string.menu_sign);
        // The signature screen is started for a result with request code 2000.
        assertEquals(2000, shadowOf(result).getNextStartedActivityForResult().requestCode);
        SignatureActivity pad = open(SignatureActivity.class, signing);
        View board = pad.findViewById(R.id.signature);
        // Confirming an empty pad is refused with a prompt to sign.
        pad.findViewById(R.id.signature_yes).performClick();
        assertTrue(TestSupport.dialogText().contains("请签名"));
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Three touches make one stroke: (20,30) down, (60,50) move, (100,70) up.
            board.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 20 + 40 * i, 30 + 20 * i, 0));
        }
        pad.findViewById(R.id.signature_yes).performClick();
        TestSupport.waitForDialog("签名成功");
        assertFalse(StubServer.askedOverHttp("/clientinterface/signPicInfo.do"));
        TestSupport.clickDialogButton("确        定");
        assertTrue(pad.isFinishing());
        Intent signed = shadowOf(pad).getResultIntent();
        // The signature returned equals the one the stub server stored under this sn.
        assertEquals(StubServer.signature(sn), signed.getStringExtra("sign"));

        // Feeds the pad's result back to the result screen, which then shows that exact bitmap in
        // a dialog.
        shadowOf(result).receiveResult(signing, shadowOf(pad).getResultCode(), signed);
        click(result, R.string.menu_show_sign);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertSame(result.signBitmap, ((BitmapDrawable) firstImage(shown.getWindow().getDecorView()).getDrawable()).getBitmap());

        // Once the result screen is finished and the menu comes back to the front, signing is
        // refused again.
        result.finish();
        controller.restart().resume();
        assertNull(click(menu, R.string.menu_sign));
        assertTrue(TestSupport.dialogText().contains("请先完成核验"));
    }

    /**
     * Depth-first, pre-order: returns the first ImageView found, or null if the tree has none.
     */
    private static ImageView firstImage(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = firstImage(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void navigationBackModeChoiceAndExit() {
        ChooseInfoModeActivity choose = open(ChooseInfoModeActivity.class, TestSupport.intent(ChooseInfoModeActivity.class, TestSupport.clerkBundle()));
        MenuActivity menu = menu(party("张三", ZHANG));
        Activity add = open(AddServerBlackListActivity.class, click(menu, R.id.menu_add_black));
        // The back button finishes only the screen it is on.
        click(add, R.id.title_back);
        assertTrue(add.isFinishing());

        add = open(AddServerBlackListActivity.class, click(menu, R.id.menu_add_black));
        // Choosing the mode again finishes every screen above the choice screen, including the one
        // on top of the menu.
        click(menu, R.string.menu_choose_info_mode);
        assertTrue(add.isFinishing());
        assertTrue(menu.isFinishing());
        assertFalse(choose.isFinishing());

        MenuActivity last = menu(party("张三", ZHANG));
        // Exit ends the app and finishes the choice screen too.
        TestSupport.expectExit(() -> click(last, R.string.menu_exit));
        assertTrue(choose.isFinishing());
    }

    @Test
    public void aDestroyedScreenLeavesTheActivityStack() {
        ActivityController<AddServerBlackListActivity> add = Robolectric.buildActivity(AddServerBlackListActivity.class,
                click(menu(party("张三", ZHANG)), R.id.menu_add_black)).setup();
        click(add.get(), R.id.title_back);
        // Destroying a screen removes it from the static stack, so the stack holds only live
        // screens.
        add.pause().stop().destroy();
        assertFalse(AbstractActivity.activityStack.contains(add.get()));
    }

    @Test
    public void rightsSwitchesAndDocumentTypeRefuseChecks() {
        int[] checks = {R.id.menu_peopele_verify, R.id.menu_img_verify, R.id.menu_bank_verify, R.id.menu_phone_verify,
                R.id.menu_black_verify, R.id.menu_add_black};
        Bundle party = party("张三", ZHANG);
        // Rights entries are compared whole: "1|2" allows only the first two checks, and
        // "12|34|68" allows none, even though its digits cover every right.
        party.putString("app_func_authority", "1|2");
        refused(menu(party), "您无此功能权限", checks[2], checks[3], checks[4], checks[5]);
        party.putString("app_func_authority", "3|4|6|8");
        refused(menu(party), "您无此功能权限", checks[0], checks[1]);
        party.putString("app_func_authority", "12|34|68");
        refused(menu(party), "您无此功能权限", checks);

        party = party("张三", ZHANG);
        // Each function switch set to "0" closes its check with a "not open" message.
        for (String fun : new String[]{"fun_rp", "fun_lllegal", "fun_bankno", "fun_mobile", "fun_black", "fun_addblack"}) {
            party.putString(fun, "0");
        }
        refused(menu(party), "此功能暂未开放", checks);

        party = party("张三", ZHANG);
        party.putInt("show_info_type", 3);
        // show_info_type 3 (passport) refuses four checks, and type 2 (typed by hand) refuses only
        // the engine compare.
        refused(menu(party), "该证件不支持此功能", checks[0], checks[2], checks[3], checks[4]);
        party.putInt("show_info_type", 2);
        refused(menu(party), "手动输入不支持此功能", checks[1]);
        party.putInt("show_info_type", 0);
        party.putBoolean("isSelfverify", true);
        MenuActivity selfVerified = menu(party);
        // A self-verified party starts a screen when the menu opens; it is drained so refused()
        // sees only starts caused by the checks.
        shadowOf(selfVerified).getNextStartedActivity();
        refused(selfVerified, "该信息已自证，无法人像比对", checks[1]);

        // An empty camera photo, and then an empty portrait, each refuse both photo comparisons
        // before any request.
        photos(StubServer.citizenPhoto(ZHANG), "");
        refused(menu(party("张三", ZHANG)), "现场照片不能为空", checks[0], checks[1]);
        photos("", StubServer.citizenPhoto(ZHANG));
        refused(menu(party("张三", ZHANG)), "证件头像不能为空", checks[0], checks[1]);
    }

    /**
     * Each click must show the tip and its dialog is then closed; only one start check is made at
     * the end, so any click that started a screen fails it.
     */
    private static void refused(MenuActivity menu, String tip, int... checks) {
        for (int check : checks) {
            menu.findViewById(check).performClick();
            assertTrue(TestSupport.dialogText(), TestSupport.dialogText().contains(tip));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
