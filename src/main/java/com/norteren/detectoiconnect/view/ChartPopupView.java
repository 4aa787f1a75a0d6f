/*
 * Marker for an MPAndroidChart chart. The library calls refreshContent before drawing the marker
 * over a highlighted entry, and refreshContent writes that entry's value into the layout's text
 * view using the app's one-decimal format.
 */
package com.norteren.detectoiconnect.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.norteren.detectoiconnect.MyApplication;
import com.norteren.detectoiconnect.R;

/**
 * The chart's marker: a popup over the highlighted value that shows it with one decimal.
 */
public class ChartPopupView extends MarkerView {
    private TextView valueText;

    public ChartPopupView(Context context, int layoutResource) {
        super(context, layoutResource);
        // The layout passed in must contain textView_chart_popup, or refreshContent fails on a
        // null view.
        valueText = (TextView) findViewById(R.id.textView_chart_popup);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        valueText.setText(MyApplication.oneDecimalFormat.format(entry.getValue()));
    }
}
