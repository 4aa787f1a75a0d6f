/* Stand-in for the chart library (not available here): base of a view the chart draws over the highlighted value. */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Has none of the library's x and y offset methods.
 */
public abstract class MarkerView extends RelativeLayout {
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Fills the view for the highlighted entry, just before the chart draws it. */
    public abstract void refreshContent(Entry entry, Highlight highlight);
}
