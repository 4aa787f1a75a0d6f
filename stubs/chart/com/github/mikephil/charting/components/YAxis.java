/* Stand-in for the chart library (not available here): a y axis, its range, labels and limit lines. */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {
    /**
     * Fixed at 0 to 100 until set; the library fits the range to the data when it is not set.
     */
    private float min = 0, max = 100;
    private int labelCount = 6;
    private boolean forceLabelCount, limitLinesBehindData;
    private YAxisValueFormatter formatter;
    private final List<LimitLine> limitLines = new ArrayList<>();

    /** Top of the range. */
    public void setAxisMaxValue(float max) {
        this.max = max;
    }

    /** Bottom of the range. */
    public void setAxisMinValue(float min) {
        this.min = min;
    }

    /** Number of labels; unless forced, the step between them is rounded to 1, 2, 2.5 or 5 times a power of ten. */
    public void setLabelCount(int count, boolean force) {
        // Any count is kept here; the library clamps it to between 2 and 25, while fewer than 2
        // here gives one label at the minimum.
        labelCount = count;
        forceLabelCount = force;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** Whether the limit lines are drawn under the data (true) or over it (false). */
    public void setDrawLimitLinesBehindData(boolean behindData) {
        limitLinesBehindData = behindData;
    }

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    /** Removes all limit lines. */
    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public float getAxisMinimum() {
        return min;
    }

    public float getAxisMaximum() {
        return max;
    }

    /** Takes the labels' width off the given side of the data area. */
    public void reserve(RectF content, ViewPortHandler viewPort, boolean left) {
        if (!enabled || !drawLabels) return;
        paint.setTextSize(viewPort.dp(textSize));
        float width = 0;
        for (float value : labels()) {
            width = Math.max(width, paint.measureText(format(value)));
        }
        width += viewPort.dp(6);
        if (left) {
            content.left += width;
        } else {
            content.right -= width;
        }
    }

    public void draw(Canvas canvas, ViewPortHandler viewPort, boolean left) {
        if (!enabled) return;
        RectF content = viewPort.content;
        paint.setStrokeWidth(1);
        paint.setTextSize(viewPort.dp(textSize));
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float value : labels()) {
            float y = viewPort.y(value, min, max);
            if (drawGridLines) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (drawLabels) {
                paint.setColor(LABEL_COLOR);
                canvas.drawText(format(value), left ? content.left - viewPort.dp(4) : content.right + viewPort.dp(4),
                        y + viewPort.dp(textSize) / 3, paint);
            }
        }
        if (drawAxisLine) {
            paint.setColor(LINE_COLOR);
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
    }

    /** Draws the limit lines that belong on this side of the data (under it or over it). */
    public void drawLimitLines(Canvas canvas, ViewPortHandler viewPort, boolean behindData) {
        if (!enabled || behindData != limitLinesBehindData) return;
        for (LimitLine line : limitLines) {
            line.draw(canvas, viewPort, viewPort.y(line.getValue(), min, max));
        }
    }

    private float[] labels() {
        float range = max - min;
        if (labelCount < 2 || range <= 0) return new float[]{min};
        double step = range / (labelCount - 1);
        if (!forceLabelCount) {
            double power = Math.pow(10, Math.floor(Math.log10(step)));
            for (double factor : new double[]{1, 2, 2.5, 5, 10}) {
                if (factor * power >= step * 0.9999) {
                    step = factor * power;
                    break;
                }
            }
        }
        float[] values = new float[(int) Math.floor(range / step + 0.0001) + 1];
        for (int k = 0; k < values.length; k++) {
            values[k] = (float) (min + k * step);
        }
        return values;
    }

    private String format(float value) {
        return formatter != null ? formatter.getFormattedValue(value, this) : new DecimalFormat("0.##").format(value);
    }
}
