/*
 * Stateless helpers: format checks for ID card numbers, mobile numbers and SMS codes, MD5 hex,
 * Base64 conversion to and from Bitmap, rotation, and ethnic-group names by code. Every
 * size-capped encoder goes through one private method. That method compresses to JPEG and lowers
 * the quality in steps of 10 until the output fits or the quality reaches 0.
 */
package com.brarario.android_notarization.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;

public class CommonUtils {

    /** 身份证前17位的加权因子 */
    private static final int[] ID_CARD_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /** 加权和除以11的余数对应的校验码 */
    private static final String ID_CARD_CHECK_CODES = "10X98765432";

    /** 民族代码1~56对应的民族名称，按身份证上的写法 */
    private static final String[] ETHNIC_NAMES = {
            "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
            "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
            "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"
    };

    /** 是否全部为数字（空串不算） */
    public static boolean isDigitsOnly(String str) {
        // matches needs the whole string to match, so both "12a" and "" fail.
        return str.matches("[0-9]+");
    }

    /** 18位身份证号：前17位数字，最后一位是按加权因子算出的校验码（0-9或X） */
    public static boolean isIdCardNumber(String idNumber) {
        // Length is checked first so substring(0, 17) cannot go out of range.
        if (idNumber.length() != 18 || !isDigitsOnly(idNumber.substring(0, 17))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Subtracting '0' turns a digit character into its value; for example, '7' gives 7.
            sum += (idNumber.charAt(i) - '0') * ID_CARD_WEIGHTS[i];
        }
        // The remainder, 0 to 10, indexes the check-code string: remainder 0 gives '1' and
        // remainder 2 gives 'X'. Only an uppercase X can match.
        return idNumber.charAt(17) == ID_CARD_CHECK_CODES.charAt(sum % 11);
    }

    /** 11位大陆手机号 */
    public static boolean isMobileNumber(String phone) {
        // The second digit must be 3 to 9, followed by exactly nine digits, so "13800000000"
        // passes and "12800000000" fails.
        return phone.matches("1[3-9][0-9]{9}");
    }

    /** 4位数字短信验证码 */
    public static boolean isValidSmsCode(String code) {
        // Exactly four digits; "123" and "12345" fail.
        return code.matches("[0-9]{4}");
    }

    /** 小写十六进制的MD5 */
    public static String md5Hex(String text) {
        return DigestUtils.md5Hex(text);
    }

    public static Bitmap decodeBase64ToBitmap(String base64) {
        // Null or empty input returns null without decoding.
        if (base64 == null || base64.length() == 0) {
            return null;
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // If the bytes are not a decodable image, decodeByteArray returns null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** 按角度旋转图片 */
    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With filtering on, createBitmap sizes the result to the rotated bounds, so a 90-degree
        // turn makes 640×480 into 480×640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** 压缩成JPEG，质量逐步降低直到不超过kb千字节，再转成Base64 */
    public static String bitmapToBase64WithLimit(Bitmap bitmap, int kb) {
        // Starts at quality 100.
        return bitmapToBase64WithLimit(bitmap, kb, 100);
    }

    private static String bitmapToBase64WithLimit(Bitmap bitmap, int kb, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // With kb=80 the cap is 81920 bytes. From 100 the quality steps 100, 90, ... 0, so at most
        // eleven compressions run, and at 0 the result is returned even if it is still over the
        // cap.
        while (out.size() > kb * 1024 && quality > 0) {
            // Math.max keeps the last step at 0 when the start is not a multiple of 10; for
            // example, 95 goes on to 5 and then 0.
            quality = Math.max(quality - 10, 0);
            // reset discards the previous attempt, so only the latest compression is measured and
            // returned.
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // NO_WRAP keeps the Base64 text on a single line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static String bitmapToBase64Under60Kb(Bitmap bitmap) {
        return bitmapToBase64WithLimit(bitmap, 60);
    }

    public static String bitmapToBase64Under80Kb(Bitmap bitmap) {
        return bitmapToBase64WithLimit(bitmap, 80);
    }

    /** quality为起始的压缩质量 */
    public static String bitmapToBase64Under150Kb(Bitmap bitmap, int quality) {
        // Unlike the 60 KB and 80 KB variants, the caller picks the starting quality instead of
        // 100.
        return bitmapToBase64WithLimit(bitmap, 150, quality);
    }

    /** 民族代码（GB 3304）对应的名称，未知代码返回空串 */
    public static String getEthnicName(int code) {
        // Codes 1 to 56 map by position, with code 1 taking the first entry.
        if (code >= 1 && code <= ETHNIC_NAMES.length) {
            return ETHNIC_NAMES[code - 1];
        }
        // Outside 1 to 56, only 97 and 98 have names; 0, negative numbers and all other codes give
        // an empty string.
        switch (code) {
            case 97:
                return "其他";
            case 98:
                return "外国血统中国籍人士";
            default:
                return "";
        }
    }
}
