/*
 * Shows one month of body readings for the measurement type held by MainActivity: a line chart
 * with one point per day, the month's average, and panels built from the newest readings (BMI and
 * weight to lose, body fat, body water, calorie bands). updateMonth fixes the month's first and
 * last instant and hands them to the activity as the date range. loadData reads averages for that
 * range and the latest values from WeightDatabase into averageValues, latestValues and bmi.
 * showType stores the type index on the activity, shows the matching panels and redraws the chart
 * through drawChart. The date buttons run updateMonth, loadData and showType in that order, since
 * each step reads what the one before it set.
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
 * Listens for clicks on its own buttons and on the three calorie rows, and for chart selections,
 * which it uses to put the highlight back on today.
 */
public class MonthFragment extends Fragment implements View.OnClickListener, OnChartValueSelectedListener {
    private MainActivity mainActivity;
    private SharedPreferences prefs;
    /**
     * selectedMonth is the month on display and is moved in place by the date buttons. updateMonth
     * clones monthStart and monthEnd from it and pins them to the first day at 00:00:00 and the
     * last day at 23:59:59. drawChart walks forward from monthStart.
     */
    private Calendar selectedMonth, monthStart, monthEnd;
    /**
     * height is refreshed from preferences in onResume. Every loadData resets and recomputes bmi,
     * and the weight panels treat a bmi of 0 as no reading.
     */
    private float height, bmi;
    /**
     * Both arrays use the same slots as the type index: 0 weight, 1 fatmass, 2 bodywater, 3
     * bonemass, 4 muscle, 5 calories. loadData replaces them whole and showType reads them, so
     * loadData must run before showType.
     */
    private float[] latestValues, averageValues;
    /**
     * Opened and closed around each batch of queries, in loadData and again in drawChart.
     */
    private WeightDatabase bodyDao;
    private RelativeLayout dateLayout;
    private TextView dateText, caloriesNoteText, caloriesFromText, caloriesTargetText;
    private TextView typeText, xLabelText;
    private TextView averageText, averageDateText, averageTypeText, averageTitleText;
    private TextView yLabelText, toLoseText, toLoseNoteText;
    private ImageView toLoseImage;
    private View caloriesContainer, currentContainer, toLoseContainer, weightContainer;
    private View bodyFatContainer, maleWaterContainer, femaleWaterContainer, averageDivider;
    private ImageButton dateBeforeButton, dateAfterButton, typeBeforeButton, typeAfterButton;
    private LinearLayout caloriesLoseLayout, caloriesMaintainLayout, caloriesGainLayout;
    private LinearLayout goalLayout;
    private LineChart chart;

    /**
     * Acts on the clicked view's id. The date cases reload everything for the new month and the
     * type cases cycle the type. Each calorie row selects itself, clears the other two and writes
     * a band of values around latestValues[5]. All three rows show dashes when that value is 0.
     */
    @Override
    public void onClick(View v) {
        int addMonthAmount = 1;
        switch (v.getId()) {
            case R.id.imageButton_main_date_before:
                // There is no break here: the before button sets a step of -1 and falls into the
                // after case, so both buttons share one reload path.
                addMonthAmount = -1;
            case R.id.imageButton_main_date_after:
                // add changes selectedMonth in place and rolls the year over, e.g. a step of -1
                // from the first month of a year lands on the last month of the year before. The
                // order after it matters: updateMonth sets the date range that loadData queries,
                // and showType reads the arrays that loadData fills.
                selectedMonth.add(Calendar.MONTH, addMonthAmount);
                updateMonth();
                loadData();
                showType(mainActivity.getTypeIndex());
                break;
            case R.id.imageButton_main_type_before:
                shiftType(false);
                break;
            case R.id.imageButton_main_type_after:
                shiftType(true);
                break;
            case R.id.linearLayout_index_calories_lose:
                caloriesLoseLayout.setSelected(true);
                caloriesMaintainLayout.setSelected(false);
                caloriesGainLayout.setSelected(false);
                caloriesNoteText.setText(getString(R.string.index_calories_lose_msg));
                // Lose band: the lower end is the value minus 500 and the target is the value
                // minus 50, e.g. 2000 gives 1500 to 1950. At 500 or less only the target is shown,
                // and at 50 or less neither is. The numbers are float concatenations, so they read
                // like 1500.0.
                if (latestValues[5] == 0f) {
                    caloriesFromText.setText("----");
                    caloriesTargetText.setText("----");
                } else {
                    if ((latestValues[5] - 500f) > 0f) {
                        caloriesFromText.setText("" + (latestValues[5] - 500f));
                        caloriesTargetText.setText("" + (latestValues[5] - 50f));
                    } else if ((latestValues[5] - 50f) > 0f) {
                        caloriesFromText.setText("----");
                        caloriesTargetText.setText("" + (latestValues[5] - 50f));
                    } else {
                        caloriesFromText.setText("----");
                        caloriesTargetText.setText("----");
                    }
                }
                break;
            case R.id.linearLayout_index_calories_maintain:
                caloriesLoseLayout.setSelected(false);
                caloriesMaintainLayout.setSelected(true);
                caloriesGainLayout.setSelected(false);
                caloriesNoteText.setText(getString(R.string.index_calories_maintain_msg));
                // Maintain band is the value plus or minus 50, e.g. 2000 gives 1950 to 2050. At 50
                // or less the lower end turns to dashes.
                if (latestValues[5] == 0f) {
                    caloriesFromText.setText("----");
                    caloriesTargetText.setText("----");
                } else {
                    if ((latestValues[5] - 50f) > 0f) {
                        caloriesFromText.setText("" + (latestValues[5] - 50f));
                        caloriesTargetText.setText("" + (latestValues[5] + 50f));
                    } else {
                        caloriesFromText.setText("----");
                        caloriesTargetText.setText("" + (latestValues[5] + 50f));
                    }
                }
                break;
            case R.id.linearLayout_index_calories_gain:
                caloriesLoseLayout.setSelected(false);
                caloriesMaintainLayout.setSelected(false);
                caloriesGainLayout.setSelected(true);
                caloriesNoteText.setText(getString(R.string.index_calories_gain_msg));
                // Gain band runs from the value plus 50 to the value plus 500, e.g. 2000 gives
                // 2050 to 2500.
                if (latestValues[5] == 0f) {
                    caloriesFromText.setText("----");
                    caloriesTargetText.setText("----");
                } else {
                    caloriesFromText.setText("" + (latestValues[5] + 50f));
                    caloriesTargetText.setText("" + (latestValues[5] + 500f));
                }
                break;
        }
    }

