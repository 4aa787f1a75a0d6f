/* Stand-in for the chart library (not available here): the chart's data, the x labels and the data sets. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<String> xValues;
    private final List<ILineDataSet> dataSets;

    public LineData(List<String> xValues, List<ILineDataSet> dataSets) {
        this.xValues = xValues;
        this.dataSets = dataSets;
    }

    /** Whether every data set writes its values at its points. */
    public void setDrawValues(boolean drawValues) {
        for (ILineDataSet set : dataSets) {
            set.setDrawValues(drawValues);
        }
    }

    public List<String> getXValues() {
        return xValues;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
