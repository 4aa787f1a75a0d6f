package com.norteren.detectoiconnect.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.norteren.detectoiconnect.MyApplication;
import com.norteren.detectoiconnect.R;

/**
 * The chart's marker: a popup over the highlighted value that shows it with one decimal.
 */
public class ChartPopupView extends MarkerView {
    private TextView valueText;

    public ChartPopupView(Context context, int layoutResource) {
        super(context, layoutResource);
        valueText = (TextView) findViewById(R.id.textView_chart_popup);
    }

    @Override
    public void a(b.b.a.a.d.h entry, b.b.a.a.f.c_2 highlight) {
        valueText.setText(MyApplication.oneDecimalFormat.format(entry.getValue()));
    }
}
