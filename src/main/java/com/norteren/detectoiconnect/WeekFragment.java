/*
 * Shows one week of body measurements for the type the activity has selected: a seven-point line
 * chart, the week's average, and indicator panels that compare the latest reading with fixed
 * ranges. onCreateView works out the Sunday-to-Saturday bounds of the activity's current date and
 * hands them to the activity as its date range. onViewCreated binds the views and sets up the
 * chart. loadData then fills averageValues, indexValues and bmi from WeightDatabase and places the
 * range markers. showType reads those arrays to choose the visible panels, colours and texts, and
 * then calls drawChart. The type index lives in the activity, and the two arrow buttons cycle it
 * through six types.
 */
package com.norteren.detectoiconnect;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
 * The fragment is its own click and chart-selection listener, so every button, the three calorie
 * bands and the chart report back to onClick, onValueSelected and onNothingSelected.
 */
public class WeekFragment extends Fragment implements View.OnClickListener, OnChartValueSelectedListener {
	private MainActivity						activity;
	private SharedPreferences					preferences;
	private WeightDatabase						dataStore;

	/**
	 * The date the activity reports when the view is created; later changes to the activity's date
	 * do not reach it.
	 */
	private Calendar							selectedDate;
	/**
	 * weekStart is the Sunday (DAY_OF_WEEK 1) of the selected week at 00:00:00, and weekEnd is the
	 * Saturday (DAY_OF_WEEK 7) at 23:59:59. drawChart walks the days from weekStart, and the chart
	 * listeners test the current time against both bounds.
	 */
	private Calendar							weekStart;
	private Calendar							weekEnd;
	/**
	 * Week averages, in the order weight, fatmass, bodywater, bonemass, muscle, calories; showType
	 * reads entry [index] for the current type, and 0 means no average.
	 */
	private float[]								averageValues;
	/**
	 * Latest readings in the same six-slot order as averageValues. Slot 0 holds the current
	 * weight, and slots 1 to 5 hold 0 when no record exists.
	 */
	private float[]								indexValues;
	/**
	 * height is reloaded in onResume and feeds the BMI-to-weight targets in showType. bmi is
	 * computed in loadData, and 0 there means no usable weight or height.
	 */
	private float								height, bmi;

	private RelativeLayout						dateLayout;
	private TextView							weekDateText, typeText, xLabelText, yLabelText;
	private ImageButton							typeBeforeButton, typeAfterButton;
	private LineChart							chart;
	private LinearLayout						chartGoalLayout;
	private View								containerCurrent, containerWeight, containerToLose, containerCalories;
	private View								containerBodyFat, containerBodyWaterFemale, containerBodyWaterMale;
	private TextView							indexToLoseNoteText, indexToLoseText, averageDateText, averageTypeText,
												averageTitleText;
	private ImageView							indexToLoseImage;
	private TextView							averageText;
	private View								averageDivider;
	private LinearLayout						caloriesLoseLayout, caloriesMaintainLayout, caloriesGainLayout;
	private TextView							caloriesNoteText, caloriesFromText, caloriesTargetText;

