/*
 * Draws a translucent backdrop covered by a grid of short line segments that turn toward the
 * current touch points, growing and darkening while a pointer is down, then shrinking, fading and
 * swinging back toward vertical once all pointers lift. onDraw sets up sizes and paints on the
 * first frame, fills the canvas, and for each grid cell asks getAngle for an angle before drawLine
 * renders it. Callers supply touches through setTouchPoints and report presses through the
 * onFirstPointerDown / onAllPointersUp pair. Those calls start background threads that step the
 * shared fadeCount from 0 toward 100, and getAngle and drawLine read it to blend length, alpha and
 * angle.
 */
package com.selsator.remoteinput.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.selsator.remoteinput.R;
import com.selsator.remoteinput.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class TouchArea extends View {

    /**
     * Alpha values on Paint's 0–255 scale. Line alpha moves between minimumLineAlpha and
     * maximumLineAlpha with the nearest touch's distance, and the scroll paint sits in between at
     * 128 - (128 - 40) / 2 = 84.
     */
    private static final int maximumLineAlpha = 128;
    private static final int backgroundAlpha = 128;
    private static final int minimumLineAlpha = 40;

    /**
     * onDraw calls initialize only while this is false, so the sizes and paint settings are built
     * once, on the first frame.
     */
    Boolean isInitialized = false;
    Paint backgroundPaint = new Paint();
    Paint linePaint = new Paint();
    Paint lineScrollPaint = new Paint();

    /**
     * isPointerDown is the loop condition that ends a running fade thread early. isFadingIn and
     * isFadingOut stop a second thread of the same kind from starting while one is still looping.
     */
    boolean isPointerDown = false;
    boolean isFadingOut = false;
    boolean isFadingIn = false;
    /**
     * Fade step shared by both fade threads. Each thread resets it to 0 when it starts and raises
     * it about every 10 ms up to 100, and the drawing code reads it. initialize sets it to 100, so
     * frames drawn before any touch show the fully faded-out state.
     */
    int fadeCount = 0;

    boolean lowPerformanceMode = false;

    /**
     * Refreshed on every frame. canvasDiameter is the diagonal, which turns touch distances into a
     * share of the screen.
     */
    double canvasDiameter;
    int canvasHeight;
    int canvasWidth;

    /**
     * Each grid cell is lineContainerWidth by lineContainerHeight pixels and holds one line of up
     * to lineHeight length. All four sizes are converted from dip in initialize.
     */
    int lineContainerHeight;
    int lineContainerWidth;
    int lineHeight;
    int lineWidth;

    int lineOffsetX;
    int lineOffsetY;

    /**
     * Touch positions in this view's pixel coordinates. setTouchPoints replaces this reference, so
     * the caller's list is read directly on every draw.
     */
    List<Point> touchPoints = new ArrayList<>();

    int backgroundColor = getResources().getColor(R.color.theme_dark);
    int lineColor = Color.BLACK;

    public TouchArea(Context context) {
        super(context);
    }

    public void initialize(Canvas canvas) {
        lineContainerHeight = UiHelper.dipToPx(20, (Activity)getContext());
        lineContainerWidth = UiHelper.dipToPx(20, (Activity)getContext());
        lineHeight = UiHelper.dipToPx(10, (Activity)getContext());
        lineWidth = UiHelper.dipToPx(2, (Activity)getContext());

        lineOffsetX = (lineContainerWidth - lineWidth) / 2;
        lineOffsetY = (lineContainerHeight - lineHeight) / 2;

        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(backgroundAlpha);

        linePaint.setColor(lineColor);
        linePaint.setAlpha(minimumLineAlpha);
        linePaint.setAntiAlias(false);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(3);

        lineScrollPaint.setColor(lineColor);
        // Midway between the two alpha limits: 128 - 88 / 2 = 84. This paint also has the wider
        // stroke, 5 against 3.
        lineScrollPaint.setAlpha(maximumLineAlpha - (maximumLineAlpha - minimumLineAlpha) / 2);
        lineScrollPaint.setAntiAlias(false);
        lineScrollPaint.setStyle(Paint.Style.FILL);
        lineScrollPaint.setStrokeWidth(5);

        fadeCount = 100;
        isInitialized = true;
    }

    /**
     * Sets isPointerDown before starting the fade-in, so the new thread's loop condition already
     * sees the pointer.
     */
    public void onFirstPointerDown() {
        isPointerDown = true;
        fadeInLines();
    }

    /**
     * Clearing isPointerDown first also ends any fade-in loop on its next check, before the
     * fade-out starts.
     */
    public void onAllPointersUp() {
        isPointerDown = false;
        fadeOutLines();
    }

    /**
     * Starts at most one fade-in thread at a time. The thread resets fadeCount, then increments it
     * once more than 10 ms have passed since the last step, sleeping 10 ms between checks. It
     * stops at 100 or when the pointer lifts, so a full fade takes at least a second.
     */
    private void fadeInLines() {
        if (!isFadingIn) {
            isFadingIn = true;
            new Thread() {
                public void run() {
                    long lastOnDraw = 0;
                    int redrawInterval = 10; // in ms
                    int redrawCount = 100;

                    fadeCount = 0;
                    do {
                        try {
                            // lastOnDraw starts at 0, so the first pass increments at once. After
                            // that, a step happens only when more than 10 ms have passed.
                            if (System.currentTimeMillis() - lastOnDraw > redrawInterval) {
                                lastOnDraw = System.currentTimeMillis();
                                fadeCount++;
                            } else {
                                sleep(10);
                            }
                        } catch (Exception e) {

                        }
                    } while (isPointerDown && fadeCount < redrawCount);
                    isFadingIn = false;
                }
            }.start();
        }
    }

    /**
     * Mirror of fadeInLines for lifting. It loops while no pointer is down and posts an invalidate
     * after each step, so the view redraws about 100 times as the lines shrink, fade and rotate
     * back. A new touch ends the loop early.
     */
    private void fadeOutLines() {
        if (!isFadingOut) {
            isFadingOut = true;
            new Thread() {
                public void run() {
                    long lastOnDraw = 0;
                    int redrawInterval = 10; // in ms
                    int redrawCount = 100;

                    fadeCount = 0;
                    do {
                        try {
                            if (System.currentTimeMillis() - lastOnDraw > redrawInterval) {
                                lastOnDraw = System.currentTimeMillis();
                                fadeCount++;
                                forceRedraw();
                            } else {
                                sleep(10);
                            }
                        } catch (Exception e) {

                        }
                    } while (!isPointerDown && fadeCount < redrawCount);
                    isFadingOut = false;
                }
            }.start();
        }
    }

    /**
     * postInvalidate may be called from the fade thread and schedules onDraw on the UI thread.
     */
    private void forceRedraw() {
        postInvalidate();
    }

    /**
     * The size and diagonal are re-read every frame, so a resized view is handled. A 1080 x 1920
     * canvas has a diagonal of about 2203 px. The background is drawn first, and the lines over
     * it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!isInitialized) {
            initialize(canvas);
        }

        canvasHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();

        canvasDiameter = getPointDistance(new Point(0, 0), new Point(canvasWidth, canvasHeight));

        Rect rect = new Rect(0, 0, canvasWidth, canvasHeight);
        canvas.drawRect(rect, backgroundPaint);

        drawLines(canvas);
    }

    private void drawLines(Canvas canvas) {
        try {
            // Integer division gives the floor: a 1080 px wide canvas with 60 px cells gives 18
            // columns, and leftover pixels at the right or bottom get no line.
            int horizontalLinesCount = Math.round(canvasWidth / lineContainerWidth);
            int verticalLinesCount = Math.round(canvasHeight / lineContainerHeight);

            for (int y = 0; y < verticalLinesCount; y++) {
                for (int x = 0; x < horizontalLinesCount; x++) {
                    float angle = getAngle(x, y);

                    // The last two columns use the thicker, darker scroll paint: with 18 columns,
                    // x = 16 and 17.
                    if (x < horizontalLinesCount - 2) {
                        drawLine(x, y, angle, canvas, linePaint);
                    } else {
                        drawLine(x, y, angle, canvas, lineScrollPaint);
                    }
                }
            }
        } catch (Exception ex) {
            // An exception stops the rest of the grid for this frame and only prints the trace.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the angle in radians for cell (x, y). With no touches, or in low performance mode,
     * it stays π/2, a vertical line. Otherwise each touch gives a direction from the cell center
     * plus a twist that grows as the touch nears, and these are blended by weight. It also sets
     * linePaint's alpha, so it must run just before drawLine for the same cell.
     */
    private float getAngle(int x, int y) {
        float defaultAngle = (float) (Math.PI / 2);

        float angle = defaultAngle;

        // Twist per percentage point of closeness. A touch at the cell center adds 100 * 0.0075 =
        // 0.75 rad, and one a full diagonal away adds nothing.
        double modifier = 0.0075;

        if (!lowPerformanceMode) {
            if (touchPoints.size() > 0) {
                // there were pointers down before this method call
                float[] angles = new float[touchPoints.size()];
                double[] distances = new double[touchPoints.size()];
                double[] weight = new double[touchPoints.size()];

                // Cell center in pixels: with 60 px cells, cell (2, 3) centers at (150, 210).
                int lineCenterX = (lineContainerWidth * x) + (lineContainerWidth / 2);
                int lineCenterY = (lineContainerHeight * y) + (lineContainerHeight / 2);
                Point lineCenter = new Point(lineCenterX, lineCenterY);
                for (int i = 0; i < touchPoints.size(); i++) {
                    Point touchPoint = touchPoints.get(i);

                    // gradient line
                    int widthDelta = lineCenter.x - touchPoint.x;
                    int heightDelta = lineCenter.y - touchPoint.y;
                    // Example: a touch 100 px right of and 100 px above the center gives
                    // widthDelta -100 and heightDelta 100, so atan(-1) = -π/4. The center is not
                    // right of the touch but is below it, so 2π is added, giving 7π/4, which
                    // points up and to the right.
                    if (widthDelta != 0) {
                        // tangent has a value, determine shortest direction
                        angle = (float) Math.atan((float) heightDelta / widthDelta);
                    } else {
                        // assuming the delta is zero, the expected angle would be 90°
                        angle = (float) (Math.PI / 2); // 90°
                    }

                    // angle can be off
                    if ((lineCenter.x > touchPoint.x)) {
                        // the value of widthDelta should always be positive
                        // so the line has to go from top to bottom to bottom
                        angle += Math.PI; // + 180°
                    } else if (lineCenter.y > touchPoint.y) {
                        // the line point upwards so angle should go from -90° to -45° towards 0°
                        angle += Math.PI * 2; // +360°
                    }

                    // add radial offset
                    double distance = getPointDistance(lineCenter, touchPoint);
                    // Example: a touch 220 px away on a 2200 px diagonal is at 10%, so it adds
                    // (100 - 10) * 0.0075 = 0.675 rad.
                    double distancePercentage = 100 * (distance / canvasDiameter);
                    angle += (100 - distancePercentage) * modifier;

                    // apply correct angle
                    angles[i] = angle;
                    distances[i] = distance;
                }

                // normalize angle
                double distancesSum = 0;
                // The search starts at the diagonal, which no touch inside the canvas can exceed,
                // and keeps the nearest distance. distancesSum feeds the weights below.
                double distanceMinimum = canvasDiameter;
                for (int i = 0; i < angles.length; i++) {
                    distancesSum += distances[i];
                    if (distances[i] < distanceMinimum) {
                        distanceMinimum = distances[i];
                    }
                }

                // set line alpha
                // distance has to be between 0 and minimumDistance
                double distancePercentage = maximumLineAlpha * (distanceMinimum / (canvasDiameter / 5));
                int lineAlpha = Math.max(minimumLineAlpha, (int)(maximumLineAlpha - distancePercentage));
                if (isFadingOut || !isPointerDown) {
                    lineAlpha = Math.max(minimumLineAlpha, lineAlpha - fadeCount);
                }
                // Set for each cell, so each line takes its alpha from its own nearest touch.
                // lineScrollPaint is not changed here.
                linePaint.setAlpha(lineAlpha);

                // gradient all angles
                for (int i = 0; i < angles.length; i++) {
                    // Each touch's weight is the other touches' share of the total distance, so
                    // nearer touches weigh more. Distances 100 and 300 give (400 - 100) / 400 =
                    // 0.75 and 0.25. A single touch gets weight 1.
                    double percentage;
                    if (distancesSum == distances[i]) {
                        percentage = 1;
                    } else {
                        percentage = (float) ((distancesSum - distances[i]) / distancesSum);
                    }
                    weight[i] = percentage;
                }

                // gradient all angles
                double weightSum = 0;
                for (int i = 0; i < angles.length; i++) {
                    // The first touch sets the angle. Each later touch's angle, or its opposite,
                    // whichever is closer, is averaged in by the touch's weight.
                    if (i > 0) {
                        float startDelta = angle - angles[i];

                        float invertedAngle;
                        float endDelta;

                        // invertedAngle is the running angle turned half a turn. Both look the
                        // same on screen, because drawLine extends the line equally both ways from
                        // the center.
                        if (angle > Math.PI) {
                            // has value between 180° and 360°
                            invertedAngle = (float)(angle - Math.PI);
                        } else {
                            // has value between 0° and 180°
                            invertedAngle = (float)(angle + Math.PI);
                        }

                        if (angles[i] > invertedAngle) {
                            endDelta = (angles[i] - invertedAngle);
                        } else {
                            endDelta = (invertedAngle - angles[i]);
                        }

                        // Folds the gap to the shorter way around: a raw gap of 4 rad becomes π -
                        // (4 - π) ≈ 2.28.
                        if (endDelta > Math.PI) {
                            endDelta = (float)(Math.PI - (endDelta - Math.PI));
                        }

                        startDelta = Math.abs(startDelta);
                        endDelta = Math.abs(endDelta);

                        float angleDelta = 0;
                        if (startDelta > endDelta) {
                            // start is closer, go with end
                            if (angles[i] > Math.PI) {
                                angleDelta = (float)(angles[i] - Math.PI);
                            } else {
                                angleDelta = (float)(angles[i] + Math.PI);
                            }
                        } else {
                            // end is closer, go with start
                            if (angles[i] > angle) {
                                angleDelta = (angles[i]);
                            } else {
                                angleDelta = (angles[i]);
                            }
                        }

                        // Running weighted mean. For touches weighted 0.75 and 0.25 whose chosen
                        // angles are 1.0 and 2.0, the result is (1.0 * 0.75 + 2.0 * 0.25) / 1.0 =
                        // 1.25.
                        angle = (float) ((angle * weightSum + angleDelta * weight[i]) / (weightSum + weight[i]));
                    } else {
                        angle = angles[i];
                    }
                    weightSum += weight[i];
                }
            }

            // With no pointer down, the angle is pulled toward π/2 or 3π/2, depending on its
            // range, by fadeCount * 0.0628 rad. The max/min clamp keeps it from passing that
            // target. After 25 steps it has moved about 1.57 rad.
            if (isFadingOut || !isPointerDown) {
                // fading out, restore to default angle
                float angleModificator = (float) (fadeCount * 0.06283185307179587);
                if (angle > Math.PI) {
                    // between 180° and 360°, go towards whichever 90° / default rotation is closer
                    if (angle > Math.PI * 1.5f) {
                        // between 270° and 360°, go towards Pi/2 + 180°
                        // has a higher value, so use max
                        angle = Math.max((float)(defaultAngle + Math.PI), (angle - angleModificator));
                    } else {
                        // between 180° and 270°, -90 is closer
                        // has a lower value, so use min
                        angle = Math.min((float)(defaultAngle + Math.PI), (angle + angleModificator));
                    }
                } else {
                    // between 0° and 180°
                    if (angle > Math.PI * 0.5f) {
                        // between 90° and 180°
                        // has a higher value, so use max
                        angle = Math.max(defaultAngle, (angle - angleModificator));
                    } else {
                        // between 0° and 90°
                        // has a lower value, so use min
                        angle = Math.min(defaultAngle, (angle + angleModificator));
                    }
                }
            }
        }

        return angle;
    }

    /**
     * Draws a segment customLineHeight long, centered in cell (x, y). Its length moves by
     * lineHeight / 25 per fade step. With a 30 px line and 6 px width, fading in grows from 6 px
     * to 30 px by step 20, and fading out shrinks to 6 px by step 20. Low performance mode always
     * uses the short length.
     */
    private void drawLine(int x, int y, float angle, Canvas canvas, Paint paint) {
        int customLineHeight;

        if (lowPerformanceMode) {
            customLineHeight = lineWidth;
        } else {
            // custom line height depending on touch points
            customLineHeight = lineHeight;
            if (isFadingOut || !isPointerDown) {
                // line is fading out
                customLineHeight = Math.max(lineWidth, lineHeight - (fadeCount * lineHeight / 25));
            } else if (isFadingIn || isPointerDown) {
                // line is fading in
                customLineHeight = Math.min(lineHeight, lineWidth + (fadeCount * lineHeight / 25));
            }
        }

        int lineCenterX = (lineContainerWidth * x) + (lineContainerWidth / 2);
        int lineCenterY = (lineContainerHeight * y) + (lineContainerHeight / 2);
        float angleOffset = 0;
        // The ends lie half the length from the center along angle and along angle + π. At π/2
        // they sit directly below and above the center, since canvas y grows downward.
        float topLeftX = (float) (lineCenterX + Math.cos(angle - angleOffset) * (customLineHeight/2));
        float topLeftY = (float) (lineCenterY + Math.sin(angle - angleOffset) * (customLineHeight/2));
        float bottomLeftX = (float) (lineCenterX + Math.cos((angle + Math.PI) + angleOffset) * (customLineHeight/2));
        float bottomLeftY = (float) (lineCenterY + Math.sin((angle + Math.PI) + angleOffset) * (customLineHeight/2));
        canvas.drawLine(topLeftX, topLeftY, bottomLeftX, bottomLeftY, paint);
    }

    /**
     * Straight-line distance in pixels: (0, 0) to (3, 4) gives 5.
     */
    private double getPointDistance(Point p1, Point p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    public List<Point> getTouchPoints() {
        return touchPoints;
    }

    public void setTouchPoints(List<Point> touchPoints) {
        this.touchPoints = touchPoints;
    }

    /**
     * Updates the paint directly, because initialize copies backgroundColor into it only once. The
     * fixed alpha is applied again because setColor replaces the paint's alpha.
     */
    public void setBackgroundPaintColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(backgroundAlpha);
    }

    /**
     * linePaint drops back to the minimum alpha, and getAngle raises it again per cell on the next
     * draw while touches exist.
     */
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        linePaint.setColor(lineColor);
        linePaint.setAlpha(minimumLineAlpha);
        lineScrollPaint.setColor(lineColor);
        lineScrollPaint.setAlpha(maximumLineAlpha - (maximumLineAlpha - minimumLineAlpha) / 2);
    }

    public boolean isLowPerformanceMode() {
        return lowPerformanceMode;
    }

    /**
     * When on, getAngle keeps the default vertical angle and drawLine uses the short length, so
     * the per-touch math is skipped.
     */
    public void setLowPerformanceMode(boolean lowPerformanceMode) {
        this.lowPerformanceMode = lowPerformanceMode;
    }
}
