/*
 * Static helpers for the scan screens: camera parameter setup, an opaque rounded-rectangle bitmap,
 * and a reflective field write that walks up the class hierarchy. The methods share no state and
 * can be called in any order.
 */
package com.ui.card;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 扫描界面用到的相机设置、按钮背景和反射工具
 */
public class ScanUtils {

    /**
     * 对焦和白平衡设为自动（相机支持时），闪光灯由扫描界面自己开关
     */
    public static void configureParameters(Camera.Parameters params) {
        // The supported lists may be null; in that case, or when auto is not listed, the current
        // mode is left as it is.
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        List<String> whiteBalances = params.getSupportedWhiteBalance();
        if (whiteBalances != null && whiteBalances.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
    }

    /**
     * 圆角矩形图片，color为0xRRGGBB，画成不透明
     */
    public static Bitmap createRoundRectBitmap(int width, int height, int radius, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // ORing in 0xFF000000 forces full alpha whatever the top byte held, so 0x3366CC is drawn
        // as 0xFF3366CC.
        paint.setColor(0xFF000000 | color);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return bitmap;
    }

    /**
     * 给对象的字段赋值，字段可以是私有的，也可以声明在父类中；找不到或赋值失败时返回false
     */
    public static boolean setDeclaredField(Object target, String fieldName, Object value) {
        // Walks from the runtime class up to Object; the first class declaring the name wins, so a
        // subclass field hides a parent's field of the same name.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return true;
            } catch (NoSuchFieldException e) {
                // 到父类中继续找
            } catch (Exception e) {
                // Any other failure, such as a value of the wrong type, ends the search with false
                // instead of trying parent classes.
                return false;
            }
        }
        // Reached only when no class in the chain declares the field.
        return false;
    }
}
