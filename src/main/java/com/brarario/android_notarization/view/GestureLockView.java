/*
 * A 3×3 pattern lock drawn on a canvas. Cells are numbered 0 to 8 row by row, and a selection
 * becomes a digit string such as "0124". onTouchEvent collects cells while a finger is down; on
 * release, finishGesture judges the pattern by mode and reports through GestureCallback, and
 * clearRunnable wipes it one second later. The selection, error flag, first creator entry and
 * touch point are shared state that onDraw reads to paint circles and lines, blue normally and red
 * after a warning or failed check.
 */
package com.brarario.android_notarization.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势锁。手势以经过的格子序号（0~8）组成的字符串表示。
 * <p>
 * 验证模式：画完后交给 checkGesturePassword，结果用 onGestureAuthority 通知（1 不通过，2 通过）。
 * 设置模式：第一次有效输入回调 onGestureCreateEffective，第二次与第一次一致时回调
 * onGestureCreateSuccessful。少于4个点的警告码为18，两次不一致为17。
 * 预览模式：只显示 setModePreview 给出的手势，不响应触摸。
 */
public class GestureLockView extends View {

    /** 验证手势 */
    public static final int MODE_AUTHORITY = 1;
    /** 设置手势，需要输入两次 */
    public static final int MODE_CREATOR = 2;
    /** 只显示手势 */
    public static final int MODE_PREVIEW = 3;

    public static final int AUTHORITY_FAILED = 1;
    public static final int AUTHORITY_PASSED = 2;
    /** 设置时第一次输入有效 */
    public static final int CREATE_EFFECTIVE = 16;
    /** 第二次输入与第一次不一致 */
    public static final int WARNING_NOT_MATCH = 17;
    /** 连接的点少于4个 */
    public static final int WARNING_TOO_SHORT = 18;

    /**
     * Patterns shorter than this are rejected in both touch modes before any comparison.
     */
    private static final int MIN_POINTS = 4;
    /**
     * Milliseconds a finished pattern stays on screen before clearRunnable wipes it.
     */
    private static final long CLEAR_DELAY = 1000;

    /**
     * Cells in the order they were joined. selectCell never adds a cell twice, while
     * setModePreview copies the given string as is.
     */
    private final List<Integer> selectedCells = new ArrayList<Integer>();
    private final Paint normalPaint = new Paint();
    private final Paint selectedPaint = new Paint();
    private final Paint errorPaint = new Paint();
    /**
     * MODE_PREVIEW disables touch; any value other than MODE_CREATOR is judged like
     * MODE_AUTHORITY.
     */
    private int mode = MODE_AUTHORITY;
    private GestureCallback callback;
    /**
     * First valid pattern in creator mode; null means the next valid pattern becomes the first.
     * Only reset clears it, so it survives the one-second clear between the two entries.
     */
    private String firstPassword;
    /**
     * True from ACTION_DOWN to ACTION_UP; onDraw then draws a line out to the finger.
     */
    private boolean drawing;
    private boolean error;
    private float touchX;
    private float touchY;

    /**
     * Posted after each judged pattern and cancelled by a new touch, reset or preview, so a late
     * clear cannot wipe a newer pattern.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            selectedCells.clear();
            error = false;
            invalidate();
        }
    };

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths are given in dp and scaled by density; for example, 3 dp is 9 px at
        // density 3.
        float density = getResources().getDisplayMetrics().density;
        normalPaint.setAntiAlias(true);
        normalPaint.setStyle(Paint.Style.STROKE);
        normalPaint.setStrokeWidth(2 * density);
        normalPaint.setColor(Color.GRAY);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(3 * density);
        selectedPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        errorPaint.setAntiAlias(true);
        errorPaint.setStrokeWidth(3 * density);
        errorPaint.setColor(Color.RED);
    }

    public void setGestureEvent(GestureCallback callback) {
        this.callback = callback;
    }

    /** 切换模式（MODE_AUTHORITY 或 MODE_CREATOR）并清空 */
    public void setModeCreator(int mode) {
        this.mode = mode;
        // reset also drops firstPassword, so switching modes restarts pattern creation.
        reset();
    }

