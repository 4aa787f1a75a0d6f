/* Stand-in for the chart library (not available here): a limit line, a horizontal line at a value of its y axis. */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.utils.ViewPortHandler;

public class LimitLine {
    /** Where the label sits against the line. */
    public enum LimitLabelPosition {
        LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
    }

    private final float value;
    private final String label;
    private int color = Color.RED;
    private float lineWidth = 1, textSize = 10;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LimitLine(float value, String label) {
        this.value = value;
        this.label = label;
    }

    public void setLineColor(int color) {
        this.color = color;
    }

    /** Line width in dp. */
    public void setLineWidth(float width) {
        // Any width is kept here; the library clamps it to between 0.2 and 12.
        lineWidth = width;
    }

    public void setLabelPosition(LimitLabelPosition position) {
        labelPosition = position;
    }

    /** Label size in dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    float getValue() {
        return value;
    }

    /** Draws the line across the data area at the pixel height y. */
    void draw(Canvas canvas, ViewPortHandler viewPort, float y) {
        paint.setColor(color);
        paint.setStrokeWidth(viewPort.dp(lineWidth));
        canvas.drawLine(viewPort.content.left, y, viewPort.content.right, y, paint);
        if (label == null || label.isEmpty()) return;
        boolean right = labelPosition == LimitLabelPosition.RIGHT_TOP || labelPosition == LimitLabelPosition.RIGHT_BOTTOM;
        boolean top = labelPosition == LimitLabelPosition.LEFT_TOP || labelPosition == LimitLabelPosition.RIGHT_TOP;
        paint.setTextSize(viewPort.dp(textSize));
        paint.setTextAlign(right ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float gap = viewPort.dp(lineWidth + 2);
        canvas.drawText(label, right ? viewPort.content.right - gap : viewPort.content.left + gap,
                top ? y - gap : y + gap + viewPort.dp(textSize), paint);
    }
}
