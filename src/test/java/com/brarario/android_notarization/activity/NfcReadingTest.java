/*
 * Drives the identity-document reading screens under Robolectric. Each test builds screens through
 * `open`, lays a fake card on `CytaNoDriver`, then checks the shown fields, the static strings on
 * `AbstractActivity` and the intent each screen starts next. `setUp` clears that static state,
 * removes any card and turns NFC on. `tearDown` removes the card again and pauses, stops and
 * destroys every controller that `open` recorded. The helpers chain: `chosen` gets the intent the
 * chooser starts, `open` builds the screen from it, `read` places a card (pressing the external
 * screen's read button and waiting), and `assertHandedOn` checks the `ShowInfoActivity` intent.
 */
package com.brarario.android_notarization.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarario.android_notarization.R;
import com.brarario.android_notarization.TestSupport;
import com.brarario.android_notarization.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import cc.cytano.CytaNoDriver;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Reading identity documents by the phone's NFC and by the external USB reader, and the card-field parsing. */
@RunWith(RobolectricTestRunner.class)
public class NfcReadingTest {

    /**
     * The identity number on the default card; it also selects the stub photo passed with every
     * card and is the expected idnum extra.
     */
    private static final String ID = "110105198503122034";
    /**
     * Card fields in the order the field test checks them: name, sex code, nation code, birth
     * date, address, identity number, issuing office, validity start and validity end.
     */
    private static final String[] CARD = {"张三", "1", "01", "19850312", "北京市朝阳区建国路88号院3号楼2单元1201室", ID,
            "北京市公安局朝阳分局", "20150312", "20350312"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by `open`, kept so `tearDown` can take each one down after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.freshServer();
        CytaNoDriver.removeCard();
        // The activity stack is static, so screens from an earlier test would otherwise still be
        // on it.
        AbstractActivity.activityStack.clear();
        // These strings are static too and are reset to empty before every test; the
        // residence-permit test relies on `ocrNegative` still being exactly "" after its read.
        AbstractActivity.ocrPositive = AbstractActivity.ocrNegative = AbstractActivity.cardHeadImg = "";
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Each test starts with NFC present and enabled; the chooser test changes this itself.
        nfc(true, true);
    }

    @After
    public void tearDown() {
        CytaNoDriver.removeCard();
        for (ActivityController<?> c : opened) {
            // Each opened screen goes through pause, stop and destroy so it does not outlive the
            // test.
            c.pause().stop().destroy();
        }
    }

    /**
     * Sets both the package feature flag and the adapter's hardware flag; `on` is applied only
     * when present is true, since the adapter is fetched only then, so `nfc(false, x)` ignores
     * `x`.
     */
    private void nfc(boolean present, boolean on) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
        ShadowNfcAdapter.setNfcHardwareExists(present);
        if (present) {
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on);
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // `setup` takes the screen through create, start and resume before the controller is
        // recorded for `tearDown`.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The screen ChooseInfoModeActivity opens for one of its choices. */
    private Intent chosen(int choice) {
        // A fresh chooser with the clerk bundle is opened on every call, so the returned intent
        // comes from that chooser's single click.
        ChooseInfoModeActivity choose = open(ChooseInfoModeActivity.class,
                TestSupport.intent(ChooseInfoModeActivity.class, TestSupport.clerkBundle()));
        choose.findViewById(choice).performClick();
        return TestSupport.nextStarted(choose);
    }

    private ExternalNFCActivity external() {
        // One interface with a bulk IN endpoint at address 0x81 and a bulk OUT endpoint at 0x02,
        // each with 64-byte packets, placed under a single configuration.
        UsbInterface usb = new UsbInterface(0, 0, "reader", 3, 0, 0);
        usb.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
        config.setInterfaces(new Parcelable[]{usb});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x051A, 0x511B, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{config}, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The device is registered with permission granted before the external screen is opened.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return open(ExternalNFCActivity.class, TestSupport.intent(ExternalNFCActivity.class, TestSupport.clerkBundle()));
    }

