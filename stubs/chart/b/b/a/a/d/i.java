/* Stand-in for the chart library (not available here): the chart's data, the x labels and the data sets. */
package b.b.a.a.d;

import b.b.a.a.g.b.e;

import java.util.List;

public class i {
    private final List<String> xValues;
    private final List<e> dataSets;

    public i(List<String> xValues, List<e> dataSets) {
        this.xValues = xValues;
        this.dataSets = dataSets;
    }

    /** Whether every data set writes its values at its points. */
    public void a(boolean drawValues) {
        for (e set : dataSets) {
            set.c(drawValues);
        }
    }

    public List<String> getXValues() {
        return xValues;
    }

    public List<e> getDataSets() {
        return dataSets;
    }
}
