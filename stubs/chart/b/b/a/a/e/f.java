/* Stand-in for the chart library (not available here): formats a value drawn at its point. */
package b.b.a.a.e;

public interface f {
    String a(float value, b.b.a.a.d.h entry, int dataSetIndex, b.b.a.a.k.h viewPort);
}
