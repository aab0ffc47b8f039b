package com.ui.card;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * 取景框：在预览上压暗身份证形状的框以外的部分，并告诉TRCardScan这个框落在拍下的图片的哪里
 */
public class CardFrameView extends View {
    /**
     * 身份证 85.6mm x 54mm
     */
    private static final float CARD_RATIO = 85.6f / 54f;

    private boolean landscape = false;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int pictureWidth = 0;
    private int pictureHeight = 0;
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint();

    public CardFrameView(Context context) {
        super(context);
        maskPaint.setColor(0x80000000);
        framePaint.setColor(Color.parseColor("#7FFF00"));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public void setScreenAndPreviewSize(int screenWidth, int screenHeight, int previewWidth,
                                        int previewHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        invalidate();
    }

    public void setPictureSize(int pictureWidth, int pictureHeight) {
        this.pictureWidth = pictureWidth;
        this.pictureHeight = pictureHeight;
    }

    /**
     * The frame for an area of this size: centred, its long side along the area's long side and
     * 80% of it, but its short side no more than 85% of the area's.
     */
    private Rect getFramingRect(int width, int height) {
        int frameLong = (int) (Math.max(width, height) * 0.8f);
        int frameShort = (int) (frameLong / CARD_RATIO);
        if (frameShort > Math.min(width, height) * 0.85f) {
            frameShort = (int) (Math.min(width, height) * 0.85f);
            frameLong = (int) (frameShort * CARD_RATIO);
        }
        int frameWidth = (width >= height) ? frameLong : frameShort;
        int frameHeight = (width >= height) ? frameShort : frameLong;
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    /**
     * The frame on the screen, carried over to the captured picture (to the preview while the
     * picture size is not known). The picture shows what the screen shows, turned by 90 degrees
     * when one is upright and the other not; in landscape mode TRCardScan turns the picture by 90
     * degrees before it crops.
     */
    public Rect getFramingRectInPreview() {
        int width = (pictureWidth > 0) ? pictureWidth : previewWidth;
        int height = (pictureWidth > 0) ? pictureHeight : previewHeight;
        if (landscape) {
            int swap = width;
            width = height;
            height = swap;
        }
        Rect frame = getFramingRect(screenWidth, screenHeight);
        int frameAreaWidth = screenWidth;
        int frameAreaHeight = screenHeight;
        if ((screenWidth >= screenHeight) != (width >= height)) {
            frame = new Rect(frame.top, frame.left, frame.bottom, frame.right);
            frameAreaWidth = screenHeight;
            frameAreaHeight = screenWidth;
        }
        float scaleX = (float) width / frameAreaWidth;
        float scaleY = (float) height / frameAreaHeight;
        return new Rect((int) (frame.left * scaleX), (int) (frame.top * scaleY),
                (int) (frame.right * scaleX), (int) (frame.bottom * scaleY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        Rect frame = getFramingRect(width, height);
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);
        canvas.drawRect(frame, framePaint);
    }
}