    /**
     * Before inflating, only captures the host activity, the user preferences, a WeightDatabase
     * and the starting month. Views are looked up later in onViewCreated. The host is cast to
     * MainActivity, so the fragment only works inside that activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        prefs = getActivity().getSharedPreferences("preference_user", Context.MODE_PRIVATE);
        bodyDao = new WeightDatabase(getActivity());
        selectedMonth = mainActivity.getCurrentDate();
        return inflater.inflate(R.layout.fragment_month, container, false);
    }

    /**
     * Rereads the stored height, with a default of 75, then reloads data and panels for the
     * activity's current date range. The month itself is not recomputed here.
     */
    @Override
    public void onResume() {
        height = prefs.getFloat("user_height", 75f);
        loadData();
        showType(mainActivity.getTypeIndex());
        super.onResume();
    }

    /**
     * Binds views, wires the listeners and sets up the chart. It then runs the same updateMonth,
     * loadData, showType sequence as the date buttons, so the first frame shows the starting
     * month.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        dateLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_main_date);
        dateText = (TextView) view.findViewById(R.id.textView_main_date);
        dateBeforeButton = (ImageButton) view.findViewById(R.id.imageButton_main_date_before);
        dateAfterButton = (ImageButton) view.findViewById(R.id.imageButton_main_date_after);
        view.findViewById(R.id.linearLayout_main_chart_week).setVisibility(View.GONE);
        typeText = (TextView) view.findViewById(R.id.textView_main_type);
        typeBeforeButton = (ImageButton) view.findViewById(R.id.imageButton_main_type_before);
        typeAfterButton = (ImageButton) view.findViewById(R.id.imageButton_main_type_after);
        xLabelText = (TextView) view.findViewById(R.id.textView_main_chart_xLable);
        yLabelText = (TextView) view.findViewById(R.id.textView_main_chart_yLable);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_left_top);
        yLabelText.setAnimation(animation);
        animation.start();

        chart = (LineChart) view.findViewById(R.id.chart);

        goalLayout = (LinearLayout) view.findViewById(R.id.linearLayout_main_chart_goal);

        caloriesContainer = view.findViewById(R.id.container_index_calories);
        bodyFatContainer = view.findViewById(R.id.container_index_body_fat);
        femaleWaterContainer = view.findViewById(R.id.container_index_body_water_female);
        maleWaterContainer = view.findViewById(R.id.container_index_body_water_male);
        currentContainer = view.findViewById(R.id.container_index_current);
        toLoseContainer = view.findViewById(R.id.container_index_to_lose);
        weightContainer = view.findViewById(R.id.container_index_weight);
        toLoseImage = (ImageView) view.findViewById(R.id.imageView_index_to_lose);
        toLoseText = (TextView) view.findViewById(R.id.textView_index_to_lose);
        toLoseNoteText = (TextView) view.findViewById(R.id.textView_index_to_lose_note);

        averageText = (TextView) view.findViewById(R.id.textView_main_average);
        averageDateText = (TextView) view.findViewById(R.id.textView_main_average_date);
        averageTitleText = (TextView) view.findViewById(R.id.textView_main_average_title);
        averageTypeText = (TextView) view.findViewById(R.id.textView_main_average_type);
        averageDivider = view.findViewById(R.id.view_main_average_divider);

        caloriesLoseLayout = (LinearLayout) view.findViewById(R.id.linearLayout_index_calories_lose);
        caloriesMaintainLayout = (LinearLayout) view.findViewById(R.id.linearLayout_index_calories_maintain);
        // Maintain is the default calorie band. loadData writes its values unless lose or gain is
        // selected.
        caloriesMaintainLayout.setSelected(true);
        caloriesGainLayout = (LinearLayout) view.findViewById(R.id.linearLayout_index_calories_gain);
        caloriesNoteText = (TextView) view.findViewById(R.id.textView_index_calories_note);
        caloriesFromText = (TextView) view.findViewById(R.id.textView_index_calories_from);
        caloriesTargetText = (TextView) view.findViewById(R.id.textView_index_calories_target);

        // The current-value marker rows are forced visible here. loadData hides each one again
        // when its reading is 0.
        view.findViewById(R.id.relativeLayout_index_body_fat_current).setVisibility(View.VISIBLE);
        view.findViewById(R.id.relativeLayout_index_body_water_male_current).setVisibility(View.VISIBLE);
        view.findViewById(R.id.relativeLayout_index_body_water_female_current).setVisibility(View.VISIBLE);
        view.findViewById(R.id.linearLayout_index_body_water_male).setVisibility(View.GONE);
        view.findViewById(R.id.linearLayout_index_body_water_female).setVisibility(View.GONE);

        dateBeforeButton.setOnClickListener(this);
        dateAfterButton.setOnClickListener(this);
        typeBeforeButton.setOnClickListener(this);
        typeAfterButton.setOnClickListener(this);
        caloriesLoseLayout.setOnClickListener(this);
        caloriesMaintainLayout.setOnClickListener(this);
        caloriesGainLayout.setOnClickListener(this);

        // chart
        chart.setDragEnabled(true);
        // Scaling, pinch and double-tap zoom, and tap or drag highlighting are all turned off. The
        // view changes only by dragging and by this class's own zoom, scroll and highlight calls.
        chart.setScaleEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setOnChartValueSelectedListener(this);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setDescription("");
        chart.getLegend().setEnabled(false);
        chart.setGridBackgroundColor(getResources().getColor(R.color.gray_light));
        // The 40 of extra top offset leaves room above the plot. drawChart adds the same 40 dp to
        // the goal label's top margin.
        chart.setExtraOffsets(0f, 40f, 15f, 0f);

        // chart left axis
        YAxis leftAxis = chart.getAxisLeft();
        // A starting range of 0 to 100. drawChart replaces the maximum on every draw, and the
        // minimum stays 0.
        leftAxis.setAxisMaxValue(100f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setLabelCount(5, false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawLabels(true);
        leftAxis.setTextSize(10f);
        // Axis labels are rounded to whole numbers, e.g. 37.4 prints as 37.
        leftAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis axis) {
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(0);
                return nf.format(value);
            }
        });

        leftAxis.setDrawLimitLinesBehindData(false);
        chart.getAxisRight().setEnabled(false);

        // chart x axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);
        xAxis.setDrawLabels(true);

        updateMonth();
        loadData();
        showType(mainActivity.getTypeIndex());

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Whatever was selected, this puts the highlight back on today's entry (x index = day of month
     * minus one) with a new ChartPopupView as the marker, if the current month is shown. For any
     * other month it clears the highlight. The highlight therefore cannot move away from today.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight selectionDetails) {
        Calendar today = Calendar.getInstance(Locale.US);
        if (selectedMonth.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && selectedMonth.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
            ChartPopupView marker = new ChartPopupView(getActivity(), R.layout.view_chart_popup);
            chart.setMarkerView(marker);
            chart.highlightValue(today.get(Calendar.DATE) - 1, 0);
        } else {
            chart.highlightValue(-1, -1);
        }
        chart.invalidate();
    }

    /**
     * Same snap-back as onValueSelected, used when a selection is cleared.
     */
    @Override
    public void onNothingSelected() {
        Calendar today = Calendar.getInstance(Locale.US);
        if (selectedMonth.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && selectedMonth.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
            ChartPopupView marker = new ChartPopupView(getActivity(), R.layout.view_chart_popup);
            chart.setMarkerView(marker);
            chart.highlightValue(today.get(Calendar.DATE) - 1, 0);
        } else {
            chart.highlightValue(-1, -1);
        }
        chart.invalidate();
    }

