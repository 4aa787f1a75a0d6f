/*
 * Shows one calendar year of body measurements as a twelve-point line chart, one point per month,
 * with info panels for the selected measurement type. onViewCreated binds the views and sets up
 * the chart, then runs updateYear, loadData and showType in that order. onResume repeats loadData
 * and showType, and the year arrows move currentDate by one year and run all three again.
 * updateYear fixes the year bounds and passes them to mainActivity, loadData fills weightValues,
 * averageValues and currentBmi from WeightDatabase and the preferences, and showType fills the
 * panels from those arrays before drawChart queries each month. The type and unit indexes held by
 * mainActivity pick both the database column and the scaling of the plotted values.
 */
package com.norteren.detectoiconnect;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import com.norteren.detectoiconnect.data.WeightDatabase;
import com.norteren.detectoiconnect.view.ChartPopupView;
import com.github.mikephil.charting.charts.LineChart;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Serves as its own click listener for the year, type and calorie controls, and as the chart's
 * selection listener.
 */
public class YearFragment extends Fragment implements View.OnClickListener, OnChartValueSelectedListener {

    private View weightContainer;
    private View toLoseContainer;
    private View currentContainer;
    private View bodyFatContainer;
    private View bodyWaterFemaleContainer;
    private View bodyWaterMaleContainer;
    private View caloriesContainer;

    private RelativeLayout dateLayout;
    private ImageView toLoseImage;
    private ImageButton dateBeforeButton;
    private ImageButton dateAfterButton;
    private ImageButton typeBeforeButton;
    private ImageButton typeAfterButton;
    private TextView dateText;
    private TextView toLoseValue;
    private TextView toLoseNote;
    private TextView typeText;
    private TextView chartXLabel;
    private TextView chartYLabel;
    private TextView averageValue;
    private TextView averageDate;
    private TextView averageTitle;
    private TextView averageType;
    private View averageDivider;
    private TextView caloriesNote;
    private TextView caloriesFrom;
    private TextView caloriesTarget;

    private LineChart chart;
    private LinearLayout caloriesLoseLayout;
    private LinearLayout caloriesMaintainLayout;
    private LinearLayout caloriesGainLayout;
    private LinearLayout goalLayout;

    private WeightDatabase db;
    private SharedPreferences preferences;

    private MainActivity mainActivity;

    /**
     * currentDate is taken from mainActivity in onCreateView and moved by the year arrows with
     * add. yearStart and yearEnd are set only by updateYear, and drawChart reads yearStart, so
     * updateYear must run before the first drawChart.
     */
    private Calendar currentDate, yearStart, yearEnd;

    /**
     * Index i labels month i, counting from January. drawChart reads indexes 0 to days-1, so days
     * must not exceed 12.
     */
    private String[] monthLabels = {"J", "F", "M", "A", "M", "J", "J", "A", "S", "O", "N", "D"};

    /**
     * userHeight is read in onResume with a default of 75 and used only by showType to turn the
     * BMI bounds into weights. currentBmi is set by loadData, where 0 means no usable height or
     * weight.
     */
    private float userHeight;
    private float currentBmi;

    /**
     * Six entries in type-index order: 0 weight, 1 fatmass, 2 bodywater, 3 bonemass, 4 muscle, 5
     * calories. loadData builds the array, and showType and onClick index into it, so loadData
     * must run before either of them.
     */
    private float[] weightValues;
    /**
     * Same order as weightValues, holding averages over mainActivity's date range. A 0 entry is
     * shown as "--".
     */
    private float[] averageValues;

