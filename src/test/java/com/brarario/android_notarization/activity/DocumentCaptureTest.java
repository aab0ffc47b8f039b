/*
 * Robolectric tests that walk from ChooseInfoModeActivity into each document-reading screen, feed
 * it pictures built by StubServer, and check what it passes to ShowInfoActivity or how it refuses.
 * Pictures arrive by one of two routes: takePhoto runs the popup, the camera screen and its
 * result, while album runs the picker and then the rotate screen. started waits for a
 * start-for-result and drains the matching plain start, so nextStarted later returns only the
 * screen that follows. settle runs the main looper while it polls, so background results reach the
 * views. prepare resets the stub server and grants camera and storage permissions before each
 * test.
 */
package com.brarario.android_notarization.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.CommonUtils;
import com.ui.card.TRCardScanTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static com.brarario.android_notarization.TestSupport.dialogText;
import static com.brarario.android_notarization.TestSupport.nextStarted;
import static com.brarario.android_notarization.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Reading the party's document, from ChooseInfoModeActivity: ID card by OCR, other ID, passport, permit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TRCardScanTest.FocusingCamera.class)
public class DocumentCaptureTest {
    /**
     * Used both as the number inside CARD and as the key for StubServer.citizenPhoto, so the card
     * text and its portrait belong to the same number.
     */
    static final String IDNUM = "110105198503122034";
    /**
     * Key=value lines that StubServer.documentImage puts into a picture; a readable back side
     * needs both the name and number lines.
     */
    static final String CARD = "name=张三\nnumber=" + IDNUM;

    @Before
    public void setUp() {
        prepare();
    }