	/**
	 * Runs before onViewCreated and sets up the state the later steps read: preferences, the
	 * database helper and the week bounds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		preferences = getActivity().getSharedPreferences("preference_user", Context.MODE_PRIVATE);
		dataStore = new WeightDatabase(getActivity());

		selectedDate = activity.getCurrentDate();
		// Cloned so that moving the day of week and the time does not change the Calendar held by
		// the activity.
		weekStart = (Calendar) selectedDate.clone();
		weekStart.set(Calendar.DAY_OF_WEEK, 1);
		weekStart.set(Calendar.HOUR_OF_DAY, 0);
		weekStart.set(Calendar.MINUTE, 0);
		weekStart.set(Calendar.SECOND, 0);
		weekEnd = (Calendar) selectedDate.clone();
		weekEnd.set(Calendar.DAY_OF_WEEK, 7);
		weekEnd.set(Calendar.HOUR_OF_DAY, 23);
		weekEnd.set(Calendar.MINUTE, 59);
		weekEnd.set(Calendar.SECOND, 59);
		// loadData queries the averages through activity.getRangeStart and getRangeEnd, so this
		// call makes the average cover exactly this week.
		activity.setDateRange(weekStart, weekEnd);
		return inflater.inflate(R.layout.fragment_week, container, false);
	}
	/**
	 * Reloads everything on each resume, so a changed height, goal or new record is shown when the
	 * user comes back. As a result, loadData and showType also run a second time right after
	 * onViewCreated.
	 */
	@Override
	public void onResume() {
		// The height field is used only for the weight targets in showType. The bmi in loadData
		// reads user_height again with its own default.
		height = preferences.getFloat("user_height", 75);
		loadData();
		showType(activity.getTypeIndex());
		super.onResume();
	}
	/**
	 * Binds the views, fills the date texts, registers listeners, configures the chart, and then
	 * draws the first state. It reads weekStart and weekEnd, so it depends on onCreateView having
	 * run.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd.yyyy", Locale.US);

		dateLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_main_week_date);
		weekDateText = (TextView) view.findViewById(R.id.textView_main_week_date);
		typeText = (TextView) view.findViewById(R.id.textView_main_type);
		typeBeforeButton = (ImageButton) view.findViewById(R.id.imageButton_main_type_before);
		typeAfterButton = (ImageButton) view.findViewById(R.id.imageButton_main_type_after);
		xLabelText = (TextView) view.findViewById(R.id.textView_main_chart_xLable);
		yLabelText = (TextView) view.findViewById(R.id.textView_main_chart_yLable);
		Animation leftAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_left_top);
		yLabelText.setAnimation(leftAnimation);
		leftAnimation.start();
		chart = (LineChart) view.findViewById(R.id.chart);
		chartGoalLayout = (LinearLayout) view.findViewById(R.id.linearLayout_main_chart_goal);
		containerCalories = view.findViewById(R.id.container_index_calories);
		containerBodyFat = view.findViewById(R.id.container_index_body_fat);
		containerBodyWaterFemale = view.findViewById(R.id.container_index_body_water_female);
		containerBodyWaterMale = view.findViewById(R.id.container_index_body_water_male);
		containerCurrent = view.findViewById(R.id.container_index_current);
		containerToLose = view.findViewById(R.id.container_index_to_lose);
		containerWeight = view.findViewById(R.id.container_index_weight);
		indexToLoseImage = (ImageView) view.findViewById(R.id.imageView_index_to_lose);
		indexToLoseText = (TextView) view.findViewById(R.id.textView_index_to_lose);
		indexToLoseNoteText = (TextView) view.findViewById(R.id.textView_index_to_lose_note);
		averageText = (TextView) view.findViewById(R.id.textView_main_average);
		averageDateText = (TextView) view.findViewById(R.id.textView_main_average_date);
		averageTitleText = (TextView) view.findViewById(R.id.textView_main_average_title);
		averageTypeText = (TextView) view.findViewById(R.id.textView_main_average_type);
		averageDivider = view.findViewById(R.id.view_main_average_divider);
		caloriesLoseLayout = (LinearLayout) view.findViewById(R.id.linearLayout_index_calories_lose);
		caloriesMaintainLayout = (LinearLayout) view.findViewById(R.id.linearLayout_index_calories_maintain);
		caloriesMaintainLayout.setSelected(true);
		caloriesGainLayout = (LinearLayout) view.findViewById(R.id.linearLayout_index_calories_gain);
		caloriesNoteText = (TextView) view.findViewById(R.id.textView_index_calories_note);
		caloriesFromText = (TextView) view.findViewById(R.id.textView_index_calories_from);
		caloriesTargetText = (TextView) view.findViewById(R.id.textView_index_calories_target);

		// The current-value markers start visible; loadData hides each one again when its reading
		// is 0.
		view.findViewById(R.id.relativeLayout_index_body_fat_current).setVisibility(View.VISIBLE);
		view.findViewById(R.id.relativeLayout_index_body_water_male_current).setVisibility(View.VISIBLE);
		view.findViewById(R.id.relativeLayout_index_body_water_female_current).setVisibility(View.VISIBLE);
		view.findViewById(R.id.linearLayout_index_body_water_male).setVisibility(View.GONE);
		view.findViewById(R.id.linearLayout_index_body_water_female).setVisibility(View.GONE);

		// Both texts use the US "MMM dd.yyyy" pattern. The header joins the two dates with "~" and
		// the average caption joins them with "-".
		weekDateText.setText(sdf.format(weekStart.getTime()) + "~" + sdf.format(weekEnd.getTime()));
		averageDateText.setText(sdf.format(weekStart.getTime()) + "-" + sdf.format(weekEnd.getTime()));
		dateLayout.setOnClickListener(this);
		typeBeforeButton.setOnClickListener(this);
		typeAfterButton.setOnClickListener(this);
		caloriesLoseLayout.setOnClickListener(this);
		caloriesMaintainLayout.setOnClickListener(this);
		caloriesGainLayout.setOnClickListener(this);

		// Every drag, zoom and tap-highlight path is turned off. The only highlight on the chart
		// is the one drawChart and the listeners set in code for the current day.
		chart.setDragEnabled(false);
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
		// The 40 of extra top offset leaves room above the plot. The goal marker's top margin in
		// drawChart also adds 40 to stay level with the goal line.
		chart.setExtraOffsets(0.0F, 40.0F, 15.0F, 0.0F);

		YAxis yRight = chart.getAxisRight();
		yRight.setEnabled(false);

		YAxis yLeft = chart.getAxisLeft();
		// The 0 to 100 range is only the starting range; drawChart replaces the maximum on each
		// draw.
		yLeft.setAxisMaxValue(100.0F);
		yLeft.setAxisMinValue(0.0F);
		yLeft.setLabelCount(5, false);
		yLeft.setDrawAxisLine(false);
		yLeft.setDrawLabels(true);
		yLeft.setTextSize(10.0F);
		yLeft.setValueFormatter(new YAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, YAxis axis) {
				// Left-axis labels are printed as whole numbers in the default locale, so 37.5
				// shows as a rounded integer with no decimals.
				NumberFormat mFormat = NumberFormat.getInstance();
				mFormat.setMaximumFractionDigits(0);
				return mFormat.format(value);
			}
		});
		yLeft.setDrawLimitLinesBehindData(false);

		XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(2);
		xAxis.setDrawLabels(true);

		// loadData has to run first because showType reads indexValues, averageValues and bmi,
		// which are null or stale until loadData fills them.
		loadData();
		showType(activity.getTypeIndex());

		super.onViewCreated(view, savedInstanceState);
	}
	// ---------------Type切換 (weight, fatmass, bodywater, bonemass, muscle, calories)---------------
	private void switchType(boolean isForward) {
		// The six types wrap around: forward from 5 goes to 0 and back from 0 goes to 5. The new
		// index is stored by showType through activity.setTypeIndex.
		int type = activity.getTypeIndex();
		if (isForward) {// 點選往後鍵-->切換到下一個type
			type = (type == 5) ? 0 : type + 1;
		} else {// 點選往前鍵-->切換到前一個type
			type = (type == 0) ? 5 : type - 1;
		}
		showType(type);
	}
	/**
	 * Sets the type in the activity before reading getTypeUnit, getTypeName and getTypeColor, so
	 * those calls already describe the new type. Every panel is hidden first, and only the ones
	 * for this type are shown again.
	 */
	private void showType(int index) {
		hideContainers();
		activity.setTypeIndex(index);

		// Percentage is the default y label; only weight (0) and calories (5) replace it with
		// their own name and unit.
		yLabelText.setText(getString(R.string.percentage).toUpperCase(Locale.US));
		switch (index) {
		case 0:// weight
			yLabelText.setText(getString(R.string.weight).toUpperCase(Locale.US) + "(" + activity.getTypeUnit() + ")");
			containerCurrent.setVisibility(View.VISIBLE);
			containerWeight.setVisibility(View.VISIBLE);
			containerToLose.setVisibility(View.VISIBLE);
			indexToLoseNoteText.setText(getString(R.string.index_to_lose_weight));
			indexToLoseText.setText("-- " + activity.getTypeUnit());
			// A bmi of 0 means loadData had no weight or height, so the to-lose panel stays
			// hidden.
			if (bmi == 0) {
				indexToLoseText.setText("-- " + activity.getTypeUnit());
				containerToLose.setVisibility(View.GONE);
			} else if (bmi < 18.5) {
				indexToLoseText.setText(
					"+"
						+ MyApplication
							.formatWeight(
								Math.abs(MyApplication.bmiToWeight(height, 18.5f) - indexValues[0]), 0,
								activity.getUnitIndex()) + " " + activity.getTypeUnit());
				indexToLoseImage.setImageResource(R.drawable.data_index_weight_arrow_up);
				indexToLoseNoteText.setText(getString(R.string.index_to_gain_weight));
			} else if (bmi > 24.9) {
				indexToLoseText.setText(
					"-"
						+ MyApplication
							.formatWeight(
								Math.abs(indexValues[0] - MyApplication.bmiToWeight(height, 24.9f)), 0,
								activity.getUnitIndex()) + " " + activity.getTypeUnit());
				indexToLoseImage.setImageResource(R.drawable.data_index_weight_arrow_down);
				indexToLoseNoteText.setText(getString(R.string.index_to_lose_weight));
			} else {
				indexToLoseText.setText("-- " + activity.getTypeUnit());
				containerToLose.setVisibility(View.GONE);
			}
			break;
		case 1:// fatmass
			containerToLose.setVisibility(View.VISIBLE);
			containerBodyFat.setVisibility(View.VISIBLE);
			indexToLoseNoteText.setText(getString(R.string.index_to_lose_body_fat));
			indexToLoseText.setText("-- " + activity.getTypeUnit());
			// Body fat is compared with 14 to 21. For 10 the panel shows "+" and 4 with one
			// decimal and a gain note; for 25 it shows "-" and 4 with a lose note. Values of 0 or
			// within the range hide the panel.
			if (indexValues[1] == 0) {
				indexToLoseText.setText("-- " + activity.getTypeUnit());
				indexToLoseImage.setImageResource(R.drawable.data_index_weight_arrow_up);
				containerToLose.setVisibility(View.GONE);
			} else if (indexValues[1] < 14) {
				indexToLoseText.setText("+" + MyApplication.oneDecimalFormat.format(14 - indexValues[1]) + " "
					+ activity.getTypeUnit());
				indexToLoseImage.setImageResource(R.drawable.data_index_weight_arrow_up);
				indexToLoseNoteText.setText(getString(R.string.index_to_gain_body_fat));
			} else if (indexValues[1] > 21) {
				indexToLoseText.setText("-" + MyApplication.oneDecimalFormat.format(indexValues[1] - 21) + " "
					+ activity.getTypeUnit());
				indexToLoseImage.setImageResource(R.drawable.data_index_weight_arrow_down);
				indexToLoseNoteText.setText(getString(R.string.index_to_lose_body_fat));
			} else {
				indexToLoseText.setText("-- " + activity.getTypeUnit());
				containerToLose.setVisibility(View.GONE);
			}
			break;
		case 2:// bodywater
			// user_sexual 0, which is also the default when nothing is stored, selects the male
			// water scale; any other value selects the female scale.
			if (preferences.getInt("user_sexual", 0) == 0) {
				containerBodyWaterMale.setVisibility(View.VISIBLE);
			} else {
				containerBodyWaterFemale.setVisibility(View.VISIBLE);
			}
			break;
		// Bone mass and muscle show no extra panel, only the chart and the average.
		case 3:// bonemass
			break;
		case 4:// muscle
			break;
		case 5:// calories
			containerCalories.setVisibility(View.VISIBLE);
			yLabelText.setText(getString(R.string.calories).toUpperCase(Locale.US) + "(" + activity.getTypeUnit() + ")");
			break;
		}

		// All type-coloured parts take the colour from the activity, so a new type recolours the
		// header, labels, arrows, average block and to-lose icon together.
		dateLayout.setBackgroundResource(activity.getTypeColor());
		typeText.setText(activity.getTypeName().toUpperCase(Locale.US) + "(" + activity.getTypeUnit() + ")");
		typeText.setTextColor(getResources().getColor(activity.getTypeColor()));
		xLabelText.setTextColor(getResources().getColor(activity.getTypeColor()));
		yLabelText.setTextColor(getResources().getColor(activity.getTypeColor()));
		typeBeforeButton.setColorFilter(getResources().getColor(activity.getTypeColor()), PorterDuff.Mode.SRC_IN);
		typeAfterButton.setColorFilter(getResources().getColor(activity.getTypeColor()), PorterDuff.Mode.SRC_IN);

		averageDivider.setBackgroundResource(activity.getTypeColor());
		averageDateText.setTextColor(getResources().getColor(activity.getTypeColor()));
		averageTitleText.setTextColor(getResources().getColor(activity.getTypeColor()));
		averageTypeText.setTextColor(getResources().getColor(activity.getTypeColor()));
		averageTypeText.setText(activity.getTypeName());

		// Weight averages go through formatWeight so they follow the selected unit. Other types
		// use one decimal.
		if (index == 0) {
			((TextView) containerCurrent.findViewById(R.id.textView_index_current_goal_weight_unit)).setText(activity.getTypeUnit());
			((TextView) containerCurrent.findViewById(R.id.textView_index_current_current_weight_unit)).setText(activity.getTypeUnit());
			((TextView) containerCurrent.findViewById(R.id.textView_index_current_weight_to_lose_unit)).setText(activity.getTypeUnit());
			// An average of exactly 0 is treated as no data and shown as "--".
			if (averageValues[index] != 0) {
				averageText
					.setText(""
						+ MyApplication.formatWeight(averageValues[index], 0, activity.getUnitIndex()) + " "
						+ activity.getTypeUnit());
			} else {
				averageText.setText("-- " + activity.getTypeUnit());
			}
		} else {
			if (averageValues[index] != 0) {
				averageText.setText("" + MyApplication.oneDecimalFormat.format(averageValues[index]) + " "
					+ activity.getTypeUnit());
			} else {
				averageText.setText("-- " + activity.getTypeUnit());
			}
		}

		indexToLoseNoteText.setTextColor(getResources().getColor(activity.getTypeColor()));
		indexToLoseImage.setColorFilter(getResources().getColor(activity.getTypeColor()), PorterDuff.Mode.SRC_IN);

		// Seven points, one for each day from weekStart to weekEnd.
		drawChart(7, index);// --顯示曲線圖--
	}
	/**
	 * Covers every container that showType can show, so no panel from the last type stays on
	 * screen.
	 */
	private void hideContainers() {
		containerCalories.setVisibility(View.GONE);
		containerBodyFat.setVisibility(View.GONE);
		containerBodyWaterFemale.setVisibility(View.GONE);
		containerBodyWaterMale.setVisibility(View.GONE);
		containerCurrent.setVisibility(View.GONE);
		containerToLose.setVisibility(View.GONE);
		containerWeight.setVisibility(View.GONE);
	}
	// ---------------Type切換 (weight, fatmass, bodywater, bonemass, muscle, calories)---------------
	// ------------------------------------Type資料更新----------------------------------------------------
	private void loadData() {
		// Opens the database for the whole load; the matching close is at the end of the method,
		// after all cursors are closed.
		dataStore.open();
		// 平均值= Weight均值+其他均值
		averageValues = new float[] { 0, 0, 0, 0, 0, 0 };
		Cursor averageCursor = dataStore
			.getAverages(activity.getRangeStart().getTimeInMillis(), activity.getRangeEnd().getTimeInMillis());
		if (averageCursor.moveToFirst()) {
			// Slot 0 stays 0 here; the weight average comes from its own query below.
			averageValues = new float[] { 0,
										  averageCursor.getFloat(averageCursor.getColumnIndex("fatmass")),
										  averageCursor.getFloat(averageCursor.getColumnIndex("bodywater")),
										  averageCursor.getFloat(averageCursor.getColumnIndex("bonemass")),
										  averageCursor.getFloat(averageCursor.getColumnIndex("muscle")),
										  averageCursor.getFloat(averageCursor.getColumnIndex("calories")) };
		}
		averageCursor.close();
		Cursor averageWeightCursor = dataStore
			.getAverageWeight(activity.getRangeStart().getTimeInMillis(), activity.getRangeEnd().getTimeInMillis());
		// If getAverageWeight has no row, averageValues[0] keeps its 0.
		if (averageWeightCursor.moveToFirst()) {
			averageValues[0] = averageWeightCursor.getFloat(averageWeightCursor.getColumnIndex("weight"));
		}
		averageWeightCursor.close();

		float currentWeight = 0;
		// 取最後一筆資料 (weight), 無資料則用使用者設定的體重
		Cursor userCursor = dataStore.getAllBody();
		if (userCursor.moveToFirst()) {
			currentWeight = userCursor.getFloat(userCursor.getColumnIndex("weight"));
		} else {
			currentWeight = preferences.getFloat("user_weight", 0);
		}
		userCursor.close();
		// 依時間取得指定日期之前一筆資料 (fatmass, bodywater, bonemass, muscle, calories)
		Calendar calendar = Calendar.getInstance(Locale.US);
		// Reads the latest record before now, not before the selected week, so the indicator
		// panels show the newest reading whatever week the chart shows.
		Cursor indexCursor = dataStore.getLatestBefore(calendar.getTimeInMillis());
		// Reset so that, if weightToBmi is not reached with a new value, no bmi from an earlier
		// load is kept.
		bmi = 0;// 判斷有無資料的依據
		if (indexCursor.moveToFirst()) {
			indexValues = new float[] { currentWeight,
										indexCursor.getFloat(indexCursor.getColumnIndex("fatmass")),
										indexCursor.getFloat(indexCursor.getColumnIndex("bodywater")),
										indexCursor.getFloat(indexCursor.getColumnIndex("bonemass")),
										indexCursor.getFloat(indexCursor.getColumnIndex("muscle")),
										indexCursor.getFloat(indexCursor.getColumnIndex("calories")) };
		} else {// 無資料-->百分比預設為0
			indexValues = new float[] { currentWeight, 0, 0, 0, 0, 0 };
		}
		indexCursor.close();

		// The goal weight is only read from preferences; 0 when none is stored.
		float goal = preferences.getFloat("user_goal", 0);// Weight goal
		((TextView) containerCurrent.findViewById(R.id.textView_index_current_goal_weight))
			.setText(MyApplication.formatWeight(goal, 0, activity.getUnitIndex()));
		// Weight current weight值預設
		if (indexValues[0] == 0) {
			// A first body row with weight 0 still falls back to the user_weight preference.
			indexValues[0] = preferences.getFloat("user_weight", 0);
		}
		// The BMI here uses the user_height preference with a default of 0, and so does not depend
		// on the height field read in onResume.
		bmi = MyApplication.weightToBmi(preferences.getFloat("user_height", 0), indexValues[0]);
		((TextView) containerCurrent.findViewById(R.id.textView_index_current_current_weight))
			.setText(MyApplication.formatWeight(indexValues[0], 0, activity.getUnitIndex()));

		// A current weight below the goal switches the note to gain. The number is the absolute
		// difference, so 60 against a goal of 65 shows 5 in the chosen unit.
		if (indexValues[0] - goal < 0) {
			((TextView) containerCurrent.findViewById(R.id.textView_index_current_weight_to_lose_note))
				.setText(getString(R.string.profile_weight_to_gain));
		} else {
			((TextView) containerCurrent.findViewById(R.id.textView_index_current_weight_to_lose_note))
				.setText(getString(R.string.profile_weight_to_lose));
		}
		((TextView) containerCurrent.findViewById(R.id.textView_index_current_weight_to_lose))
			.setText(MyApplication.formatWeight(Math.abs(indexValues[0] - goal), 0, activity.getUnitIndex()));

		// calories
		if (indexValues[5] == 0) {
			// A latest calorie value of 0 means no data, and both ends of the band show dashes.
			caloriesFromText.setText("----");
			caloriesTargetText.setText("----");
		} else if (indexValues[5] - 50 > 0) {
			// Maintain band is the value plus or minus 50: 2000 gives 1950 to 2050. At 50 or below
			// the lower end is shown as "0", so 30 gives 0 to 80.
			caloriesFromText.setText("" + (indexValues[5] - 50));
			caloriesTargetText.setText("" + (indexValues[5] + 50));
		} else {
			caloriesFromText.setText("0");
			caloriesTargetText.setText("" + (indexValues[5] + 50));
		}
		// A lose or gain choice stays chosen, so its band is shown again for the new value.
		if (caloriesLoseLayout.isSelected()) onClick(caloriesLoseLayout);
		if (caloriesGainLayout.isSelected()) onClick(caloriesGainLayout);

		// weight
		TextView currentWeightText = (TextView) containerWeight.findViewById(R.id.textView_index_weight_current);
		// The BMI value is shown under its caption on a second line and placed in one of the BMI
		// bands below.
		currentWeightText.setText(getString(R.string.index_weight_current) + "\n"
			+ MyApplication.oneDecimalFormat.format(bmi));
		RelativeLayout.LayoutParams currentWeightParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		currentWeightText.setVisibility(View.VISIBLE);
		// Band start margins are 60 dp for BMI above 18.5 and below 24.9, 135 dp for 24.9 up to
		// 29.9, and 210 dp from 29.9. A BMI of 18.5 or less matches no branch and keeps its
		// earlier layout params.
		if (bmi == 0) {
			currentWeightText.setVisibility(View.GONE);
		} else if (bmi > 18.5 && bmi < 24.9) {
			currentWeightParams.setMarginStart(MyApplication.dpToPx(60));
			currentWeightText.setLayoutParams(currentWeightParams);
		} else if (bmi >= 24.9 && bmi < 29.9) {
			currentWeightParams.setMarginStart(MyApplication.dpToPx(135));
			currentWeightText.setLayoutParams(currentWeightParams);
		} else if (bmi >= 29.9) {
			currentWeightParams.setMarginStart(MyApplication.dpToPx(210));
			currentWeightText.setLayoutParams(currentWeightParams);
		}

		// body fat
		TextView currentBodyFatText = (TextView) containerBodyFat.findViewById(R.id.textView_index_body_fat_current);
		RelativeLayout.LayoutParams currentBodyFatParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		containerBodyFat.findViewById(R.id.relativeLayout_index_body_fat_current).setVisibility(View.VISIBLE);
		// Body fat bands use 55 dp above 14 and below 21, 130 dp for 21 up to 24, and 215 dp from
		// 24. Values from just above 0 up to 14 keep their earlier position.
		if (indexValues[1] == 0) {
			containerBodyFat.findViewById(R.id.relativeLayout_index_body_fat_current).setVisibility(View.GONE);
		} else if (indexValues[1] > 14 && indexValues[1] < 21) {
			currentBodyFatParams.setMarginStart(MyApplication.dpToPx(55));
			currentBodyFatText.setLayoutParams(currentBodyFatParams);
		} else if (indexValues[1] >= 21 && indexValues[1] < 24) {
			currentBodyFatParams.setMarginStart(MyApplication.dpToPx(130));
			currentBodyFatText.setLayoutParams(currentBodyFatParams);
		} else if (indexValues[1] >= 24) {
			currentBodyFatParams.setMarginStart(MyApplication.dpToPx(215));
			currentBodyFatText.setLayoutParams(currentBodyFatParams);
		}

		// body water
		TextView currentBodyWaterMaleText = (TextView) containerBodyWaterMale
			.findViewById(R.id.textView_index_body_water_male_current);
		RelativeLayout.LayoutParams currentBodyWaterMaleParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		containerBodyWaterMale.findViewById(R.id.relativeLayout_index_body_water_male_current).setVisibility(View.VISIBLE);
		// Male water bands use 100 dp above 50 and below 65, and 195 dp from 65. Both water scales
		// are positioned here; showType decides which one is visible.
		if (indexValues[2] == 0) {
			containerBodyWaterMale.findViewById(R.id.relativeLayout_index_body_water_male_current).setVisibility(
				View.GONE);
		} else if (indexValues[2] > 50 && indexValues[2] < 65) {
			currentBodyWaterMaleParams.setMarginStart(MyApplication.dpToPx(100));
			currentBodyWaterMaleText.setLayoutParams(currentBodyWaterMaleParams);
		} else if (indexValues[2] >= 65) {
			currentBodyWaterMaleParams.setMarginStart(MyApplication.dpToPx(195));
			currentBodyWaterMaleText.setLayoutParams(currentBodyWaterMaleParams);
		}

		TextView currentBodyWaterFemaleText = (TextView) containerBodyWaterFemale
			.findViewById(R.id.textView_index_body_water_female_current);
		RelativeLayout.LayoutParams currentBodyWaterFemaleParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		containerBodyWaterFemale.findViewById(R.id.relativeLayout_index_body_water_female_current).setVisibility(View.VISIBLE);
		// Female water bands use the lower limits 45 and 60 with the same 100 and 195 dp margins.
		if (indexValues[2] == 0) {
			containerBodyWaterFemale.findViewById(R.id.relativeLayout_index_body_water_female_current).setVisibility(
				View.GONE);
		} else if (indexValues[2] > 45 && indexValues[2] < 60) {
			currentBodyWaterFemaleParams.setMarginStart(MyApplication.dpToPx(100));
			currentBodyWaterFemaleText.setLayoutParams(currentBodyWaterFemaleParams);
		} else if (indexValues[2] >= 60) {
			currentBodyWaterFemaleParams.setMarginStart(MyApplication.dpToPx(195));
			currentBodyWaterFemaleText.setLayoutParams(currentBodyWaterFemaleParams);
		}

		// Closing here matters because drawChart opens the same helper again on its own.
		dataStore.close();
	}
	// ------------------------------------Type資料更新-----------------------------------------------------

