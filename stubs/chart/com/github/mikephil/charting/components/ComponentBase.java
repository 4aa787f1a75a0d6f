/* Stand-in for the chart library (not available here): a part of the chart that can be switched off (an axis, the legend). */
package com.github.mikephil.charting.components;

public class ComponentBase {
    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
