/* Stand-in for the chart library (not available here): the chart's drawing area and its mapping of values to pixels. */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    /** The area inside the offsets and axis labels, where the values are drawn. */
    public final RectF content = new RectF();
    private final float density;
    private int xCount;
    private float yMin, yMax;

    public ViewPortHandler(float density) {
        this.density = density;
    }

    public float dp(float value) {
        return value * density;
    }

    /** The x values spread evenly over the width; yMin to yMax (the left axis) over the height. */
    public void set(int xCount, float yMin, float yMax) {
        this.xCount = xCount;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    /**
     * The library maps values to pixels with a Transformer; this stub does it here.
     */
    public float x(int xIndex) {
        return xCount < 2 ? content.centerX() : content.left + content.width() * xIndex / (xCount - 1);
    }

    public float y(float value) {
        return y(value, yMin, yMax);
    }

    public float y(float value, float min, float max) {
        return max == min ? content.bottom : content.bottom - content.height() * (value - min) / (max - min);
    }
}