    /**
     * Pins the month bounds, hands them to the activity as the query range, labels the month and
     * redraws. The last day comes from moving to day 1, adding a month and stepping back one day,
     * e.g. a 30-day month lands on day 30.
     */
    private void updateMonth() {
        monthStart = (Calendar) selectedMonth.clone();
        monthStart.set(Calendar.DATE, 1);
        monthStart.set(Calendar.HOUR_OF_DAY, 0);
        monthStart.set(Calendar.MINUTE, 0);
        monthStart.set(Calendar.SECOND, 0);
        monthEnd = (Calendar) selectedMonth.clone();
        monthEnd.set(Calendar.DATE, 1);
        monthEnd.add(Calendar.MONTH, 1);
        monthEnd.add(Calendar.DATE, -1);
        monthEnd.set(Calendar.HOUR_OF_DAY, 23);
        monthEnd.set(Calendar.MINUTE, 59);
        monthEnd.set(Calendar.SECOND, 59);
        mainActivity.setDateRange(monthStart, monthEnd);
        // The pattern gives a three-letter English month, a dot and a four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM.yyyy", Locale.US);
        dateText.setText(sdf.format(selectedMonth.getTime()));
        averageDateText.setText(sdf.format(selectedMonth.getTime()));

        // The last day's number is the count of chart points, one per day. drawChart reads
        // monthStart, so this call must come after the assignments above.
        drawChart(monthEnd.get(Calendar.DATE));
    }

    /**
     * Cycles the type index through 0 to 5 with wrap-around: right from 5 goes to 0, and left from
     * 0 goes to 5.
     */
    private void shiftType(boolean right) {
        int index = mainActivity.getTypeIndex();
        index = right ? ((index == 5) ? 0 : (index + 1)) : ((index == 0) ? 5 : (index - 1));
        showType(index);
    }

