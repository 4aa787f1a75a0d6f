/* Stand-in for the chart library (not available here): one value of a data set, at an x index. */
package b.b.a.a.d;

public class h {
    private final float value;
    private final int xIndex;

    public h(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }

    public float getValue() {
        return value;
    }

    public int getXIndex() {
        return xIndex;
    }
}
