/*
 * Draws a remote screenshot scaled to fill this view, with a cursor bitmap on top, and moves that
 * cursor by single-finger touch deltas. When the cursor nears an edge, it pans the screenshot
 * instead. The first onDraw initializes layout values; later draws swap in any pending screenshot,
 * rescale it, update cursor and pan in calculateCursorPosition, then paint. Callers feed touches
 * through setTouchPoints and the pointer up/down callbacks, and read the cursor back from
 * getCursorPosition as two 16-bit values scaled to 0..32767. The fade methods run short background
 * threads that step the shared fadeCount.
 */
package com.selsator.remoteinput.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.selsator.remoteinput.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ScreenArea extends View {

    /**
     * Multiplies each finger delta, so a 10 px finger move shifts the cursor 17.5 px.
     */
    public static final float CURSOR_ACCELERATION = 1.75f;
    /**
     * Width of each edge band, as a percent of the canvas, inside which the cursor pans the
     * screenshot instead of moving.
     */
    public static final int SCROLL_AREA_PERCENTAGE = 20;

    private final static int maximumLineAlpha = 128;
    private final static int minimumLineAlpha = 40;
    private final static int backgroundAlpha = 128;

    Boolean isInitialized = false;
    Paint backgroundPaint = new Paint();
    Paint linePaint = new Paint();

    private Bitmap screenshotCurrent;
    private Bitmap screenshotNew;
    private Bitmap cursor;

    boolean fitCanvasWidth = false;
    double canvasDiameter;
    int canvasWidth;
    int canvasHeight;
    float canvasRatio;
    float screenRatio;
    float scaleFactor;
    float scaledScreenWidth;
    float scaledScreenHeight;
    float scrollAreaStartX;
    float scrollAreaEndX;
    float scrollAreaStartY;
    float scrollAreaEndY;
    float screenOffsetX = 0f;
    float screenOffsetY = 0f;
    float cursorPositionX = 0f;
    float cursorPositionY = 0f;
    /**
     * Half the cursor bitmap width, set by setCursor. cursorPositionX/Y hold the bitmap's top-left
     * corner, while the Last fields hold its centre, which sits this far right and down.
     */
    float cursorOffset;
    float cursorDeltaLastX = 0f;
    float cursorDeltaLastY = 0f;
    float cursorPositionLastX = 0f;
    float cursorPositionLastY = 0f;

    boolean isPointerDown = false;
    boolean isFadingOut = false;
    boolean isFadingIn = false;
    int fadeCount = 0;
    List<Point> touchPoints = new ArrayList<>();
    List<Point> touchPointsLast = new ArrayList<>();

    int backgroundColor = getResources().getColor(R.color.theme_dark);
    int lineColor = Color.BLACK;

    public ScreenArea(Context context) {
        super(context);
    }

    /**
     * Runs once from the first onDraw, after canvasWidth/Height are known. For a 1000 px wide
     * canvas the horizontal pan band ends at 200 and starts again at 800. The cursor starts
     * centred.
     */
    public void initialize(Canvas canvas) {
        // initialize styles
        scrollAreaStartX = canvasWidth * SCROLL_AREA_PERCENTAGE / 100f;
        scrollAreaEndX = canvasWidth - scrollAreaStartX;
        scrollAreaStartY = canvasHeight * SCROLL_AREA_PERCENTAGE / 100f;
        scrollAreaEndY = canvasHeight - scrollAreaStartY;
        cursorPositionLastX = canvasWidth / 2;
        cursorPositionLastY = canvasHeight / 2;
        cursorPositionX = cursorPositionLastX - cursorOffset;
        cursorPositionY = cursorPositionLastY - cursorOffset;

        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(backgroundAlpha);
        linePaint.setColor(lineColor);
        linePaint.setAlpha(minimumLineAlpha);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(3f);

        // Treated as a finished fade until a pointer event starts a fade thread.
        fadeCount = 100;
        isInitialized = true;
    }

    public void onFirstPointerDown() {
        isPointerDown = true;
        // Clearing the baseline makes calculateCursorPosition skip frames until setTouchPoints
        // supplies a new one, so a fresh touch never jumps from the old finger position.
        touchPointsLast = null;

        fadeInLines();
    }

    public void onAllPointersUp() {
        isPointerDown = false;

        fadeOutLines();
    }

    private void fadeInLines() {
        // The flag stops a second fade-in thread from starting while one is running.
        if (!isFadingIn) {
            isFadingIn = true;

            Thread renderThread = new Thread() {
                @Override
                public void run() {
                    int redrawCount = 100;
                    int redrawInterval = 10;
                    long lastOnDraw = 0;
                    fadeCount = 0;

                    do {
                        try {
                            // Steps at most once per interval of more than 10 ms, so 100 steps
                            // take about one second. The loop ends early once the pointer is
                            // released.
                            if (System.currentTimeMillis() - lastOnDraw > redrawInterval) {
                                lastOnDraw = System.currentTimeMillis();
                                fadeCount++;
                            } else {
                                sleep(10);
                            }
                        } catch (Exception ex) {
                        }
                    } while (isPointerDown && fadeCount < redrawCount);
                    isFadingIn = false;
                }
            };
            renderThread.start();
        }
    }

    private void fadeOutLines() {
        if (!isFadingOut) {
            isFadingOut = true;

            Thread renderThread = new Thread() {
                @Override
                public void run() {
                    int redrawCount = 100;
                    int redrawInterval = 10;
                    long lastOnDraw = 0;
                    fadeCount = 0;

                    do {
                        try {
                            // Same stepping as the fade-in, but each step also schedules a redraw.
                            // The loop ends early as soon as a pointer goes down again.
                            if (System.currentTimeMillis() - lastOnDraw > redrawInterval) {
                                lastOnDraw = System.currentTimeMillis();
                                fadeCount++;
                                forceRedraw();
                            } else {
                                sleep(10);
                            }
                        } catch (Exception ex) {
                        }
                    } while (!isPointerDown && fadeCount < redrawCount);
                    isFadingOut = false;
                }
            };
            renderThread.start();
        }
    }

    private void forceRedraw() {
        // postInvalidate is used because this runs on the fade thread rather than the UI thread.
        this.postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvasHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();

        if (!isInitialized) {
            initialize(canvas);
        }

        // calculate the diameter of the canvas
        canvasDiameter = getPointDistance(new Point(0, 0), new Point(canvasWidth, canvasHeight));

        //draw background
        Rect rect = new Rect(0, 0, canvasWidth, canvasHeight);
        canvas.drawRect(rect, backgroundPaint);

        // Screenshots set through setScreenshotNew take effect here at the next draw. They stay
        // current until another one arrives.
        if (screenshotNew != null) {
            screenshotCurrent = screenshotNew;
            screenshotNew = null;
        }

        // draw screenshot
        if (screenshotCurrent != null) {

            // calculate ratios
            canvasRatio = (float) canvasWidth / (float) canvasHeight;
            screenRatio = (float) screenshotCurrent.getWidth() / (float) screenshotCurrent.getHeight();

            scaleScreenshot();

            // define screen matrix
            Matrix screenMatrix = new Matrix();
            // The scale is applied before the translation, so screenOffsetX/Y are in canvas
            // pixels, not screenshot pixels.
            screenMatrix.postScale(scaleFactor, scaleFactor);

            // calculate cursor position
            calculateCursorPosition();

            // define cursor matrix
            Matrix cursorMatrix = new Matrix();
            cursorMatrix.postTranslate(cursorPositionX, cursorPositionY);

            // apply translations to screen matrix
            screenMatrix.postTranslate(screenOffsetX, screenOffsetY);

            // draw screenshot and cursor
            canvas.drawBitmap(screenshotCurrent, screenMatrix, null);
            if (cursor != null) {
                canvas.drawBitmap(cursor, cursorMatrix, null);
            }
        }
    }

    private void calculateCursorPosition() {
        // only move the cursor while exactly one pointer is down
        if (touchPoints.size() != 1 || touchPointsLast == null) {
            return;
        }

        // get the difference to the last point
        float cursorDeltaX = (touchPoints.get(0).x - touchPointsLast.get(0).x);
        float cursorDeltaY = (touchPoints.get(0).y - touchPointsLast.get(0).y);

        // apply cursor acceleration
        cursorDeltaX *= CURSOR_ACCELERATION;
        cursorDeltaY *= CURSOR_ACCELERATION;

        float cursorPositionNewX = cursorPositionLastX + cursorDeltaX;
        float cursorPositionNewY = cursorPositionLastY + cursorDeltaY;
        cursorDeltaLastX = cursorDeltaX;
        cursorDeltaLastY = cursorDeltaY;

        // calcuate minimum offsets
        float screenOffsetXMin = 0 - (scaledScreenWidth - canvasWidth);
        float screenOffsetYMin = 0 - (scaledScreenHeight - canvasHeight);
        // make sure screen is not out of bounds
        screenOffsetX = Math.max(screenOffsetXMin, screenOffsetX);
        screenOffsetY = Math.max(screenOffsetYMin, screenOffsetY);

        // check left scroll edge
        if (cursorPositionX + cursorOffset < scrollAreaStartX && cursorDeltaX < 0) {
            // move screen offset instead of cursor position
            screenOffsetX -= cursorDeltaX;
            if (screenOffsetX > 0) {
                screenOffsetX = 0;
            } else {
                cursorPositionNewX = cursorPositionX + cursorOffset; // keep cursor in place
            }
        }
        // check right scroll edge
        else if (cursorPositionX + cursorOffset > scrollAreaEndX && cursorDeltaX > 0) {
            // move screen offset instead of cursor position
            screenOffsetX -= cursorDeltaX;
            // Mirrors the left edge. Once the offset reaches its minimum, the screenshot's right
            // edge is showing and the cursor is allowed to move.
            if (screenOffsetX < screenOffsetXMin) {
                screenOffsetX = screenOffsetXMin;
            } else {
                cursorPositionNewX = cursorPositionX + cursorOffset; // keep cursor in place
            }
        }

        // check top scroll edge
        if (cursorPositionY + cursorOffset < scrollAreaStartY && cursorDeltaY < 0) {
            // move screen offset instead of cursor position
            screenOffsetY -= cursorDeltaY;
            if (screenOffsetY > 0) {
                screenOffsetY = 0;
            } else {
                cursorPositionNewY = cursorPositionY + cursorOffset; // keep cursor in place
            }
        }
        // check bottom scroll edge
        else if (cursorPositionY + cursorOffset > scrollAreaEndY && cursorDeltaY > 0) {
            // move screen offset instead of cursor position
            screenOffsetY -= cursorDeltaY;
            if (screenOffsetY < screenOffsetYMin) {
                screenOffsetY = screenOffsetYMin;
            } else {
                cursorPositionNewY = cursorPositionY + cursorOffset; // keep cursor in place
            }
        }

        // reset screen offset if screen is smaller than canvas
        if (canvasHeight > scaledScreenHeight) {
            screenOffsetY = 0;
        }
        if (canvasWidth > scaledScreenWidth) {
            screenOffsetX = 0;
        }

        // make sure position is in bounds
        cursorPositionNewX = Math.max(cursorPositionNewX, 0);
        cursorPositionNewX = Math.min(cursorPositionNewX, canvasWidth);
        cursorPositionNewY = Math.max(cursorPositionNewY, 0);
        cursorPositionNewY = Math.min(cursorPositionNewY, canvasHeight);

        // move by half so the point is the center of the cursor
        cursorPositionX = cursorPositionNewX;
        cursorPositionX -= cursorOffset;
        cursorPositionY = cursorPositionNewY;
        cursorPositionY -= cursorOffset;

        cursorPositionLastX = cursorPositionNewX;
        cursorPositionLastY = cursorPositionNewY;

        // Stores the list reference itself as the next baseline.
        touchPointsLast = touchPoints;
    }

    private void scaleScreenshot() {
        // try to fit the screenshot to the desired width
        if (fitCanvasWidth) {
            // Example: fitting height on a 1000 px canvas with a 1200x2000 screenshot gives 0.5,
            // so the scaled size is 600x1000.
            scaleFactor = canvasWidth / ((float) screenshotCurrent.getWidth());
        }
        // try to fit the screenshot to the desired height
        else {
            scaleFactor = canvasHeight / ((float) screenshotCurrent.getHeight());
        }

        if (canvasRatio < 1) {
        }

        // calculate scaled dimensions
        scaledScreenWidth = (float) screenshotCurrent.getWidth() * scaleFactor;
        scaledScreenHeight = (float) screenshotCurrent.getHeight() * scaleFactor;
    }

    /**
     * Euclidean distance. For a 1080x1920 canvas it returns about 2202.9.
     */
    private double getPointDistance(Point a, Point b) {
        double diameter = 0;

        diameter += (a.x - b.x) * (a.x - b.x);
        diameter += (a.y - b.y) * (a.y - b.y);

        diameter = Math.sqrt(diameter);
        return diameter;
    }

    public int getCursorPositionY() {
        // Cursor centre in scaled-screenshot pixels, not normalized like getCursorPosition.
        float absoluteY = 0 - screenOffsetY + (cursorPositionY + cursorOffset);
        return (int) absoluteY;
    }

    public byte[] getCursorPosition() {
        byte[] result = new byte[4];

        // Adds back the pan offset to get the cursor centre in scaled-screenshot coordinates.
        float absoluteX = 0 - screenOffsetX + (cursorPositionX + cursorOffset);
        float absoluteY = 0 - screenOffsetY + (cursorPositionY + cursorOffset);

        // Normalizes to 0..32767. Example: 1000 of a 1500 px width gives 21844. Before any
        // screenshot is drawn the scaled size is 0, and the float division gives infinity or NaN,
        // which the int cast turns into Integer.MAX_VALUE or 0.
        int relativeX = (int) (32767f * absoluteX / scaledScreenWidth);
        int relativeY = (int) (32767f * absoluteY / scaledScreenHeight);

        byte[] x = getBytesFromValue(relativeX);
        byte[] y = getBytesFromValue(relativeY);

        // Keeps only the low 16 bits, high byte first. For 21844 (0x5554) that is 0x55 then 0x54.
        result[0] = x[2];
        result[1] = x[3];
        result[2] = y[2];
        result[3] = y[3];

        return result;
    }

    private byte[] getBytesFromValue(int value){
        byte[] bytes;
        try {
            // ByteBuffer writes big-endian by default, so index 0 is the most significant byte.
            bytes = ByteBuffer.allocate(4).putInt(value).array();
        } catch (Exception ex) {
            ex.printStackTrace();
            bytes = new byte[]{1, 1, 1, 1};
        }
        return bytes;
    }

    public List<Point> getTouchPoints() {
        return touchPoints;
    }

    public void setTouchPoints(List<Point> touchPoints) {
        // Sets the baseline only after onFirstPointerDown cleared it, so the first frame of a
        // touch has a zero delta.
        if (touchPointsLast == null) {
            touchPointsLast = touchPoints;
        }
        this.touchPoints = touchPoints;
    }

    public void setBackgroundPaintColor(int backgroundColor) {
        // Alpha is reapplied because setColor also replaces the paint's alpha with the colour's
        // own.
        this.backgroundColor = backgroundColor;
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(backgroundAlpha);
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        linePaint.setColor(lineColor);
        linePaint.setAlpha(minimumLineAlpha);
    }


    public Bitmap getScreenshotCurrent() {
        return screenshotCurrent;
    }

    public void setScreenshotCurrent(Bitmap screenshotCurrent) {
        this.screenshotCurrent = screenshotCurrent;
    }

    public Bitmap getScreenshotNew() {
        return screenshotNew;
    }

    public void setScreenshotNew(Bitmap screenshotNew) {
        this.screenshotNew = screenshotNew;
    }

    public Bitmap getCursor() {
        return cursor;
    }

    /**
     * The bitmap must not be null, because its width is read at once to compute cursorOffset.
     */
    public void setCursor(Bitmap cursor) {
        this.cursor = cursor;
        cursorOffset = cursor.getWidth() / 2f;
    }

    public boolean isFitCanvasWidth() {
        return fitCanvasWidth;
    }

    public void setFitCanvasWidth(boolean fitCanvasWidth) {
        this.fitCanvasWidth = fitCanvasWidth;
    }

    public float getCanvasRatio() {
        return canvasRatio;
    }

    public float getScreenRatio() {
        return screenRatio;
    }
}
