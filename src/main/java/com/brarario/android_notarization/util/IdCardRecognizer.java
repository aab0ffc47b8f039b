/*
 * Runs an ID card image through the recognition engine and returns the results as a string map.
 * The whole image is always stored under "card". name and idnum are added only when recognition
 * returns TR_OK, and photo only when the engine also yields a head image.
 */
package com.brarario.android_notarization.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.idcard.CardField;
import com.idcard.CardType;
import com.idcard.EngineParam;
import com.idcard.EngineStatus;
import com.idcard.RecognitionEngine;

import java.util.HashMap;
import java.util.Map;

public class IdCardRecognizer {

    /**
     * 识别身份证照片：card为照片本身（Base64），识别成功时再有name、idnum和photo（头像，Base64）
     */
    public static Map<String, String> recognizeIdCard(Bitmap bitmap) {
        Map<String, String> result = new HashMap<>();
        // Every image in the map is JPEG-encoded and capped at 80 KB, with the quality lowered as
        // needed.
        result.put("card", CommonUtils.bitmapToBase64Under80Kb(bitmap));

        RecognitionEngine engine = new RecognitionEngine();
        engine.setCardType(CardType.TIDCARD2);
        engine.setParam(EngineParam.T_SET_HEADIMG, 1);
        engine.loadBitmap(bitmap);
        // On any status other than TR_OK, the map holds only "card".
        if (engine.recognize() == EngineStatus.TR_OK) {
            result.put("name", engine.getFieldString(CardField.NAME));
            result.put("idnum", engine.getFieldString(CardField.NUM));
            if (engine.getHeadImageSize() > 0) {
                // The engine's head-image bytes are decoded into a Bitmap so they can be
                // re-encoded under the same size cap.
                Bitmap head = BitmapFactory.decodeByteArray(engine.getHeadImage(), 0, engine.getHeadImageSize());
                result.put("photo", CommonUtils.bitmapToBase64Under80Kb(head));
            }
        }
        // Reached on both the success and failure paths, after all fields have been read.
        engine.freeImage();
        return result;
    }
}
