/* Stand-in for the chart library (not available here): listener for the chart's value selection. */
package b.b.a.a.i;

public interface d {
    /** A value was selected: the entry, its data set's index and the highlight. */
    void a(b.b.a.a.d.h entry, int dataSetIndex, b.b.a.a.f.c_2 highlight);

    /** Nothing is selected. */
    void a();
}
