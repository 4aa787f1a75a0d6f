/* Stand-in for the chart library (not available here): a highlight, the x index of a value and the data set it is in. */
package b.b.a.a.f;

public class c_2 {
    private final int xIndex, dataSetIndex;

    public c_2(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
