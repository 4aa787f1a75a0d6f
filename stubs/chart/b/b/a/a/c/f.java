/* Stand-in for the chart library (not available here): the x axis and its labels. */
package b.b.a.a.c;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class f extends a {
    /** Where the labels sit. */
    public enum a_2 {
        TOP, BOTTOM
    }

    private a_2 position = a_2.TOP;
    private int labelSpacing = 4;

    public void a(a_2 position) {
        this.position = position;
    }

    /** Least room between two labels, in characters; a label that would come closer is left out. */
    public void a(int characters) {
        labelSpacing = characters;
    }

    /** Takes the labels' height off the data area. */
    public void reserve(RectF content, b.b.a.a.k.h viewPort) {
        if (!enabled || !drawLabels) return;
        float height = viewPort.dp(textSize + 8);
        if (position == a_2.TOP) {
            content.top += height;
        } else {
            content.bottom -= height;
        }
    }

    public void draw(Canvas canvas, b.b.a.a.k.h viewPort, List<String> labels) {
        if (!enabled) return;
        RectF content = viewPort.content;
        float edge = position == a_2.TOP ? content.top : content.bottom;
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
        float baseline = position == a_2.TOP ? edge - viewPort.dp(4) : edge + viewPort.dp(textSize + 3);
        float spacing = labelSpacing * paint.measureText("0"), lastRight = -Float.MAX_VALUE;
        for (int k = 0; k < labels.size(); k++) {
            float half = paint.measureText(labels.get(k)) / 2, x = viewPort.x(k);
            if (x - half < lastRight + spacing) continue;
            canvas.drawText(labels.get(k), x, baseline, paint);
            lastRight = x + half;
        }
    }
}
