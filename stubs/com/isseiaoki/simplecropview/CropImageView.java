// Stand-in for SimpleCropView's com.isseiaoki.simplecropview.CropImageView (only the members the app calls).
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView with a 3:4 crop frame drawn over the image. The frame starts centred, at the
 * initial scale of the largest 3:4 frame that fits the image, and can be dragged.
 */
public class CropImageView extends ImageView {

    public enum CropMode { RATIO_3_4 }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float initialFrameScale = 1f;
    private float minFrameSizePx;
    /** Shift of the frame from the centre, in drawable units. */
    private float offsetX, offsetY;
    private float lastTouchX, lastTouchY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** 3:4 is the only frame shape the app uses. */
    public void setCropMode(CropMode mode) {
        invalidate();
    }

    /** The frame is never smaller than this on screen (nor larger than the image). */
    public void setMinFrameSizeInDp(int minDp) {
        minFrameSizePx = minDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    /** Quality applies to saving the crop, which the app does not do; it takes the bitmap. */
    public void setCompressQuality(int quality) {
    }

    public void setInitialFrameScale(float scale) {
        initialFrameScale = scale;
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        offsetX = 0;
        offsetY = 0;
    }

    /** The image's part inside the frame, or null without an image. */
    public Bitmap getCroppedBitmap() {
        Bitmap source = getSourceBitmap();
        if (source == null) {
            return null;
        }
        float toPixels = source.getWidth() / (float) getDrawable().getIntrinsicWidth();
        RectF frame = getFrame();
        int x = (int) (frame.left * toPixels);
        int y = (int) (frame.top * toPixels);
        int width = Math.min(Math.round(frame.width() * toPixels), source.getWidth() - x);
        int height = Math.min(Math.round(frame.height() * toPixels), source.getHeight() - y);
        return Bitmap.createBitmap(source, x, y, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getSourceBitmap() == null) {
            return;
        }
        RectF frame = getFrame();
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getSourceBitmap() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            offsetX += (event.getX() - lastTouchX) / getShownScale();
            offsetY += (event.getY() - lastTouchY) / getShownScale();
            // Keep the shift the frame can really make, so it follows the finger back at once.
            RectF frame = getFrame();
            offsetX = frame.centerX() - getDrawable().getIntrinsicWidth() / 2f;
            offsetY = frame.centerY() - getDrawable().getIntrinsicHeight() / 2f;
            invalidate();
        }
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        return true;
    }

    /** The shown image, or null when there is none. */
    private Bitmap getSourceBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The frame in drawable units. */
    private RectF getFrame() {
        float width = getDrawable().getIntrinsicWidth();
        float height = getDrawable().getIntrinsicHeight();
        float largestWidth = Math.min(width, height * 3 / 4);
        float frameWidth = Math.min(Math.max(largestWidth * initialFrameScale,
                minFrameSizePx / getShownScale()), largestWidth);
        float frameHeight = frameWidth * 4 / 3;
        float left = Math.max(0, Math.min((width - frameWidth) / 2 + offsetX, width - frameWidth));
        float top = Math.max(0, Math.min((height - frameHeight) / 2 + offsetY, height - frameHeight));
        return new RectF(left, top, left + frameWidth, top + frameHeight);
    }

    /** Screen pixels per drawable unit as the image is shown (1 before layout). */
    private float getShownScale() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
    }
}
