// Part of the stand-in for the card-reader SDK (NFC and USB readers, SAM decoding); CytaNoDriver describes it.
package cc.cytano;

import android.app.Activity;
import android.content.Context;
import android.nfc.tech.NfcB;

import cc.cytano.devicedriver.INfcCallBack;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the card-reader SDK's driver (its readers and the SAM server that decodes the
 * card). It reads the card that lies on the reader and opens no network connection: the SAM and
 * photo-decoding hosts it is handed are never resolved nor dialled.
 * <p>
 * A test or the start example lays a card on the reader with
 * <pre>
 *     CytaNoDriver.placeCard(certificateType, fields, photoJpeg);
 * </pre>
 * certificateType is "" for an identity card, "J" for a Hong Kong, Macao or Taiwan residence
 * permit, "I" for the 2017 permanent residence permit, "Y" for the new permanent residence permit.
 * fields are the card's texts in the order of the fields of its layout, the certificate type left
 * out: TwoIdInfoParam for "" (name, sex code "1" or "2", nation code such as "01", birthday
 * yyyyMMdd, address, number, signing department, validity begin and end yyyyMMdd),
 * JuZhuZhengInfoParam for "J", YongJu2017InfoParam for "I", YongJuNewInfoParam for "Y". Each text
 * is stored UTF-16LE, padded with spaces to its field's size; fields not given stay blank.
 * photoJpeg is the portrait (at most 4096 bytes), or null for a card without one. removeCard()
 * takes the card away. The reader is one for the whole process: the card stays until it is
 * replaced or removed.
 * <p>
 * The NFC driver in front (the NfcDriverEx that connected last, while the phone's NFC was on, and
 * has not been uninitialized) reports the card through onFindCard when it connects with a card
 * lying there, and when one is laid down while it is connected, on the thread that lays it down.
 * Like the card, that driver is one for the whole process: a test that opens an NFC screen
 * destroys it when done. Any driver reads the card with GetTwoIdInfoBySamvBridge. Without a card,
 * or on a device handle that is not open, calls fail, and GetTwoIdErrorCode and GetIdErrorInfo
 * tell why.
 */
public class CytaNoDriver {
    public static ILotusCallBack m_lotusCallBack = null;

    private static final int ERROR_NONE = 0;
    private static final int ERROR_DEVICE_NOT_OPEN = 1;
    private static final int ERROR_NO_CARD = 2;

    private static final int TEXT_SIZE = 256;
    private static final int CERTIFICATE_TYPE_OFFSET = 248;
    private static final int PHOTO_JPEG_SIZE = 4096;
    /**
     * The byte sizes of each layout's text fields in card order, without the certificate type,
     * which every layout keeps at CERTIFICATE_TYPE_OFFSET.
     */
    private static final Map<String, int[]> LAYOUTS = new HashMap<>();

    static {
        LAYOUTS.put("", new int[] {30, 2, 4, 16, 70, 36, 30, 16, 16});
        LAYOUTS.put("J", new int[] {30, 2, 4, 16, 70, 36, 30, 16, 16, 18, 4, 6});
        LAYOUTS.put("I", new int[] {120, 2, 30, 6, 30, 16, 16, 16, 4, 8});
        LAYOUTS.put("Y", new int[] {30, 2, 4, 16, 70, 36, 30, 16, 16, 22, 6, 6});
    }

    /**
     * The card's answer to a type-B request carries these after its PUPI.
     */
    protected static final byte[] CARD_APPLICATION_DATA = {0x00, 0x00, 0x00, 0x00};
    protected static final byte[] CARD_PROTOCOL_INFO = {0x00, (byte) 0x81, 0x71};

    /**
     * The card on the reader: its 256-byte text block, portrait and 4-byte PUPI. All null while
     * the reader is empty.
     */
    private static byte[] cardText = null;
    private static byte[] cardPhotoJpeg = null;
    private static byte[] cardPupi = null;
    private static CytaNoDriver cardListener = null;

    /**
     * Open handles and the error code of each one's last operation.
     */
    private static final Map<Long, Integer> errorCodes = new HashMap<>();
    private static long nextHandle = 1;