    /**
     * Stores the index on the activity first, because drawChart reads it back through getTypeIndex
     * and the activity's name, unit and colour getters take no index. It then hides every panel,
     * shows the ones for this type, fills the to-lose text, recolours headers in the type colour,
     * writes the month average and redraws. Indexes 3 and 4 show no extra panel.
     */
    private void showType(int index) {
        hideContainers();
        mainActivity.setTypeIndex(index);
        // Default y label; cases 0 and 5 replace it.
        yLabelText.setText(getString(R.string.percentage).toUpperCase(Locale.US));

        switch (index) {
            case 0:
                yLabelText.setText(getString(R.string.weight).toUpperCase(Locale.US)
                        + "(" + mainActivity.getTypeUnit() + ")");
                currentContainer.setVisibility(View.VISIBLE);
                weightContainer.setVisibility(View.VISIBLE);
                toLoseContainer.setVisibility(View.VISIBLE);
                toLoseNoteText.setText(getString(R.string.index_to_lose_weight));
                toLoseText.setText("-- " + mainActivity.getTypeUnit());
                // Weight uses BMI bands. Below 18.5 it shows the weight to gain to reach BMI 18.5,
                // and above 24.9 the weight to lose to reach 24.9, both from
                // MyApplication.bmiToWeight at the stored height. Inside the band, or with a bmi
                // of 0, the to-lose panel is hidden.
                if (bmi == 0f) {
                    toLoseText.setText("-- " + mainActivity.getTypeUnit());
                    toLoseContainer.setVisibility(View.GONE);
                } else if (bmi < 18.5f) {
                    float toGain = Math.abs(MyApplication.bmiToWeight(height, 18.5f) - latestValues[0]);
                    String toGainText = MyApplication.formatWeight(toGain, 0, mainActivity.getUnitIndex());
                    toLoseText.setText("+" + toGainText + " " + mainActivity.getTypeUnit());
                    toLoseImage.setImageResource(R.drawable.data_index_weight_arrow_up);
                    toLoseNoteText.setText(getString(R.string.index_to_gain_weight));
                } else if (bmi > 24.9f) {
                    float toLose = Math.abs(latestValues[0] - MyApplication.bmiToWeight(height, 24.9f));
                    String toLoseValueText = MyApplication.formatWeight(toLose, 0, mainActivity.getUnitIndex());
                    toLoseText.setText("-" + toLoseValueText + " " + mainActivity.getTypeUnit());
                    toLoseImage.setImageResource(R.drawable.data_index_weight_arrow_down);
                    toLoseNoteText.setText(getString(R.string.index_to_lose_weight));
                } else {
                    toLoseText.setText("-- " + mainActivity.getTypeUnit());
                    toLoseContainer.setVisibility(View.GONE);
                }
                break;
            case 1:
                toLoseContainer.setVisibility(View.VISIBLE);
                bodyFatContainer.setVisibility(View.VISIBLE);
                toLoseNoteText.setText(getString(R.string.index_to_lose_body_fat));
                toLoseText.setText("-- " + mainActivity.getTypeUnit());
                // Body fat uses a band of 14 to 21, formatted with MyApplication.oneDecimalFormat.
                // A reading of 25 shows a loss of 4 and a reading of 10 shows a gain of 4. A
                // reading of 0, or one inside the band, hides the panel.
                if (latestValues[1] == 0f) {
                    toLoseText.setText("-- " + mainActivity.getTypeUnit());
                    toLoseImage.setImageResource(R.drawable.data_index_weight_arrow_up);
                    toLoseContainer.setVisibility(View.GONE);
                } else if (latestValues[1] < 14f) {
                    float toGain = 14f - latestValues[1];
                    toLoseText.setText("+" + MyApplication.oneDecimalFormat.format(toGain) + " " + mainActivity.getTypeUnit());
                    toLoseImage.setImageResource(R.drawable.data_index_weight_arrow_up);
                    toLoseNoteText.setText(getString(R.string.index_to_gain_body_fat));
                } else if (latestValues[1] > 21f) {
                    float toLose = latestValues[1] - 21f;
                    toLoseText.setText("-" + MyApplication.oneDecimalFormat.format(toLose) + " " + mainActivity.getTypeUnit());
                    toLoseImage.setImageResource(R.drawable.data_index_weight_arrow_down);
                    toLoseNoteText.setText(getString(R.string.index_to_lose_body_fat));
                } else {
                    toLoseText.setText("-- " + mainActivity.getTypeUnit());
                    toLoseContainer.setVisibility(View.GONE);
                }
                break;
            case 2:
                // A stored value of 0, which is also the default, picks the male panel; any other
                // value picks the female panel.
                int sex = prefs.getInt("user_sexual", 0);
                View waterConatiner = (sex == 0) ? maleWaterContainer : femaleWaterContainer;
                waterConatiner.setVisibility(View.VISIBLE);
                break;
            case 5:
                caloriesContainer.setVisibility(View.VISIBLE);
                yLabelText.setText(getString(R.string.calories).toUpperCase(Locale.US)
                        + "(" + mainActivity.getTypeUnit() + ")");
                break;
        }
        dateLayout.setBackgroundResource(mainActivity.getTypeColor());
        typeText.setText(mainActivity.getTypeName().toUpperCase(Locale.US)
                + "(" + mainActivity.getTypeUnit() + ")");
        typeText.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        xLabelText.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        yLabelText.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        typeBeforeButton.setColorFilter(getResources().getColor(mainActivity.getTypeColor()), PorterDuff.Mode.SRC_IN);
        typeAfterButton.setColorFilter(getResources().getColor(mainActivity.getTypeColor()), PorterDuff.Mode.SRC_IN);
        averageDivider.setBackgroundResource(mainActivity.getTypeColor());
        averageDateText.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        averageTitleText.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        averageTypeText.setTextColor(getResources().getColor(mainActivity.getTypeColor()));

        averageTypeText.setText(mainActivity.getTypeName());
        // Weight averages go through MyApplication.formatWeight with the unit index, and other
        // types use one-decimal formatting. An average of exactly 0 is shown as dashes.
        if (index == 0) {
            TextView goalUnitText = (TextView) currentContainer.findViewById(R.id.textView_index_current_goal_weight_unit);
            goalUnitText.setText(mainActivity.getTypeUnit());
            TextView currentUnitText = (TextView) currentContainer.findViewById(R.id.textView_index_current_current_weight_unit);
            currentUnitText.setText(mainActivity.getTypeUnit());
            TextView toLoseUnitText = (TextView) currentContainer.findViewById(R.id.textView_index_current_weight_to_lose_unit);
            toLoseUnitText.setText(mainActivity.getTypeUnit());
            if (averageValues[index] != 0f) {
                averageText.setText(
                        MyApplication.formatWeight(averageValues[index], 0, mainActivity.getUnitIndex())
                                + " " + mainActivity.getTypeUnit());
            } else {
                averageText.setText("-- " + mainActivity.getTypeUnit());
            }
        } else {
            if (averageValues[index] != 0f) {
                averageText.setText("" + MyApplication.oneDecimalFormat.format(averageValues[index])
                        + " " + mainActivity.getTypeUnit());
            } else {
                averageText.setText("-- " + mainActivity.getTypeUnit());
            }
        }
        toLoseNoteText.setTextColor(getResources().getColor(mainActivity.getTypeColor()));
        toLoseImage.setColorFilter(getResources().getColor(mainActivity.getTypeColor()), PorterDuff.Mode.SRC_IN);

        // monthEnd must already have been set by updateMonth.
        drawChart(monthEnd.get(Calendar.DATE));
    }

