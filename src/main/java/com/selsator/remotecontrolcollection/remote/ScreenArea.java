package com.selsator.remotecontrolcollection.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.selsator.remotecontrolcollection.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * All calculations & Logic
 */
public class ScreenArea extends View {

    /**
     * Width of each edge band, in percent of the canvas, where cursor movement scrolls the
     * screenshot instead. On a 1080 px wide canvas the left band ends at 216 and the right one
     * starts at 864.
     */
    public static final int SCROLL_AREA_PERCENTAGE = 20;
    /**
     * Finger deltas are multiplied by this: a 10 px swipe moves the cursor 17.5 px.
     */
    public static final float CURSOR_ACCELERATION = 1.75f;
    private static final int minimumLineAlpha = 40;
    private static final int maximumLineAlpha = 128;
    private static final int backgroundAlpha = 128;

    // The area where the cursor is the screen will be scrolled
    float scrollAreaStartY;
    float scrollAreaStartX;
    float scrollAreaEndY;
    float scrollAreaEndX;

    // The screen offset defines the top left point of the received screen shot (canvas coordinate system)
    float screenOffsetX = 0;
    float screenOffsetY = 0;

    // The current position (top left corner) of the cursor (canvas coordinate system)
    float cursorPositionX = 0;
    float cursorPositionY = 0;

    float cursorDeltaLastX = 0;
    float cursorDeltaLastY = 0;

    // The last cursor position (center) (canvas coordinate system)
    float cursorPositionLastX = 0;
    float cursorPositionLastY = 0;

    double canvasDiameter;

    // Height of the device screen, needed to determine cursor position
    int canvasHeight;
    int canvasWidth;
    float canvasRatio;

    boolean isPointerDown = false;
    boolean isFadingOut = false;
    boolean isFadingIn = false;
    int fadeCount = 0;

    // The current touch point(s)
    List<android.graphics.Point> touchPoints = new ArrayList<>();
    List<android.graphics.Point> touchPointsLast = new ArrayList<>();

    // Current screen of the PC
    private Bitmap screenshotCurrent;

    // The new (but not yet drawn) screen from the PC
    private Bitmap screenshotNew;

    // The image of the cursor
    private Bitmap cursor;

    // The offset of the cursor, defines the center of the cursor
    float cursorOffset;

    // The factor for scaling the received screenshot to fit the devices display
    float scaleFactor;

    float scaledScreenWidth;
    float scaledScreenHeight;

    float screenRatio;

    boolean fitCanvasWidth = false;

    Paint backgroundPaint = new Paint();
    int backgroundColor;
    Paint linePaint = new Paint();
    int lineColor;

    /**
     * Set once on the first draw; later canvas size changes do not recompute the scroll bands or
     * paints.
     */
    Boolean isInitialized = false;

    // ==========================================
    // Construction, initializing
    // ==========================================

    public ScreenArea(Context context) {
        super(context);
        backgroundColor = getResources().getColor(R.color.theme_dark);
        lineColor = Color.BLACK;
    }

    /**
     * Relies on canvasWidth and canvasHeight already set by onDraw. Centers the cursor;
     * cursorOffset is still 0 unless setCursor ran before the first draw.
     */
    public void initialize(Canvas canvas) {
        // Calculate the scroll area
        this.scrollAreaStartX = this.canvasWidth * SCROLL_AREA_PERCENTAGE / 100.0f;
        this.scrollAreaEndX = this.canvasWidth - this.scrollAreaStartX;
        this.scrollAreaStartY = this.canvasHeight * SCROLL_AREA_PERCENTAGE / 100.0f;
        this.scrollAreaEndY = this.canvasHeight - this.scrollAreaStartY;

        // Integer division: a 1081 px wide canvas gives 540.
        this.cursorPositionLastX = this.canvasWidth / 2;
        this.cursorPositionLastY = this.canvasHeight / 2;

        this.cursorPositionX = this.cursorPositionLastX - this.cursorOffset;
        this.cursorPositionY = this.cursorPositionLastY - this.cursorOffset;

        // setBackgroundPaintColor and setLineColor also apply their colours after the first draw.
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(backgroundAlpha);

        linePaint.setColor(lineColor);
        linePaint.setAlpha(minimumLineAlpha);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(3);

        // 100 marks a finished fade; each fade thread restarts the count at 0.
        this.fadeCount = 100;

        isInitialized = true;
    }

    // ==========================================
    // Fading lines
    // ==========================================

    public void onFirstPointerDown() {
        this.isPointerDown = true;
        // The next setTouchPoints then uses the new finger position as its baseline, so a new
        // gesture does not jump the cursor by the distance from where the previous one ended.
        touchPointsLast = null;
        fadeInLines();
    }

