/*
 * Lets the user enter one weight reading with a date and a comment, upload it, and then share a
 * screenshot of the screen. The weight field always holds kilograms. The text box and the picker
 * dialog convert to and from the unit stored in preferences: 0, 1 or 2, labelled kg, lbs and st.
 * Save hides the action buttons and hands the reading to WeightDatabase. Its onResult callback
 * either unlocks sharing and marks the result OK, or shows the buttons again for another try.
 * initViews reads type, weight, prefs, unitWeight and calendar, so onCreate sets them first.
 */
package com.norteren.detectoiconnect;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.norteren.detectoiconnect.data.ApiHelper;
import com.norteren.detectoiconnect.data.WeightDatabase;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

public class AddDataActivity extends BaseActivity implements View.OnClickListener, WeightDatabase.OnResultListener{

    /**
     * Index into the type_name array for the title. It also picks the unit label: 0 for weight, 5
     * for calories.
     */
    int type;
    private TextView titleView, dateView;
    private ImageView logoView;
    private ImageButton dateButton;
    private EditText valueEdit,commentEdit;
    private TextView unitView;
    private LinearLayout shareLayout;
    private AlertDialog dialog;
    private Calendar calendar;
    private SharedPreferences prefs;
    /**
     * Kept in kilograms whatever unit is shown. The picker's OK handler converts into it, and
     * uploadWeight sends it as it is.
     */
    private float weight;
    /**
     * 0 is kg, 1 is lbs and 2 is stones. It defaults to 1 when preferences hold no value.
     */
    private int unitWeight;

