/* Stand-in for the chart library (not available here): a data set the chart draws. */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public interface ILineDataSet {
    /** Whether the values are written at their points. */
    void setDrawValues(boolean drawValues);

    List<Entry> getEntries();

    /**
     * The library's data sets don't draw themselves; its renderers draw them.
     */
    void draw(Canvas canvas, ViewPortHandler viewPort, int dataSetIndex);

    /** Marks the highlighted entry. */
    void drawHighlight(Canvas canvas, ViewPortHandler viewPort, Entry entry);
}
