// Part of the stand-in for the OCR engine (a native library); RecognitionEngine describes it.
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the OCR engine (a native library). It recognizes a card from a QR code printed on
 * the card image, and cuts the portrait out of the card's photo area.
 * <p>
 * The card image is the card, edge to edge. Its QR code (made with zxing's QRCodeWriter and
 * EncodeHintType.CHARACTER_SET "UTF-8"; anywhere outside the photo area) holds UTF-8 text, one
 * "key=value" per line, for example:
 * <pre>
 * name=张三
 * number=110101199001011237
 * sex=男
 * nation=汉
 * birthday=19900101
 * address=北京市东城区某某街道1号
 * issue=北京市公安局东城分局
 * period=2015.01.01-2035.01.01
 * </pre>
 * name and number (the ID, passport or permit number) must be there; sex, nation, birthday
 * (yyyyMMdd), address, issue (the signing authority), period (the validity) and, on a passport,
 * country may be. An image without such a code is not recognized (TR_FAIL). The portrait is
 * the area at 68.4% across and 19% down, 25.6% wide and 54.3% high of the image
 * (CardQrCode.photoArea), where the app draws it on a card front. CardQrCode reads the code, in
 * plain Java for the server stand-in too.
 */
public class RecognitionEngine implements Serializable {
    private static final long serialVersionUID = 1L;

    private CardType cardType = CardType.TIDCARD2;
    private final Map<EngineParam, Integer> params = new EnumMap<>(EngineParam.class);
    private final Map<CardField, String> fields = new EnumMap<>(CardField.class);
    private String resultText = "";
    private byte[] headImage = null;
    private String logPath = null;
    private transient CBInterface callback = null;
    private transient Bitmap image = null;

    /**
     * Identity cards are read, and TUNCERTAIN is taken as one; other types are not supported.
     */
    public EngineStatus setCardType(CardType cardType) {
        if (cardType != CardType.TIDCARD2 && cardType != CardType.TUNCERTAIN) {
            return EngineStatus.TR_NO_SUPPOR;
        }
        this.cardType = cardType;
        return EngineStatus.TR_OK;
    }

    public EngineStatus setParam(EngineParam param, int value) {
        params.put(param, value);
        return EngineStatus.TR_OK;
    }

    public int getParam(EngineParam param) {
        Integer value = params.get(param);
        return (null == value) ? 0 : value;
    }

    /**
     * Each recognition is then logged to engine.log in this folder.
     */
    public EngineStatus setLogPath(String logPath) {
        this.logPath = logPath;
        return EngineStatus.TR_OK;
    }

    public void setCallback(CBInterface callback) {
        this.callback = callback;
    }

    public EngineStatus loadBitmap(Bitmap bitmap) {
        image = bitmap;
        return (null == bitmap) ? EngineStatus.TR_FAIL : EngineStatus.TR_OK;
    }

    /**
     * Writes the loaded image to the path as JPEG.
     */
    public EngineStatus saveImage(String path) {
        if (null == image) {
            return EngineStatus.TR_FAIL;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return EngineStatus.TR_OK;
        } catch (IOException e) {
            return EngineStatus.TR_FAIL;
        }
    }

    public EngineStatus recognize() {
        fields.clear();
        resultText = "";
        headImage = null;
        EngineStatus status = EngineStatus.TR_FAIL;
        if (null != image) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);
            String payload = CardQrCode.decode(pixels, width, height);
            Map<String, String> card = CardQrCode.parse(payload);
            if (null != card) {
                putField(CardField.NAME, card.get("name"));
                putField(CardField.SEX, card.get("sex"));
                putField(CardField.FOLK, card.get("nation"));
                putField(CardField.BIRTHDAY, card.get("birthday"));
                putField(CardField.ADDRESS, card.get("address"));
                putField(CardField.NUM, card.get("number"));
                putField(CardField.ISSUE, card.get("issue"));
                putField(CardField.PERIOD, card.get("period"));
                resultText = payload;

                int[] area = CardQrCode.photoArea(width, height);
                Bitmap head = Bitmap.createBitmap(image, area[0], area[1], area[2], area[3]);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                head.compress(Bitmap.CompressFormat.JPEG, 90, out);
                headImage = out.toByteArray();
                status = EngineStatus.TR_OK;
            }
        }
        writeLog(status);
        return status;
    }

    private void putField(CardField field, String value) {
        fields.put(field, (null == value) ? "" : value);
    }

    private void writeLog(EngineStatus status) {
        if (null == logPath) {
            return;
        }
        try (FileWriter writer = new FileWriter(logPath + "engine.log", true)) {
            writer.write(new Date() + " " + cardType + " " + status + " " + fields + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The status as text for the user. The texts are Chinese whatever the context and language.
     */
    public String describeStatus(Context context, String language, EngineStatus status) {
        switch (status) {
            case TR_OK:
                return "识别成功";
            case TR_TIME_OUT:
                return "引擎时间过期";
            case TR_NO_SUPPOR:
                return "不支持的证件类型";
            case TR_BUILD_ERR:
                return "引擎初始化失败";
            default:
                return "识别失败";
        }
    }

    /**
     * Lets go of the loaded image; the caller keeps its bitmap.
     */
    public void freeImage() {
        image = null;
    }

    public String getFieldString(CardField field) {
        String value = fields.get(field);
        return (null == value) ? "" : value;
    }

    public String getResultText() {
        return resultText;
    }

    public byte[] getHeadImage() {
        return headImage;
    }

    public int getHeadImageSize() {
        return (null == headImage) ? 0 : headImage.length;
    }
}
