/*
 * Lists the weight records for one date and lets the user pick rows and delete them remotely.
 * onCreate reads the weight unit, and loadRecords fills listContainer with one inflated row per
 * record from the local database, keeping each record id in recordIds at the row's index. Tapping
 * a row's image button toggles its selected state, and Clear deselects every row. Delete sends
 * deleteRemoteWeight for each selected row, then refreshRows drops those rows and their ids and
 * restores the alternating colors. onResult receives the outcome of each request through the
 * database listener.
 */
package com.norteren.detectoiconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norteren.detectoiconnect.data.WeightDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * recordIds and the rows in listContainer are parallel lists: the id at index i belongs to row i,
 * so every removal must drop both at the same index.
 */
public class DeleteDataActivity extends BaseActivity implements View.OnClickListener, WeightDatabase.OnResultListener {
    /**
     * Replaced on each delete click by a new instance with this activity as listener; loadRecords
     * uses the one made in onCreate.
     */
    private WeightDatabase dataStore;
    private SharedPreferences preferences;
    LinearLayout listContainer;
    private ArrayList<String> recordIds;
    /**
     * Index into R.array.unit_weight and the unit passed to formatWeight, read once in onCreate
     * with default 1.
     */
    private int weightUnit;

    private void initViews() {
        listContainer = (LinearLayout) findViewById(R.id.linearLayout_edit_data_container);
        findViewById(R.id.button_edit_data_clear).setOnClickListener(this);
        findViewById(R.id.button_edit_data_delete).setOnClickListener(this);
    }