    /** 显示给定的手势，不再响应触摸 */
    public void setModePreview(String password) {
        // The pending clear is cancelled first so it cannot wipe the preview a second later.
        removeCallbacks(clearRunnable);
        mode = MODE_PREVIEW;
        error = false;
        selectedCells.clear();
        for (int i = 0; i < password.length(); i++) {
            // Subtracting '0' gives the cell, so "0124" becomes cells 0, 1, 2 and 4; only digits 0
            // to 8 map onto grid cells.
            selectedCells.add(password.charAt(i) - '0');
        }
        invalidate();
    }

    /** 清空当前手势和第一次输入 */
    public void reset() {
        removeCallbacks(clearRunnable);
        selectedCells.clear();
        firstPassword = null;
        drawing = false;
        error = false;
        invalidate();
    }

    private float cellSize() {
        // Cells are square and fit the shorter side, so a 900×1200 view gets 300 px cells.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int cell) {
        // cell % 3 is the column; in a 900 px-wide view, cell 5 is in column 2 and centers at
        // 300×2.5 = 750.
        return (getWidth() - cellSize() * 3) / 2 + cellSize() * (cell % 3 + 0.5f);
    }

    private float centerY(int cell) {
        // cell / 3 is the row; with height 1200 the grid starts 150 px down, so cell 5 (row 1)
        // centers at 150+450 = 600.
        return (getHeight() - cellSize() * 3) / 2 + cellSize() * (cell / 3 + 0.5f);
    }

