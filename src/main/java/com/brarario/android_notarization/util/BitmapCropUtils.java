/*
 * Crops a bitmap to its largest centered square.
 */
package com.brarario.android_notarization.util;

import android.graphics.Bitmap;

public class BitmapCropUtils {

    /** 从图片中间裁出最大的正方形 */
    public static Bitmap cropCenter(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        // For 640×480, size is 480 and the crop starts at x=80, y=0. An odd leftover rounds down,
        // so the extra pixel stays on the right or bottom.
        return Bitmap.createBitmap(bitmap, (width - size) / 2, (height - size) / 2, size, size);
    }
}
