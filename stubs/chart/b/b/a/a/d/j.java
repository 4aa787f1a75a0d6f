/* Stand-in for the chart library (not available here): a line data set, its entries and how they are drawn. */
package b.b.a.a.d;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import b.b.a.a.g.b.e;

import java.util.List;

public class j implements e {
    private final List<h> entries;
    private int[] lineColors = {Color.DKGRAY}, circleColors = {Color.DKGRAY};
    private float circleRadius = 4, lineWidth = 1, valueTextSize = 9;
    private int valueOffset = 5, holeColor = Color.WHITE, highlightColor = Color.GRAY;
    private boolean cubic, drawValues = true, verticalHighlight = true, horizontalHighlight = true;
    private b.b.a.a.e.f formatter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /** The label would name the set in a legend; this stand-in draws no legend. */
    public j(List<h> entries, String label) {
        this.entries = entries;
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Line colours, one per segment between neighbouring entries (repeated when fewer). */
    public void a(int[] colors) {
        lineColors = colors;
    }

    /** Circle colours, one per entry (repeated when fewer). */
    public void b(int[] colors) {
        circleColors = colors;
    }

    /** Circle radius in dp. */
    public void b(float radius) {
        circleRadius = radius;
    }

    /** Line width in dp. */
    public void d(float width) {
        lineWidth = width;
    }

    /** Curved (true) or straight (false) segments. */
    public void d(boolean cubic) {
        this.cubic = cubic;
    }

    /** Size in dp of the values written at the points. */
    public void a(float size) {
        valueTextSize = size;
    }

    /** Distance in dp of the written values above their points. */
    public void h(int offset) {
        valueOffset = offset;
    }

    @Override
    public void c(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void a(b.b.a.a.e.f formatter) {
        this.formatter = formatter;
    }

    /** Colour of the circles' centres. */
    public void g(int color) {
        holeColor = color;
    }

    /** Colour of the highlight lines. */
    public void i(int color) {
        highlightColor = color;
    }

    /** Whether a vertical line marks the highlighted entry. */
    public void a(boolean enabled) {
        verticalHighlight = enabled;
    }

    /** Whether a horizontal line marks the highlighted entry. */
    public void b(boolean enabled) {
        horizontalHighlight = enabled;
    }

    @Override
    public List<h> getEntries() {
        return entries;
    }

    @Override
    public void draw(Canvas canvas, b.b.a.a.k.h viewPort, int dataSetIndex) {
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
        if (!drawValues) return;
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(viewPort.dp(valueTextSize));
        paint.setTextAlign(Paint.Align.CENTER);
        for (h entry : entries) {
            String text = formatter != null ? formatter.a(entry.getValue(), entry, dataSetIndex, viewPort)
                    : String.valueOf(entry.getValue());
            canvas.drawText(text, viewPort.x(entry.getXIndex()),
                    viewPort.y(entry.getValue()) - viewPort.dp(valueOffset), paint);
        }
    }

    @Override
    public void drawHighlight(Canvas canvas, b.b.a.a.k.h viewPort, h entry) {
        float x = viewPort.x(entry.getXIndex()), y = viewPort.y(entry.getValue());
        paint.setColor(highlightColor);
        paint.setStrokeWidth(viewPort.dp(1));
        if (verticalHighlight) canvas.drawLine(x, viewPort.content.top, x, viewPort.content.bottom, paint);
        if (horizontalHighlight) canvas.drawLine(viewPort.content.left, y, viewPort.content.right, y, paint);
    }
}