    public void onAllPointersUp() {
        this.isPointerDown = false;
        fadeOutLines();
    }

    /**
     * The flag keeps a second fade-in thread from starting while one runs. It raises fadeCount
     * from 0 to 100 and stops early once all pointers are up.
     */
    private void fadeInLines(){
        if (!this.isFadingIn) {
            this.isFadingIn = true;

            Thread thread = new Thread() {
                @Override
                public void run() {
                    long lastOnDraw = 0;
                    int redrawInterval = 10;
                    int redrawCount = 100;
                    fadeCount = 0;

                    do {
                        try {
                            // Paced by wall clock: count only after more than 10 ms, otherwise
                            // sleep 10 ms, so a full fade takes at least a second.
                            if (System.currentTimeMillis() - lastOnDraw > redrawInterval) {
                                lastOnDraw = System.currentTimeMillis();

                                fadeCount++;
                            } else {
                                this.sleep(10);
                            }
                        } catch (Exception ex) {
                        }
                    } while (isPointerDown && fadeCount < redrawCount);

                    isFadingIn = false;
                }
            };
            thread.start();
        }
    }

    /**
     * Same pacing as fadeInLines, but requests a redraw per step and stops early when a pointer
     * goes down again.
     */
    private void fadeOutLines() {
        if (!this.isFadingOut) {
            this.isFadingOut = true;

            Thread thread = new Thread() {
                @Override
                public void run() {
                    long lastOnDraw = 0;
                    int redrawInterval = 10;
                    int redrawCount = 100;
                    fadeCount = 0;

                    do {
                        try {
                            if (System.currentTimeMillis() - lastOnDraw > redrawInterval) {
                                lastOnDraw = System.currentTimeMillis();

                                fadeCount++;
                                forceRedraw();
                            } else {
                                this.sleep(10);
                            }
                        } catch (Exception ex) {

                        }
                    } while (!isPointerDown && fadeCount < redrawCount);

                    isFadingOut = false;
                }
            };
            thread.start();
        }
    }

    private void forceRedraw(){
        // postInvalidate may be called from the fade thread, unlike invalidate, which must run on
        // the UI thread.
        postInvalidate();
    }

    // ==========================================
    // Drawing
    // ==========================================

    @Override
    public void onDraw(Canvas canvas) {
        // Gather dimensions
        this.canvasHeight = canvas.getHeight();
        this.canvasWidth = canvas.getWidth();

        // initialize (if needed)
        if (!this.isInitialized){
            this.initialize(canvas);
        }

        // Canvas
        // =====
        this.canvasDiameter = this.getPointDistance(new android.graphics.Point(0, 0), new android.graphics.Point(this.canvasWidth, this.canvasHeight));

        // Draw the space
        Rect backgroundArea = new Rect(
            0,
            0,
            canvasWidth,
            canvasHeight
        );
        canvas.drawRect(backgroundArea, this.backgroundPaint);

        // Screenshot
        // ==========
        // Get the fresh screenshot if available
        if (this.screenshotNew != null){
            this.screenshotCurrent = this.screenshotNew;
            this.screenshotNew = null;
        }

        // Without a screenshot only the background is drawn and the cursor does not move.
        if (this.screenshotCurrent != null) {
            this.canvasRatio = (float) this.canvasWidth / this.canvasHeight;
            this.screenRatio = (float) this.screenshotCurrent.getWidth() / this.screenshotCurrent.getHeight();
            // Scale
            this.scaleScreenshot();

            Matrix screenMatrix = new Matrix();
            screenMatrix.postScale(this.scaleFactor, this.scaleFactor);

            // Move
            this.calculateCursorPosition();

            // Draw cursor
            Matrix cursorMatrix = new Matrix();
            cursorMatrix.postTranslate(cursorPositionX, cursorPositionY);

            // Must follow calculateCursorPosition, which updates the offset for this frame. It is
            // applied after the scale so the offset is in canvas pixels.
            screenMatrix.postTranslate(this.screenOffsetX, this.screenOffsetY);

            canvas.drawBitmap(this.screenshotCurrent, screenMatrix, null);

            // Drawn after the screenshot so it stays on top; nothing is drawn until setCursor.
            if (this.cursor != null) {
                canvas.drawBitmap(this.cursor, cursorMatrix, null);
            }
        }
    }