    /**
     * Builds one chart entry per month starting at yearStart, with each value taken from that
     * month's query. Every caller passes 12. The method opens the database and closes it again
     * after the monthly queries.
     */
    private void drawChart(int days) {
        chart.getAxisLeft().removeAllLimitLines();
        goalLayout.setVisibility(View.GONE);

        float[] arrayValue = new float[days];

        // Resolves to the last day of the current month at 23:59:59: the date is set to the 1st,
        // the time to 23:59:59, one month is added and one day is taken off, so a day in a 30-day
        // month gives the 30th. It marks the last month that is drawn in colour and the month that
        // is highlighted.
        Calendar currentYearEnd = Calendar.getInstance(Locale.US);
        currentYearEnd.set(Calendar.DATE, 1);
        currentYearEnd.set(Calendar.HOUR_OF_DAY, 23);
        currentYearEnd.set(Calendar.MINUTE, 59);
        currentYearEnd.set(Calendar.SECOND, 59);
        currentYearEnd.add(Calendar.MONTH, 1);
        currentYearEnd.add(Calendar.DAY_OF_MONTH, -1);

        Calendar fromDate = (Calendar) yearStart.clone();
        Calendar toDate;

        ArrayList<String> xValues = new ArrayList<>();
        db.open();
        // Each month is queried from its first day up to the second before the next month's first
        // day, so its last day is included. Advancing fromDate here also moves it on for the next
        // iteration.
        for (int i = 0; i < days; i++) {
            // start is the month's first instant, and the label at the same index keeps the x
            // labels aligned with the entries.
            long start = fromDate.getTimeInMillis();
            xValues.add(monthLabels[i]);

            fromDate.add(Calendar.MONTH, 1);
            toDate = (Calendar) fromDate.clone();
            toDate.add(Calendar.SECOND, -1);
            long end = toDate.getTimeInMillis();

            // Only the first row of the cursor returned for the "DESC" order is read. Later rows
            // in the month are ignored.
            final Cursor cursor = db.getBodyInRange(start, end, "DESC");

            if (cursor.moveToFirst()) {
                // The current type index picks the column, in the same order as weightValues.
                switch (mainActivity.getTypeIndex()) {
                    case 0:
                        arrayValue[i] = cursor.getFloat(cursor.getColumnIndex("weight"));
                        // Unit index 0 keeps the stored weight, 1 multiplies it by 2.20462, and 2
                        // also divides by 14. For example 70 becomes 154.32 or about 11.02.
                        switch (mainActivity.getUnitIndex()) {
                            case 0:
                                break;
                            case 1:
                                arrayValue[i] = arrayValue[i] * 2.20462f;
                                break;
                            case 2:
                                arrayValue[i] = arrayValue[i] * 2.20462f / 14;
                                break;
                        }
                        break;
                    case 1:
                        arrayValue[i] = cursor.getFloat(cursor.getColumnIndex("fatmass"));
                        break;
                    case 2:
                        arrayValue[i] = cursor.getFloat(cursor.getColumnIndex("bodywater"));
                        break;
                    case 3:
                        arrayValue[i] = cursor.getFloat(cursor.getColumnIndex("bonemass"));
                        break;
                    case 4:
                        arrayValue[i] = cursor.getFloat(cursor.getColumnIndex("muscle"));
                        break;
                    case 5:
                        arrayValue[i] = cursor.getFloat(cursor.getColumnIndex("calories"));
                        break;
                }
            } else {
                // A month with no rows plots as 0. The axis minimum is 0, so the line drops to the
                // floor for that month.
                arrayValue[i] = 0;
            }

            cursor.close();
        }
        db.close();

        ArrayList<Entry> yValues = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            // The x index of each entry is the month index, so it matches xValues and the month
            // numbers used for highlighting and scrolling.
            yValues.add(new Entry(arrayValue[i], i));
        }

        //for check max min
        float max = arrayValue[0];
        float min = arrayValue[0];

        for (int i = 1; i < arrayValue.length; i++) {
            min = Math.min(min, arrayValue[i]);
            max = Math.max(max, arrayValue[i]);
        }