    /** 触摸点所在的格子，不在任何圆内返回-1 */
    private int findCell(float x, float y) {
        // Hit circles use 0.35 of a cell, wider than the drawn 0.3, so a touch just outside a ring
        // still counts. Since 0.7 of a cell is less than the spacing between centers, the circles
        // never overlap, and at most one cell matches.
        float radius = cellSize() * 0.35f;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    private void selectCell(int cell) {
        // Misses (-1) and cells already joined are ignored, so moving back over a cell does
        // nothing.
        if (cell < 0 || selectedCells.contains(cell)) {
            return;
        }
        if (!selectedCells.isEmpty()) {
            // 跨过中间的格子时把它也连上
            int last = selectedCells.get(selectedCells.size() - 1);
            // A cell in between exists only when both column sum and row sum are even. From 0 to 8
            // the middle is (0+8)/2 = 4, and from 0 to 2 it is 1; from 0 to 5 the row sum is odd,
            // so no cell is added.
            if ((last % 3 + cell % 3) % 2 == 0 && (last / 3 + cell / 3) % 2 == 0) {
                int middle = (last + cell) / 2;
                // A middle cell that is already joined is not added again, but the new cell is
                // still joined across it.
                if (!selectedCells.contains(middle)) {
                    selectedCells.add(middle);
                }
            }
        }
        selectedCells.add(cell);
        if (callback != null) {
            // Fires once per added cell with the whole pattern so far; a jump that adds a middle
            // cell gives one call containing both.
            callback.onGestureSelected(getPassword());
        }
    }

    private String getPassword() {
        StringBuilder builder = new StringBuilder();
        for (int cell : selectedCells) {
            builder.append(cell);
        }
        return builder.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass through while a pattern is previewed.
        if (mode == MODE_PREVIEW) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels any pending clear and drops the previous pattern at once.
                removeCallbacks(clearRunnable);
                selectedCells.clear();
                error = false;
                drawing = true;
                // If the finger lands between circles, the pattern starts empty; later moves can
                // still pick up cells.
                selectCell(findCell(touchX, touchY));
                if (callback != null) {
                    callback.onGestureEvent(MotionEvent.ACTION_DOWN, getPassword());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                selectCell(findCell(touchX, touchY));
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (callback != null) {
                    // The up event is reported before the pattern is judged.
                    callback.onGestureEvent(MotionEvent.ACTION_UP, getPassword());
                }
                // Lifting without having joined any cell is ignored: no warning, no check and no
                // delayed clear.
                if (!selectedCells.isEmpty()) {
                    finishGesture(getPassword());
                }
                break;
            default:
                // Other actions, such as ACTION_CANCEL, return false and trigger no redraw.
                return false;
        }
        // Every handled event redraws, which also moves the line that follows the finger.
        invalidate();
        return true;
    }

    private void finishGesture(String password) {
        // Too-short patterns warn in both touch modes and never reach the password check or the
        // first-entry slot.
        if (selectedCells.size() < MIN_POINTS) {
            warning(WARNING_TOO_SHORT);
        } else if (mode == MODE_CREATOR) {
            if (firstPassword == null) {
                firstPassword = password;
                if (callback != null) {
                    callback.onGestureCreateEffective(CREATE_EFFECTIVE, password);
                }
            } else if (firstPassword.equals(password)) {
                // A matching second entry reports success, but firstPassword is kept, so later
                // entries are still compared against it until reset.
                if (callback != null) {
                    callback.onGestureCreateSuccessful(password);
                }
            } else {
                // A mismatch keeps the first entry, so the user can retry the second one without
                // starting over.
                warning(WARNING_NOT_MATCH);
            }
        } else {
            // Without a callback the pattern always fails. With one, the default
            // checkGesturePassword defers to verifyPassword, which returns false unless
            // overridden.
            boolean passed = callback != null && callback.checkGesturePassword(password);
            if (!passed) {
                error = true;
            }
            if (callback != null) {
                callback.onGestureAuthority(passed ? AUTHORITY_PASSED : AUTHORITY_FAILED);
            }
        }
        // Every judged pattern, passed or not, is cleared one second later, and any red state
        // lasts until then.
        postDelayed(clearRunnable, CLEAR_DELAY);
    }

    private void warning(int code) {
        error = true;
        if (callback != null) {
            callback.onGestureWarning(code);
            // In creator mode the same code also goes to onGestureCreate, so a creator screen
            // receives both calls.
            if (mode == MODE_CREATOR) {
                callback.onGestureCreate(code);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn circles are 0.3 of a cell, smaller than the 0.35 hit radius used by findCell.
        float radius = cellSize() * 0.3f;
        // Lines and selected circles share one paint: red after an error, blue otherwise.
        Paint linePaint = error ? errorPaint : selectedPaint;
        for (int i = 1; i < selectedCells.size(); i++) {
            int from = selectedCells.get(i - 1);
            int to = selectedCells.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), linePaint);
        }
        // While the finger is down, a line runs from the last joined cell to the touch point.
        if (drawing && !selectedCells.isEmpty()) {
            int last = selectedCells.get(selectedCells.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
        for (int i = 0; i < 9; i++) {
            if (selectedCells.contains(i)) {
                // The shared paint's style switches per call, drawing a ring and then a dot a
                // third of the radius. It is left as FILL, which has no effect on drawLine.
                linePaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX(i), centerY(i), radius, linePaint);
                linePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(i), centerY(i), radius / 3, linePaint);
            } else {
                canvas.drawCircle(centerX(i), centerY(i), radius, normalPaint);
            }
        }
    }

    /**
     * 手势锁的回调，各页面只实现自己需要的方法
     */
    public interface GestureCallback {

        /** 每连上一个点时的当前手势 */
        default void onGestureSelected(String password) {
        }

        /** 按下和抬起（MotionEvent.ACTION_DOWN / ACTION_UP）时的当前手势 */
        default void onGestureEvent(int event, String password) {
        }

        /** 警告：17 两次不一致，18 少于4个点 */
        default void onGestureWarning(int result) {
        }

        /** 验证模式下判断手势是否正确 */
        default boolean checkGesturePassword(String password) {
            // Defers to verifyPassword so an implementer can override either method; with neither
            // overridden, every pattern fails.
            return verifyPassword(password);
        }

        default boolean verifyPassword(String password) {
            return false;
        }

        /** 验证结果：1 不通过，2 通过 */
        default void onGestureAuthority(int result) {
        }

        /** 设置模式下的警告：17 两次不一致，18 少于4个点 */
        default void onGestureCreate(int code) {
        }

        /** 设置模式下第一次输入有效 */
        default void onGestureCreateEffective(int code, String result) {
        }

        /** 设置模式下两次输入一致 */
        default void onGestureCreateSuccessful(String result) {
        }
    }
}