    /**
     * Moves the cursor like a trackpad, relative to the last finger position, and only for exactly
     * one touch point. touchPointsLast must hold at least one point.
     */
    private void calculateCursorPosition(){
        if (this.touchPoints.size() == 1 && this.touchPointsLast != null) {
            // Calculate the delta
            float cursorDeltaX = this.touchPoints.get(0).x - this.touchPointsLast.get(0).x;
            float cursorDeltaY = this.touchPoints.get(0).y - this.touchPointsLast.get(0).y;

            cursorDeltaX *= CURSOR_ACCELERATION;
            cursorDeltaY *= CURSOR_ACCELERATION;

            float cursorPositionNewX = this.cursorPositionLastX + cursorDeltaX;
            float cursorPositionNewY = this.cursorPositionLastY + cursorDeltaY;

            this.cursorDeltaLastX = cursorDeltaX;
            this.cursorDeltaLastY = cursorDeltaY;

            // Most negative offset that keeps the right or bottom screenshot edge on the canvas: a
            // scaled width of 2000 on a 1080 canvas gives -920.
            float screenOffsetXMin = 0 - (this.scaledScreenWidth - this.canvasWidth);
            float screenOffsetYMin = 0 - (this.scaledScreenHeight - this.canvasHeight);

            // Make sure the screen offset is in the acceptable range
            this.screenOffsetX = Math.max(screenOffsetXMin, this.screenOffsetX);
            this.screenOffsetY = Math.max(screenOffsetYMin, this.screenOffsetY);

            // Check if the cursor has entered the scroll area
            if ((this.cursorPositionX + this.cursorOffset) < this.scrollAreaStartX && cursorDeltaX < 0) {
                // The cursor has been moved left, move the background to the right
                this.screenOffsetX = this.screenOffsetX - cursorDeltaX;

                // At the left edge the offset is clamped and the cursor moves instead. Otherwise
                // the screenshot scrolls and the cursor keeps its center. The band test uses the
                // previous frame's cursor center.
                if (this.screenOffsetX > 0){
                    // Left border has been reached
                    this.screenOffsetX = 0;
                } else {
                    cursorPositionNewX = this.cursorPositionX + this.cursorOffset; // Just do not change the position
                }
            } else if ((this.cursorPositionX + this.cursorOffset) > this.scrollAreaEndX && cursorDeltaX > 0) {
                // The cursor has been moved right, move the background to the left
                this.screenOffsetX = this.screenOffsetX - cursorDeltaX;

                if (this.screenOffsetX < screenOffsetXMin){
                    // Right border has been reached
                    this.screenOffsetX = screenOffsetXMin;
                } else {
                    cursorPositionNewX = this.cursorPositionX + this.cursorOffset; // Just do not change the position
                }
            }

            if ((this.cursorPositionY + this.cursorOffset) < this.scrollAreaStartY && cursorDeltaY < 0) {
                // The cursor has been moved up, move the background down
                this.screenOffsetY = this.screenOffsetY - cursorDeltaY;

                if (this.screenOffsetY > 0){
                    // Top has been reached
                    this.screenOffsetY = 0;
                } else {
                    // Just do not change the position
                    cursorPositionNewY = this.cursorPositionY + this.cursorOffset;
                }
            } else if ((this.cursorPositionY + this.cursorOffset) > this.scrollAreaEndY && cursorDeltaY > 0) {
                // The cursor has been moved down, move the background up
                this.screenOffsetY = this.screenOffsetY - cursorDeltaY;

                if (this.screenOffsetY < screenOffsetYMin){
                    // The bottom has been reached, do not let the screen scroll further
                    this.screenOffsetY = screenOffsetYMin;
                } else {
                    // Just do not change the position
                    cursorPositionNewY = this.cursorPositionY + this.cursorOffset;
                }
            }

            // Check if the screen is smaller than the canvas
            if (this.canvasHeight > this.scaledScreenHeight){
                // The screen is smaller than the canvas, position it at the top
                this.screenOffsetY = 0;
            }
            if (this.canvasWidth > this.scaledScreenWidth){
                // The screen is narrower than the canvas, position it at the left
                this.screenOffsetX = 0;
            }

            // Make sure the cursor stays inside borders
            cursorPositionNewX = Math.max(cursorPositionNewX, 0);
            // Clamps the center, so half of the cursor image can extend past the canvas edge.
            cursorPositionNewX = Math.min(cursorPositionNewX, this.canvasWidth);
            cursorPositionNewY = Math.max(cursorPositionNewY, 0);
            cursorPositionNewY = Math.min(cursorPositionNewY, this.canvasHeight);

            // Set new positions
            this.cursorPositionX = cursorPositionNewX;
            // cursorPositionX/Y hold the top-left corner for drawing, while the Last fields hold
            // the center used for the next delta.
            this.cursorPositionX -= this.cursorOffset; // top left corner

            this.cursorPositionY = cursorPositionNewY;
            this.cursorPositionY -= this.cursorOffset; // top left corner

            // The current touch list also becomes the baseline, so redraws without a new
            // setTouchPoints call see a zero delta.
            this.cursorPositionLastX = cursorPositionNewX;
            this.cursorPositionLastY = cursorPositionNewY;


            // Insert the latest position
            this.touchPointsLast = this.touchPoints;
        }
    }

