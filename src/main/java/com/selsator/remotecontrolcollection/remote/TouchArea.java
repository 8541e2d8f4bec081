/*
 * Draws a grid of short lines over a translucent background, turns the lines toward the points in
 * the touch list, and animates them as the pointer goes down and up. Callers pass touch positions
 * through setTouchPoints and report pointer state through onFirstPointerDown and onAllPointersUp.
 * On each onDraw, getAngle works out one angle per grid cell and drawLine strokes it. Pointer-up
 * starts a background thread that counts fadeCount toward 100 and posts redraws, and those redraws
 * shrink the lines and swing them back to vertical. fadeCount, the pointer flags and the touch
 * list are shared between those threads and the UI thread without locking.
 */
package com.selsator.remotecontrolcollection.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class TouchArea extends View {

    /**
     * When true, getAngle skips all touch math and returns the vertical default, and drawLine uses
     * lineWidth as the length, so every cell shows a short vertical stub.
     */
    boolean lowPerformanceMode = false;

    /**
     * Set by initialize on the first onDraw; sizes and paints are prepared lazily there because
     * they need the hosting Activity.
     */
    Boolean isInitialized = false;

    int backgroundColor = getResources().getColor(R.color.theme_dark);
    Paint backgroundPaint = new Paint();

    int lineColor = Color.BLACK;
    Paint linePaint = new Paint();
    Paint lineScrollPaint = new Paint();

    /**
     * Alpha bounds on the 0 to 255 scale: getAngle starts line alpha at maximumLineAlpha for a
     * touch on the line and never lets it drop below minimumLineAlpha.
     */
    private final static int backgroundAlpha = 128;
    private final static int maximumLineAlpha = 128;
    private final static int minimumLineAlpha = 40;

    int canvasWidth;
    int canvasHeight;
    /**
     * Length of the canvas diagonal in pixels, the reference that turns distances into percentages
     * in getAngle.
     */
    double canvasDiameter;

    int lineWidth;
    int lineHeight;
    int lineOffsetX;
    int lineOffsetY;

    boolean isPointerDown = false;
    boolean isFadingOut = false;
    boolean isFadingIn = false;
    /**
     * Fade progress from 0 to 100, written by the fade threads; initialize sets it to 100, so
     * before any touch the lines are drawn fully shrunk and vertical.
     */
    int fadeCount = 0;

    /**
     * Size of one grid cell in pixels; one line is drawn centred in each cell.
     */
    int lineContainerWidth;
    int lineContainerHeight;

    /**
     * Points in view pixels that the lines turn toward; setTouchPoints replaces the reference
     * rather than copying the list.
     */
    List<Point> touchPoints = new ArrayList<>();

    public TouchArea(Context context) {
        super(context);
    }

    /**
     * Converts the 20 dp cell and the 10 by 2 dp line to pixels and configures the paints; the
     * canvas argument is not used. The context is cast to Activity, so the view must be created
     * with an Activity. The offsets centre the line in its cell, e.g. at 2 px per dp, (40 - 4) / 2
     * = 18 and (40 - 20) / 2 = 10.
     */
    public void initialize(Canvas canvas) {
        lineContainerHeight = UiHelper.dipToPx(20, (Activity) getContext());
        lineContainerWidth = UiHelper.dipToPx(20, (Activity) getContext());
        lineHeight = UiHelper.dipToPx(10, (Activity) getContext());
        lineWidth = UiHelper.dipToPx(2, (Activity) getContext());
        lineOffsetX = (lineContainerWidth - lineWidth) / 2;
        lineOffsetY = (lineContainerHeight - lineHeight) / 2;

        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(backgroundAlpha);

        linePaint.setColor(lineColor);
        linePaint.setAlpha(minimumLineAlpha);
        linePaint.setAntiAlias(false);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(3);

        // The two rightmost columns use this paint; it is darker and thicker, and getAngle never
        // changes its alpha.
        lineScrollPaint.setColor(lineColor);
        lineScrollPaint.setAlpha(84);
        lineScrollPaint.setAntiAlias(false);
        lineScrollPaint.setStyle(Paint.Style.FILL);
        lineScrollPaint.setStrokeWidth(5);

        fadeCount = 100;

        isInitialized = true;
    }

    /**
     * The flag is set before the fade starts so the thread's loop condition already holds when it
     * runs.
     */
    public void onFirstPointerDown() {
        isPointerDown = true;

        fadeInLines();
    }

    public void onAllPointersUp() {
        isPointerDown = false;

        fadeOutLines();
    }

    /**
     * Starts at most one fade-in thread at a time. The thread resets fadeCount and raises it about
     * every 10 ms until it reaches 100 or the pointer lifts. It posts no redraw itself, so the
     * lines only grow when something else invalidates the view.
     */
    private void fadeInLines() {
        if (!isFadingIn) {
            isFadingIn = true;
            new Thread() {

                long lastOnDraw = 0;
                int redrawInterval = 10;
                int redrawCount = 100;

                public void run() {
                    fadeCount = 0;
                    do {
                        try {
                            // A tick counts only once more than redrawInterval ms have passed;
                            // otherwise the thread sleeps 10 ms. Because lastOnDraw starts at 0,
                            // the first pass ticks at once, so 100 ticks take a little over a
                            // second.
                            if (System.currentTimeMillis() - lastOnDraw > redrawInterval) {
                                lastOnDraw = System.currentTimeMillis();
                                fadeCount++;
                            } else {
                                sleep(10);
                            }
                        } catch (Exception e) {}
                    } while (isPointerDown && fadeCount < redrawCount);

                    // Clearing the flag lets the next pointer-down start a new thread.
                    isFadingIn = false;
                }
            }.start();

        }
    }

    /**
     * Like fadeInLines, but it redraws on every tick and stops early if the pointer goes down
     * again; resetting the shared fadeCount to 0 restarts the shrink from full length.
     */
    private void fadeOutLines() {
        if (!isFadingOut) {
            isFadingOut = true;
            new Thread() {

                long lastOnDraw = 0;
                int redrawInterval = 10;
                int redrawCount = 100;

                public void run() {
                    fadeCount = 0;
                    do {
                        try {
                            if (System.currentTimeMillis() - lastOnDraw > redrawInterval) {
                                lastOnDraw = System.currentTimeMillis();
                                fadeCount++;
                                // postInvalidate is used because this runs off the UI thread.
                                forceRedraw();
                            } else {
                                sleep(10);
                            }
                        } catch (Exception e) {}
                    } while (!isPointerDown && fadeCount < redrawCount);

                    isFadingOut = false;
                }
            }.start();

        }
    }

    private void forceRedraw() {
        postInvalidate();
    }

    /**
     * Reads the canvas size on every frame so the grid follows size changes, then paints the
     * background and the lines over it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!isInitialized) {
            initialize(canvas);
        }

        canvasHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();
        // Diagonal of the canvas, e.g. a 1080 by 1920 canvas gives about 2203 px.
        canvasDiameter = getPointDistance(new Point(0, 0), new Point(canvasWidth, canvasHeight));

        Rect rect = new Rect(0, 0, canvasWidth, canvasHeight);
        canvas.drawRect(rect, backgroundPaint);

        drawLines(canvas);
    }

    private void drawLines(Canvas canvas) {
        try {
            // Counts whole cells only: 1080 px with 40 px cells gives 27 columns, and any leftover
            // strip at the right or bottom stays blank.
            int horizontalLinesCount = Math.round(canvasWidth / lineContainerWidth);
            int verticalLinesCount = Math.round(canvasHeight / lineContainerHeight);
            for (int y = 0; y < verticalLinesCount; y++) {
                for (int x = 0; x < horizontalLinesCount; x++) {
                    // getAngle also sets linePaint's alpha for this cell, and drawLine uses it
                    // right after.
                    float angle = getAngle(x, y);
                    if (x < horizontalLinesCount - 2) {
                        drawLine(x, y, angle, canvas, linePaint);
                    } else {
                        drawLine(x, y, angle, canvas, lineScrollPaint);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the angle in radians for cell (x, y), or PI/2 (vertical) when there are no touches
     * or the low-performance mode is on. Each touch gives an angle from the atan of the offset
     * between the cell and the touch, plus a twist that grows as the touch gets closer. These
     * angles are blended with weights that favour nearer touches. During fade-out the result is
     * rotated back toward vertical.
     */
    private float getAngle(int x, int y) {
        float defaultAngle = (float) (Math.PI / 2);
        float angle = defaultAngle;

        if (!lowPerformanceMode) {
            if (touchPoints.size() > 0) {

                float[] angles = new float[touchPoints.size()];
                double[] distances = new double[touchPoints.size()];
                double[] weight = new double[touchPoints.size()];

                // Centre of the cell in pixels, e.g. x = 2 with 40 px cells gives 80 + 20 = 100.
                int lineCenterX = (lineContainerWidth * x) + (lineContainerWidth / 2);
                int lineCenterY = (lineContainerHeight * y) + (lineContainerHeight / 2);
                Point lineCenter = new Point(lineCenterX, lineCenterY);


                for (int i = 0; i < touchPoints.size(); i++) {
                    Point touchPoint = touchPoints.get(i);

                    int widthDelta = lineCenter.x - touchPoint.x;
                    int heightDelta = lineCenter.y - touchPoint.y;

                    // A zero horizontal offset has no finite atan, so such a cell takes the
                    // vertical default.
                    if (widthDelta != 0) {
                        angle = (float) Math.atan((float) heightDelta / widthDelta);
                    } else {
                        angle = defaultAngle;
                    }

                    // atan gives a value between -PI/2 and PI/2, and this moves it by a half or
                    // full turn depending on the side of the touch the cell is on. For example, a
                    // cell 100 px right of a touch at the same height gets 0 + PI = PI.
                    if (lineCenter.x > touchPoint.x) {
                        angle = (float) (angle + Math.PI);
                    } else if (lineCenter.y > touchPoint.y) {
                        angle = (float) (angle + (Math.PI * 2));
                    }

                    // Twist of (100 - percent of the diagonal) * 0.0075 rad: up to 0.75 for a
                    // touch on the cell, and about 0.675 for 220 px on a 2203 px diagonal.
                    double modifier = 0.0075;
                    double distance = getPointDistance(lineCenter, touchPoint);
                    double distancePercentage = 100 * distance / canvasDiameter;
                    angle = (float) (angle + ((100 - distancePercentage) * modifier));

                    angles[i] = angle;
                    distances[i] = distance;
                }

                // weight = 1 - (distance / sum)

                double distancesSum = 0;
                // Starting at the diagonal works because no two points inside the canvas are
                // farther apart than that.
                double distanceMinimum = canvasDiameter;
                for (int i = 0; i < angles.length; i++) {
                    distancesSum = distancesSum + distances[i];
                    if (distances[i] < distanceMinimum) {
                        distanceMinimum = distances[i];
                    }
                }

                // Alpha falls linearly from 128 at distance 0 and is clamped to 40 from about
                // 0.1375 of the diagonal on, e.g. from about 303 px when the diagonal is 2203 px.
                double distancePercentage = (maximumLineAlpha * distanceMinimum) / (canvasDiameter / 5);
                int lineAlpha = (int) (maximumLineAlpha - distancePercentage);
                lineAlpha = Math.max(minimumLineAlpha, lineAlpha);

                // During fade-out, alpha is also reduced by fadeCount, so it reaches the minimum
                // as the fade goes on.
                if (isFadingOut || !isPointerDown) {
                    lineAlpha = Math.max(minimumLineAlpha, lineAlpha - fadeCount);
                }
                linePaint.setAlpha(lineAlpha);

                for (int i = 0; i < angles.length; i++) {
                    double percentage;
                    // Weight is the share of the total distance held by the other touches: touches
                    // at 100 and 300 px get 0.75 and 0.25. A single touch, where the sum equals
                    // its own distance, gets 1 instead of 0.
                    if (distancesSum == distances[i]) {
                        percentage = 1;
                    } else {
                        percentage = ((distancesSum - distances[i]) / distancesSum);
                    }
                    weight[i] = (float) percentage;
                }

                double weightSum = 0;
                // The first touch seeds the running angle. A later angle that lies nearer the
                // opposite of the running angle than the running angle itself is turned by a half
                // turn first, because a line at a and at a + PI looks the same; then it is
                // averaged in by weight.
                for (int i = 0; i < angles.length; i++) {
                    if (i > 0) {
                        float startDelta = angle - angles[i];

                        float endDelta;
                        float invertedAngle;
                        if (angle > Math.PI) {
                            invertedAngle = (float) (angle - Math.PI);
                        } else {
                            invertedAngle = (float) (angle + Math.PI);
                        }
                        if (angles[i] > invertedAngle) {
                            endDelta = angles[i] - invertedAngle;
                        } else {
                            endDelta = invertedAngle - angles[i];
                        }
                        // Folds a gap larger than a half turn so it is measured the short way
                        // round.
                        if (endDelta > Math.PI) {
                            endDelta = (float) (Math.PI - (endDelta - Math.PI));
                        }

                        startDelta = Math.abs(startDelta);
                        endDelta = Math.abs(endDelta);

                        float angleDelta;
                        if (startDelta > endDelta) {
                            if (angles[i] > Math.PI) {
                                angleDelta = (float) (angles[i] - Math.PI);
                            } else {
                                angleDelta = (float) (angles[i] + Math.PI);
                            }
                        } else {
                            if (angles[i] > angle) {
                                angleDelta = (angles[i]);
                            } else {
                                angleDelta = (angles[i]);
                            }
                        }
                        // Weighted average of the angles so far and this touch's angle.
                        angle = (float) ((angle * weightSum + angleDelta * weight[i]) / (weightSum + weight[i]));
                    } else {
                        angle = angles[i];
                    }
                    weightSum = weightSum + weight[i];
                }
            }

            // Turns the angle back toward PI/2 or 3PI/2, whichever is in the same half turn, by
            // fadeCount * PI/50 without overshooting. fadeCount 10 gives a step of about 0.63 rad,
            // and by 25 any angle has reached its target.
            if (isFadingOut || !isPointerDown) {
                float angleModificator = (float) (fadeCount * (Math.PI / 50));
                if (angle > Math.PI) {
                    if (angle > (Math.PI * 1.5)) {
                        angle = Math.max((float) (defaultAngle + Math.PI), angle - angleModificator);
                    } else {
                        angle = Math.min((float) (defaultAngle + Math.PI), angle + angleModificator);
                    }
                } else {
                    if (angle > (Math.PI / 2)) {
                        angle = Math.max(defaultAngle, angle - angleModificator);
                    } else {
                        angle = Math.min(defaultAngle, angle + angleModificator);
                    }
                }
            }
        }

        return angle;
    }

    /**
     * Length is lineHeight - fadeCount * lineHeight / 25 during fade-out, floored at lineWidth,
     * and lineWidth + the same amount while the pointer is down, capped at lineHeight. With
     * lineHeight 20, lineWidth 4 and fadeCount 10, both give 12. The ends lie half that length on
     * either side of the cell centre along the angle; half the length is taken with integer
     * division.
     */
    private void drawLine(int x, int y, float angle, Canvas canvas, Paint paint) {
        int customLineHeight;
        if (!lowPerformanceMode) {
            customLineHeight = lineHeight;
            if (isFadingOut || !isPointerDown) {
                customLineHeight = Math.max(lineWidth, lineHeight - ((fadeCount * lineHeight) / 25));
            } else {
                if (isFadingIn || isPointerDown) {
                    customLineHeight = Math.min(lineHeight, lineWidth + ((fadeCount * lineHeight) / 25));
                }
            }
        } else {
            customLineHeight = lineWidth;
        }

        int lineCenterX = (lineContainerWidth * x) + (lineContainerWidth / 2);
        int lineCenterY = (lineContainerHeight * y) + (lineContainerHeight / 2);
        float angleOffset = 0;
        float topLeftX = (float) (lineCenterX + (Math.cos(angle - angleOffset) * (customLineHeight / 2)));
        float topLeftY = (float) (lineCenterY + (Math.sin(angle - angleOffset) * (customLineHeight / 2)));
        float bottomLeftX = (float) (lineCenterX + (Math.cos(angle + Math.PI + angleOffset) * (customLineHeight / 2)));
        float bottomLeftY = (float) (lineCenterY + (Math.sin(angle + Math.PI + angleOffset) * (customLineHeight / 2)));
        canvas.drawLine(topLeftX, topLeftY, bottomLeftX, bottomLeftY, paint);
    }

    /**
     * Coordinates are ints, so the squares are computed in int before the square root.
     */
    private double getPointDistance(Point p1, Point p2) {
        return Math.sqrt(((p1.x - p2.x) * (p1.x - p2.x)) + ((p1.y - p2.y) * (p1.y - p2.y)));
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Point> getTouchPoints() {
        return touchPoints;
    }

    public void setTouchPoints(List<Point> touchPoints) {
        this.touchPoints = touchPoints;
    }

    /**
     * setColor replaces the paint's alpha with the colour's own, so the background alpha is
     * applied again afterward.
     */
    public void setBackgroundPaintColor(int color) {
        this.backgroundColor = color;
        backgroundPaint.setColor(color);
        backgroundPaint.setAlpha(backgroundAlpha);
    }

    /**
     * linePaint's alpha goes back to the minimum here until getAngle sets it for a cell again.
     */
    public void setLineColor(int color) {
        this.lineColor = color;
        linePaint.setColor(color);
        linePaint.setAlpha(minimumLineAlpha);
        lineScrollPaint.setColor(color);
        lineScrollPaint.setAlpha(84);
    }

    public boolean isLowPerformanceMode() {
        return lowPerformanceMode;
    }

    public void setLowPerformanceMode(boolean lowPerformanceMode) {
        this.lowPerformanceMode = lowPerformanceMode;
    }

}
