// Part of the stand-in for the OCR engine (a native library); RecognitionEngine describes it.
package com.idcard;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the OCR engine stand-in (RecognitionEngine describes the card image and its QR code),
 * in plain Java so that the server stand-in reads card images the same way: finds the QR code on
 * a card image, reads the card's fields from it, and tells where the portrait lies.
 */
public class CardQrCode {
    /**
     * The portrait's place on the card image, as fractions of its width and height: the place
     * where the app draws it on a card front.
     */
    public static final float PHOTO_LEFT = 0.684f;
    public static final float PHOTO_TOP = 0.19f;
    public static final float PHOTO_WIDTH = 0.256f;
    public static final float PHOTO_HEIGHT = 0.543f;

    /**
     * The text of the QR code found in the image (pixels as ARGB, row by row), or null when it
     * holds none.
     */
    public static String decode(int[] argbPixels, int width, int height) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, argbPixels)));
        try {
            return new QRCodeReader().decode(image, hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * The card's fields from the "key=value" lines of a QR code's text, in their order; null
     * unless name and number are both there and not empty.
     */
    public static Map<String, String> parse(String payload) {
        if (null == payload) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : payload.split("\r?\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                fields.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        if (isEmpty(fields.get("name")) || isEmpty(fields.get("number"))) {
            return null;
        }
        return fields;
    }

    private static boolean isEmpty(String value) {
        return null == value || value.isEmpty();
    }

    /**
     * The portrait's area on a card image of this size: left, top, width, height in pixels.
     */
    public static int[] photoArea(int width, int height) {
        return new int[] {(int) (width * PHOTO_LEFT), (int) (height * PHOTO_TOP),
                (int) (width * PHOTO_WIDTH), (int) (height * PHOTO_HEIGHT)};
    }
}