    static void prepare() {
        TestSupport.freshServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * setup() takes the screen through its whole start-up lifecycle, with the clerk bundle as its
     * intent extras.
     */
    static ChooseInfoModeActivity chooseInfoMode() {
        return Robolectric.buildActivity(ChooseInfoModeActivity.class,
                TestSupport.intent(ChooseInfoModeActivity.class, TestSupport.clerkBundle())).setup().get();
    }

    /**
     * mode is the id of a choice on ChooseInfoModeActivity. The next screen is built from the very
     * intent that was started, so every extra the choice screen added reaches it.
     */
    static <T extends Activity> T open(int mode, Class<T> screen) {
        ChooseInfoModeActivity choose = chooseInfoMode();
        choose.findViewById(mode).performClick();
        Intent next = nextStarted(choose);
        // Removing it here keeps the for-result queue for the later starts that started() waits
        // on.
        shadowOf(choose).getNextStartedActivityForResult(); // the same start, listed with code -1
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Clicks a button inside the most recently shown popup window, which is the photo-source popup
     * opened by the image tap before it.
     */
    static void popup(int button) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    /** The screen the given one started for a result. */
    static IntentForResult started(Activity screen) {
        // The screen may start the next screen only after background work, so this polls instead
        // of reading the queue once.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // Each start for a result is also listed as a plain start; dropping it keeps nextStarted
        // from returning the camera, picker or rotate screen instead of the next real screen.
        shadowOf(screen).getNextStartedActivity();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** The album gives a photo; the rotate screen then returns the given picture. */
    static void album(Activity screen, String picture) {
        // Two starts come in sequence, the image picker and then the rotate screen, and each must
        // be answered before the next is started.
        IntentForResult pick = started(screen);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Only the picked URI is returned here; the picture the screen actually gets is the one
        // the rotate screen sends back below.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult rotate = started(screen);
        assertEquals(PhotoRotateActivity.class.getName(), rotate.intent.getComponent().getClassName());
        // 1300 is the result code the screen under test accepts from the rotate screen, carrying
        // the picture under the "photo" extra.
        shadowOf(screen).receiveResult(rotate.intent, 1300, photo(picture));
    }

    static Intent photo(String base64) {
        return new Intent().putExtra("photo", base64);
    }

    /**
     * Each poll first runs the main-looper tasks that are due within 50 ms, so UI updates posted
     * by background threads land before the condition is read again.
     */
    static void settle(BooleanSupplier done) {
        waitFor(() -> {
            idleMainLooper(50, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }

    /**
     * Finds the view that shows this string resource's text anywhere under the window, for buttons
     * that are found by label instead of id.
     */
    static void click(Activity screen, int text) {
        TestSupport.clickText(screen.getWindow().getDecorView(), screen.getString(text));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The photo popup's 拍照: the camera screen takes the picture and keeps it. */
    private static void takePhoto(Activity screen, int ocrSide, String picture) {
        popup(R.id.btn_take_photo);
        IntentForResult camera = started(screen);
        assertEquals(CustomCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The screen tells the camera which side is being shot: the tests pass 1 for the back
        // side, 2 for the front and 0 for the passport.
        assertEquals(ocrSide, camera.intent.getIntExtra("ocr", 0));
        CustomCameraActivity shot = CustomCameraActivityTest.camera(camera.intent, picture);
        shot.findViewById(R.id.pz).performClick();
        shot.findViewById(R.id.yes).performClick();
        // Forwards the camera screen's own result code and intent, as the system would after it
        // finishes.
        shadowOf(screen).receiveResult(camera.intent, shadowOf(shot).getResultCode(), shadowOf(shot).getResultIntent());
    }

    @Test
    public void idCardByOcrReadsTheBackSideAndTakesTheFrontThenOpensShowInfo() {
        // The hint overlay shows on entry and the btn_know label hides it.
        OCRInfoActivity ocr = open(R.id.idcard_ocr, OCRInfoActivity.class);
        View hint = ocr.findViewById(R.id.ocr_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        click(ocr, R.string.btn_know);
        assertEquals(View.GONE, hint.getVisibility());

        ImageView back = ocr.findViewById(R.id.ocr_b);
        back.performClick();
        // The back side carries the card text and the portrait, so it is the side the number and
        // name are read from.
        takePhoto(ocr, 1, StubServer.documentImage(CARD, StubServer.citizenPhoto(IDNUM)));
        settle(() -> back.getDrawable() != null);
        ImageView front = ocr.findViewById(R.id.ocr_f);
        front.performClick();
        // The front side has only the issuer line and no portrait.
        takePhoto(ocr, 2, StubServer.documentImage("issue=北京市公安局", null));
        settle(() -> front.getDrawable() != null);

        click(ocr, R.string.btn_next);
        Intent next = nextStarted(ocr);
        // The number comes from the back side read by OCR; ocrImgSource "0" marks pictures taken
        // with the camera.
        assertEquals(IDNUM, next.getStringExtra("idnum"));
        assertEquals("0", next.getStringExtra("ocrImgSource"));
        // The portrait is kept in a static field of AbstractActivity, not in the intent.
        assertNotNull(CommonUtils.decodeBase64ToBitmap(AbstractActivity.cardHeadImg));
        ShowInfoActivity show = Robolectric.buildActivity(ShowInfoActivity.class, next).setup().get();
        assertEquals("张三", text(show, R.id.show_info_name));
        assertTrue(dialogText().contains("请仔细校正ocr识别出的信息"));
    }

    @Test
    public void ocrRefusesAnUnreadableBackSideAndGoesOnOnlyWithBothSides() {
        OCRInfoActivity ocr = open(R.id.idcard_ocr, OCRInfoActivity.class);
        ocr.findViewById(R.id.ocr_b).performClick();
        takePhoto(ocr, 1, StubServer.documentImage("issue=北京市公安局", null));
        settle(() -> dialogText().contains("身份证解析失败"));
        click(ocr, R.string.btn_next);
        assertTrue(dialogText().contains(ocr.getString(R.string.ocr_card_err)));
    }

    @Test
    public void hintScreenTickedShowsNoMoreHints() {
        // With the box ticked, the hint screen finishes and starts OCRInfoActivity, which opens
        // with its hint already hidden.
        OCRInfoHintActivity hint = Robolectric.buildActivity(OCRInfoHintActivity.class,
                TestSupport.intent(OCRInfoHintActivity.class, TestSupport.clerkBundle())).setup().get();
        ((CheckBox) hint.findViewById(R.id.ocr_info_hint_checkbox)).setChecked(true);
        click(hint, R.string.btn_know);
        Intent next = nextStarted(hint);
        assertTrue(hint.isFinishing());
        OCRInfoActivity ocr = Robolectric.buildActivity(OCRInfoActivity.class, next).setup().get();
        assertEquals(View.GONE, ocr.findViewById(R.id.ocr_hint).getVisibility());
    }

    @Test
    public void otherIdDocumentIsTurnedOnTheRotateScreenAndItsPortraitFetched() {
        // The idcard_ls choice uses the same OCRInfoActivity but takes the back side from the
        // album.
        OCRInfoActivity ocr = open(R.id.idcard_ls, OCRInfoActivity.class);
        ImageView back = ocr.findViewById(R.id.ocr_b);
        back.performClick();
        popup(R.id.btn_pick_photo);
        album(ocr, StubServer.documentImage(CARD, StubServer.citizenPhoto(IDNUM)));
        // Also waits for the latest dialog to close before the front side is tapped.
        settle(() -> back.getDrawable() != null && !ShadowDialog.getLatestDialog().isShowing());
        ImageView front = ocr.findViewById(R.id.ocr_f);
        front.performClick();
        takePhoto(ocr, 2, StubServer.documentImage("issue=北京市公安局", null));
        settle(() -> front.getDrawable() != null);

        click(ocr, R.string.btn_next);
        Intent next = nextStarted(ocr);
        assertEquals(ShowInfoActivity.class.getName(), next.getComponent().getClassName());
        // This mode goes on to ShowInfoActivity with the isOtherIdcard flag set and the fetched
        // portrait in cardHeadImg.
        assertTrue(next.getBooleanExtra("isOtherIdcard", false));
        assertNotNull(CommonUtils.decodeBase64ToBitmap(AbstractActivity.cardHeadImg));
    }

    @Test
    public void passportIsReadByTheServerAndSubmitted() {
        // Submitting before any photo is refused with a prompt to photograph the passport first.
        PassportActivity passport = open(R.id.idcard_passport, PassportActivity.class);
        click(passport, R.string.btn_submit);
        assertTrue(dialogText().contains("请先拍摄护照"));
        passport.findViewById(R.id.passport_upload_img).performClick();
        takePhoto(passport, 0, StubServer.documentImage("name=JOHN SMITH\nnumber=E12345678\ncountry=USA", StubServer.citizenPhoto("E12345678")));
        // Waits on the country field, then checks all three fields that the server's reading
        // filled in.
        settle(() -> !text(passport, R.id.passport_country).isEmpty());
        assertEquals("JOHN SMITH", text(passport, R.id.passport_name));
        assertEquals("E12345678", text(passport, R.id.passport_cardnum));
        assertEquals("USA", text(passport, R.id.passport_country));
        // Asserts the stub server never saw the resolve request over plain HTTP.
        assertFalse(StubServer.askedOverHttp("/clientinterface/resolvePassportData.do"));

        click(passport, R.string.btn_submit);
        Intent next = nextStarted(passport);
        assertEquals(ShowInfoActivity.class.getName(), next.getComponent().getClassName());
        // The space in the name is gone from the extra: "JOHN SMITH" is shown but "JOHNSMITH" is
        // passed on. show_info_type 3 marks a passport.
        assertEquals("JOHNSMITH", next.getStringExtra("name"));
        assertEquals("USA", next.getStringExtra("gj"));
        assertEquals(3, next.getIntExtra("show_info_type", 0));
    }

    @Test
    public void returningHomePermitIsReadByTheServerAndSubmitted() {
        // Permit: the picture comes from the album, and the number field is filled once the server
        // has read it.
        HXZOCRActivity permit = open(R.id.idcard_hxz, HXZOCRActivity.class);
        permit.findViewById(R.id.hxz_upload_img).performClick();
        popup(R.id.btn_pick_photo);
        album(permit, StubServer.documentImage("name=陈大文\nnumber=H12345678", StubServer.citizenPhoto("H12345678")));
        settle(() -> text(permit, R.id.hxz_cardnum).equals("H12345678"));
        ((TextView) permit.findViewById(R.id.hxz_name)).setText("");
        click(permit, R.string.btn_submit);
        // Clearing the name makes submit refuse with name_null; the same screen then goes on once
        // a name is typed again.
        assertTrue(dialogText().contains(permit.getString(R.string.name_null)));

        ((TextView) permit.findViewById(R.id.hxz_name)).setText("陈大文");
        click(permit, R.string.btn_submit);
        Intent next = nextStarted(permit);
        assertEquals(ShowInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("H12345678", next.getStringExtra("idnum"));
        // show_info_type 4 marks this permit, with its number passed as idnum.
        assertEquals(4, next.getIntExtra("show_info_type", 0));
    }
}
