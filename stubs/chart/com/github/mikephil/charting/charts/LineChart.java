/*
 * Stand-in for the chart library (not available here): a line chart that keeps what it is given
 * and draws it plainly. It takes no gestures and neither zooms nor animates.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.Collections;

public class LineChart extends View {
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    /** The legend is only switched on or off; this stand-in draws none. */
    private final ComponentBase legend = new ComponentBase();
    private final ViewPortHandler viewPort;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private MarkerView marker;
    private Highlight highlight;
    /**
     * Empty by default, so no description is drawn; the library starts with the text "Description"
     * and draws it.
     */
    private String description = "";
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPort = new ViewPortHandler(getResources().getDisplayMetrics().density);
    }

    // Dragging, scaling, zooming and selecting by touch are gestures, which this stand-in does not
    // take, so these switches have nothing to switch.
    public void setDragEnabled(boolean enabled) {}

    public void setScaleEnabled(boolean enabled) {}

    public void setScaleXEnabled(boolean enabled) {}

    public void setScaleYEnabled(boolean enabled) {}

    public void setPinchZoom(boolean enabled) {}

    public void setDoubleTapToZoomEnabled(boolean enabled) {}

    public void setHighlightPerDragEnabled(boolean enabled) {}

    public void setHighlightPerTapEnabled(boolean enabled) {}

    /** Values are selected by touch only, so the listener is never called here. */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {}

    /** Always the whole x range is in view. */
    public void setVisibleXRangeMinimum(float range) {}

    /** Always the whole x range is in view. */
    public void zoom(float scaleX, float scaleY, float x, float y) {}

    /** Moves the view to an x index: always the whole x range is in view. */
    public void moveViewToX(float xIndex) {}

    /** Text written at the bottom right corner; empty writes none. */
    public void setDescription(String description) {
        this.description = description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    /** Extra room in dp left, top, right and bottom of the chart. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public void setMarkerView(MarkerView marker) {
        this.marker = marker;
    }

    /** Highlights the value at an x index of a data set; a negative index clears the highlight. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        highlight = xIndex < 0 || dataSetIndex < 0 ? null : new Highlight(xIndex, dataSetIndex);
        invalidate();
    }

    /** The data has changed: nothing is kept from it but the data itself, so it is drawn again. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewPort.content.set(viewPort.dp(offsetLeft), viewPort.dp(offsetTop), getWidth() - viewPort.dp(offsetRight),
                getHeight() - viewPort.dp(offsetBottom));
        axisLeft.reserve(viewPort.content, viewPort, true);
        axisRight.reserve(viewPort.content, viewPort, false);
        xAxis.reserve(viewPort.content, viewPort);
        // Every data set is scaled to the left axis range here; the library lets a data set follow
        // the right axis instead.
        viewPort.set(data == null ? 0 : data.getXValues().size(), axisLeft.getAxisMinimum(), axisLeft.getAxisMaximum());

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(gridBackgroundColor);
        canvas.drawRect(viewPort.content, paint);
        xAxis.draw(canvas, viewPort, data == null ? Collections.<String>emptyList() : data.getXValues());
        axisLeft.draw(canvas, viewPort, true);
        axisRight.draw(canvas, viewPort, false);
        axisLeft.drawLimitLines(canvas, viewPort, true);
        axisRight.drawLimitLines(canvas, viewPort, true);
        if (data != null) {
            for (int k = 0; k < data.getDataSets().size(); k++) {
                data.getDataSets().get(k).draw(canvas, viewPort, k);
            }
        }
        axisLeft.drawLimitLines(canvas, viewPort, false);
        axisRight.drawLimitLines(canvas, viewPort, false);
        drawHighlight(canvas);
        if (!description.isEmpty()) {
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(viewPort.dp(9));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - viewPort.dp(4), getHeight() - viewPort.dp(4), paint);
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (highlight == null || data == null || highlight.getDataSetIndex() >= data.getDataSets().size()) return;
        ILineDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
        for (Entry entry : set.getEntries()) {
            if (entry.getXIndex() != highlight.getXIndex()) continue;
            set.drawHighlight(canvas, viewPort, entry);
            if (marker == null) return;
            // The marker stands centred above the point, below it when there is no room above,
            // and is kept inside the chart sideways.
            marker.refreshContent(entry, highlight);
            marker.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int width = marker.getMeasuredWidth(), height = marker.getMeasuredHeight();
            marker.layout(0, 0, width, height);
            float x = viewPort.x(entry.getXIndex()), y = viewPort.y(entry.getValue());
            canvas.save();
            canvas.translate(Math.max(0, Math.min(x - width / 2f, getWidth() - width)), y >= height ? y - height : y);
            marker.draw(canvas);
            canvas.restore();
            return;
        }
    }
}