    /**
     * Hides the seven type-specific panels so that showType reveals only the ones for the new
     * type.
     */
    private void hideContainers() {
        caloriesContainer.setVisibility(View.GONE);
        bodyFatContainer.setVisibility(View.GONE);
        femaleWaterContainer.setVisibility(View.GONE);
        maleWaterContainer.setVisibility(View.GONE);
        currentContainer.setVisibility(View.GONE);
        toLoseContainer.setVisibility(View.GONE);
        weightContainer.setVisibility(View.GONE);
    }

    /**
     * Fills averageValues for the activity's date range and latestValues with the newest readings,
     * then derives bmi. It then writes the goal and current weight texts, the calorie band, and
     * the marker label positions on the BMI, body-fat and water scales. All queries run between
     * the open here and the close at the end.
     */
    private void loadData() {
        bodyDao.open();
        // All slots stay 0 when the range has no rows.
        averageValues = new float[]{0f, 0f, 0f, 0f, 0f, 0f};
        Cursor cursor = bodyDao.getAverages(
                mainActivity.getRangeStart().getTimeInMillis(),
                mainActivity.getRangeEnd().getTimeInMillis());
        if (cursor.moveToFirst()) {
            // Slot 0 is filled by the separate weight-average query below.
            averageValues = new float[]{0f,
                    cursor.getFloat(cursor.getColumnIndex("fatmass")),
                    cursor.getFloat(cursor.getColumnIndex("bodywater")),
                    cursor.getFloat(cursor.getColumnIndex("bonemass")),
                    cursor.getFloat(cursor.getColumnIndex("muscle")),
                    cursor.getFloat(cursor.getColumnIndex("calories"))
            };
        }
        cursor.close();
        cursor = bodyDao.getAverageWeight(
                mainActivity.getRangeStart().getTimeInMillis(),
                mainActivity.getRangeEnd().getTimeInMillis());
        if (cursor.moveToFirst()) {
            averageValues[0] = cursor.getFloat(cursor.getColumnIndex("weight"));
        }
        cursor.close();
        // Slot 0 of latestValues takes the weight column from the first row of getAllBody. When
        // there are no rows it falls back to the stored profile weight. The other slots come from
        // getLatestBefore the current time, or stay 0.
        float yesterdayWeight = 0;
        cursor = bodyDao.getAllBody();
        if (cursor.moveToFirst()) {
            yesterdayWeight = cursor.getFloat(cursor.getColumnIndex("weight"));
        } else {
            yesterdayWeight = prefs.getFloat("user_weight", 0f);
        }
        cursor.close();
        cursor = bodyDao.getLatestBefore(Calendar.getInstance(Locale.US).getTimeInMillis());
        bmi = 0f;
        if (cursor.moveToFirst()) {
            latestValues = new float[]{yesterdayWeight,
                    cursor.getFloat(cursor.getColumnIndex("fatmass")),
                    cursor.getFloat(cursor.getColumnIndex("bodywater")),
                    cursor.getFloat(cursor.getColumnIndex("bonemass")),
                    cursor.getFloat(cursor.getColumnIndex("muscle")),
                    cursor.getFloat(cursor.getColumnIndex("calories"))
            };
        } else {
            latestValues = new float[]{yesterdayWeight, 0f, 0f, 0f, 0f, 0f};
        }
        cursor.close();

        TextView weightGoalText = (TextView) currentContainer.findViewById(R.id.textView_index_current_goal_weight);
        weightGoalText.setText(MyApplication.formatWeight(prefs.getFloat("user_goal", 0f), 0, mainActivity.getUnitIndex()));
        // A zero weight falls back to the profile weight before the BMI is derived, so the BMI and
        // the current-weight text use the same number.
        if (latestValues[0] == 0f) latestValues[0] = prefs.getFloat("user_weight", 0f);
        bmi = MyApplication.weightToBmi(prefs.getFloat("user_height", 0f), latestValues[0]);
        TextView weightCurrentText = (TextView) currentContainer.findViewById(R.id.textView_index_current_current_weight);
        weightCurrentText.setText(MyApplication.formatWeight(latestValues[0], 0, mainActivity.getUnitIndex()));
        TextView weightLoseText = (TextView) currentContainer.findViewById(R.id.textView_index_current_weight_to_lose);
        // Weight to lose is current minus goal, e.g. 80 and 72 give 8. It goes negative below the
        // goal.
        weightLoseText.setText(MyApplication.formatWeight(latestValues[0] - prefs.getFloat("user_goal", 0f), 0, mainActivity.getUnitIndex()));

        // Writes the default band as in onClick's maintain case, except that a value of 50 or less
        // shows 0 as the lower end instead of dashes.
        if (latestValues[5] == 0f) {
            caloriesFromText.setText("----");
            caloriesTargetText.setText("----");
        } else {
            if ((latestValues[5] - 50f) > 0f) {
                caloriesFromText.setText("" + (latestValues[5] - 50f));
                caloriesTargetText.setText("" + (latestValues[5] + 50f));
            } else {
                caloriesFromText.setText("0");
                caloriesTargetText.setText("" + (latestValues[5] + 50f));
            }
        }
        // A lose or gain choice stays chosen, so its band is shown again for the new value.
        if (caloriesLoseLayout.isSelected()) onClick(caloriesLoseLayout);
        if (caloriesGainLayout.isSelected()) onClick(caloriesGainLayout);

        TextView bmiIndexText = (TextView) weightContainer.findViewById(R.id.textView_index_weight_current);
        bmiIndexText.setText(getString(R.string.index_weight_current) + "\n" + MyApplication.oneDecimalFormat.format(bmi));
        RelativeLayout.LayoutParams weightParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bmiIndexText.setVisibility(View.VISIBLE);
        // The BMI marker label is shifted along its scale by a start margin: 60 dp above 18.5 and
        // below 24.9, 135 dp from 24.9 to below 29.9, and 210 dp from 29.9 up. For example, 26.3
        // gets 135 dp. A BMI of 18.5 or less, other than 0, keeps the label's existing layout
        // params; 0 hides the label.
        if (bmi == 0f) {
            bmiIndexText.setVisibility(View.GONE);
        } else if (bmi > 18.5 && bmi < 24.9) {
            weightParams.setMarginStart(MyApplication.dpToPx(60));
            bmiIndexText.setLayoutParams(weightParams);
        } else if (bmi >= 24.9 && bmi < 29.9) {
            weightParams.setMarginStart(MyApplication.dpToPx(135));
            bmiIndexText.setLayoutParams(weightParams);
        } else if (bmi >= 29.9) {
            weightParams.setMarginStart(MyApplication.dpToPx(210));
            bmiIndexText.setLayoutParams(weightParams);
        }

        TextView bodyFatCurrentText = (TextView) bodyFatContainer.findViewById(R.id.textView_index_body_fat_current);
        RelativeLayout.LayoutParams bodyFatParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bodyFatContainer.findViewById(R.id.relativeLayout_index_body_fat_current).setVisibility(View.VISIBLE);
        // Body fat uses the same scheme: above 14 and below 21 at 55 dp, 21 to below 24 at 130 dp,
        // 24 and up at 215 dp. A reading of 14 or less keeps the existing params, and 0 hides the
        // marker row.
        if (latestValues[1] == 0f) {
            bodyFatContainer.findViewById(R.id.relativeLayout_index_body_fat_current).setVisibility(View.GONE);
        } else if (latestValues[1] > 14f && latestValues[1] < 21f) {
            bodyFatParams.setMarginStart(MyApplication.dpToPx(55));
            bodyFatCurrentText.setLayoutParams(bodyFatParams);
        } else if (latestValues[1] >= 21f && latestValues[1] < 24f) {
            bodyFatParams.setMarginStart(MyApplication.dpToPx(130));
            bodyFatCurrentText.setLayoutParams(bodyFatParams);
        } else if (latestValues[1] >= 24f) {
            bodyFatParams.setMarginStart(MyApplication.dpToPx(215));
            bodyFatCurrentText.setLayoutParams(bodyFatParams);
        }

        TextView maleWaterCurrentText =
                (TextView) maleWaterContainer.findViewById(R.id.textView_index_body_water_male_current);
        RelativeLayout.LayoutParams maleWaterParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        maleWaterContainer.findViewById(R.id.relativeLayout_index_body_water_male_current).setVisibility(View.VISIBLE);
        // Male water: above 50 and below 65 at 100 dp, 65 and up at 195 dp. A reading of 50 or
        // less keeps the existing params, and 0 hides the row.
        if (latestValues[2] == 0f) {
            maleWaterContainer.findViewById(R.id.relativeLayout_index_body_water_male_current).setVisibility(View.GONE);
        } else if (latestValues[2] > 50f && latestValues[2] < 65f) {
            maleWaterParams.setMarginStart(MyApplication.dpToPx(100));
            maleWaterCurrentText.setLayoutParams(maleWaterParams);
        } else if (latestValues[2] >= 65f) {
            maleWaterParams.setMarginStart(MyApplication.dpToPx(195));
            maleWaterCurrentText.setLayoutParams(maleWaterParams);
        }

        TextView femaleWaterCurrentText =
                (TextView) femaleWaterContainer.findViewById(R.id.textView_index_body_water_female_current);
        RelativeLayout.LayoutParams femaleWaterParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        femaleWaterContainer.findViewById(R.id.relativeLayout_index_body_water_female_current).setVisibility(View.VISIBLE);
        // Female water uses limits of 45 and 60 with the same offsets. Both water panels are set
        // up whatever the sex, and showType picks which one is visible.
        if (latestValues[2] == 0f) {
            femaleWaterContainer.findViewById(R.id.relativeLayout_index_body_water_female_current).setVisibility(View.GONE);
        } else if (latestValues[2] > 45f && latestValues[2] < 60f) {
            femaleWaterParams.setMarginStart(MyApplication.dpToPx(100));
            femaleWaterCurrentText.setLayoutParams(femaleWaterParams);
        } else if (latestValues[2] >= 60f) {
            femaleWaterParams.setMarginStart(MyApplication.dpToPx(195));
            femaleWaterCurrentText.setLayoutParams(femaleWaterParams);
        }

        // Pairs with the open at the top; drawChart opens its own session.
        bodyDao.close();
    }

