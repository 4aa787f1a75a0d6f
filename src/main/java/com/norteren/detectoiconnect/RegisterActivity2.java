/*
 * Collects a new user's registration details on one screen: photo, gender, body style, birthday,
 * height, current weight and goal weight. onCreate loads earlier values from the "preference_user"
 * SharedPreferences, and bindViews finds the views and shows the stored birthday and selections.
 * setupWeightInput and setupHeightInput then format the numbers for the chosen units and attach
 * picker dialogs. Height and weights are kept in one base form in fields: a unit only changes what
 * the EditTexts show, and each picker's OK handler converts back. The shared dialog field allows
 * only one picker at a time, and a chosen photo comes back through onActivityResult as a round
 * image.
 */
package com.norteren.detectoiconnect;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Registers itself as the click listener for the photo, gender, body style, birthday, unit and
 * cancel views. The numeric fields get their own listeners from the setup methods.
 */
public class RegisterActivity2 extends BaseActivity
        implements View.OnClickListener{
    protected ImageView picture;
    protected EditText weightEdit, goalEdit;
    protected EditText heightEdit;
    protected EditText heightFtEdit;
    protected EditText birthdayEdit;
    protected EditText firstNameEdit;
    protected EditText lastNameEdit;
    protected EditText mailEdit;
    protected EditText passwordEdit;
    protected EditText passwordConfirmEdit;

    protected ImageButton heightButton;
    protected ImageButton weightButton;
    protected TextView heightLabel;
    protected TextView heightFtLabel;
    protected TextView weightLabel;
    protected TextView goalLabel;

    protected Button maleButton;
    protected Button femaleButton;
    protected Button normalButton;
    protected Button athleteButton;
    protected Button cancelButton;
    protected Button okButton;

    /**
     * Index into R.array.unit_weight: 0 shows kilograms with tenths, 1 pounds with tenths, 2
     * stones and pounds. It only picks the display and the picker layout; weight and goalWeight
     * are kept in kilograms whatever the unit.
     */
    protected int weightUnit;
    /**
     * Index into R.array.unit_height. 0 uses a whole-number picker over 75–225, 1 splits the value
     * into feet and inches, and 2 shows the same value divided by 100 with two decimals. A value
     * outside 0–2 gets the unit-0 picker but no label change.
     */
    protected int heightUnit;
    /**
     * 0 selects the male button. The female button stores 1, and any non-zero value is shown as
     * female.
     */
    protected int gender;
    /**
     * 0 is the normal body style and 1 the athlete one. The buttons show any non-zero value as
     * athlete.
     */
    protected int bodyStyle = 0;

    /**
     * Created in bindViews, so the date listener and the birthday dialog must only run after it.
     * onClick reads it back to open the date dialog on the current choice.
     */
    protected Calendar birthday;
    /**
     * Height in the unit-0 form that the 75–225 pickers use. Unit 1 shows it through
     * MyApplication.convertUnits(height, 0, 1) and writes it back with convertUnits(inch, 1, 0).
     */
    protected float height;
    /**
     * Current weight in kilograms. The pound and stone pickers divide by 2.20462 before storing it
     * here, and onCreate defaults it to 54.431.
     */
    protected float weight;
    /**
     * Goal weight, kept in kilograms under the same rules as weight.
     */
    protected float goalWeight;


    /**
     * onActivityResult sets this to the 300 by 300 centre crop of the last chosen photo. It stays
     * null until a photo is picked.
     */
    protected Bitmap croppedBitmap = null;

    protected SharedPreferences preferences;
    /**
     * The last picker dialog opened from the height, weight or goal fields. Each of those
     * listeners returns early while it is still showing, so quick repeated taps cannot stack two
     * pickers. The unit and photo dialogs don't use it.
     */
    private AlertDialog dialog;

    /**
     * Log tag set in onCreate from the runtime class name. It is still null if anything logs
     * before onCreate runs.
     */
    private String tag;

    /**
     * Copies the chosen date into birthday and reformats the field in month-day-year form.
     * monthOfYear is zero-based like Calendar.MONTH, so it is stored without adjustment.
     */
    DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                birthday.set(Calendar.YEAR, year);
                birthday.set(Calendar.MONTH, monthOfYear);
                birthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                birthdayEdit.setText(MyApplication.dateFormatMonthDayYear.format(birthday.getTime()));
            }
    };

    /**
     * Returns source itself for angle 0. For any other angle it returns a new bitmap turned by
     * that many degrees. createBitmap sizes the output to hold the turned image, so 90 or 270
     * swaps the sides: 4000 by 3000 becomes 3000 by 4000.
     */
    private Bitmap rotateBitmap(Bitmap source, int angle)
    {
        if (angle == 0)
        {
            return source;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(angle);

        // The final true turns on bilinear filtering, so the rotated pixels are smoothed.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Needs preferences set first, because the stored birthday is read here, and gender and
     * bodyStyle too, which the buttons show.
     */
    private void bindViews(){
        picture = (ImageView)findViewById(R.id.imageView_register_pic);
        maleButton = (Button) findViewById(R.id.button_register_gender_male);
        // These selections only mirror the loaded gender and bodyStyle. After this, onClick keeps
        // each pair of buttons and its field in step.
        maleButton.setSelected(gender == 0);
        femaleButton = (Button) findViewById(R.id.button_register_gender_female);
        femaleButton.setSelected(gender != 0);
        normalButton = (Button) findViewById(R.id.button_register_body_style_normal);
        normalButton.setSelected(bodyStyle == 0);
        athleteButton = (Button) findViewById(R.id.button_register_body_style_athlete);
        athleteButton.setSelected(bodyStyle != 0);
        heightButton = (ImageButton) findViewById(R.id.imageButton_register_height);
        weightButton = (ImageButton) findViewById(R.id.imageButton_register_weight);
        okButton = (Button) findViewById(R.id.button_register_ok);
        cancelButton = (Button) findViewById(R.id.button_register_cancel);
        firstNameEdit = findViewById(R.id.editText_register_name_first);
        lastNameEdit = findViewById(R.id.editText_register_name_last);
        mailEdit = findViewById(R.id.editText_register_mail);
        passwordEdit = findViewById(R.id.editText_register_password);
        passwordConfirmEdit = findViewById(R.id.editText_register_password_confirm);
        birthdayEdit = findViewById(R.id.editText_register_birthday);
        // Tints the background of each date or numeric field with R.color.basic. SRC_IN keeps the
        // drawable's shape and replaces its colour.
        birthdayEdit.getBackground().setColorFilter(getResources().getColor(R.color.basic), PorterDuff.Mode.SRC_IN);
        birthday = Calendar.getInstance();
        // Stored birthdays use the day-month-year format while the field shows month-day-year, so
        // the two MyApplication formats cannot be swapped here.
        String birthdayStr = preferences.getString("user_birth", "");
        if(!birthdayStr.equals("")){
            try {
                birthday.setTime(MyApplication.dateFormatDayMonthYear.parse(birthdayStr));
            } catch (ParseException e) {
                // On a parse error, birthday keeps the current date from Calendar.getInstance, and
                // the field shows that date.
                Log.e(tag, "Birthday ParseException:" + e.getMessage());
            }
        }else{
            // With no stored birthday the default is today minus 20 years, which lies inside the
            // 10–99 year range the date dialog allows.
            birthday.add(Calendar.YEAR, -20);
        }
        birthdayEdit.setText(MyApplication.dateFormatMonthDayYear.format(birthday.getTime()));
        heightEdit = findViewById(R.id.editText_register_height);
        heightEdit.getBackground().setColorFilter(getResources().getColor(R.color.basic), PorterDuff.Mode.SRC_IN);
        heightFtEdit = findViewById(R.id.editText_register_height_ft);
        heightFtEdit.getBackground().setColorFilter(getResources().getColor(R.color.basic), PorterDuff.Mode.SRC_IN);
        weightEdit = findViewById(R.id.editText_register_weight);
        weightEdit.getBackground().setColorFilter(getResources().getColor(R.color.basic), PorterDuff.Mode.SRC_IN);
        goalEdit = findViewById(R.id.editText_register_goal);
        goalEdit.getBackground().setColorFilter(getResources().getColor(R.color.basic), PorterDuff.Mode.SRC_IN);
        goalLabel = findViewById(R.id.textView_register_goal);
        heightLabel = findViewById(R.id.textView_register_height);
        heightFtLabel = findViewById(R.id.textView_register_height_ft);
        weightLabel = findViewById(R.id.textView_register_weight);
    }

    /**
     * Offers two sources from R.array.select_picture: index 0 starts the camera and any other
     * index starts the image picker. Both report back to onActivityResult with request code 111.
     */
    private void showPictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.register_select_picture)
                .setItems(getResources().getStringArray(R.array.select_picture), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The 'which' argument contains the index position
                        // of the selected item
                        Intent intent;
                        if(which == 0){
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        }else{
                            intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // CATEGORY_OPENABLE limits the picker to items that can be opened as a
                            // stream, which openInputStream in onActivityResult needs.
                            intent.addCategory(Intent.CATEGORY_OPENABLE);

                        }

                        // Starting an intent that no app handles throws ActivityNotFoundException,
                        // so the toast is shown instead when resolveActivity finds no app.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            // 111 must match the request code that onActivityResult checks.
                            startActivityForResult(intent, 111);
                        }else {
                            Toast.makeText(RegisterActivity2.this,
                                    getString(R.string.error_no_app_openable),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // This local dialog hides the field of the same name, so the picker guard never sees it.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rebuilds the height row for heightUnit. The first switch chooses which fields and labels
     * show; the second writes the current height in that unit and attaches a matching picker. It
     * runs from onCreate and after each height-unit choice, and heightEdit's listener is replaced
     * on every call.
     */
    private void setupHeightInput(){
        Log.e(tag, "unit:" + heightUnit);
        switch (heightUnit){
            case 0:
                heightFtEdit.setVisibility(View.GONE);
                heightFtLabel.setVisibility(View.GONE);
                // The label text comes from R.array.unit_height at the same index, so heightUnit
                // must stay within that array.
                heightLabel.setText(getResources().getStringArray(R.array.unit_height)[heightUnit]);
                break;
            case 1:
                heightFtEdit.setVisibility(View.VISIBLE);
                heightFtLabel.setVisibility(View.VISIBLE);
                // In feet mode heightEdit holds only the leftover inches, so it gets the fixed
                // "inch" label.
                heightLabel.setText("inch");
                break;
            case 2:
                heightFtEdit.setVisibility(View.GONE);
                heightFtLabel.setVisibility(View.GONE);
                heightLabel.setText(getResources().getStringArray(R.array.unit_height)[heightUnit]);
                break;
        }
        switch (heightUnit){
            case 0:
            // Any unit other than 1 or 2 falls through to the plain whole-number picker.
            default:
                heightEdit.setText("" + MyApplication.integerFormat.format(height));
                heightEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A tap while a picker is already open is ignored.
                        if( dialog != null && dialog.isShowing() )
                            return;

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                        final NumberPicker picker = new NumberPicker(v.getContext());
                        // Blocks the picker's inner text field from taking focus, so no keyboard
                        // opens and values can only be scrolled.
                        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                        // Range 75–225. The picker starts on the stored height with its fraction
                        // cut off by the cast, so 170.6 starts at 170.
                        picker.setMinValue(75);
                        picker.setMaxValue(225);
                        picker.setValue((int)height);
                        picker.setWrapSelectorWheel(false);
                        picker.setFormatter(new NumberPicker.Formatter() {
                            @Override
                            public String format(int i) {
                                return i + "";
                            }
                        });
                        alertDialog.setView(picker);
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The whole number picked is stored as height directly, because
                                // this picker shows unit-0 values.
                                height = picker.getValue();
                                heightEdit.setText(""+(int)height);
                            }
                        });
                        dialog = alertDialog.create();
                        dialog.show();
                    }
                });
                break;
            case 1:
                // Converts the stored height to total inches, then splits it. For example, 70
                // inches shows 5 in the feet field and 70 % 12 = 10 in the inch field.
                float inch = MyApplication.convertUnits(height, 0, 1);

                heightFtEdit.setText("" + MyApplication.integerFormat.format(Math.floor(inch / 12)));
                heightEdit.setText("" + MyApplication.integerFormat.format(inch % 12));
                // The feet and inch fields both open the same total-inch picker, so tapping either
                // one changes the whole height.
                heightFtEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( dialog != null && dialog.isShowing() )
                            return;

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                        final NumberPicker picker = new NumberPicker(v.getContext());
                        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        // Values are total inches from 30 to 88, which the 59 labels below cover
                        // one to one. setDisplayedValues needs at least max − min + 1 entries, so
                        // a change to this range needs a matching change to the array size.
                        picker.setMinValue(30);
                        picker.setMaxValue(88);

                        // Starts on the stored height in whole inches. The cast truncates, so 69.9
                        // starts at 69.
                        picker.setValue((int)MyApplication.convertUnits(height, 0, 1));
                        picker.setWrapSelectorWheel(false);
                        String[] heights = new String[59];
                        for (int i = 0; i < heights.length; i++) {
                            int height = i+30;
                            // The loop variable hides the height field. Integer division gives the
                            // feet, so index 0 (30 inches) reads 2 ft 6 inch and index 58 (88
                            // inches) reads 7 ft 4 inch.
                            heights[i] = MyApplication.integerFormat.format(Math.floor(height / 12)) + " ft " + String.valueOf(height % 12) + " inch";
                        }
                        picker.setDisplayedValues(heights);
                        alertDialog.setView(picker);
                        alertDialog.setTitle("Height").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Converts the picked total inches back to the unit-0 form for
                                // storage, then shows feet and the remainder; 70 gives 5 and 10.
                                int inch  = picker.getValue();
                                height = MyApplication.convertUnits(inch, 1, 0);
                                heightFtEdit.setText("" + MyApplication.integerFormat.format(Math.floor(inch / 12)));
                                heightEdit.setText("" + inch % 12);
                            }
                        });
                        dialog = alertDialog.create();
                        dialog.show();
                    }
                });
                // The same dialog again, so a tap on the inch part also opens it.
                heightEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( dialog != null && dialog.isShowing() )
                            return;

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                        final NumberPicker picker = new NumberPicker(v.getContext());
                        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        picker.setMinValue(30);
                        picker.setMaxValue(88);
                        picker.setValue((int)MyApplication.convertUnits(height, 0, 1));
                        picker.setWrapSelectorWheel(false);

                        String[] heights = new String[59];
                        for (int i = 0; i < heights.length; i++) {
                            int height = i+30;
                            heights[i] = MyApplication.integerFormat.format(Math.floor(height / 12)) + " ft " + String.valueOf(height % 12) + " inch";
                        }
                        picker.setDisplayedValues(heights);
                        alertDialog.setView(picker);
                        alertDialog.setTitle("Height").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int inch  = picker.getValue();
                                height = MyApplication.convertUnits(inch, 1, 0);
                                heightFtEdit.setText("" + MyApplication.integerFormat.format(Math.floor(inch / 12)));
                                heightEdit.setText("" + inch % 12);
                            }
                        });
                        dialog = alertDialog.create();
                        dialog.show();
                    }
                });
                break;
            case 2:
                // Unit 2 shows the stored value divided by 100. The pattern "#.00" always prints
                // two decimals and no leading zero below 1, so 100 shows "1.00" and 75 shows
                // ".75".
                double heightDouble = height  / 100;
                heightEdit.setText("" + new DecimalFormat("#.00").format(heightDouble));
                heightEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if( dialog != null && dialog.isShowing() )
                            return;

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                        final NumberPicker picker = new NumberPicker(v.getContext());
                        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                        picker.setMinValue(75);
                        picker.setMaxValue(225);
                        picker.setValue((int)height);
                        picker.setWrapSelectorWheel(false);
                        // The 151 labels match the 75–225 range: picker value v is shown as v /
                        // 100, so 170 displays "1.70".
                        String[] heights = new String[151];
                        for (int i = 0; i < heights.length; i++) {

                            float height = (i + 75f) / 100 ;
                            heights[i] = new DecimalFormat("#.00").format(height);
                        }
                        picker.setDisplayedValues(heights);
                        alertDialog.setView(picker);
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the raw picker value rather than the displayed fraction,
                                // so height stays in the unit-0 form.
                                height = picker.getValue();
                                heightEdit.setText("" + new DecimalFormat("#.00").format(height/100));
                            }
                        });
                        dialog = alertDialog.create();
                        dialog.show();
                    }
                });
                break;
        }


    }

    /**
     * Sends the fixed views to this activity's onClick switch. The height, weight and goal fields
     * are left out because the setup methods give them their own listeners.
     */
    private void setClickListeners(){
        picture.setOnClickListener(this);
        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        normalButton.setOnClickListener(this);
        athleteButton.setOnClickListener(this);
        birthdayEdit.setOnClickListener(this);
        heightButton.setOnClickListener(this);
        weightButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Writes the unit labels and current values for weightUnit, then attaches picker dialogs to
     * the weight and goal fields. Both dialogs read weightUnit when they open and again on OK, so
     * a unit change made through onClick applies from the next open.
     */
    private void setupWeightInput(){

        // weightUnit indexes R.array.unit_weight directly, so it must stay within that array.
        weightLabel.setText(getResources().getStringArray(R.array.unit_weight)[weightUnit]);
        goalLabel.setText(getResources().getStringArray(R.array.unit_weight)[weightUnit]);
        // For pounds and stones, MyApplication.formatWeight receives the kilogram value with
        // source unit 0 and target weightUnit. Kilograms, and any other index, use
        // oneDecimalFormat.
        switch (weightUnit){
            case 1:
            case 2:
                weightEdit.setText( MyApplication.formatWeight(weight, 0, weightUnit));
                goalEdit.setText( MyApplication.formatWeight(goalWeight, 0, weightUnit));
                break;
            default:
                weightEdit.setText("" + MyApplication.oneDecimalFormat.format(weight));
                goalEdit.setText("" + MyApplication.oneDecimalFormat.format(goalWeight));
                break;
        }

        // Builds the two-wheel dialog from R.layout.dialog_weight_select. The left wheel holds
        // whole kilograms, pounds or stones, and what the right wheel holds depends on the unit.
        weightEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( dialog != null && dialog.isShowing() )
                    return;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());

                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_weight_select, null);

                final NumberPicker leftPicker =  dialogLayout.findViewById(R.id.numberPicker_weight_select_left);
                final NumberPicker rightPicker = dialogLayout.findViewById(R.id.numberPicker_weight_select_right);
                leftPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                rightPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                TextView leftTitle = dialogLayout.findViewById(R.id.textView_weight_select_left);
                TextView rightTitle = dialogLayout.findViewById(R.id.textView_weight_select_right);
                int maxLeft = 0, minLeft = 0, maxRight = 0, minRight = 0;
                switch (weightUnit){
                    case 0:
                        // 1-299 kg, tenths 0-9
                        maxLeft = 299;
                        minLeft = 1;
                        maxRight = 9;
                        minRight = 0;
                        leftTitle.setText("kg");
                        rightTitle.setText("g");
                        break;
                    case 1:
                        // 3-661 lbs, tenths 0-9
                        maxLeft =  (int)Math.floor(661.385986328125);
                        minLeft = (int) Math.ceil(2.204619884490967);
                        maxRight = 9;
                        minRight = 0;
                        // For pounds, the "." label sits between the wheels so they read as one
                        // decimal number, with "lbs" after the right wheel.
                        leftTitle.setText(".");
                        rightTitle.setText("lbs");
                        break;
                    case 2:
                        // 1-47 st, 0.0-13.9 lbs
                        maxLeft = (int)Math.floor(47.24185562133789);
                        minLeft = 1;
                        maxRight = 139;
                        minRight = 0;
                        leftTitle.setText("st");
                        rightTitle.setText("lbs");
                        break;
                }
                leftPicker.setMaxValue(maxLeft);
                leftPicker.setMinValue(minLeft);

                rightPicker.setMaxValue(maxRight);
                rightPicker.setMinValue(minRight);

                // The OK handler turns the wheel values into field text and stored kilograms. It
                // checks weightUnit at the moment OK is tapped.
                alertDialog.setTitle("Current Weight").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(weightUnit){
                            case 0:
                                // Wheels 54 and 4 give "54.4" and a weight of 54.4. The right
                                // wheel holds tenths, so its single digit goes straight after the
                                // dot.
                                weightEdit.setText("" + leftPicker.getValue() + "." + rightPicker.getValue());
                                weight = Float.parseFloat(weightEdit.getText().toString());
                                break;
                            case 1:
                                weightEdit.setText("" + leftPicker.getValue() + "." + rightPicker.getValue());
                                // Wheels 120 and 0 give "120.0", stored as 120.0 / 2.20462 ≈ 54.43
                                // kg.
                                weight = Float.parseFloat(weightEdit.getText().toString()) / 2.20462f;
                                break;
                            case 2:
                                // Wheels 8 and 80 show "8:8.0", and the stored weight is (8 × 14 +
                                // 8.0) / 2.20462 ≈ 54.43 kg.
                                weightEdit.setText("" + leftPicker.getValue() + ":" + (float)rightPicker.getValue()/10);
                                float lbs = (float)leftPicker.getValue() * 14 + (float)rightPicker.getValue()/10;
                                weight =  lbs / 2.20462f;
                                break;
                        }
                    }
                });

                // The label arrays are sized to exactly max − min + 1, the count
                // setDisplayedValues needs for the ranges set above.
                String[] leftNums = new String[maxLeft - minLeft + 1];
                String[] rightNums = new String[maxRight - minRight + 1];
                switch (weightUnit){
                    case 0:
                        // For kilograms and pounds the wheels start from the field's own text,
                        // split at the dot. This relies on the text being a whole number, a dot
                        // and one digit, the form this dialog's OK handler writes.
                        String[] kgStrings  = weightEdit.getText().toString().split("\\.");
                        leftPicker.setValue(Integer.valueOf(kgStrings[0]));
                        rightPicker.setValue(Integer.valueOf(kgStrings[1]));
                        for (int i = 0; i < leftNums.length; i++) { leftNums[i] = "" + (minLeft+i); }
                        for (int i = 0; i < rightNums.length; i++) { rightNums[i] = "" + (minRight+i); }
                        break;
                    case 1:
                        String[] lbsStrings  = weightEdit.getText().toString().split("\\.");
                        Log.e("debug", "lbsStrings length:" + lbsStrings.length);
                        leftPicker.setValue(Integer.valueOf(lbsStrings[0]));
                        rightPicker.setValue(Integer.valueOf(lbsStrings[1]));
                        for (int i = 0; i < leftNums.length; i++) { leftNums[i] = "" + (minLeft+i); }
                        for (int i = 0; i < rightNums.length; i++) { rightNums[i] = "" + (minRight+i); }
                        break;
                    case 2:
                        // Stones start from the stored kilograms instead of the field text. For
                        // example, 54.431 kg is 119.9997 lbs, which gives 8 stones and
                        // round(7.9997 × 10) = 80 tenths, shown as "8.0".
                        leftPicker.setValue((int) Math.floor( weight * 2.20462f / 14));
                        rightPicker.setValue(Math.round((weight * 2.20462f) % 14 * 10));

                        for (int i = 0; i < leftNums.length; i++) { leftNums[i] = "" + (minLeft+i); }
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        // The right wheel holds tenths of a pound from 0 to 139, labelled 0.0 to
                        // 13.9.
                        for (int i = 0; i < rightNums.length; i++) { rightNums[i] = decimalFormat.format( (minRight+i) / 10f); }
                        break;
                }

                // Labels are applied after setValue, and wrapping is switched off last so each
                // wheel stops at the ends of its range.
                leftPicker.setDisplayedValues(leftNums);
                rightPicker.setDisplayedValues(rightNums);
                leftPicker.setWrapSelectorWheel(false);
                rightPicker.setWrapSelectorWheel(false);
                alertDialog.setView(dialogLayout);

                dialog = alertDialog.create();
                dialog.show();
            }
        });

        // The same dialog as the weight field, but it reads and writes goalEdit and goalWeight.
        goalEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( dialog != null && dialog.isShowing() )
                    return;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());

                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_weight_select, null);

                final NumberPicker leftPicker =  dialogLayout.findViewById(R.id.numberPicker_weight_select_left);
                final NumberPicker rightPicker = dialogLayout.findViewById(R.id.numberPicker_weight_select_right);
                leftPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                rightPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                TextView leftTitle = dialogLayout.findViewById(R.id.textView_weight_select_left);
                TextView rightTitle = dialogLayout.findViewById(R.id.textView_weight_select_right);
                int maxLeft = 0, minLeft = 0, maxRight = 0, minRight = 0;
                switch (weightUnit){
                    case 0:
                        // 1-299 kg, tenths 0-9
                        maxLeft = 299;
                        minLeft = 1;
                        maxRight = 9;
                        minRight = 0;
                        leftTitle.setText("kg");
                        rightTitle.setText("g");
                        break;
                    case 1:
                        // 3-661 lbs, tenths 0-9
                        maxLeft =  (int)Math.floor(661.385986328125);
                        minLeft = (int) Math.ceil(2.204619884490967);
                        maxRight = 9;
                        minRight = 0;
                        leftTitle.setText(".");
                        rightTitle.setText("lbs");
                        break;
                    case 2:
                        // 1-47 st, 0.0-13.9 lbs
                        maxLeft = (int)Math.floor(47.24185562133789);
                        minLeft = 1;
                        maxRight = 139;
                        minRight = 0;
                        leftTitle.setText("st");
                        rightTitle.setText("lbs");
                        break;
                }
                leftPicker.setMaxValue(maxLeft);
                leftPicker.setMinValue(minLeft);

                rightPicker.setMaxValue(maxRight);
                rightPicker.setMinValue(minRight);

                alertDialog.setTitle("Goal Weight").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(weightUnit){
                            case 0:
                                goalEdit.setText("" + leftPicker.getValue() + "." + rightPicker.getValue());
                                goalWeight = Float.parseFloat(goalEdit.getText().toString());
                                break;
                            case 1:
                                goalEdit.setText("" + leftPicker.getValue() + "." + rightPicker.getValue());
                                goalWeight = Float.parseFloat(goalEdit.getText().toString()) / 2.20462f;
                                break;
                            case 2:
                                goalEdit.setText("" + leftPicker.getValue() + ":" + (float)rightPicker.getValue()/10);
                                float lbs = (float)leftPicker.getValue() * 14 + (float)rightPicker.getValue()/10;
                                goalWeight =  lbs / 2.20462f;
                                break;
                        }
                    }
                });

                String[] leftNums = new String[maxLeft - minLeft + 1];
                String[] rightNums = new String[maxRight - minRight + 1];
                switch (weightUnit){
                    case 0:
                        String[] kgStrings  = goalEdit.getText().toString().split("\\.");
                        leftPicker.setValue(Integer.valueOf(kgStrings[0]));
                        rightPicker.setValue(Integer.valueOf(kgStrings[1]));
                        for (int i = 0; i < leftNums.length; i++) { leftNums[i] = "" + (minLeft+i); }
                        for (int i = 0; i < rightNums.length; i++) { rightNums[i] = "" + (minRight+i); }
                        break;
                    case 1:
                        String[] lbsStrings  = goalEdit.getText().toString().split("\\.");
                        Log.e("debug", "lbsStrings length:" + lbsStrings.length);
                        leftPicker.setValue(Integer.valueOf(lbsStrings[0]));
                        rightPicker.setValue(Integer.valueOf(lbsStrings[1]));
                        for (int i = 0; i < leftNums.length; i++) { leftNums[i] = "" + (minLeft+i); }
                        for (int i = 0; i < rightNums.length; i++) { rightNums[i] = "" + (minRight+i); }
                        break;
                    case 2:
                        leftPicker.setValue((int) Math.floor( goalWeight * 2.20462f / 14));
                        rightPicker.setValue(Math.round((goalWeight * 2.20462f) % 14 * 10));

                        for (int i = 0; i < leftNums.length; i++) { leftNums[i] = "" + (minLeft+i); }
                        DecimalFormat decimalFormat = new DecimalFormat("0.0");
                        for (int i = 0; i < rightNums.length; i++) { rightNums[i] = decimalFormat.format( (minRight+i) / 10f); }
                        break;
                }

                leftPicker.setDisplayedValues(leftNums);
                rightPicker.setDisplayedValues(rightNums);
                leftPicker.setWrapSelectorWheel(false);
                rightPicker.setWrapSelectorWheel(false);
                alertDialog.setView(dialogLayout);

                dialog = alertDialog.create();
                dialog.show();
            }
        });
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 in memory, then writes it to "user_<userName>.jpg"
     * at the root of external storage. A write error only prints a stack trace and the File is
     * returned either way, so callers must check that the file exists before using it.
     */
    protected File saveBitmapToFile(Bitmap bitmap, String userName){
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        File f = new File(Environment.getExternalStorageDirectory()
                + File.separator + "user_" + userName + ".jpg");
        //write the bytes in file
        try (FileOutputStream fo = new FileOutputStream(f))
        {
            fo.write(bytes.toByteArray());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  f;
    }

    /**
     * Handles request 111 from showPictureDialog: reads the image, turns it upright, crops the
     * centre square, scales it to 300 × 300 and shows it as a circle in picture, keeping the
     * square in croppedBitmap. Any exception, such as null data or an image that fails to decode,
     * is logged and shown in a toast, and the previous picture stays on screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111 && resultCode == RESULT_OK){
            try{
                Uri selectedImage = data.getData();
                // Only the media-store orientation, in degrees, is queried; it is used to rotate
                // gallery images.
                String[] filePathColumn = { MediaStore.Images.ImageColumns.ORIENTATION };
                // The take-photo row passes no EXTRA_OUTPUT, so the camera returns no URI but a
                // thumbnail in the "data" extra, used unrotated.
                Cursor cur = selectedImage == null ? null : getApplicationContext().getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                // Stays 0, meaning no rotation, when there is no URI, the query returns no cursor
                // or the cursor has no row.
                int orientation = 0;
                if (cur != null && cur.moveToFirst()) {
                    orientation = cur.getInt(cur.getColumnIndex(filePathColumn[0]));
                    Log.e(tag, "orientation:" + orientation);
                }
                if (cur != null) {
                    cur.close();
                }

                Bitmap bitmap;
                if (selectedImage == null) {
                    bitmap = data.getParcelableExtra("data");
                } else {
                    // Decodes the full image from the content stream, then closes the stream.
                    InputStream iStream =   getContentResolver ().openInputStream(selectedImage);
                    bitmap = BitmapFactory.decodeStream(iStream);
                    iStream.close();
                }

                bitmap = rotateBitmap(bitmap, orientation);

                // crop the centre square
                if(bitmap.getWidth() >= bitmap.getHeight()){

                    // Landscape or square: keeps the full height and centres the crop
                    // horizontally. For 4000 × 3000 the crop starts at x = 2000 − 1500 = 500 and
                    // takes a 3000 × 3000 square.
                    croppedBitmap = Bitmap.createBitmap(
                            bitmap,
                            bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight()
                    );

                }else{

                    // Portrait: keeps the full width and centres the crop vertically. For 3000 ×
                    // 4000 the crop starts at y = 2000 − 1500 = 500.
                    croppedBitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                            bitmap.getWidth(),
                            bitmap.getWidth()
                    );
                }
                // Scales to a fixed 300 × 300 without filtering. The corner radius of 150 below is
                // half that side, which turns the rounded drawable into a circle.
                croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 300, 300, false);
                androidx.core.graphics.drawable.RoundedBitmapDrawable roundedDrawable =
                        androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), croppedBitmap);
                roundedDrawable.setCornerRadius(150.0f);

                roundedDrawable.setAntiAlias(true);
                bitmap.recycle();
                picture.setImageDrawable(roundedDrawable);

            }catch (Exception e){
                Log.e(tag, "Exception:" + e.getMessage());
                Toast.makeText(this, "can't get picture:" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches clicks from the views registered in setClickListeners by their id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imageView_register_pic:
                showPictureDialog();
                break;
            case R.id.imageButton_register_height:
                AlertDialog.Builder alertDialogHeight = new AlertDialog.Builder(this);
                alertDialogHeight.setTitle(R.string.register_unit)
                        .setItems(getResources().getStringArray(R.array.unit_height), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The list index becomes the unit directly, so R.array.unit_height
                                // must list its units in the order of setupHeightInput's cases.
                                // That method then redraws the row and rebinds the pickers.
                                heightUnit = which;
                                setupHeightInput();
                            }
                        });
                alertDialogHeight.create().show();
                break;
            case R.id.imageButton_register_weight:
                AlertDialog.Builder alertDialogWeight = new AlertDialog.Builder(this);
                alertDialogWeight.setTitle(R.string.register_unit)
                        .setItems(getResources().getStringArray(R.array.unit_weight), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // In the same way, R.array.unit_weight must list its units in the
                                // order of the weight cases.
                                weightUnit = which;
                                setupWeightInput();
                            }
                        });
                alertDialogWeight.create().show();
                break;
            case R.id.button_register_gender_male:
                // Each tap sets both buttons of the pair, so only one of them is ever selected;
                // body style works the same way below.
                gender = 0;
                maleButton.setSelected(true);
                femaleButton.setSelected(false);
                break;
            case R.id.button_register_gender_female:
                gender = 1;
                maleButton.setSelected(false);
                femaleButton.setSelected(true);
                break;
            case R.id.editText_register_birthday:
                // Opens on the current birthday, and dateSetListener writes the chosen date back.
                DatePickerDialog dateDialog = new DatePickerDialog(this,
                        dateSetListener,
                        birthday.get(Calendar.YEAR),
                        birthday.get(Calendar.MONTH),
                        birthday.get(Calendar.DAY_OF_MONTH));
                // The latest date allowed is today minus 10 years.
                Calendar maxDate = Calendar.getInstance(Locale.TAIWAN);
                maxDate.add(Calendar.YEAR, -10);
                dateDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                // Moving another 89 years back makes the earliest date allowed today minus 99
                // years. The same Calendar is reused, so the maximum must be read before this
                // step.
                maxDate.add(Calendar.YEAR, -89);
                dateDialog.getDatePicker().setMinDate(maxDate.getTimeInMillis());
                dateDialog.setTitle(R.string.register_birthday);
                dateDialog.show();
                break;
            case R.id.button_register_cancel:
                // Cancel goes through onBackPressed, the same path as the back key.
                onBackPressed();
                break;
            case R.id.button_register_body_style_normal:
                bodyStyle = 0;
                normalButton.setSelected(true);
                athleteButton.setSelected(false);
                break;
            case R.id.button_register_body_style_athlete:
                bodyStyle = 1;
                normalButton.setSelected(false);
                athleteButton.setSelected(true);
                break;
        }
    }

    /**
     * The order of steps matters. Preferences must load before bindViews reads the birthday and
     * the selections, bindViews must run before the setup methods touch the views, and
     * setClickListeners comes last, once every view is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getClass().getSimpleName();
        // Values stored under "preference_user" fill the form. The defaults are the pound display,
        // the feet-and-inch height display, gender 0, the normal body style, a height of 100 and
        // 54.431 kg for both weights.
        preferences = getSharedPreferences("preference_user", MODE_PRIVATE);
        weightUnit = preferences.getInt("unit_weight", 1);
        heightUnit = preferences.getInt("unit_height", 1);
        gender = preferences.getInt("user_sexual", 0);
        bodyStyle = preferences.getInt("user_body_style", 0);
        height = preferences.getFloat("user_height", 100);
        weight = preferences.getFloat("user_weight", 54.431f);
        goalWeight = preferences.getFloat("user_goal", 54.431f);

        setContentView(R.layout.activity_register);
        bindViews();
        setupWeightInput();
        setupHeightInput();
        setClickListeners();
    }
}