    private boolean logOutput = false;

    public static void placeCard(String certificateType, String[] fields, byte[] photoJpeg) {
        int[] layout = LAYOUTS.get(certificateType);
        if (null == layout || fields.length > layout.length) {
            throw new IllegalArgumentException("不支持的证件: " + certificateType);
        }
        if (null != photoJpeg && photoJpeg.length > PHOTO_JPEG_SIZE) {
            throw new IllegalArgumentException("照片超过" + PHOTO_JPEG_SIZE + "字节");
        }
        byte[] text = new byte[TEXT_SIZE];
        for (int i = 0; i < TEXT_SIZE; i += 2) {
            text[i] = ' ';
        }
        int offset = 0;
        for (int i = 0; i < layout.length; i++) {
            if (offset == CERTIFICATE_TYPE_OFFSET) {
                offset += 2;
            }
            if (i < fields.length) {
                byte[] value = fields[i].getBytes(StandardCharsets.UTF_16LE);
                if (value.length > layout[i]) {
                    throw new IllegalArgumentException(fields[i] + " 超过" + layout[i] + "字节");
                }
                System.arraycopy(value, 0, text, offset, value.length);
            }
            offset += layout[i];
        }
        byte[] type = certificateType.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(type, 0, text, CERTIFICATE_TYPE_OFFSET, type.length);

        byte[] pupi = new byte[4];
        new Random().nextBytes(pupi);
        CytaNoDriver listener;
        synchronized (CytaNoDriver.class) {
            cardText = text;
            cardPhotoJpeg = (null == photoJpeg) ? null : photoJpeg.clone();
            cardPupi = pupi;
            listener = cardListener;
        }
        if (null != listener) {
            listener.onCardPlaced(pupi);
        }
    }

    public static synchronized void removeCard() {
        cardText = null;
        cardPhotoJpeg = null;
        cardPupi = null;
    }

    /**
     * True when every byte is 0, as in the reply of a card that answered nothing.
     */
    public static boolean isZero(byte[] data) {
        for (byte b : data) {
            if (0 != b) {
                return false;
            }
        }
        return true;
    }

    public void setLogOutput(boolean logOutput) {
        this.logOutput = logOutput;
    }

    /**
     * With log output on, the message goes to the registered ILotusCallBack.
     */
    protected void AddLog(String message) {
        if (logOutput && null != m_lotusCallBack) {
            m_lotusCallBack.callBackDebugProcessInterface(0, message);
        }
    }

    /**
     * A plain driver has no NFC; NfcDriverEx has.
     */
    public boolean initDevice(Object context, INfcCallBack callBack) {
        return false;
    }

    public void connectDevice(Activity activity) {
    }

    public boolean unInitDevice(Object context) {
        return true;
    }

    /**
     * Makes this driver the one told of cards laid on the reader (onCardPlaced), telling it at
     * once of a card already there; or, with listen false, stops that.
     */
    protected void listenForCard(boolean listen) {
        byte[] pupi;
        synchronized (CytaNoDriver.class) {
            if (!listen) {
                if (cardListener == this) {
                    cardListener = null;
                }
                return;
            }
            cardListener = this;
            pupi = cardPupi;
        }
        if (null != pupi) {
            onCardPlaced(pupi);
        }
    }

    protected void onCardPlaced(byte[] pupi) {
    }

    /**
     * The stand-in's reader is always there, so this only hands out a new handle.
     */
    public long OpenDevice(String deviceName, int vendorId, int productId, int usbIndex,
                           int usbVersion, boolean wait) {
        long handle;
        synchronized (CytaNoDriver.class) {
            handle = nextHandle++;
            errorCodes.put(handle, ERROR_NONE);
        }
        AddLog("OpenDevice " + handle);
        return handle;
    }

    public boolean CloseDevice(long handle) {
        synchronized (CytaNoDriver.class) {
            return null != errorCodes.remove(handle);
        }
    }

