/* Stand-in for the chart library (not available here): a part of the chart that can be switched off (an axis, the legend). */
package b.b.a.a.c;

public class c {
    protected boolean enabled = true;

    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