    /**
     * Plots lastXValue daily points from monthStart for the type stored on the activity and sets
     * the y maximum. For weight it adds a goal line and label. It colours future days transparent,
     * then sets the highlight and scroll position for today. lastXValue is the number of days in
     * the month, and monthStart must already be set.
     */
    private void drawChart(int lastXValue) {
        chart.getAxisLeft().removeAllLimitLines();
        goalLayout.setVisibility(View.GONE);
        float[] plotValues = new float[lastXValue];
        ArrayList<String> xVals = new ArrayList<>();

        Calendar currentDate = (Calendar) monthStart.clone();
        Calendar todayEnd = Calendar.getInstance(Locale.US);
        todayEnd.set(Calendar.HOUR_OF_DAY, 23);
        todayEnd.set(Calendar.MINUTE, 59);
        todayEnd.set(Calendar.SECOND, 59);

        bodyDao.open();
        for (int i = 0; i < lastXValue; i++) {
            float value = 0;
            // Each day is looked up by its formatted date string using getLatestByDate. A day with
            // no row plots 0, which pulls the line down to the axis minimum of 0.
            Cursor cursor = bodyDao.getLatestByDate(MyApplication.dateFormatDayMonthYear.format(currentDate.getTime()));
            if (cursor.moveToFirst()) {
                switch (mainActivity.getTypeIndex()) {
                    case 0:
                        value = cursor.getFloat(cursor.getColumnIndex("weight"));
                        // Unit index 1 multiplies the stored weight by 2.20462, and index 2 also
                        // divides by 14. For example, 70 gives about 154.3 and about 11.0.
                        switch (mainActivity.getUnitIndex()) {
                            case 0:
                            default:
                                break;
                            case 1:
                                value = value * 2.20462f;
                                break;
                            case 2:
                                value = value * 2.20462f / 14;
                                break;
                        }
                        break;
                    case 1:
                        value = cursor.getFloat(cursor.getColumnIndex("fatmass"));
                        break;
                    case 2:
                        value = cursor.getFloat(cursor.getColumnIndex("bodywater"));
                        break;
                    case 3:
                        value = cursor.getFloat(cursor.getColumnIndex("bonemass"));
                        break;
                    case 4:
                        value = cursor.getFloat(cursor.getColumnIndex("muscle"));
                        break;
                    case 5:
                        value = cursor.getFloat(cursor.getColumnIndex("calories"));
                        break;
                }
            } else {
                value = 0f;
            }
            plotValues[i] = value;
            xVals.add("" + currentDate.get(Calendar.DATE));
            currentDate.add(Calendar.DATE, 1);
            cursor.close();
        }
        bodyDao.close();

        ArrayList<Entry> yVals = new ArrayList<Entry>();
        for (int i = 0; i < lastXValue; i++) {
            yVals.add(new Entry(plotValues[i], i));
        }

        LineDataSet set = new LineDataSet(yVals, "DataSet 1");
        float yMax = plotValues[0], yMin = plotValues[0];
        for (int i = 1; i < plotValues.length; i++) {
            if (plotValues[i] < yMin) yMin = plotValues[i];
            if (plotValues[i] > yMax) yMax = plotValues[i];
        }
        // For weight, the goal is converted with the same factors so it sits on the same scale,
        // and the maximum is raised to at least the goal.
        if (mainActivity.getTypeIndex() == 0) {
            float nowGoal = prefs.getFloat("user_goal", 0f);
            switch (mainActivity.getUnitIndex()) {
                case 0:
                default:
                    break;
                case 1:
                    nowGoal = nowGoal * 2.20462f;
                    break;
                case 2:
                    nowGoal = nowGoal * 2.20462f / 14;
                    break;
            }
            if (yMax < nowGoal) yMax = nowGoal;
            // Rounds up to the next multiple of 20 with headroom: 73 gives 80, and an exact 80
            // gives 100 because the remainder is 0 and a full 20 is added.
            yMax += (20f - (yMax % 20f));
            LimitLine goalLine = new LimitLine(nowGoal, "");
            goalLine.setLineColor(getResources().getColor(R.color.black));
            goalLine.setLineWidth(1f);
            goalLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            goalLine.setTextSize(10f);
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.addLimitLine(goalLine);

            goalLayout.setVisibility(View.VISIBLE);
            TextView unit = (TextView) goalLayout.findViewById(R.id.textView_main_chart_goal_unit);
            unit.setText(mainActivity.getTypeUnit());
            TextView goal = (TextView) goalLayout.findViewById(R.id.textView_main_chart_goal);
            goal.setText(MyApplication.formatWeight(prefs.getFloat("user_goal", 0f), 0, mainActivity.getUnitIndex()));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.chart_limit_width),
                    getResources().getDimensionPixelSize(R.dimen.tab_height));
            // The goal label's top margin is the 40 dp top offset plus the goal's distance below
            // yMax, scaled by 102 dp over yMax, then converted to pixels and truncated. For
            // example, yMax 80 and goal 60 give 40 + 20 * 102 / 80 = 65.5 dp. This relies on the
            // axis minimum being 0.
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40 + (yMax - nowGoal) * 102 / yMax, getResources().getDisplayMetrics());
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            goalLayout.setLayoutParams(params);
            yMax = Math.max(yMax, nowGoal);
        } else {
            // Other types get the same rounding, with no goal line.
            yMax += (20f - (yMax % 20f));
        }
        chart.getAxisLeft().setAxisMaxValue(yMax);

        // colors has one slot per day like circleColors; slot i colours the segment after day i, so
        // the last one is unused.
        int[] colors = new int[yVals.size()];
        int[] circleColors = new int[yVals.size()];
        Calendar markerStartDate = (Calendar) monthStart.clone();
        for (int i = 0; i < yVals.size(); i++) {
            // days after today are drawn transparent
            if (markerStartDate.getTimeInMillis() > todayEnd.getTimeInMillis()) {
                circleColors[i] = getResources().getColor(R.color.transparent);
                colors[i] = getResources().getColor(R.color.transparent);
                // Also clears slot i - 1, the segment from the previous day into this one. At i =
                // 0, when the whole month lies ahead, index -1 throws and the empty catch ignores
                // it.
                try {
                    colors[i - 1] = getResources().getColor(R.color.transparent);
                } catch (Exception e) {
                }
            } else {
                circleColors[i] = getResources().getColor(mainActivity.getTypeColor());
                colors[i] = getResources().getColor(mainActivity.getTypeColor());
            }
            markerStartDate.add(Calendar.DATE, 1);
        }
        set.setColors(colors);
        set.setCircleColors(circleColors);
        set.setCircleRadius(1f);
        set.setLineWidth(3f);
        set.setDrawCubic(false);
        set.setValueTextSize(9f);
        set.setFillAlpha(65);
        set.setDrawValues(false);
        // With unit index 2, the plotted value is turned back by dividing by 2.20462 and
        // multiplying by 14 before formatWeight formats it for index 2. Other units use one
        // decimal, and 0 prints as 0 in both formatters.
        if (mainActivity.getUnitIndex() == 2) {
            set.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry yEntry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    if (value == 0) return "0";
                    return MyApplication.formatWeight(value / 2.20462f * 14, 0, 2);
                }
            });
        } else {
            set.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry yEntry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    if (value == 0) return "0";
                    return MyApplication.oneDecimalFormat.format(value);
                }
            });
        }
        set.setCircleColorHole(getResources().getColor(mainActivity.getTypeColor()));
        set.setHighLightColor(getResources().getColor(mainActivity.getTypeColor()));
        set.setDrawVerticalHighlightIndicator(false);
        set.setDrawHorizontalHighlightIndicator(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set);
        LineData data = new LineData(xVals, dataSets);
        data.setDrawValues(false);
        chart.setData(data);
        // At least six days stay visible. A horizontal zoom of 2.1 anchored at the left edge shows
        // a little under half the month at once, e.g. about 14 of 30 days.
        chart.setVisibleXRangeMinimum(6);
        chart.zoom(2.1f, 1f, 0f, 0f);
        // In the current month, today's point is highlighted with a popup marker and the forward
        // date button is hidden, so the view cannot move past the current month from here. Other
        // months clear the highlight and show the button.
        if (selectedMonth.get(Calendar.YEAR) == todayEnd.get(Calendar.YEAR)
                && selectedMonth.get(Calendar.MONTH) == todayEnd.get(Calendar.MONTH)) {
            ChartPopupView marker = new ChartPopupView(getActivity(), R.layout.view_chart_popup);
            chart.setMarkerView(marker);
            chart.highlightValue(todayEnd.get(Calendar.DATE) - 1, 0);
            dateAfterButton.setVisibility(View.GONE);
        } else {
            chart.highlightValue(-1, -1);
            dateAfterButton.setVisibility(View.VISIBLE);
        }
        chart.notifyDataSetChanged();
        chart.invalidate();

        // Posted through a Handler on the current thread's looper to run 100 ms later, after this
        // method returns. It scrolls so that today's day index sits at the left edge, using
        // today's day number for whichever month is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                chart.moveViewToX(todayEnd.get(Calendar.DATE) - 1);
                chart.invalidate();
            }
        }, 100);
    }

}