    /**
     * Records the result of an operation on the handle, and tells whether the handle is open.
     */
    private static boolean setErrorCode(long handle, int code) {
        synchronized (CytaNoDriver.class) {
            if (!errorCodes.containsKey(handle)) {
                return false;
            }
            errorCodes.put(handle, code);
            return true;
        }
    }

    public int GetTwoIdErrorCode(long handle) {
        synchronized (CytaNoDriver.class) {
            Integer code = errorCodes.get(handle);
            return (null == code) ? ERROR_DEVICE_NOT_OPEN : code;
        }
    }

    public String GetIdErrorInfo(int code) {
        switch (code) {
            case ERROR_NONE:
                return "成功";
            case ERROR_DEVICE_NOT_OPEN:
                return "设备未打开";
            case ERROR_NO_CARD:
                return "读卡器上没有证件";
            default:
                return "未知错误" + code;
        }
    }

    /**
     * The stand-in reads the card itself and needs no SAM server, so there is no name to resolve.
     */
    public boolean ResolutionSamBridgeDomainName(long handle) {
        return setErrorCode(handle, ERROR_NONE);
    }

    public boolean Beep(long handle, int time) {
        AddLog("Beep " + time);
        return setErrorCode(handle, ERROR_NONE);
    }

    public boolean SetCardType(long handle, char cardType) {
        return ('A' == cardType || 'B' == cardType) && setErrorCode(handle, ERROR_NONE);
    }

    /**
     * Asks the card for its answer to a type-B request, left in param. Returns its length, or 0
     * without a card.
     */
    public int RequestB(long handle, int afi, CytaNoParam param) {
        byte[] pupi;
        synchronized (CytaNoDriver.class) {
            pupi = cardPupi;
            if (!setErrorCode(handle, (null == pupi) ? ERROR_NO_CARD : ERROR_NONE) || null == pupi) {
                return 0;
            }
        }
        param.arrBuffer[0] = 0x50;
        System.arraycopy(pupi, 0, param.arrBuffer, 1, 4);
        System.arraycopy(CARD_APPLICATION_DATA, 0, param.arrBuffer, 5, 4);
        System.arraycopy(CARD_PROTOCOL_INFO, 0, param.arrBuffer, 9, 3);
        param.unBufferLength = 12;
        return param.unBufferLength;
    }

    /**
     * Selects the card whose PUPI RequestB left in param. Returns 1, or 0 when that card is not on
     * the reader.
     */
    public int SelectB(long handle, CytaNoParam param) {
        synchronized (CytaNoDriver.class) {
            boolean found = null != cardPupi && param.unBufferLength >= 5;
            for (int i = 0; found && i < 4; i++) {
                found = cardPupi[i] == param.arrBuffer[1 + i];
            }
            return (setErrorCode(handle, found ? ERROR_NONE : ERROR_NO_CARD) && found) ? 1 : 0;
        }
    }

    /**
     * The card's serial (its PUPI in hex), or "" without a card.
     */
    public String GetTwoGenerationIDCardNo(long handle) {
        synchronized (CytaNoDriver.class) {
            if (!setErrorCode(handle, (null == cardPupi) ? ERROR_NO_CARD : ERROR_NONE)
                    || null == cardPupi) {
                return "";
            }
            return toHex(cardPupi);
        }
    }