        //set up goal line
        if (mainActivity.getTypeIndex() == 0) {
            // The goal is stored in the same unit as the weight column and is scaled the same way,
            // so the limit line lands on the plotted scale.
            float goal = preferences.getFloat("user_goal", 0);

            switch (mainActivity.getUnitIndex()) {
                case 0:
                    break;
                case 1:
                    goal = goal * 2.20462f;
                    break;
                case 2:
                    goal = goal * 2.20462f / 14;
                    break;
            }

            max = Math.max(max, goal);
            // Raises max to include the goal, then rounds it up to the next multiple of 20. For
            // example 73 gives 80, while an exact multiple such as 80 gives 100, because 80 % 20
            // is 0 and a full 20 is added.
            max = max + (20 - max % 20);

            LimitLine limitLine = new LimitLine(goal, "");

            limitLine.setLineColor(getResources().getColor(R.color.black));
            limitLine.setLineWidth(1.0f);
            limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            limitLine.setTextSize(10.0f);

            chart.getAxisLeft().addLimitLine(limitLine);

            goalLayout.setVisibility(View.VISIBLE);

            TextView unitText = (TextView) goalLayout.findViewById(R.id.textView_main_chart_goal_unit);
            unitText.setText(mainActivity.getTypeUnit());
            TextView goalText = (TextView) goalLayout.findViewById(R.id.textView_main_chart_goal);
            // The label is given the unscaled stored goal together with the unit index, not the
            // scaled goal used for the line.
            goalText.setText(MyApplication.formatWeight(preferences.getFloat("user_goal", 0), 0, mainActivity.getUnitIndex()));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.chart_limit_width), getResources().getDimensionPixelSize(R.dimen.tab_height));
            // Places the goal label 40 dp down plus the share (max - goal) / max of 102 dp,
            // converted to pixels and truncated to int. For example max 100 and goal 60 give 40 +
            // 40.8 = 80.8 dp, and a goal equal to max sits at 40 dp.
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40 + (max - goal) * 102 / max, getResources().getDisplayMetrics());
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            goalLayout.setLayoutParams(params);

            max = Math.max(max, goal);
        } else {
            // Other types round up the same way. For example 21.3 gives 21.3 + 18.7 = 40.
            max = max + (20 - max % 20);
        }

        // Only the maximum changes on each redraw. The minimum stays at the 0 set in
        // onViewCreated.
        chart.getAxisLeft().setAxisMaxValue(max);

        LineDataSet set1 = new LineDataSet(yValues, "DataSet 1");

        // colors has one entry per point like circleColors; entry i colours the segment after
        // point i, so the last one is unused.
        int[] colors = new int[yValues.size()];
        int[] circleColors = new int[yValues.size()];
        // date steps through each month's first instant. A month starting after currentYearEnd
        // gets a transparent point and segment, and so does the segment leading into it. For a
        // past year no month qualifies, while for a later year every month does. At i == 0 the
        // index i - 1 is out of range, and the catch absorbs that exception.
        Calendar date = (Calendar) yearStart.clone();
        for (int i = 0; i < yValues.size(); i++) {
            if (date.getTimeInMillis() > currentYearEnd.getTimeInMillis()) {
                circleColors[i] = getResources().getColor(R.color.transparent);
                colors[i] = getResources().getColor(R.color.transparent);
                try {
                    colors[i - 1] = getResources().getColor(R.color.transparent);
                } catch (Exception e) {
                }
            } else {
                circleColors[i] = getResources().getColor(mainActivity.getTypeColor());
                colors[i] = getResources().getColor(mainActivity.getTypeColor());
            }
            date.add(Calendar.MONTH, 1);
        }
        set1.setColors(colors);
        set1.setCircleColors(circleColors);
        set1.setCircleRadius(1.0f);
        set1.setLineWidth(3f);
        set1.setDrawCubic(false);
        set1.setValueTextSize(9f);
        set1.setFillAlpha(65);
        set1.setDrawValues(false);
        // For unit index 2 the formatter divides by 2.20462 and multiplies by 14 to undo the
        // drawChart scaling before calling formatWeight with unit 2. A value of 0 prints "0".
        if (mainActivity.getUnitIndex() == 2) {
            set1.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    if (value == 0) {
                        return "0";
                    } else {
                        return MyApplication.formatWeight(value / 2.20462f * 14, 0, 2);
                    }
                }
            });
        } else {
            set1.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    if (value == 0) {
                        return "0";
                    } else {
                        return MyApplication.oneDecimalFormat.format(value);
                    }
                }
            });
        }
        set1.setCircleColorHole(getResources().getColor(mainActivity.getTypeColor()));
        set1.setHighLightColor(getResources().getColor(mainActivity.getTypeColor()));
        set1.setDrawVerticalHighlightIndicator(false);
        set1.setDrawHorizontalHighlightIndicator(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        LineData yData = new LineData(xValues, dataSets);
        yData.setDrawValues(false);

        chart.setData(yData);
        // At least six months stay visible, and the 1.3 zoom on X, anchored at 0,0, keeps all
        // twelve from fitting at once.
        chart.setVisibleXRangeMinimum(6);
        chart.zoom(1.3f, 1f, 0f, 0f);
        // When currentDate has the same year and month as the current month, that month's entry is
        // highlighted with the popup marker and the forward arrow is hidden. Otherwise
        // highlightValue(-1, -1) clears the highlight and the arrow is shown.
        if (currentDate.get(Calendar.YEAR) == currentYearEnd.get(Calendar.YEAR) && currentDate.get(Calendar.MONTH) == currentYearEnd.get(Calendar.MONTH)) {
            ChartPopupView popup = new ChartPopupView(getActivity(), R.layout.view_chart_popup);
            chart.setMarkerView(popup);
            chart.highlightValue(currentYearEnd.get(Calendar.MONTH), 0);
            dateAfterButton.setVisibility(View.GONE);
        } else {
            chart.highlightValue(-1, -1);
            dateAfterButton.setVisibility(View.VISIBLE);
        }
        chart.notifyDataSetChanged();
        chart.invalidate();

        // The 100 ms delay runs the scroll after the new data and zoom have been applied.
        // moveViewToX puts the current month's x index at the left side of the viewport.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        chart.moveViewToX(currentYearEnd.get(Calendar.MONTH));
                        chart.invalidate();
                    }
                },
                100);
    }

    /**
     * Steps through the six types as a ring. true moves forward and wraps 5 to 0, false moves back
     * and wraps 0 to 5.
     */
    private void switchType(boolean mode) {
        int index = mainActivity.getTypeIndex();
        if (mode) {
            if (index == 5) {
                index = 0;
            } else {
                index++;
            }
        } else {
            if (index == 0) {
                index = 5;
            } else {
                index--;
            }
        }
        showType(index);
    }

    /**
     * Hides all seven panels. showType then shows only the ones the chosen type uses.
     */
    private void hideAllViews() {
        caloriesContainer.setVisibility(View.GONE);
        bodyFatContainer.setVisibility(View.GONE);
        bodyWaterFemaleContainer.setVisibility(View.GONE);
        bodyWaterMaleContainer.setVisibility(View.GONE);
        currentContainer.setVisibility(View.GONE);
        toLoseContainer.setVisibility(View.GONE);
        weightContainer.setVisibility(View.GONE);
    }

    /**
     * Stores the new type in mainActivity before building any panel or chart, because both read
     * the type back from mainActivity. It relies on loadData having filled weightValues,
     * averageValues and currentBmi.
     */
    private void showType(int index) {
        hideAllViews();

        chart.getAxisLeft().removeAllLimitLines();
        goalLayout.setVisibility(View.GONE);
        mainActivity.setTypeIndex(index);

        // Percentage is the default Y label. Types 0 and 5 overwrite it below.
        chartYLabel.setText(getString(R.string.percentage).toUpperCase(Locale.US));

        switch (index) {
            case 0:
                chartYLabel.setText(getString(R.string.weight).toUpperCase(Locale.US) + "(" + mainActivity.getTypeUnit() + ")");
                currentContainer.setVisibility(View.VISIBLE);
                weightContainer.setVisibility(View.VISIBLE);

                toLoseContainer.setVisibility(View.VISIBLE);
                toLoseNote.setText(getString(R.string.index_to_lose_weight));

                // Sets a placeholder first. Each branch below either replaces it or hides the
                // panel.
                toLoseValue.setText("-- " + mainActivity.getTypeUnit());

                if (currentBmi == 0) {
                    toLoseValue.setText("-- " + mainActivity.getTypeUnit());
                    toLoseContainer.setVisibility(View.GONE);
                } else if (currentBmi < 18.5f) {
                    float value = MyApplication.bmiToWeight(userHeight, 18.5f) - weightValues[0];
                    float weightTo = Math.abs(value);
                    toLoseValue.setText("+" + MyApplication.formatWeight(weightTo, 0, mainActivity.getUnitIndex()) + " " + mainActivity.getTypeUnit());
                    toLoseImage.setImageResource(R.drawable.data_index_weight_arrow_up);
                    toLoseNote.setText(getString(R.string.index_to_gain_weight));
                } else if (currentBmi > 24.9f) {
                    float value = weightValues[0] - MyApplication.bmiToWeight(userHeight, 24.9f);
                    float weightTo = Math.abs(value);
                    toLoseValue.setText("-" + MyApplication.formatWeight(weightTo, 0, mainActivity.getUnitIndex()) + " " + mainActivity.getTypeUnit());
                    toLoseImage.setImageResource(R.drawable.data_index_weight_arrow_down);
                    toLoseNote.setText(getString(R.string.index_to_lose_weight));
                } else {
                    toLoseValue.setText("-- " + mainActivity.getTypeUnit());
                    toLoseContainer.setVisibility(View.GONE);
                }

                break;
            case 1:
                toLoseContainer.setVisibility(View.VISIBLE);
                bodyFatContainer.setVisibility(View.VISIBLE);
                toLoseNote.setText(getString(R.string.index_to_lose_body_fat));

                toLoseValue.setText("-- " + mainActivity.getTypeUnit());

                // The body fat band is 14 to 21. For example 25.0 shows "-4.0" and 11.5 shows
                // "+2.5". A value of 0, or a value on or inside the bounds, hides the panel.
                if(weightValues[1] == 0) {
                    toLoseValue.setText("-- " + mainActivity.getTypeUnit());
                    toLoseImage.setImageResource(R.drawable.data_index_weight_arrow_up);
                    toLoseContainer.setVisibility(View.GONE);

                } else if(weightValues[1] < 14.0f) {
                    float value = 14.0f - weightValues[1];
                    toLoseValue.setText("+" + MyApplication.oneDecimalFormat.format(value) + " " + mainActivity.getTypeUnit());
                    toLoseImage.setImageResource(R.drawable.data_index_weight_arrow_up);
                    toLoseNote.setText(getString(R.string.index_to_gain_body_fat));

                } else if(weightValues[1] > 21.0f) {
                    float value = weightValues[1] - 21.0f;
                    toLoseValue.setText("-" + MyApplication.oneDecimalFormat.format(value) + " " + mainActivity.getTypeUnit());
                    toLoseImage.setImageResource(R.drawable.data_index_weight_arrow_down);
                    toLoseNote.setText(getString(R.string.index_to_lose_body_fat));

                } else {
                    toLoseValue.setText("-- " + mainActivity.getTypeUnit());
                    toLoseContainer.setVisibility(View.GONE);
                }

                break;
            case 2:
                // A user_sexual value of 0 picks the male panel and any other value picks the
                // female one. Types 3 and 4 show no extra panel.
                if (preferences.getInt("user_sexual", 0) == 0) {
                    bodyWaterMaleContainer.setVisibility(View.VISIBLE);
                } else {
                    bodyWaterFemaleContainer.setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                caloriesContainer.setVisibility(View.VISIBLE);
                chartYLabel.setText(getString(R.string.calories).toUpperCase(Locale.US) + "(" + mainActivity.getTypeUnit() + ")");
                break;
        }

        dateLayout.setBackgroundResource(mainActivity.getTypeColor());
        typeText.setText(mainActivity.getTypeName().toUpperCase(Locale.US) + "(" + mainActivity.getTypeUnit() + ")");

        typeText.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        chartXLabel.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        chartYLabel.setTextColor(getResources().getColor(mainActivity.getTypeColor()));

        typeBeforeButton.setColorFilter(getResources().getColor(mainActivity.getTypeColor()), PorterDuff.Mode.SRC_IN);
        typeAfterButton.setColorFilter(getResources().getColor(mainActivity.getTypeColor()), PorterDuff.Mode.SRC_IN);

        averageDivider.setBackgroundResource(mainActivity.getTypeColor());
        averageDate.setTextColor(getResources().getColor(mainActivity.getTypeColor()));

        averageTitle.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        averageType.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        averageType.setText(mainActivity.getTypeName());

        // Only the weight type fills the unit labels in the current panel and formats its average
        // through formatWeight with the unit index. Other types use one decimal place, and an
        // average of 0 shows "--".
        if (index == 0) {
            TextView textView = (TextView) currentContainer.findViewById(R.id.textView_index_current_goal_weight_unit);
            textView.setText(mainActivity.getTypeUnit());
            textView = (TextView) currentContainer.findViewById(R.id.textView_index_current_current_weight_unit);
            textView.setText(mainActivity.getTypeUnit());
            textView = (TextView) currentContainer.findViewById(R.id.textView_index_current_weight_to_lose_unit);
            textView.setText(mainActivity.getTypeUnit());

            if (averageValues[index] != 0) {
                averageValue.setText(MyApplication.formatWeight(averageValues[index], 0, mainActivity.getUnitIndex()) + " " + mainActivity.getTypeUnit());
            } else {
                averageValue.setText("-- " + mainActivity.getTypeUnit());
            }
        } else {
            if (averageValues[index] != 0) {
                averageValue.setText("" + MyApplication.oneDecimalFormat.format(averageValues[index]) + " " + mainActivity.getTypeUnit());
            } else {
                averageValue.setText("-- " + mainActivity.getTypeUnit());
            }
        }

        toLoseNote.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        toLoseImage.setColorFilter(getResources().getColor(mainActivity.getTypeColor()), PorterDuff.Mode.SRC_IN);

        // Redraws the chart so it uses the new type's column, scaling and colours.
        drawChart(12);
    }

    /**
     * Reads the range averages, the first recorded weight and the latest entry before now. It
     * fills averageValues, weightValues and currentBmi, then updates the current, calorie, weight,
     * body fat and body water panels. The database is opened once here and closed at the end, and
     * each cursor is closed right after it is read.
     */
    private void loadData() {
        db.open();

        // Starts at zeros so that a range with no rows shows "--" for every type.
        averageValues = new float[]{0, 0, 0, 0, 0, 0};

        //get average value for range
        final Cursor cursor = db.getAverages(mainActivity.getRangeStart().getTimeInMillis(), mainActivity.getRangeEnd().getTimeInMillis());
        if (cursor.moveToFirst()) {
            // Index 0 is left at 0 here and filled by the separate weight-average query below.
            averageValues = new float[]{0, cursor.getFloat(cursor.getColumnIndex("fatmass")),
                    cursor.getFloat(cursor.getColumnIndex("bodywater")),
                    cursor.getFloat(cursor.getColumnIndex("bonemass")),
                    cursor.getFloat(cursor.getColumnIndex("muscle")),
                    cursor.getFloat(cursor.getColumnIndex("calories"))};
        }
        cursor.close();

        final Cursor cursor1 = db.getAverageWeight(mainActivity.getRangeStart().getTimeInMillis(), mainActivity.getRangeEnd().getTimeInMillis());
        if (cursor1.moveToFirst()) {
            averageValues[0] = cursor1.getFloat(cursor1.getColumnIndex("weight"));
        }
        cursor1.close();

        // initial is the weight column of the first row from getAllBody. If there are no rows, the
        // user_weight preference is used instead.
        final Cursor cursorInitial = db.getAllBody();
        float initial = 0;
        if (cursorInitial.moveToFirst()) {
            initial = cursorInitial.getFloat(cursorInitial.getColumnIndex("weight"));
        } else {
            initial = preferences.getFloat("user_weight", 0);
        }
        cursorInitial.close();

        //get current value
        final Cursor cursor2 = db.getLatestBefore(Calendar.getInstance(Locale.US).getTimeInMillis());
        currentBmi = 0;
        if (cursor2.moveToFirst()) {
            // Index 0 holds initial, not the latest row's weight. The other five come from the
            // latest row before now, or are 0 when there is no such row.
            weightValues = new float[]{initial, cursor2.getFloat(cursor2.getColumnIndex("fatmass")),
                    cursor2.getFloat(cursor2.getColumnIndex("bodywater")),
                    cursor2.getFloat(cursor2.getColumnIndex("bonemass")),
                    cursor2.getFloat(cursor2.getColumnIndex("muscle")),
                    cursor2.getFloat(cursor2.getColumnIndex("calories"))};

        } else {
            weightValues = new float[]{initial, 0, 0, 0, 0, 0};
        }
        cursor2.close();

        //update current view
        TextView textView = (TextView) currentContainer.findViewById(R.id.textView_index_current_goal_weight);
        textView.setText(MyApplication.formatWeight(preferences.getFloat("user_goal", 0), 0, mainActivity.getUnitIndex()));
        if (weightValues[0] == 0) {
            // A weight of 0 falls back to the user_weight preference, so the BMI and the
            // current-weight label get a value when the table has no usable weight.
            weightValues[0] = preferences.getFloat("user_weight", 0);
        }
        // The height comes from user_height with a default of 0, while userHeight in onResume
        // defaults to 75.
        currentBmi = MyApplication.weightToBmi(preferences.getFloat("user_height", 0), weightValues[0]);
        textView = (TextView) currentContainer.findViewById(R.id.textView_index_current_current_weight);
        textView.setText(MyApplication.formatWeight(weightValues[0], 0, mainActivity.getUnitIndex()));
        textView = (TextView) currentContainer.findViewById(R.id.textView_index_current_weight_to_lose);
        // Current weight minus goal, for example 80 - 72 = 8. The result goes negative once the
        // weight is below the goal.
        float weightTo = weightValues[0] - preferences.getFloat("user_goal", 0);
        textView.setText(MyApplication.formatWeight(weightTo, 0, mainActivity.getUnitIndex()));

        // The default maintain band is value ± 50, for example 2000 gives 1950 to 2050. At 50 or
        // below, the lower end shows 0, so 30 gives 0 to 80.
        if (weightValues[5] == 0) {
            caloriesFrom.setText("----");
            caloriesTarget.setText("----");
        } else if (weightValues[5] - 50 > 0) {
            caloriesFrom.setText("" + (weightValues[5] - 50));
            caloriesTarget.setText("" + (weightValues[5] + 50));
        } else {
            caloriesFrom.setText("0");
            caloriesTarget.setText("" + (weightValues[5] + 50));
        }
        // A lose or gain choice stays chosen, so its band is shown again for the new value.
        if (caloriesLoseLayout.isSelected()) onClick(caloriesLoseLayout);
        if (caloriesGainLayout.isSelected()) onClick(caloriesGainLayout);

        //update weight
        textView = (TextView) weightContainer.findViewById(R.id.textView_index_weight_current);
        textView.setText(getString(R.string.index_weight_current) + "\n" + MyApplication.oneDecimalFormat.format(currentBmi));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setVisibility(View.VISIBLE);
        // Strictly between 18.5 and 24.9 the marker goes at 60 dp, from 24.9 up to 29.9 at 135 dp,
        // and from 29.9 up at 210 dp. A nonzero BMI at or below 18.5 gets no new params and keeps
        // the label's earlier layout.
        if (currentBmi == 0 ) {
            textView.setVisibility(View.GONE);
        } else if (currentBmi > 18.5 && currentBmi < 24.9) {
            params.setMarginStart(MyApplication.dpToPx(60));
            textView.setLayoutParams(params);
        } else if (currentBmi >= 24.9 && currentBmi < 29.9) {
            params.setMarginStart(MyApplication.dpToPx(135));
            textView.setLayoutParams(params);
        } else if (currentBmi >= 29.9) {
            params.setMarginStart(MyApplication.dpToPx(210));
            textView.setLayoutParams(params);
        }

        //update body fat
        textView = (TextView) bodyFatContainer.findViewById(R.id.textView_index_body_fat_current);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyFatContainer.findViewById(R.id.relativeLayout_index_body_fat_current).setVisibility(View.VISIBLE);
        if (weightValues[1] == 0) {
            bodyFatContainer.findViewById(R.id.relativeLayout_index_body_fat_current).setVisibility(View.GONE);
        } else if (weightValues[1] > 14 && weightValues[1] < 21) {
            params.setMarginStart(MyApplication.dpToPx(55));
            textView.setLayoutParams(params);
        } else if (weightValues[1] >= 21 && weightValues[1] < 24) {
            params.setMarginStart(MyApplication.dpToPx(130));
            textView.setLayoutParams(params);
        } else if (weightValues[1] >= 24) {
            params.setMarginStart(MyApplication.dpToPx(215));
            textView.setLayoutParams(params);
        }

        //update body water male
        textView = (TextView) bodyWaterMaleContainer.findViewById(R.id.textView_index_body_water_male_current);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyWaterMaleContainer.findViewById(R.id.relativeLayout_index_body_water_male_current).setVisibility(View.VISIBLE);
        if (weightValues[2] == 0) {
            bodyWaterMaleContainer.findViewById(R.id.relativeLayout_index_body_water_male_current).setVisibility(View.GONE);
        } else if (weightValues[2] > 50 && weightValues[2] < 65) {
            params.setMarginStart(MyApplication.dpToPx(100));
            textView.setLayoutParams(params);
        } else if (weightValues[2] >= 65) {
            params.setMarginStart(MyApplication.dpToPx(195));
            textView.setLayoutParams(params);
        }

        //update body water female
        textView = (TextView) bodyWaterFemaleContainer.findViewById(R.id.textView_index_body_water_female_current);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyWaterFemaleContainer.findViewById(R.id.relativeLayout_index_body_water_female_current).setVisibility(View.VISIBLE);
        if (weightValues[2] == 0) {
            bodyWaterFemaleContainer.findViewById(R.id.relativeLayout_index_body_water_female_current).setVisibility(View.GONE);
        } else if (weightValues[2] > 45 && weightValues[2] < 60) {
            params.setMarginStart(MyApplication.dpToPx(100));
            textView.setLayoutParams(params);
        } else if (weightValues[2] >= 60) {
            params.setMarginStart(MyApplication.dpToPx(195));
            textView.setLayoutParams(params);
        }

        db.close();
    }

    /**
     * Sets yearStart to January 1st at 00:00:00 and yearEnd to December 31st at 23:59:59 of
     * currentDate's year. yearEnd is found by adding one year and subtracting one day, then
     * setting the time. The method then relabels the year and draws the chart.
     */
    private void updateYear() {
        yearStart = (Calendar) currentDate.clone();
        yearStart.set(Calendar.MONTH, Calendar.JANUARY);
        yearStart.set(Calendar.DAY_OF_MONTH, 1);
        yearStart.set(Calendar.HOUR_OF_DAY, 0);
        yearStart.set(Calendar.MINUTE, 0);
        yearStart.set(Calendar.SECOND, 0);

        yearEnd = (Calendar) yearStart.clone();
        yearEnd.add(Calendar.YEAR, 1);
        yearEnd.add(Calendar.DAY_OF_MONTH, -1);
        yearEnd.set(Calendar.HOUR_OF_DAY, 23);
        yearEnd.set(Calendar.MINUTE, 59);
        yearEnd.set(Calendar.SECOND, 59);

        // loadData takes its averaging range from mainActivity, so every caller runs updateYear
        // before loadData.
        mainActivity.setDateRange(yearStart, yearEnd);

        // Only the four-digit year is shown, in both the date header and the average panel.
        SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.US);
        dateText.setText(format.format(currentDate.getTime()));
        averageDate.setText(format.format(currentDate.getTime()));

        drawChart(12);
    }

    @Override
    public void onNothingSelected() {
        Calendar today = Calendar.getInstance(Locale.US);
        if (currentDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) && currentDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
            ChartPopupView popup = new ChartPopupView(getActivity(), R.layout.view_chart_popup);
            chart.setMarkerView(popup);
            chart.highlightValue(today.get(Calendar.MONTH), 0);

        } else {
            chart.highlightValue(-1, -1);
        }
        chart.invalidate();
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight highlight) {
        Calendar today = Calendar.getInstance(Locale.US);
        if (currentDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) && currentDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
            ChartPopupView popup = new ChartPopupView(getActivity(), R.layout.view_chart_popup);
            chart.setMarkerView(popup);
            chart.highlightValue(today.get(Calendar.MONTH), 0);
        } else {
            chart.highlightValue(-1, -1);
        }

        chart.invalidate();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButton_main_date_after:
                currentDate.add(Calendar.YEAR, 1);
                updateYear();
                loadData();
                showType(mainActivity.getTypeIndex());
                break;
            case R.id.imageButton_main_date_before:
                currentDate.add(Calendar.YEAR, -1);
                updateYear();
                loadData();
                showType(mainActivity.getTypeIndex());
                break;
            case R.id.imageButton_main_type_after:
                switchType(true);
                break;
            case R.id.imageButton_main_type_before:
                switchType(false);
                break;
            case R.id.linearLayout_index_calories_lose:
                // The lose band runs from value - 500 to value - 50 when the value is above 500,
                // for example 2000 gives 1500 to 1950. Between 50 and 500 only the upper end is
                // shown, and at 50 or below both ends show "----".
                caloriesLoseLayout.setSelected(true);
                caloriesMaintainLayout.setSelected(false);
                caloriesGainLayout.setSelected(false);
                caloriesNote.setText(getString(R.string.index_calories_lose_msg));
                if (weightValues[5] == 0) {
                    caloriesFrom.setText("----");
                    caloriesTarget.setText("----");
                } else if (weightValues[5] - 500 > 0) {
                    caloriesFrom.setText("" + (weightValues[5] - 500));
                    caloriesTarget.setText("" + (weightValues[5] - 50));
                } else if (weightValues[5] - 50 > 0) {
                    caloriesFrom.setText("----");
                    caloriesTarget.setText("" + (weightValues[5] - 50));
                } else {
                    caloriesFrom.setText("----");
                    caloriesTarget.setText("----");
                }
                break;
            case R.id.linearLayout_index_calories_gain:
                caloriesLoseLayout.setSelected(false);
                caloriesMaintainLayout.setSelected(false);
                caloriesGainLayout.setSelected(true);
                caloriesNote.setText(getString(R.string.index_calories_gain_msg));
                // The gain band runs from value + 50 to value + 500, for example 2000 gives 2050
                // to 2500.
                if (weightValues[5] == 0) {
                    caloriesFrom.setText("----");
                    caloriesTarget.setText("----");
                } else {
                    caloriesFrom.setText("" + (weightValues[5] + 50));
                    caloriesTarget.setText("" + (weightValues[5] + 500));
                }
                break;
            case R.id.linearLayout_index_calories_maintain:
                caloriesLoseLayout.setSelected(false);
                caloriesMaintainLayout.setSelected(true);
                caloriesGainLayout.setSelected(false);
                caloriesNote.setText(getString(R.string.index_calories_maintain_msg));
                // This is the same ± 50 band as loadData, except that a value of 50 or below shows
                // "----" for the lower end where loadData shows "0".
                if (weightValues[5] == 0) {
                    caloriesFrom.setText("----");
                    caloriesTarget.setText("----");
                } else if (weightValues[5] - 50 > 0) {
                    caloriesFrom.setText("" + (weightValues[5] - 50));
                    caloriesTarget.setText("" + (weightValues[5] + 50));
                } else {
                    caloriesFrom.setText("----");
                    caloriesTarget.setText("" + (weightValues[5] + 50));
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Casts the host to MainActivity, so this fragment only works inside that activity. The
        // database object is created here and opened only around each group of queries.
        mainActivity = (MainActivity) getActivity();
        preferences = (this.getActivity()).getSharedPreferences("preference_user", Context.MODE_PRIVATE);
        db = new WeightDatabase(getActivity());
        currentDate = mainActivity.getCurrentDate();

        return inflater.inflate(R.layout.fragment_year, container, false);
    }

    @Override
    public void onResume() {
        // Uses 75 when no height is stored, then reloads the data and panels each time the
        // fragment comes back to the foreground.
        userHeight = preferences.getFloat("user_height", 75);

        loadData();
        showType(mainActivity.getTypeIndex());

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        dateLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_main_date);
        dateText = (TextView) view.findViewById(R.id.textView_main_date);
        dateBeforeButton = (ImageButton) view.findViewById(R.id.imageButton_main_date_before);
        dateAfterButton = (ImageButton) view.findViewById(R.id.imageButton_main_date_after);
        // Hides the week row in the year view.
        view.findViewById(R.id.linearLayout_main_chart_week).setVisibility(View.GONE);

        typeText = (TextView) view.findViewById(R.id.textView_main_type);
        typeBeforeButton = (ImageButton) view.findViewById(R.id.imageButton_main_type_before);
        typeAfterButton = (ImageButton) view.findViewById(R.id.imageButton_main_type_after);

        chartXLabel = (TextView) view.findViewById(R.id.textView_main_chart_xLable);
        chartYLabel = (TextView) view.findViewById(R.id.textView_main_chart_yLable);
        // The Y label is animated with the rotate_left_top animation despite the variable's name.
        Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_left_top);
        chartYLabel.setAnimation(animFadeIn);
        animFadeIn.start();

        chart = (LineChart) view.findViewById(R.id.chart);
        goalLayout = (LinearLayout) view.findViewById(R.id.linearLayout_main_chart_goal);

        caloriesContainer = view.findViewById(R.id.container_index_calories);
        bodyFatContainer = view.findViewById(R.id.container_index_body_fat);
        bodyWaterFemaleContainer = view.findViewById(R.id.container_index_body_water_female);
        bodyWaterMaleContainer = view.findViewById(R.id.container_index_body_water_male);
        currentContainer = view.findViewById(R.id.container_index_current);
        toLoseContainer = view.findViewById(R.id.container_index_to_lose);
        weightContainer = view.findViewById(R.id.container_index_weight);

        toLoseImage = (ImageView) view.findViewById(R.id.imageView_index_to_lose);
        toLoseValue = (TextView) view.findViewById(R.id.textView_index_to_lose);
        toLoseNote = (TextView) view.findViewById(R.id.textView_index_to_lose_note);

        averageValue = (TextView) view.findViewById(R.id.textView_main_average);
        averageDate = (TextView) view.findViewById(R.id.textView_main_average_date);
        averageTitle = (TextView) view.findViewById(R.id.textView_main_average_title);
        averageType = (TextView) view.findViewById(R.id.textView_main_average_type);
        averageDivider = view.findViewById(R.id.view_main_average_divider);

        caloriesLoseLayout = (LinearLayout) view.findViewById(R.id.linearLayout_index_calories_lose);
        caloriesMaintainLayout = (LinearLayout) view.findViewById(R.id.linearLayout_index_calories_maintain);
        // Maintain starts selected, which matches the ± 50 band loadData writes. loadData
        // re-applies only the lose and gain choices.
        caloriesMaintainLayout.setSelected(true);
        caloriesGainLayout = (LinearLayout) view.findViewById(R.id.linearLayout_index_calories_gain);

        caloriesNote = (TextView) view.findViewById(R.id.textView_index_calories_note);
        caloriesFrom = (TextView) view.findViewById(R.id.textView_index_calories_from);
        caloriesTarget = (TextView) view.findViewById(R.id.textView_index_calories_target);

        // The marker layouts start visible; loadData hides any whose value is 0.
        view.findViewById(R.id.relativeLayout_index_body_fat_current).setVisibility(View.VISIBLE);
        view.findViewById(R.id.relativeLayout_index_body_water_male_current).setVisibility(View.VISIBLE);
        view.findViewById(R.id.relativeLayout_index_body_water_female_current).setVisibility(View.VISIBLE);
        // Hides both body water detail rows. Only the marker rows above stay visible.
        view.findViewById(R.id.linearLayout_index_body_water_male).setVisibility(View.GONE);
        view.findViewById(R.id.linearLayout_index_body_water_female).setVisibility(View.GONE);

        dateBeforeButton.setOnClickListener(this);
        dateAfterButton.setOnClickListener(this);

        typeBeforeButton.setOnClickListener(this);
        typeAfterButton.setOnClickListener(this);

        caloriesLoseLayout.setOnClickListener(this);
        caloriesMaintainLayout.setOnClickListener(this);
        caloriesGainLayout.setOnClickListener(this);

        // Dragging is allowed but every kind of zoom is off, and taps and drags do not highlight.
        // The highlight is set only by code.
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setOnChartValueSelectedListener(this);

        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDescription("");

        chart.getLegend().setEnabled(false);

        chart.setGridBackgroundColor(getResources().getColor(R.color.gray_light));
        // Leaves 40 extra on top, the same 40 that drawChart adds to the goal label's top margin,
        // and 15 on the right.
        chart.setExtraOffsets(0f, 40f, 15f, 0f);

        YAxis axisLeft = chart.getAxisLeft();

        // 0 to 100 is only the starting range. drawChart replaces the maximum on every redraw.
        axisLeft.setAxisMaxValue(100f);
        axisLeft.setAxisMinValue(0f);
        axisLeft.setLabelCount(5, false);
        axisLeft.setDrawAxisLine(false);
        axisLeft.setDrawLabels(true);
        axisLeft.setTextSize(10f);
        axisLeft.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                // Shows axis labels with no fraction digits, so 37.8 shows as 38.
                NumberFormat format = NumberFormat.getInstance();
                format.setMaximumFractionDigits(0);
                return format.format(value);
            }
        });
        axisLeft.setDrawLimitLinesBehindData(false);
        chart.getAxisRight().setEnabled(false);

        XAxis xAxis = chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);
        xAxis.setDrawLabels(true);

        // First load of the fragment: the year range, then the data, then the panels and chart for
        // the stored type.
        updateYear();
        loadData();
        showType(mainActivity.getTypeIndex());

        super.onViewCreated(view, savedInstanceState);
    }
}
