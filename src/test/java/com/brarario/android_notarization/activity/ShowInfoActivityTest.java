/*
 * Exercises the identity-entry screen opened from document capture. Each test types a name and ID
 * number, clicks the camera or album control, and reads either the latest dialog's text or the
 * next intent the screen starts. The screens are built through DocumentCaptureTest helpers, and
 * those helpers depend on prepare having run first. The flow under test is: a privacy dialog must
 * be agreed to, then the photo comes back as a result, then the menu opens with the cleaned-up
 * identity. The passport case builds its own intent from the clerk bundle instead of going through
 * the typed-identity button.
 */
package com.brarario.android_notarization.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

import static com.brarario.android_notarization.TestSupport.dialogText;
import static com.brarario.android_notarization.TestSupport.nextStarted;
import static com.brarario.android_notarization.activity.DocumentCaptureTest.IDNUM;
import static com.brarario.android_notarization.activity.DocumentCaptureTest.photo;
import static com.brarario.android_notarization.activity.DocumentCaptureTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowInfoActivityTest {

    @Before
    public void setUp() {
        // Runs the shared DocumentCaptureTest setup before each test, because every screen here is
        // opened through that class's open, started, photo and album helpers.
        DocumentCaptureTest.prepare();
    }

    /**
     * Opens the screen through the typed-identity button and fills both fields, so a test can go
     * straight to clicking a control.
     */
    private static ShowInfoActivity typed(String name, String idnum) {
        ShowInfoActivity show = DocumentCaptureTest.open(R.id.idcard_input, ShowInfoActivity.class);
        fill(show, name, idnum);
        return show;
    }

    private static void fill(ShowInfoActivity show, String name, String idnum) {
        ((TextView) show.findViewById(R.id.show_info_name)).setText(name);
        ((TextView) show.findViewById(R.id.show_info_idnum)).setText(idnum);
    }

    /**
     * Clicks the agree control in the most recent dialog, which is the privacy dialog raised by
     * the camera or album control.
     */
    private static void agree() {
        ShadowDialog.getLatestDialog().findViewById(R.id.legal_agree).performClick();
    }

    @Test
    public void typedIdentityStartsWithEmptyFieldsAndNoCardImage() {
        ShowInfoActivity show = DocumentCaptureTest.open(R.id.idcard_input, ShowInfoActivity.class);
        assertEquals("", ((TextView) show.findViewById(R.id.show_info_name)).getText().toString());
        assertEquals("", ((TextView) show.findViewById(R.id.show_info_idnum)).getText().toString());
        assertEquals(View.GONE, show.findViewById(R.id.show_info_card_img).getVisibility());
        assertEquals("", dialogText());
    }

    @Test
    public void confirmedIdentityIsAuthorizedPhotographedAndFaceCheckedThenOpensMenu() {
        // The name is typed with a space, and the menu is later expected to receive it without the
        // space, so the screen strips it before passing it on.
        ShowInfoActivity show = typed("张 三", IDNUM);
        show.findViewById(R.id.show_info_camera).performClick();
        assertTrue(dialogText().contains("隐私协议"));
        agree();
        // The camera request must target CustomCameraActivity with the extra cameraType set to 0.
        IntentForResult camera = started(show);
        assertEquals(CustomCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(0, camera.intent.getIntExtra("cameraType", -1));
        // Returns result code 1000 with a photo of the citizen whose number was typed. The test
        // then expects the menu to open, headPic to be non-empty and neither endpoint to have been
        // asked over plain HTTP.
        shadowOf(show).receiveResult(camera.intent, 1000, photo(StubServer.citizenPhoto(IDNUM)));

        Intent menu = nextStarted(show);
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("张三", menu.getStringExtra("name"));
        assertEquals(IDNUM, menu.getStringExtra("idnum"));
        assertEquals("0", menu.getStringExtra("cameraImgSource"));
        assertTrue(AbstractActivity.headPic.length() > 0);
        assertFalse(StubServer.askedOverHttp("/clientinterface/submitAuthInfo.do"));
        assertFalse(StubServer.askedOverHttp("/clientinterface/checkFacenum.do"));
    }

    @Test
    public void albumPhotoIsTurnedAndCroppedThenAFacelessOneIsRefused() {
        ShowInfoActivity show = typed("张三", IDNUM);
        ((ViewGroup) show.findViewById(R.id.show_info_camera).getParent()).getChildAt(1).performClick();
        agree();
        // The document image is built with null where other tests pass a citizen photo, and the
        // test ends expecting the no-face dialog.
        DocumentCaptureTest.album(show, StubServer.documentImage("issue=北京市公安局", null));
        // The crop layout must appear after an album pick and hide again once crop_yes is clicked.
        assertEquals(View.VISIBLE, show.findViewById(R.id.croplayout).getVisibility());
        show.findViewById(R.id.crop_yes).performClick();
        assertEquals(View.GONE, show.findViewById(R.id.croplayout).getVisibility());
        TestSupport.waitForDialog("图中无人脸");
    }

    @Test
    public void idNumberNeeds18CharactersAndAValidCheckDigitUnlessAnotherDocument() {
        ShowInfoActivity show = typed("", IDNUM);
        View camera = show.findViewById(R.id.show_info_camera);
        // Each row holds a name, an ID number and the text the dialog must contain after clicking
        // the camera control. The rows cover: an empty name; an empty number; 17 characters; 18
        // characters with a wrong last digit; a lowercase x check digit, which is refused; and the
        // same number with an uppercase X, which passes through to the privacy dialog.
        String[][] cases = {
                {"", IDNUM, show.getString(R.string.name_null)},
                {"张三", "", show.getString(R.string.idnum_null)},
                {"张三", "11010519850312203", show.getString(R.string.idnum_format_err)},
                {"张三", "110105198503122035", show.getString(R.string.idnum_format_err)},
                {"陈晓", "44030419900101002x", show.getString(R.string.idnum_format_err)},
                {"陈晓", "44030419900101002X", "隐私协议"}};
        for (String[] c : cases) {
            fill(show, c[0], c[1]);
            camera.performClick();
            // Uses the ID number as the assertion message, so a failure names the row that broke.
            assertTrue(c[1], dialogText().contains(c[2]));
        }

        Bundle passport = TestSupport.clerkBundle();
        // A type-3 screen accepts the 9-character number E12345678 and goes straight to the
        // privacy dialog, so the 18-character and check-digit rules do not apply to it.
        passport.putInt("show_info_type", 3);
        passport.putString("name", "JOHNSMITH");
        passport.putString("idnum", "E12345678");
        show = Robolectric.buildActivity(ShowInfoActivity.class, TestSupport.intent(ShowInfoActivity.class, passport)).setup().get();
        show.findViewById(R.id.show_info_camera).performClick();
        assertTrue(dialogText().contains("隐私协议"));
    }
}
