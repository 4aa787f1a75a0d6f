/* Stand-in for the chart library (not available here): a line data set, its entries and how they are drawn. */
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private int[] lineColors = {Color.DKGRAY}, circleColors = {Color.DKGRAY};
    private float circleRadius = 4, lineWidth = 1, valueTextSize = 9;
    /**
     * A fixed 5 dp here; the library lifts values by an offset derived from the circle radius.
     */
    private final int valueOffset = 5;
    private int holeColor = Color.WHITE, highlightColor = Color.GRAY;
    private boolean cubic, drawValues = true, verticalHighlight = true, horizontalHighlight = true;
    private ValueFormatter formatter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /** The label would name the set in a legend; this stand-in draws no legend. */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Line colours, one per segment between neighbouring entries (repeated when fewer). */
    public void setColors(int[] colors) {
        lineColors = colors;
    }

    /** Circle colours, one per entry (repeated when fewer). */
    public void setCircleColors(int[] colors) {
        circleColors = colors;
    }

    /** Circle radius in dp. */
    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    /** Line width in dp. */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** Curved (true) or straight (false) segments. */
    public void setDrawCubic(boolean cubic) {
        this.cubic = cubic;
    }

    /** Size in dp of the values written at the points. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    /** Alpha of the area under the line; this stand-in fills no area, so it keeps nothing. */
    public void setFillAlpha(int alpha) {}

    @Override
    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** Colour of the circles' centres. */
    public void setCircleColorHole(int color) {
        holeColor = color;
    }

    /** Colour of the highlight lines. */
    public void setHighLightColor(int color) {
        highlightColor = color;
    }

    /** Whether a vertical line marks the highlighted entry. */
    public void setDrawVerticalHighlightIndicator(boolean enabled) {
        verticalHighlight = enabled;
    }

    /** Whether a horizontal line marks the highlighted entry. */
    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        horizontalHighlight = enabled;
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public void draw(Canvas canvas, ViewPortHandler viewPort, int dataSetIndex) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(viewPort.dp(lineWidth));
        for (int k = 0; k + 1 < entries.size(); k++) {
            float x1 = viewPort.x(entries.get(k).getXIndex()), y1 = viewPort.y(entries.get(k).getValue());
            float x2 = viewPort.x(entries.get(k + 1).getXIndex()), y2 = viewPort.y(entries.get(k + 1).getValue());
            paint.setColor(lineColors[k % lineColors.length]);
            if (cubic) {
                path.reset();
                path.moveTo(x1, y1);
                path.cubicTo((x1 + x2) / 2, y1, (x1 + x2) / 2, y2, x2, y2);
                canvas.drawPath(path, paint);
            } else {
                canvas.drawLine(x1, y1, x2, y2, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (int k = 0; k < entries.size(); k++) {
            int color = circleColors[k % circleColors.length];
            // A transparent circle hides its centre too.
            if (Color.alpha(color) == 0) continue;
            float x = viewPort.x(entries.get(k).getXIndex()), y = viewPort.y(entries.get(k).getValue());
            paint.setColor(color);
            canvas.drawCircle(x, y, viewPort.dp(circleRadius), paint);
            paint.setColor(holeColor);
            canvas.drawCircle(x, y, viewPort.dp(circleRadius) / 2, paint);
        }
        // Values are written for every entry here; the library writes them only while the chart
        // holds fewer values than its maximum visible count.
        if (!drawValues) return;
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(viewPort.dp(valueTextSize));
        paint.setTextAlign(Paint.Align.CENTER);
        for (Entry entry : entries) {
            String text = formatter != null ? formatter.getFormattedValue(entry.getValue(), entry, dataSetIndex, viewPort)
                    : String.valueOf(entry.getValue());
            canvas.drawText(text, viewPort.x(entry.getXIndex()),
                    viewPort.y(entry.getValue()) - viewPort.dp(valueOffset), paint);
        }
    }

    @Override
    public void drawHighlight(Canvas canvas, ViewPortHandler viewPort, Entry entry) {
        float x = viewPort.x(entry.getXIndex()), y = viewPort.y(entry.getValue());
        paint.setColor(highlightColor);
        paint.setStrokeWidth(viewPort.dp(1));
        if (verticalHighlight) canvas.drawLine(x, viewPort.content.top, x, viewPort.content.bottom, paint);
        if (horizontalHighlight) canvas.drawLine(viewPort.content.left, y, viewPort.content.right, y, paint);
    }
}
