/* Stand-in for the chart library (not available here): formats a y axis label. */
package b.b.a.a.e;

public interface h {
    String a(float value, b.b.a.a.c.g axis);
}