	// ------------------------------------Chart----------------------------------------------------
	private void drawChart(int number, int type) {// weight, fatmass, bodywater, bonemass, muscle, calories
		// Rebuilds the whole chart for one type: removes the old goal line, reads one value per
		// day, scales the y axis, colours past and future days, and highlights today when it falls
		// in this week.
		chart.getAxisLeft().removeAllLimitLines();
		chartGoalLayout.setVisibility(View.GONE);
		// Days without a record stay 0 and are plotted at the bottom of the chart.
		float[] values = new float[number];
		// goal here is the end of today (23:59:59), not the weight goal. Days that start after it
		// count as future days.
		Calendar date, goal = Calendar.getInstance(Locale.US);
		goal.set(Calendar.HOUR_OF_DAY, 23);
		goal.set(Calendar.MINUTE, 59);
		goal.set(Calendar.SECOND, 59);
		ArrayList<String> xValues = new ArrayList<String>();

		// date walks from weekStart one day per pass, and the same position i is used for the x
		// label and for the value.
		date = (Calendar) weekStart.clone();
		Cursor cursor;
		dataStore.open();
		for (int i = 0; i < number; i++) {// Y值
			// Each day is looked up by its formatted date string, so a record belongs to a day by
			// that text and not by a time range.
			cursor = dataStore.getLatestByDate(MyApplication.dateFormatDayMonthYear.format(date.getTime()));
			if (cursor.moveToFirst()) {
				switch (type) {
				case 0:// weight
					values[i] = cursor.getFloat(cursor.getColumnIndex("weight"));
					// Stored weight is scaled to the chosen unit before plotting: unit 1
					// multiplies by 2.20462, unit 2 also divides by 14. So 70 becomes about 154.3
					// in unit 1 and about 11.02 in unit 2.
					switch (activity.getUnitIndex()) {// Label選擇正確單位
					case 0:// kg
						break;
					case 1:// lb
						values[i] = values[i] * 2.20462F;
						break;
					case 2:// st
						values[i] = values[i] * 2.20462F / 14.0F;
						break;
					}
					break;
				case 1:
					values[i] = cursor.getFloat(cursor.getColumnIndex("fatmass"));
					break;
				case 2:
					values[i] = cursor.getFloat(cursor.getColumnIndex("bodywater"));
					break;
				case 3:
					values[i] = cursor.getFloat(cursor.getColumnIndex("bonemass"));
					break;
				case 4:
					values[i] = cursor.getFloat(cursor.getColumnIndex("muscle"));
					break;
				case 5:
					values[i] = cursor.getFloat(cursor.getColumnIndex("calories"));
					break;
				}
			} else {
				values[i] = 0;
			}

			// X labels are only day-of-month numbers, and they roll over across a month end.
			xValues.add("" + date.get(Calendar.DAY_OF_MONTH));
			date.add(Calendar.DATE, 1);
			cursor.close();
		}
		dataStore.close();

		ArrayList<Entry> yValues = new ArrayList<Entry>();
		for (int i = 0; i < number; i++) {
			yValues.add(new Entry(values[i], i));
		}

		// Zero days count in the scan, but only max feeds the axis below.
		float min = values[0], max = values[0];
		for (int i = 1; i < values.length; i++) {// min/max-->chart座標
			min = Math.min(min, values[i]);
			max = Math.max(max, values[i]);
		}
		if (type == 0) {
			// The goal is converted with the same factors as the plotted weights, so the goal line
			// and the points share one scale.
			float weightGoal = preferences.getFloat("user_goal", 0);
			switch (activity.getUnitIndex()) {// Label選擇正確單位
			case 0:// kg
				break;
			case 1:// lb
				weightGoal = weightGoal * 2.20462F;
				break;
			case 2:// st
				weightGoal = weightGoal * 2.20462F / 14.0F;
				break;
			}
			max = Math.max(max, weightGoal);
			// Rounds the top up to the next multiple of 20, always adding room: 73 gives 80, and
			// 80 gives 100. The goal is folded in first so the goal line stays on the chart.
			max = max + (20 - max % 20);
			LimitLine goalLine = new LimitLine(weightGoal, "");
			goalLine.setLineColor(getResources().getColor(R.color.black));
			goalLine.setLineWidth(1.0F);
			goalLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
			goalLine.setTextSize(10.0F);
			chart.getAxisLeft().addLimitLine(goalLine);
			chartGoalLayout.setVisibility(View.VISIBLE);

			((TextView) chartGoalLayout.findViewById(R.id.textView_main_chart_goal_unit))
				.setText(activity.getTypeUnit());
			((TextView) chartGoalLayout.findViewById(R.id.textView_main_chart_goal)).setText(MyApplication
				.formatWeight(preferences.getFloat("user_goal", 0), 0, activity.getUnitIndex()));

			float y = 102;// 40: 初始偏移, 102: 總範圍
			RelativeLayout.LayoutParams goalParams = new RelativeLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.chart_limit_width), getResources()
					.getDimensionPixelSize(R.dimen.tab_height));
			// The marker's top margin in dp follows the goal's distance from the top: with max 80
			// and goal 60, (80 - 60) * 102 / 80 = 25.5, plus 40 gives 65.5 dp. max is at least 20
			// after rounding when the values are not negative, so the division has a nonzero
			// divisor.
			y = (max - weightGoal) * y / max;
			y = y + 40;
			goalParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, y, getResources()
				.getDisplayMetrics());
			goalParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			chartGoalLayout.setLayoutParams(goalParams);

			max = Math.max(max, weightGoal);

		} else {
			// Other types get the same rounding, so a week of zeros still gets a maximum of 20.
			max = max + (20 - max % 20);
		}
		chart.getAxisLeft().setAxisMaxValue(max);

		LineDataSet set;
		set = new LineDataSet(yValues, "DataSet 1");
		// colors has one entry per day like circleColors; entry i colours the gap after day i, so
		// the last one is unused.
		int[] colors = new int[yValues.size()];
		int[] circleColors = new int[yValues.size()];
		date = (Calendar) weekStart.clone();
		for (int i = 0; i < yValues.size(); i++) {
			// Points after today are hidden. The segment drawn from the previous day into this one
			// also takes the previous entry's colour, so that entry is made transparent too.
			if (date.getTimeInMillis() > goal.getTimeInMillis()) {
				circleColors[i] = getResources().getColor(R.color.transparent);// Point顏色
				colors[i] = getResources().getColor(R.color.transparent);// Line顏色
				try {
					// When i is 0, which happens when the whole week lies after today, index -1
					// throws and the catch skips the step.
					colors[i - 1] = getResources().getColor(R.color.transparent);// 修正
				} catch (Exception e) {}
			} else {
				circleColors[i] = getResources().getColor(activity.getTypeColor());// Point顏色
				colors[i] = getResources().getColor(activity.getTypeColor());// Line顏色
			}
			date.add(Calendar.DATE, 1);
		}
		set.setColors(colors);// Line顏色
		set.setCircleColors(circleColors);// Point顏色
		set.setCircleRadius(1.0F);// Point狀態
		set.setLineWidth(3f);// Line粗細
		set.setDrawCubic(false);// Line狀態
		set.setValueTextSize(9.0F);// Y值字體大小
		set.setFillAlpha(65);// Y值字體與座標距離
		set.setDrawValues(false);// Y值是否顯示
		// Unit 2 values have already been divided by 14, so this formatter multiplies back to the
		// stored weight and lets formatWeight format it for unit 2. Zero stays "0" for missing
		// days.
		if (activity.getUnitIndex() == 2)// ST套換算比例
			set.setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value, Entry yVal, int dataSetIndex, ViewPortHandler viewPortHandler) {
					if (value == 0) {
						return "0";
					} else {
						return MyApplication.formatWeight(value / 2.20462F * 14.0F, 0, 2);
					}
				}
			});
		else
			set.setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value, Entry yVal, int dataSetIndex, ViewPortHandler viewPortHandler) {
					if (value == 0) {
						return "0";
					} else {
						return MyApplication.oneDecimalFormat.format(value);
					}
				}
			});
		set.setCircleColorHole(getResources().getColor(activity.getTypeColor()));// 圓心顏色
		set.setHighLightColor(getResources().getColor(activity.getTypeColor()));// 圓框顏色
		set.setDrawVerticalHighlightIndicator(false);
		set.setDrawHorizontalHighlightIndicator(false);
		ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
		dataSets.add(set);
		// The x strings and the entries line up by index, seven of each.
		LineData data = new LineData(xValues, dataSets);
		chart.setData(data);
		// True only when the selected week is the current week: now lies between weekStart and
		// weekEnd. DAY_OF_WEEK - 1 gives Sunday 0 to Saturday 6, the same order the values were
		// filled from weekStart.
		Calendar now = Calendar.getInstance(Locale.US);
		if (!now.before(weekStart) && !now.after(weekEnd)) {
			// The marker view is attached before highlighting, so the popup appears on today's
			// point.
			ChartPopupView popup = new ChartPopupView(getActivity(), R.layout.view_chart_popup);
			chart.setMarkerView(popup);
			// goal is today, so its day of week minus one gives today's position in the seven
			// points.
			chart.highlightValue(goal.get(Calendar.DAY_OF_WEEK) - 1, 0);
		} else {
			// Passing -1 removes any highlight, so weeks other than the current one show no popup.
			chart.highlightValue(-1, -1);
		}
		chart.notifyDataSetChanged();
		chart.invalidate();
	}
	/**
	 * Called when a selection is cleared; puts the highlight back on today when this week holds
	 * today, or clears it, so today's popup is shown again.
	 */
	@Override
	public void onNothingSelected() {
		Calendar now = Calendar.getInstance(Locale.US);
		if (!now.before(weekStart) && !now.after(weekEnd)) {
			ChartPopupView popup = new ChartPopupView(getActivity(), R.layout.view_chart_popup);
			chart.setMarkerView(popup);
			chart.highlightValue(now.get(Calendar.DAY_OF_WEEK) - 1, 0);
		} else {
			chart.highlightValue(-1, -1);
		}
		chart.invalidate();
	}
	/**
	 * Whatever value is selected, the highlight is put back on today's point when this week holds
	 * today, or cleared otherwise; no other day keeps a popup.
	 */
	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight highlight) {
		Calendar now = Calendar.getInstance(Locale.US);
		if (!now.before(weekStart) && !now.after(weekEnd)) {
			ChartPopupView popup = new ChartPopupView(getActivity(), R.layout.view_chart_popup);
			chart.setMarkerView(popup);
			chart.highlightValue(now.get(Calendar.DAY_OF_WEEK) - 1, 0);
		} else {
			chart.highlightValue(-1, -1);
		}
		chart.invalidate();
	}
	// ------------------------------------Chart----------------------------------------------------
	@Override
	public void onClick(View view) {
		// Dispatches by view id: the date header opens the activity's calendar, the arrows change
		// the type, and the three calorie bands choose which range is shown.
		switch (view.getId()) {
		case R.id.relativeLayout_main_week_date:
			activity.showCalendar();
			break;
		case R.id.imageButton_main_type_before:
			switchType(false);
			break;
		case R.id.imageButton_main_type_after:
			switchType(true);
			break;
		case R.id.linearLayout_index_calories_lose:
			// The three band layouts are selected one at a time; loadData checks this selected
			// state to refresh lose or gain after new data.
			caloriesLoseLayout.setSelected(true);
			caloriesMaintainLayout.setSelected(false);
			caloriesGainLayout.setSelected(false);
			caloriesNoteText.setText(getString(R.string.index_calories_lose_msg));
			// Lose band is 500 to 50 below the latest value: 2000 gives 1500 to 1950. Above 50 but
			// not above 500 only the upper end is shown, so 300 gives "----" to 250; 50 or less
			// shows dashes at both ends.
			if (indexValues[5] == 0) {
				caloriesFromText.setText("----");
				caloriesTargetText.setText("----");
			} else if (indexValues[5] - 500 > 0) {
				caloriesFromText.setText("" + (indexValues[5] - 500));
				caloriesTargetText.setText("" + (indexValues[5] - 50));
			} else if (indexValues[5] - 50 > 0) {
				caloriesFromText.setText("----");
				caloriesTargetText.setText("" + (indexValues[5] - 50));
			} else {
				caloriesFromText.setText("----");
				caloriesTargetText.setText("----");
			}
			break;
		case R.id.linearLayout_index_calories_maintain:
			caloriesLoseLayout.setSelected(false);
			caloriesMaintainLayout.setSelected(true);
			caloriesGainLayout.setSelected(false);
			caloriesNoteText.setText(getString(R.string.index_calories_maintain_msg));
			if (indexValues[5] == 0) {
				caloriesFromText.setText("----");
				caloriesTargetText.setText("----");
			} else if (indexValues[5] - 50 > 0) {
				caloriesFromText.setText("" + (indexValues[5] - 50));
				caloriesTargetText.setText("" + (indexValues[5] + 50));
			} else {
				caloriesFromText.setText("----");
				caloriesTargetText.setText("" + (indexValues[5] + 50));
			}
			break;
		case R.id.linearLayout_index_calories_gain:
			caloriesLoseLayout.setSelected(false);
			caloriesMaintainLayout.setSelected(false);
			caloriesGainLayout.setSelected(true);
			caloriesNoteText.setText(getString(R.string.index_calories_gain_msg));
			if (indexValues[5] == 0) {
				caloriesFromText.setText("----");
				caloriesTargetText.setText("----");
			} else {
				// Gain band is 50 to 500 above the latest value: 2000 gives 2050 to 2500.
				caloriesFromText.setText("" + (indexValues[5] + 50));
				caloriesTargetText.setText("" + (indexValues[5] + 500));
			}
			break;
		}
	}
}