    /**
     * Example: with four rows and rows 1 and 2 selected, the first pass removes index 1. The old
     * row 2 is now index 1, and the second pass removes it. The third pass finds none and recolors
     * the two rows left: index 0 transparent, index 1 gray.
     */
    private void refreshRows() {
        for (int i = 0; i < listContainer.getChildCount(); i++) {
            View itemButton = listContainer.getChildAt(i).findViewById(R.id.imageButton_item_all_data);
            if (itemButton.isSelected()) {
                // keep the record ids aligned with the remaining rows
                recordIds.remove(i);
                listContainer.removeView(listContainer.getChildAt(i));
                // Indices shift after a removal, so the scan restarts from the top instead of
                // continuing; it ends when a full pass finds no selected row.
                refreshRows();
                return;
            }
        }
        // With no rows left, the list is hidden and the no-data view shown.
        if (listContainer.getChildCount() == 0) {
            findViewById(R.id.scrollView_edit_data_container).setVisibility(View.INVISIBLE);
            findViewById(R.id.linearLayout_edit_data_no_data).setVisibility(View.VISIBLE);
        } else {
            // Removals change row parity and can move a row that loadRecords gave a middle divider
            // into first place, so colors and the first row's divider are set again here.
            for (int i = 0; i < listContainer.getChildCount(); i++) {
                // The first row gets no divider. Even rows are transparent and odd rows gray,
                // matching loadRecords.
                if (i == 0) ((LinearLayout) listContainer.getChildAt(i)).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
                if (i % 2 == 0)
                    listContainer.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.transparent));
                else
                    listContainer.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.gray));
            }
        }
    }

    /**
     * Rebuilds every row from the local database for the date in the launching intent's date
     * extra; that same date string is shown as each row's date.
     */
    private void loadRecords() {
        listContainer.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The database stays open only while the cursor is read, and the cursor is closed before
        // the database.
        dataStore.open();
        String date = getIntent().getStringExtra("date");
        Cursor cursor = dataStore.getBodyByDate(date);
        // An empty result creates no rows and leaves recordIds unset, so no row exists to index
        // it.
        if (cursor.moveToFirst()) {
            Calendar mCal = Calendar.getInstance(Locale.US);
            recordIds = new ArrayList<>();
            int count = 0;
            do {
                // count equals the list size here, so this appends and pairs index count with the
                // row added below.
                recordIds.add(count, cursor.getString(cursor.getColumnIndex("rid")));
                float weight = cursor.getFloat(cursor.getColumnIndex("weight"));
                float fatmass = cursor.getFloat(cursor.getColumnIndex("fatmass"));
                float bodywater = cursor.getFloat(cursor.getColumnIndex("bodywater"));
                float bonemass = cursor.getFloat(cursor.getColumnIndex("bonemass"));
                float muscle = cursor.getFloat(cursor.getColumnIndex("muscle"));
                float calories = cursor.getFloat(cursor.getColumnIndex("calories"));
                long time = cursor.getLong(cursor.getColumnIndex("time"));
                mCal.setTimeInMillis(time);
                LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.item_all_data, listContainer, false);
                ((TextView) item.findViewById(R.id.textView_item_all_data_date)).setText(date);
                // Gives a 12-hour time with AM or PM, such as 02:05 PM.
                SimpleDateFormat tmFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
                ((TextView) item.findViewById(R.id.textView_item_all_data_time)).setText(tmFormat.format(mCal.getTime()));
                String weightUnitString = getResources().getStringArray(R.array.unit_weight)[weightUnit];
                ((TextView) item.findViewById(R.id.textView_item_all_data_weight_unit)).setText(weightUnitString);
                ((TextView) item.findViewById(R.id.textView_item_all_data_weight)).setText(MyApplication.formatWeight(weight, 0, weightUnit));
                // A body water of zero marks a weight-only record, so all five composition fields
                // show -- instead of numbers.
                if (bodywater == 0) {
                    ((TextView) item.findViewById(R.id.textView_item_all_data_bone_mass)).setText("--");
                    ((TextView) item.findViewById(R.id.textView_item_all_data_body_fat)).setText("--");
                    ((TextView) item.findViewById(R.id.textView_item_all_data_body_water)).setText("--");
                    ((TextView) item.findViewById(R.id.textView_item_all_data_calories)).setText("--");
                    ((TextView) item.findViewById(R.id.textView_item_all_data_muscle_mass)).setText("--");
                } else {
                    ((TextView) item.findViewById(R.id.textView_item_all_data_bone_mass)).setText(bonemass + "");
                    ((TextView) item.findViewById(R.id.textView_item_all_data_body_fat)).setText(fatmass + "");
                    ((TextView) item.findViewById(R.id.textView_item_all_data_body_water)).setText(bodywater + "");
                    ((TextView) item.findViewById(R.id.textView_item_all_data_calories)).setText(calories + "");
                    ((TextView) item.findViewById(R.id.textView_item_all_data_muscle_mass)).setText(muscle + "");
                }
                item.findViewById(R.id.imageButton_item_all_data).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button's selected state is what marks a row for deletion, both in
                        // onClick and in refreshRows.
                        v.setSelected(!v.isSelected());
                    }
                });
                // Odd rows are gray and every row after the first shows a middle divider;
                // refreshRows applies the same pattern again after removals.
                if (count % 2 != 0) item.setBackgroundColor(getResources().getColor(R.color.gray));
                if (count > 0) item.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

                item.setLayoutParams(params);
                listContainer.addView(item);
                count++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        dataStore.close();
    }

    @Override
    public void onResult(boolean success) {
        // A failure shows a toast; a success sets RESULT_OK so the calling screen can tell that
        // data changed.
        if (!success)
            Toast.makeText(this, getString(R.string.msg_sync_error), Toast.LENGTH_LONG).show();
        else setResult(RESULT_OK);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_edit_data_clear:
                // Clear only deselects rows; nothing is deleted.
                for (int i = 0; i < listContainer.getChildCount(); i++) {
                    View view = listContainer.getChildAt(i).findViewById(R.id.imageButton_item_all_data);
                    view.setSelected(false);
                }
                break;
            case R.id.button_edit_data_delete:
                // A fresh database object replaces dataStore so that this activity receives the
                // results of the delete requests.
                dataStore = new WeightDatabase(this);
                dataStore.setListener(this);
                for (int i = 0; i < listContainer.getChildCount(); i++) {
                    View view = listContainer.getChildAt(i).findViewById(R.id.imageButton_item_all_data);
                    if (view.isSelected()) {
                        // The selected row's record id comes from the same index and is deleted
                        // remotely with the stored token, which defaults to empty.
                        dataStore.deleteRemoteWeight(preferences.getString("user_token", ""), recordIds.get(i));
                    }
                }
                // Rows are removed from the screen right after the requests are issued, without
                // waiting for onResult.
                refreshRows();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_data);

        // Created before loadRecords, which opens it to read the rows.
        dataStore = new WeightDatabase(this);

        preferences = getSharedPreferences("preference_user", Context.MODE_PRIVATE);
        // Set before loadRecords, because every row's unit label and weight text use it.
        weightUnit = preferences.getInt("unit_weight", 1);

        // Must run before loadRecords so that listContainer is found before rows are added.
        initViews();

        loadRecords();
    }
}