    protected static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Reads the card on the reader into twoIdInfo: its text block, and its portrait as JPEG with
     * the length. The host, port, app id and account of the SAM server, the NFC tag and the
     * trailing options are not needed by the stand-in.
     */
    public boolean GetTwoIdInfoBySamvBridge(Context context, NfcB nfcB, long handle,
                                            String samServerHost, long samServerPort,
                                            int appId, String account, TwoIdInfoParam twoIdInfo,
                                            int option, boolean requestCard,
                                            boolean firstFlag, boolean secondFlag) {
        byte[] text;
        byte[] photoJpeg;
        synchronized (CytaNoDriver.class) {
            text = cardText;
            photoJpeg = cardPhotoJpeg;
            if (!setErrorCode(handle, (null == text) ? ERROR_NO_CARD : ERROR_NONE)) {
                text = null;
            }
        }
        if (null == text) {
            AddLog("GetTwoIdInfoBySamvBridge " + GetIdErrorInfo(GetTwoIdErrorCode(handle)));
            return false;
        }
        int offset = 0;
        offset = take(text, offset, twoIdInfo.arrTwoIdName);
        offset = take(text, offset, twoIdInfo.arrTwoIdSex);
        offset = take(text, offset, twoIdInfo.arrTwoIdNation);
        offset = take(text, offset, twoIdInfo.arrTwoIdBirthday);
        offset = take(text, offset, twoIdInfo.arrTwoIdAddress);
        offset = take(text, offset, twoIdInfo.arrTwoIdNo);
        offset = take(text, offset, twoIdInfo.arrTwoIdSignedDepartment);
        offset = take(text, offset, twoIdInfo.arrTwoIdValidityPeriodBegin);
        offset = take(text, offset, twoIdInfo.arrTwoIdValidityPeriodEnd);
        take(text, offset, twoIdInfo.arrTwoIdOtherData);
        twoIdInfo.unTwoIdPhotoJpegLength = 0;
        if (null != photoJpeg) {
            System.arraycopy(photoJpeg, 0, twoIdInfo.arrTwoIdPhotoJpeg, 0, photoJpeg.length);
            twoIdInfo.unTwoIdPhotoJpegLength = photoJpeg.length;
        }
        AddLog("GetTwoIdInfoBySamvBridge ok");
        return true;
    }

    /**
     * The stand-in's read already hands out the portrait as JPEG, so nothing is left to decode and
     * the host is not dialled: tells whether twoIdInfo holds a portrait.
     */
    public boolean WlDecodeByServer(long handle, String decodeServerHost, TwoIdInfoParam twoIdInfo) {
        return twoIdInfo.unTwoIdPhotoJpegLength > 0;
    }

    /** Copies the card's photo, fingerprint and JPEG portrait into a permit's holders. */
    private static void copyImages(TwoIdInfoParam twoIdInfo, byte[] photo, byte[] fingerprint, byte[] photoJpeg) {
        System.arraycopy(twoIdInfo.arrTwoIdPhoto, 0, photo, 0, 1024);
        System.arraycopy(twoIdInfo.arrTwoIdFingerprint, 0, fingerprint, 0, 1024);
        System.arraycopy(twoIdInfo.arrTwoIdPhotoJpeg, 0, photoJpeg, 0, PHOTO_JPEG_SIZE);
    }