    /** Lays the card on the reader; the external screen reads it on its read button. */
    private static void read(Activity screen, String certificateType, String... card) {
        // Whatever identity the card fields carry, the photo handed to the driver is the stub
        // server's citizen photo for `ID`, decoded from Base64.
        CytaNoDriver.placeCard(certificateType, card, Base64.getDecoder().decode(StubServer.citizenPhoto(ID)));
        // Only the external screen is clicked and waited on here; other screens get just the
        // placed card.
        if (screen instanceof ExternalNFCActivity) {
            screen.findViewById(R.id.external_nfc_btn).performClick();
            // Finished once the name field shows the card's first field and no "请稍等" dialog
            // remains, so each new read needs a different name for this wait to tell it apart from
            // the last one.
            TestSupport.waitFor(() -> card[0].equals(text(screen, R.id.nfc_info_name))
                    && !TestSupport.dialogText().contains("请稍等"));
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertHandedOn(Activity screen, String name, String idnum) {
        Intent show = TestSupport.nextStarted(screen);
        assertEquals(ShowInfoActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(name, show.getStringExtra("name"));
        assertEquals(idnum, show.getStringExtra("idnum"));
    }

    @Test
    public void idCardReadByNfcIsVerifiedAndHandedOn() {
        Intent next = chosen(R.id.idcard_nfc);
        // The phone-NFC choice hands the reading screen a `show_info_type` of 1.
        assertEquals(1, next.getIntExtra("show_info_type", -1));
        NFCInfoActivity nfc = open(NFCInfoActivity.class, next);
        View root = nfc.getWindow().getDecorView();
        // The first-use hint starts visible; dismissing it hides it and stores `nfc_info_hint` as
        // true.
        assertEquals(View.VISIBLE, nfc.findViewById(R.id.nfc_hint).getVisibility());
        TestSupport.clickText(root, "我知道了");
        assertEquals(View.GONE, nfc.findViewById(R.id.nfc_hint).getVisibility());
        assertTrue(PreferenceHelper.getInstance(nfc).getBoolean("nfc_info_hint"));
        // Next before any card is read is refused with the incomplete-read toast.
        TestSupport.clickText(root, "下一步");
        assertEquals("证件信息读取不完整，请重新读取", ShadowToast.getTextOfLatestToast());

        read(nfc, "", CARD);
        assertEquals("张三", text(nfc, R.id.nfc_info_name));
        assertEquals(ID, text(nfc, R.id.nfc_info_idnum));
        assertNotNull(((ImageView) nfc.findViewById(R.id.nfc_info_head_img)).getDrawable());
        // A read fills both `ocrPositive` and `ocrNegative` with strings longer than 1000
        // characters.
        assertTrue(AbstractActivity.ocrPositive.length() > 1000 && AbstractActivity.ocrNegative.length() > 1000);
        // Verification is started on `card_verify` and awaited through its pass dialog before Next
        // hands the person on.
        nfc.findViewById(R.id.card_verify).performClick();
        TestSupport.waitForDialog("证件核验通过");
        TestSupport.clickText(root, "下一步");
        assertHandedOn(nfc, "张三", ID);
    }

    @Test
    public void selfVerificationByNfcLoadsTheRecordOfTheCardHolder() {
        Bundle extras = TestSupport.clerkBundle();
        // Type 5 hides the verify button, and Next then goes to `MenuActivity` with `isSelfverify`
        // and the comparison mark rather than to `ShowInfoActivity`.
        extras.putInt("show_info_type", 5);
        // Recorded before the screen opens and the card is read, so the person on the card already
        // has a comparison to load.
        SelfVerifyTest.recordEngineComparison(extras);
        NFCInfoActivity nfc = open(NFCInfoActivity.class, TestSupport.intent(NFCInfoActivity.class, extras));
        assertEquals(View.GONE, nfc.findViewById(R.id.card_verify).getVisibility());
        read(nfc, "", CARD);
        TestSupport.clickText(nfc.getWindow().getDecorView(), "下一步");
        Intent menu = TestSupport.nextStarted(nfc);
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("isSelfverify", false));
        assertEquals("比对结果:一致", menu.getStringExtra("mark"));
    }

    @Test
    public void chooserChecksNfcThenShowsTheHintScreenUntilTicked() {
        NFCChooseActivity choose = open(NFCChooseActivity.class,
                TestSupport.intent(NFCChooseActivity.class, TestSupport.clerkBundle()));
        View phone = choose.findViewById(R.id.choose_nfc_phone_nfc);
        // Without NFC hardware the chooser only shows the unsupported-device dialog.
        nfc(false, false);
        phone.performClick();
        assertTrue(TestSupport.dialogText().contains("此设备不支持NFC"));
        // Present but disabled gives the turn-on dialog plus the `nfc_open_hint` panel, which its
        // own button hides.
        nfc(true, false);
        phone.performClick();
        assertTrue(TestSupport.dialogText().contains("请打开NFC"));
        assertEquals(View.VISIBLE, choose.findViewById(R.id.nfc_open_hint).getVisibility());
        TestSupport.clickText(choose.findViewById(R.id.nfc_open_hint), "我知道了");
        assertEquals(View.GONE, choose.findViewById(R.id.nfc_open_hint).getVisibility());

        nfc(true, true);
        // With NFC on, the first tap opens the hint screen. Ticking its box and dismissing it
        // starts `NFCInfoActivity` and finishes the hint. The next tap then goes straight to
        // `NFCInfoActivity` with the clerk's loginid.
        phone.performClick();
        Intent hintIntent = TestSupport.nextStarted(choose);
        NFCInfoHintActivity hint = open(NFCInfoHintActivity.class, hintIntent);
        ((CheckBox) hint.findViewById(R.id.nfc_info_hint_checkbox)).setChecked(true);
        TestSupport.clickText(hint.getWindow().getDecorView(), "我知道了");
        assertEquals(NFCInfoActivity.class.getName(), TestSupport.nextStarted(hint).getComponent().getClassName());
        assertTrue(hint.isFinishing());
        phone.performClick();
        Intent next = TestSupport.nextStarted(choose);
        assertEquals(NFCInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TestSupport.CLERK, next.getStringExtra("loginid"));
    }

    @Test
    public void externalUsbReaderReadsAgainAfterAFailedRead() {
        ExternalNFCActivity external = external();
        // Opening the external screen alone shows the LED instruction dialog, and `card_verify` is
        // hidden there.
        assertTrue(TestSupport.dialogText().contains("外接设备LED呈黄色时，点击读取证件！"));
        assertEquals(View.GONE, external.findViewById(R.id.card_verify).getVisibility());
        // This first press comes with no card on the reader, since `setUp` removed it; the test
        // only waits for the waiting dialog to close before a real read succeeds.
        external.findViewById(R.id.external_nfc_btn).performClick();
        TestSupport.waitFor(() -> !TestSupport.dialogText().contains("请稍等"));
        read(external, "", CARD);
        assertEquals(ID, text(external, R.id.nfc_info_idnum));
        assertTrue(AbstractActivity.ocrPositive.length() > 1000 && AbstractActivity.ocrNegative.length() > 1000);
        TestSupport.clickText(external.getWindow().getDecorView(), "下一步");
        assertHandedOn(external, "张三", ID);
        // After the hand-on, `cardHeadImg` also holds a string longer than 1000 characters.
        assertTrue(AbstractActivity.cardHeadImg.length() > 1000);
    }

    @Test
    public void externalReaderDrawsACardWithAShortAddress() {
        ExternalNFCActivity external = external();
        // Cloned so the shared `CARD` stays intact; with the address cut to six characters,
        // `ocrPositive` is still longer than 1000.
        String[] card = CARD.clone();
        card[4] = "北京市朝阳区";
        read(external, "", card);
        assertTrue(AbstractActivity.ocrPositive.length() > 1000);
    }

    @Test
    public void residencePermitOnTheIdCardScreenEndsTheRead() throws InterruptedException {
        NFCInfoActivity nfc = open(NFCInfoActivity.class, TestSupport.intent(NFCInfoActivity.class, TestSupport.clerkBundle()));
        // The card is placed from a separate thread that is joined. The main looper is then idled
        // so work posted to the UI thread runs before the checks.
        Thread reader = new Thread(() -> read(nfc, "J", "黄嘉欣", "2", "", "19900101", "香港特别行政区九龙", "810000199001010024"));
        reader.start();
        reader.join();
        shadowOf(Looper.getMainLooper()).idle();
        // A type J card on the identity-card screen leaves the name empty and `ocrNegative` at its
        // reset value.
        assertEquals("", text(nfc, R.id.nfc_info_name));
        assertEquals("", AbstractActivity.ocrNegative);
    }

    @Test
    public void homePermitReadByNfcInItsThreeFormats() {
        HXZOCRActivity hxz = open(HXZOCRActivity.class, chosen(R.id.idcard_hxz));
        View root = hxz.getWindow().getDecorView();
        // Submit before any read gives the take-a-passport-photo dialog.
        TestSupport.clickText(root, "提交");
        assertTrue(TestSupport.dialogText().contains("请先拍摄护照"));
        read(hxz, "J", "黄嘉欣", "2", "", "19900101", "香港特别行政区九龙", "810000199001010024", "", "", "", "H01234567");
        assertEquals("黄嘉欣 810000199001010024", text(hxz, R.id.hxz_name) + " " + text(hxz, R.id.hxz_cardnum));
        read(hxz, "I", "SMITH JOHN", "1", "USA440106920718", "USA", "约翰");
        assertEquals("约翰 USA440106920718", text(hxz, R.id.hxz_name) + " " + text(hxz, R.id.hxz_cardnum));
        read(hxz, "Y", "史密斯", "1", "00", "19920718", "SMITH JOHN", "911840199207180019");
        assertEquals("史密斯 911840199207180019", text(hxz, R.id.hxz_name) + " " + text(hxz, R.id.hxz_cardnum));
        assertNotNull(((ImageView) hxz.findViewById(R.id.hxz_img)).getDrawable());
        // Submit hands on the last card read, the type Y one.
        TestSupport.clickText(root, "提交");
        assertHandedOn(hxz, "史密斯", "911840199207180019");
    }

    @Test
    public void cardFieldsParseByTheirUtf16SizesOnBothReadingScreens() {
        Bundle extras = TestSupport.clerkBundle();
        extras.putInt("show_info_type", 1);
        String name = "阿卜杜热合曼买买提艾力江阿不都";
        String address = "新疆维吾尔自治区乌鲁木齐市天山区解放南路街道幸福路社区一百二十三号";
        // The same card and checks run on the phone-NFC screen and on the external screen, which
        // also registers the USB device.
        for (Activity screen : new Activity[]{open(NFCInfoActivity.class, TestSupport.intent(NFCInfoActivity.class, extras)), external()}) {
            String[] card = {name, "2", "97", "19900101", address, "44030419900101002X", "乌鲁木齐市公安局天山区分局", "20100101", "长期"};
            read(screen, "", card);
            assertEquals(name, text(screen, R.id.nfc_info_name));
            assertEquals("44030419900101002X", text(screen, R.id.nfc_info_idnum));
            assertEquals(address, getField(screen, "address"));
            assertEquals("乌鲁木齐市公安局天山区分局", getField(screen, "signedDepartment"));
            // Sex code 2 gives 女 and nation code 97 gives 其他. The later reads show sex 1 gives 男,
            // the unknown nation code xx gives an empty nation, an empty sex code gives 女, and 01
            // gives 汉.
            assertEquals("女 其他 19900101", getField(screen, "sex") + " " + getField(screen, "nation") + " " + getField(screen, "birthday"));
            // `formatDate` turns 20100101 into 2010.01.01 and leaves 长期 unchanged.
            assertEquals("2010.01.01-长期", callInstanceMethod(screen, "formatDate", from(String.class, getField(screen, "validityBegin")))
                    + "-" + callInstanceMethod(screen, "formatDate", from(String.class, getField(screen, "validityEnd"))));
            // Each variant clones the array so its edits don't reach the earlier card, and a new
            // name lets `read` detect the fresh result on the external screen.
            card = card.clone();
            card[0] = "王五";
            card[1] = "1";
            card[2] = "xx";
            read(screen, "", card);
            assertEquals("男 ", getField(screen, "sex") + " " + getField(screen, "nation"));
            card = card.clone();
            card[0] = "王六";
            card[1] = "";
            card[2] = "01";
            read(screen, "", card);
            assertEquals("女 汉", getField(screen, "sex") + " " + getField(screen, "nation"));
        }
    }
}
