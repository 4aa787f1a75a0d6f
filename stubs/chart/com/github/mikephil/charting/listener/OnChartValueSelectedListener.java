/* Stand-in for the chart library (not available here): listener for the chart's value selection. */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {
    /** A value was selected: the entry, its data set's index and the highlight. */
    void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight);

    /** Nothing is selected. */
    void onNothingSelected();
}