    /**
     * Example, a 1920x1080 screenshot on a 1080x1920 canvas: fitting height gives factor 1.778 and
     * width 3413, which scrolls sideways. Fitting width gives factor 0.5625 and height 607.5,
     * pinned to the top.
     */
    private void scaleScreenshot(){
        // Calculate the scale factor to fit either the canvas width or height
        if (this.fitCanvasWidth){
            this.scaleFactor = (float) this.canvasWidth / this.screenshotCurrent.getWidth();
        } else {
            this.scaleFactor = (float) this.canvasHeight / this.screenshotCurrent.getHeight();
        }

        if (this.canvasRatio < 1){
        }

        // Set screen dimensions
        this.scaledScreenWidth = this.screenshotCurrent.getWidth() * this.scaleFactor;
        this.scaledScreenHeight = this.screenshotCurrent.getHeight() * this.scaleFactor;
    }

    /**
     * On a 1080x1920 canvas this gives about 2203.
     */
    private double getPointDistance(android.graphics.Point point1, android.graphics.Point point2){
        return Math.sqrt(
            (point1.x - point2.x)*(point1.x - point2.x)
            + (point1.y - point2.y) * (point1.y - point2.y)
        );
    }

    // ==========================================
    // Getters & Setters
    // ==========================================

    public int getCursorPositionY() {
        // the y position of the screenshot that is different when the user is scrolling
        float cursorPositionY = 0 - this.screenOffsetY + (this.cursorPositionY + this.cursorOffset);
        // Center in scaled screenshot pixels, truncated toward zero.
        return (int) cursorPositionY;
    }

    /**
     * Four bytes, X then Y, each the low 16 bits big-endian of the center scaled to 0..32767
     * across the scaled screenshot. Center 540 on a 1080 px screenshot with offset 0 gives 16383,
     * bytes 0x3F 0xFF. Before any screenshot the scaled size is 0, and the cast of infinity or NaN
     * yields Integer.MAX_VALUE or 0.
     */
    public byte[] getCursorPosition() {
        byte[] result = new byte[4];

        // the x position of the screenshot
        float cursorPositionX = 0 - this.screenOffsetX + (this.cursorPositionX + this.cursorOffset);

        // the y position of the screenshot that is different when the user is scrolling
        float cursorPositionY = 0 - this.screenOffsetY + (this.cursorPositionY + this.cursorOffset);

        // Scale up to the target pixels
        int cursorPositionXInt = (int) (Short.MAX_VALUE * cursorPositionX / this.scaledScreenWidth);
        int cursorPositionYInt = (int) (Short.MAX_VALUE * cursorPositionY / this.scaledScreenHeight);

        byte[] bytesX = getBytesFromValue(cursorPositionXInt);
        byte[] bytesY = getBytesFromValue(cursorPositionYInt);

        // ByteBuffer is big-endian by default, so bytes 2 and 3 are the low half. A negative
        // value, left of or above the screenshot, keeps its two's-complement low bytes.
        result[0] = bytesX[2];
        result[1] = bytesX[3];

        result[2] = bytesY[2];
        result[3] = bytesY[3];

        return result;
    }

    private byte[] getBytesFromValue(int value) {
        byte[] byteValues;
        try {
            byteValues = ByteBuffer.allocate(4).putInt(value).array();
        } catch (Exception ex) {
            ex.printStackTrace();
            byteValues = new byte[]{0x1, 0x1, 0x1, 0x1};
        }
        return byteValues;
    }

    public List<android.graphics.Point> getTouchPoints() {
        return touchPoints;
    }

    public void setTouchPoints(List<android.graphics.Point> touchPoints) {
        // The first list after a pointer down becomes both current and last, so its first delta is
        // zero. Lists are kept by reference.
        if (this.touchPointsLast == null) {
            this.touchPointsLast = touchPoints;
        }

        this.touchPoints = touchPoints;
    }

    public void setBackgroundPaintColor(int backgroundColor) {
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

    /**
     * Picked up on the next onDraw; this setter does not request a redraw.
     */
    public void setScreenshotNew(Bitmap screenshotNew) {
        this.screenshotNew = screenshotNew;
    }

    public Bitmap getCursor() {
        return cursor;
    }

    public void setCursor(Bitmap cursor) {
        this.cursor = cursor;

        // Half the width is used as the offset on both axes; a null cursor throws here.
        this.cursorOffset = (float) cursor.getWidth() / 2;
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
