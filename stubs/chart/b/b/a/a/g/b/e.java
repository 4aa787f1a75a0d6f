/* Stand-in for the chart library (not available here): a data set the chart draws. */
package b.b.a.a.g.b;

import android.graphics.Canvas;

import java.util.List;

public interface e {
    /** Whether the values are written at their points. */
    void c(boolean drawValues);

    List<b.b.a.a.d.h> getEntries();

    void draw(Canvas canvas, b.b.a.a.k.h viewPort, int dataSetIndex);

    /** Marks the highlighted entry. */
    void drawHighlight(Canvas canvas, b.b.a.a.k.h viewPort, b.b.a.a.d.h entry);
}
