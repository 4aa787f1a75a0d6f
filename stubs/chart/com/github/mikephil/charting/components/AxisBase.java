/* Stand-in for the chart library (not available here): what the x and y axes share. */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Paint;

public abstract class AxisBase extends ComponentBase {
    /**
     * Fixed colours here; the library lets the label, grid and axis line colours be set.
     */
    protected static final int LABEL_COLOR = Color.DKGRAY, GRID_COLOR = Color.LTGRAY, LINE_COLOR = Color.GRAY;
    protected boolean drawAxisLine = true, drawGridLines = true, drawLabels = true;
    /** Label size in dp. */
    protected float textSize = 10;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Whether the axis line is drawn along the data area. */
    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    /** Whether grid lines are drawn across the data area at the labels. */
    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    /** Whether the labels are drawn. */
    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    /** Label size in dp. */
    public void setTextSize(float size) {
        textSize = size;
    }
}