    /**
     * Swaps the title for the logo and hides the share row, so the capture shows the logo and no
     * buttons. It then captures the decor view at the screen width, saves it to a file, and asks
     * MyApplication for a share intent aimed at the named target. A null intent gets a toast with
     * the target name. The views are put back after the capture in every case.
     */
    private void shareData(String type) {
        logoView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        shareLayout.setVisibility(View.GONE);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        File file = MyApplication.saveBitmapToFile(MyApplication.captureViewBitmap(getWindow().getDecorView(), width));
        Intent intent = MyApplication.createShareIntent(this, type, getString(R.string.app_name), "", file);
        if (intent == null) {
            Toast.makeText(this, type + " not installed!", Toast.LENGTH_LONG).show();
        } else {
            startActivity(intent);
        }
        logoView.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.VISIBLE);
    }

    private void initViews(){
        titleView = (TextView)findViewById(R.id.textView_topbar_title);
        titleView.setText(getString(R.string.add_data_add)+ " "+ getResources().getStringArray(R.array.type_name)[type]);

        valueEdit = (EditText)findViewById(R.id.editText_add_data_type);

        valueEdit.setText(MyApplication.formatWeight(weight, 0, unitWeight));
        // The dialog field stops a second dialog from opening while one is still showing.
        // Otherwise each tap builds a fresh dialog with pickers set from the current value.
        valueEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                AlertDialog.Builder builder=new AlertDialog.Builder(view.getContext());
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_weight_select, null);
                final NumberPicker leftPicker = (NumberPicker)dialogView.findViewById(R.id.numberPicker_weight_select_left);
                final NumberPicker rightPicker = (NumberPicker)dialogView.findViewById(R.id.numberPicker_weight_select_right);
                leftPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                rightPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                TextView leftTextView = (TextView)dialogView.findViewById(R.id.textView_weight_select_left);
                TextView rightTextView = (TextView)dialogView.findViewById(R.id.textView_weight_select_right);
                int min = 0;
                int max = 0;
                int decimalMin = 0;
                int decimalMax = 0;
                // picker ranges for kg, lbs and stones
                switch (unitWeight) {
                    case 0:
                        min = 1;
                        max = 299;
                        decimalMax = 9;
                        leftTextView.setText("kg");
                        rightTextView.setText("g");
                        break;
                    case 1:
                        min = (int) Math.ceil(2.204619884490967);
                        max = (int) Math.floor(661.385986328125);
                        decimalMax = 9;
                        leftTextView.setText(".");
                        rightTextView.setText("lbs");
                        break;
                    case 2:
                        min = 1;
                        max = (int) Math.floor(47.24185562133789);
                        decimalMax = 139;
                        leftTextView.setText("st");
                        rightTextView.setText("lbs");
                        break;

                }
                leftPicker.setMaxValue(max);
                leftPicker.setMinValue(min);
                rightPicker.setMaxValue(decimalMax);
                rightPicker.setMinValue(decimalMin);
                // OK turns the picked pair back into kilograms. For kg, 72 and 5 give "72.5",
                // which is 72.5 kg. For lbs, 150 and 3 give 150.3 / 2.20462 ≈ 68.18 kg. For
                // stones, 10 and 52 give the text "10:5.2", and 10 × 14 + 5.2 = 145.2 lbs ≈ 65.86
                // kg. Dismissing the dialog leaves weight and text unchanged.
                builder.setTitle("Weight").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (unitWeight) {
                            case 0:
                                valueEdit.setText(leftPicker.getValue() + "." + rightPicker.getValue());
                                weight = Float.parseFloat(valueEdit.getText().toString());
                                break;
                            case 1:
                                valueEdit.setText(leftPicker.getValue() + "." + rightPicker.getValue());
                                weight = Float.parseFloat(valueEdit.getText().toString()) / 2.20462F;
                                break;
                            case 2:
                                valueEdit.setText(leftPicker.getValue() + ":" + rightPicker.getValue() / 10f);
                                float lbs = leftPicker.getValue() * 14.0F + rightPicker.getValue() / 10f;
                                weight = lbs / 2.20462F;
                                break;
                        }
                    }
                });
                // One label per value in each wheel's range, so the displayed-values arrays match
                // the picker's min-to-max span.
                String leftStrings[] = new String[max - min + 1];
                String rightStrings[] = new String[decimalMax - decimalMin + 1];
                switch (unitWeight) {
                    case 0:
                        // For kg and lbs the wheels start from the current text split at '.'. This
                        // needs whole numbers on both sides of a single dot, each inside the
                        // wheel's range.
                        String kgStrings[] = valueEdit.getText().toString().split("\\.");
                        leftPicker.setValue(Integer.valueOf(kgStrings[0]));
                        rightPicker.setValue(Integer.valueOf(kgStrings[1]));
                        for (int i = 0; i < leftStrings.length; i++) {
                            leftStrings[i] = "" + (i + min);
                        }
                        for (int i = 0; i < rightStrings.length; i++) {
                            rightStrings[i] = "" + (i + decimalMin);
                        }
                        break;
                    case 1:
                        String lbsStrings[] = valueEdit.getText().toString().split("\\.");
                        Log.e("debug", "lbsStrings length:" + lbsStrings.length);
                        leftPicker.setValue(Integer.valueOf(lbsStrings[0]));
                        rightPicker.setValue(Integer.valueOf(lbsStrings[1]));
                        for (int i = 0; i < leftStrings.length; i++) {
                            leftStrings[i] = "" + (i + min);
                        }
                        for (int i = 0; i < rightStrings.length; i++) {
                            rightStrings[i] = "" + (i + decimalMin);
                        }
                        break;
                    case 2:
                        // For stones the wheels start from weight instead. 65.86 kg × 2.20462 ≈
                        // 145.2 lbs, floor(145.2 / 14) = 10 stones, and 145.2 % 14 = 5.2, which
                        // becomes 52 after × 10 and rounding.
                        leftPicker.setValue((int) Math.floor((weight * 2.20462F / 14.0F)));
                        rightPicker.setValue(Math.round((weight * 2.20462F) % 14.0F * 10.0F));
                        for (int i = 0; i < leftStrings.length; i++) {
                            leftStrings[i] = "" + (i + min);
                        }
                        // Labels the pound wheel from 0.0 to 13.9 by dividing each index by ten,
                        // so index 52 reads "5.2".
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        for (int i = 0; i < rightStrings.length; i++) {
                            rightStrings[i] = decimalFormat.format(((float)(i + decimalMin) / 10));
                        }
                        break;
                }
                leftPicker.setDisplayedValues(leftStrings);
                rightPicker.setDisplayedValues(rightStrings);
                leftPicker.setWrapSelectorWheel(false);
                rightPicker.setWrapSelectorWheel(false);
                builder.setView(dialogView);
                dialog = builder.create();
                dialog.show();
            }
        });
        valueEdit.setText(MyApplication.formatWeight(weight, 0, unitWeight));
        commentEdit = (EditText)findViewById(R.id.editText_add_data_comment);
        unitView = (TextView)findViewById(R.id.textView_add_data_type_unit);
        // Only types 0 and 5 set a unit label. Type 0 uses the name of the current weight unit,
        // and any other type keeps the layout's text.
        switch (type) {
            case 0:
                unitView.setText(getResources().getStringArray(R.array.unit_weight)[unitWeight]);
                break;
            case 5:
                unitView.setText(getString(R.string.profile_recommended_calories_unit));
                break;
        }
        dateView = (TextView)findViewById(R.id.textView_add_data_date_selected);
        dateView.setText(MyApplication.dateFormatMonthDayYear.format(calendar.getTime()));
        dateButton = (ImageButton)findViewById(R.id.imageButton_add_data_date);
        logoView = (ImageView)findViewById(R.id.imageView_topbar_logo);
        shareLayout = (LinearLayout)findViewById(R.id.linearLayout_add_data_share);

        findViewById(R.id.button_add_data_clear).setOnClickListener(this);
        findViewById(R.id.button_add_data_save).setOnClickListener(this);
        findViewById(R.id.imageButton_add_data_date).setOnClickListener(this);
        findViewById(R.id.imageButton_add_data_share_facebook).setOnClickListener(this);
        findViewById(R.id.imageButton_add_data_share_mail).setOnClickListener(this);
        findViewById(R.id.imageButton_add_data_share_twitter).setOnClickListener(this);
    }

    /**
     * On success, shows the share row, hides the date button, makes both fields unfocusable and
     * sets RESULT_OK for the caller. On failure, brings back the clear and save buttons that were
     * hidden when the save started.
     */
    @Override
    public void onResult(boolean uploaded) {
        if(uploaded){
            findViewById(R.id.linearLayout_add_data_share).setVisibility(View.VISIBLE);
            dateButton.setVisibility(View.GONE);
            valueEdit.setFocusable(false);
            commentEdit.setFocusable(false);
            setResult(RESULT_OK);
        }else{
            findViewById(R.id.button_add_data_clear).setVisibility(View.VISIBLE);
            findViewById(R.id.button_add_data_save).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButton_add_data_date:
                // The dialog opens on the date already chosen. setMaxDate uses the current
                // instant, and the Locale doesn't change that value.
                DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // set(year, month, day) changes only the date. The time of day stays as it
                        // was when calendar was created, so choosing today keeps it at or before
                        // now.
                        calendar.set(year, month, day);
                        dateView.setText(MyApplication.dateFormatMonthDayYear.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance(Locale.TAIWAN).getTimeInMillis());
                datePickerDialog.setTitle(getString(R.string.date));
                datePickerDialog.show();
                break;
            case R.id.button_add_data_clear:
                // Clear resets the comment and sets weight to 60 kg, then shows it in the current
                // unit. The chosen date stays.
                commentEdit.setText("");
                weight = 60.0f;
                valueEdit.setText(MyApplication.formatWeight(weight, 0, unitWeight));
                break;
            case R.id.button_add_data_save:
                // Empty text marks the field with an error. A date later than the current instant
                // is refused before anything is sent.
                if (valueEdit.getText().toString().equals("")) {
                    valueEdit.setError(getString(R.string.add_data_error));
                    break;
                }
                Calendar cal = Calendar.getInstance(Locale.US);
                if(calendar.getTimeInMillis()>cal.getTimeInMillis()){
                    Toast.makeText(this, "Can't add future data", Toast.LENGTH_LONG).show();
                    return;
                }
                // The buttons are hidden before the upload so a second tap can't send the same
                // reading again while the first is pending. onResult brings them back if the
                // upload fails.
                findViewById(R.id.button_add_data_clear).setVisibility(View.GONE);
                findViewById(R.id.button_add_data_save).setVisibility(View.GONE);
                WeightDatabase database = new WeightDatabase(AddDataActivity.this);
                database.setListener(this);
                // Sends the token, the weight in kilograms, five zeros and the chosen date-time.
                // The result comes back through onResult.
                database.uploadWeight(prefs.getString("user_token", ""), weight, 0, 0, 0, 0,0, MyApplication.dateTimeFormatDayMonthYear.format(calendar.getTime()));
                break;
            case R.id.imageButton_add_data_share_facebook:
                shareData("facebook");
                break;
            case R.id.imageButton_add_data_share_twitter:
                shareData("twitter");
                break;
            case R.id.imageButton_add_data_share_mail:
                shareData("mail");
                break;
        }
    }

    /**
     * The default weight of 54.431 kg becomes 54.431 × 2.20462 ≈ 120.0 under the pound factor the
     * picker uses. The date starts at the current moment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_data);
        Intent intent = getIntent();
        type = intent.getIntExtra("intent_type", 0);
        weight = 54.431F;
        prefs = getSharedPreferences("preference_user", MODE_PRIVATE);
        unitWeight = prefs.getInt("unit_weight", 1);
        calendar = Calendar.getInstance(Locale.US);
        initViews();
    }

    /**
     * Cancels any queued requests tagged "sync" when the screen stops.
     */
    @Override
    protected void onStop() {
        if (ApiHelper.getInstance(getApplicationContext()) != null) {
            ApiHelper.getInstance(getApplicationContext()).getRequestQueue().cancelAll("sync");
        }
        super.onStop();
    }
}
