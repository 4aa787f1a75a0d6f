/* Stand-in for the chart library (not available here): the x axis and its labels. */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class XAxis extends AxisBase {
    /** Where the labels sit. */
    public enum XAxisPosition {
        /**
         * Only two positions here; the library also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
         */
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private int labelSpacing = 4;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** Least room between two labels, in characters; a label that would come closer is left out. */
    public void setSpaceBetweenLabels(int characters) {
        labelSpacing = characters;
    }

    /** Takes the labels' height off the data area. */
    public void reserve(RectF content, ViewPortHandler viewPort) {
        if (!enabled || !drawLabels) return;
        float height = viewPort.dp(textSize + 8);
        if (position == XAxisPosition.TOP) {
            content.top += height;
        } else {
            content.bottom -= height;
        }
    }

    public void draw(Canvas canvas, ViewPortHandler viewPort, List<String> labels) {
        if (!enabled) return;
        RectF content = viewPort.content;
        float edge = position == XAxisPosition.TOP ? content.top : content.bottom;
        paint.setStrokeWidth(1);
        if (drawGridLines) {
            paint.setColor(GRID_COLOR);
            for (int k = 0; k < labels.size(); k++) {
                canvas.drawLine(viewPort.x(k), content.top, viewPort.x(k), content.bottom, paint);
            }
        }
        if (drawAxisLine) {
            paint.setColor(LINE_COLOR);
            canvas.drawLine(content.left, edge, content.right, edge, paint);
        }
        if (!drawLabels) return;
        paint.setColor(LABEL_COLOR);
        paint.setTextSize(viewPort.dp(textSize));
        paint.setTextAlign(Paint.Align.CENTER);
        float baseline = position == XAxisPosition.TOP ? edge - viewPort.dp(4) : edge + viewPort.dp(textSize + 3);
        float spacing = labelSpacing * paint.measureText("0"), lastRight = -Float.MAX_VALUE;
        for (int k = 0; k < labels.size(); k++) {
            float half = paint.measureText(labels.get(k)) / 2, x = viewPort.x(k);
            // A label is dropped only where it would crowd the last one drawn; the library instead
            // keeps every n-th label.
            if (x - half < lastRight + spacing) continue;
            canvas.drawText(labels.get(k), x, baseline, paint);
            lastRight = x + half;
        }
    }
}
