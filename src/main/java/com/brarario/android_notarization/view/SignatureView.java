/*
 * Collects finger strokes into one Path and redraws it over a white background each time. Touch
 * events extend the path and remember the last point for the next curve. isEmpty and clear read
 * and reset that same path.
 */
package com.brarario.android_notarization.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板：白底黑色笔迹
 */
public class SignatureView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint();
    private float lastX;
    private float lastY;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Eight density-independent pixels converted to pixels, so at density 2 the stroke is 16
        // px wide.
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 截图保存为JPEG时没有透明色，所以画出白色底
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // The previous touch point is the control point and the midpoint is the end, which
                // smooths the stroke: last (10,10) and now (20,30) give a curve ending at (15,20).
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                // Other actions skip the last-point update and the redraw, and report the event as
                // not handled.
                return false;
        }
        // Must run after the path step, since ACTION_MOVE reads the previous point.
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** 是否还未签名 */
    public boolean isEmpty() {
        return path.isEmpty();
    }

    /** 清除签名 */
    public void clear() {
        path.reset();
        invalidate();
    }
}