    public boolean TwoId2JuZhuZheng(TwoIdInfoParam twoIdInfo, JuZhuZhengInfoParam juZhuZhengInfo) {
        byte[] text = textOf(twoIdInfo);
        int offset = 0;
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdName);
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdSex);
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdNation);
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdBirthday);
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdAddress);
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdNo);
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdSignedDepartment);
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdValidityPeriodBegin);
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdValidityPeriodEnd);
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdPassNumber);
        offset = take(text, offset, juZhuZhengInfo.arrTwoIdIssueTimes);
        offset = take(text, offset, juZhuZhengInfo.arrReserveA);
        take(text, offset, juZhuZhengInfo.arrTwoIdCertificateType);
        copyImages(twoIdInfo, juZhuZhengInfo.arrTwoIdPhoto, juZhuZhengInfo.arrTwoIdFingerprint, juZhuZhengInfo.arrTwoIdPhotoJpeg);
        juZhuZhengInfo.unTwoIdPhotoJpegLength = twoIdInfo.unTwoIdPhotoJpegLength;
        return true;
    }

    public boolean TwoId2YongJu2017(TwoIdInfoParam twoIdInfo, YongJu2017InfoParam yongJu2017Info) {
        byte[] text = textOf(twoIdInfo);
        int offset = 0;
        offset = take(text, offset, yongJu2017Info.arrYongJuEnglishName);
        offset = take(text, offset, yongJu2017Info.arrYongJuSex);
        offset = take(text, offset, yongJu2017Info.arrYongJuNo);
        offset = take(text, offset, yongJu2017Info.arrYongJuNationality);
        offset = take(text, offset, yongJu2017Info.arrYongJu2017ChineseName);
        offset = take(text, offset, yongJu2017Info.arrTwoIdValidityPeriodBegin);
        offset = take(text, offset, yongJu2017Info.arrTwoIdValidityPeriodEnd);
        offset = take(text, offset, yongJu2017Info.arrYongJu2017Birthday);
        offset = take(text, offset, yongJu2017Info.arrYongJu2017Version);
        offset = take(text, offset, yongJu2017Info.arrYongJu2017AcceptanceCode);
        take(text, offset, yongJu2017Info.arrYongJu2017CertificateType);
        copyImages(twoIdInfo, yongJu2017Info.arrTwoIdPhoto, yongJu2017Info.arrTwoIdFingerprint, yongJu2017Info.arrTwoIdPhotoJpeg);
        yongJu2017Info.unTwoIdPhotoJpegLength = twoIdInfo.unTwoIdPhotoJpegLength;
        return true;
    }

    public boolean TwoId2YongJuNew(TwoIdInfoParam twoIdInfo, YongJuNewInfoParam yongJuNewInfo) {
        byte[] text = textOf(twoIdInfo);
        int offset = 0;
        offset = take(text, offset, yongJuNewInfo.arrYongJuNewChineseName);
        offset = take(text, offset, yongJuNewInfo.arrYongJuNewSex);
        offset = take(text, offset, yongJuNewInfo.arrYongJuNewReplacementTimes);
        offset = take(text, offset, yongJuNewInfo.arrYongJuNewBirthday);
        offset = take(text, offset, yongJuNewInfo.arrYongJuNewEnglishName);
        offset = take(text, offset, yongJuNewInfo.arrYongJuNewNo);
        offset = take(text, offset, yongJuNewInfo.arrYongJuNewReserve);
        offset = take(text, offset, yongJuNewInfo.arrTwoIdValidityPeriodBegin);
        offset = take(text, offset, yongJuNewInfo.arrTwoIdValidityPeriodEnd);
        offset = take(text, offset, yongJuNewInfo.arrYongJuNewEnglishNameEx);
        offset = take(text, offset, yongJuNewInfo.arrYongJuNewCountryRegionCode);
        offset = take(text, offset, yongJuNewInfo.arrYongJuNewCertificateType);
        take(text, offset, yongJuNewInfo.arrYongJuNewOldData);
        copyImages(twoIdInfo, yongJuNewInfo.arrTwoIdPhoto, yongJuNewInfo.arrTwoIdFingerprint, yongJuNewInfo.arrTwoIdPhotoJpeg);
        yongJuNewInfo.unTwoIdPhotoJpegLength = twoIdInfo.unTwoIdPhotoJpegLength;
        return true;
    }

    /**
     * Joins the text fields of twoIdInfo back into the card's 256-byte text block.
     */
    private static byte[] textOf(TwoIdInfoParam twoIdInfo) {
        byte[] text = new byte[TEXT_SIZE];
        int offset = 0;
        offset = put(twoIdInfo.arrTwoIdName, text, offset);
        offset = put(twoIdInfo.arrTwoIdSex, text, offset);
        offset = put(twoIdInfo.arrTwoIdNation, text, offset);
        offset = put(twoIdInfo.arrTwoIdBirthday, text, offset);
        offset = put(twoIdInfo.arrTwoIdAddress, text, offset);
        offset = put(twoIdInfo.arrTwoIdNo, text, offset);
        offset = put(twoIdInfo.arrTwoIdSignedDepartment, text, offset);
        offset = put(twoIdInfo.arrTwoIdValidityPeriodBegin, text, offset);
        offset = put(twoIdInfo.arrTwoIdValidityPeriodEnd, text, offset);
        put(twoIdInfo.arrTwoIdOtherData, text, offset);
        return text;
    }

    private static int put(byte[] field, byte[] text, int offset) {
        System.arraycopy(field, 0, text, offset, field.length);
        return offset + field.length;
    }

    private static int take(byte[] text, int offset, byte[] field) {
        System.arraycopy(text, offset, field, 0, field.length);
        return offset + field.length;
    }
}
