/*
 * Lists every reading of one day for one measurement type, lets the user select rows, and deletes
 * the selected ones remotely. onCreate reads the type, the day string ("start") and the unit from
 * the intent. setupViews wires the clear and delete buttons, and loadItems fills the container
 * from the local database. rowIds holds each row's "rid" at the same index as its view, and
 * removeRow keeps the two in step when a delete succeeds. Each successful delete sets RESULT_OK,
 * so DetailActivity reloads its list.
 */
package com.norteren.detectoiconnect;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norteren.detectoiconnect.data.WeightDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EditDataActivity extends BaseActivity implements View.OnClickListener, WeightDatabase.OnResultListener {

    int type;
    private String date;
    LinearLayout itemContainer;
    private String typeName;
    private int iconResId;
    private String unit;
    private WeightDatabase database;
    /**
     * The "rid" of each shown row, in the same order as the container's children; it stays null
     * until loadItems finds a row.
     */
    private ArrayList<String> rowIds;
    Button deleteButton;
    private SharedPreferences preferences;
    private int unitWeight;

    private void setupViews() {
        ((TextView) findViewById(R.id.textView_topbar_title)).setText(getString(R.string.title_activity_edit_data) + " " + typeName);
        ((TextView) findViewById(R.id.textView_edit_data_date)).setText(date);
        itemContainer = (LinearLayout) findViewById(R.id.linearLayout_edit_data_container);
        deleteButton = (Button) findViewById(R.id.button_edit_data_delete);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.button_edit_data_clear).setOnClickListener(this);
    }

    // Removes the row of the given id, whose remote delete succeeded
    private void removeRow(String rid) {
        // Marks a change for the caller as soon as any delete succeeds.
        setResult(RESULT_OK);
        // Each row has its own id, so the scan stops at the one row.
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            // The same index i addresses both the id list and the child views, which relies on
            // them staying in the same order.
            if (rowIds.get(i).equals(rid)) {
                rowIds.remove(i);
                itemContainer.removeView(itemContainer.getChildAt(i));
                break;
            }
        }
        // Once the last row is gone, the scroll view is hidden and the no-data layout is shown.
        if (itemContainer.getChildCount() == 0) {
            findViewById(R.id.scrollView_edit_data_container).setVisibility(View.INVISIBLE);
            findViewById(R.id.linearLayout_edit_data_no_data).setVisibility(View.VISIBLE);
        }
    }

    private void loadItems() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        database.open();
        Cursor data = database.getBodyByDate(date);
        if (data.moveToFirst()) {
            // A new list is made on each load, so ids from an earlier load are not kept.
            rowIds = new ArrayList<>();
            Calendar dTime = Calendar.getInstance(Locale.US);
            int itemIndex = 0;
            do {
                // itemIndex always equals the list's size here, so each id is appended in cursor
                // order, matching the view added below.
                rowIds.add(itemIndex, data.getString(data.getColumnIndex("rid")));
                float itemValue = 0;
                switch (type){
                    case 0:
                        itemValue = data.getFloat(data.getColumnIndex("weight"));
                        break;
                    case 1:
                        itemValue = data.getFloat(data.getColumnIndex("fatmass"));
                        break;
                    case 2:
                        itemValue = data.getFloat(data.getColumnIndex("bodywater"));
                        break;
                    case 3:
                        itemValue = data.getFloat(data.getColumnIndex("bonemass"));
                        break;
                    case 4:
                        itemValue = data.getFloat(data.getColumnIndex("muscle"));
                        break;
                    case 5:
                        itemValue = data.getFloat(data.getColumnIndex("calories"));
                        break;
                }
                dTime.setTimeInMillis(data.getLong(data.getColumnIndex("time")));
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
                RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_detail_edit, itemContainer, false);
                ((TextView) item.findViewById(R.id.textView_item_detail_edit_unit)).setText(getResources().getStringArray(R.array.unit_weight)[unitWeight]);
                // Toggling the button's selected state is the only selection mark; clear and
                // delete both read it.
                item.findViewById(R.id.imageButton_item_detail_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setSelected(!view.isSelected());
                    }
                });
                ((ImageView) item.findViewById(R.id.imageView_item_detail_edit_icon)).setImageResource(iconResId);
                ((TextView) item.findViewById(R.id.textView_item_detail_edit_type)).setText(typeName);
                ((TextView) item.findViewById(R.id.textView_item_detail_edit_unit)).setText(unit);
                ((TextView) item.findViewById(R.id.textView_item_detail_edit_time)).setText(timeFormat.format(dTime.getTime()));
                EditText weightEdit = (EditText) item.findViewById(R.id.editText_item_detail_edit);
                weightEdit.setEnabled(false);
                weightEdit.setFocusable(false);
                // Same display rules as DetailActivity: "--" for 0, formatWeight with the user's
                // unit for weight, one decimal for the rest.
                if (itemValue == 0) {
                    weightEdit.setText("--");
                } else if (type != 0) {
                    weightEdit.setText("" + MyApplication.oneDecimalFormat.format(itemValue));
                } else {
                    weightEdit.setText(MyApplication.formatWeight(itemValue, 0, unitWeight));
                }
                item.setLayoutParams(params);
                itemContainer.addView(item);
                itemIndex++;
            } while (data.moveToNext());
        }
        data.close();
        database.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_data);
        database = new WeightDatabase(this);
        // These extras come from DetailActivity's edit button; "start" holds the day string, not a
        // time.
        type = getIntent().getIntExtra("intent_type", 0);
        date = getIntent().getStringExtra("start");
        typeName = getResources().getStringArray(R.array.type_name)[type];
        unit = getIntent().getStringExtra("intent_unit");

        preferences = getSharedPreferences("preference_user", MODE_PRIVATE);
        // Stored unit index, 1 when none has been saved.
        unitWeight = preferences.getInt("unit_weight", 1);

        // setupViews must come first because loadItems adds rows to itemContainer.
        setupViews();
        loadItems();
    }

    @Override
    public void onResult(boolean isSuccessful) {
        // A successful result removes only its own row (see the delete in onClick). After a
        // failure the row stays selected so the user can retry.
        if (!isSuccessful) {
            Toast.makeText(this, getString(R.string.msg_sync_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_edit_data_clear:
                if (itemContainer.getChildCount() > 0) {
                    for (int i = 0; i < itemContainer.getChildCount(); i++) {
                        // Deselects every row without deleting anything.
                        itemContainer.getChildAt(i).findViewById(R.id.imageButton_item_detail_edit).setSelected(false);
                    }
                }
                break;
            case R.id.button_edit_data_delete:
                // One remote delete is sent per selected row, with the saved token or "" when none
                // is stored; each has its own listener, so a result removes only its own row.
                for (int i = 0; i < itemContainer.getChildCount(); i++) {
                    if (itemContainer.getChildAt(i).findViewById(R.id.imageButton_item_detail_edit).isSelected()) {
                        // The id is captured final so the listener removes the row it belongs to,
                        // whatever position that row has by the time the result arrives.
                        final String rid = rowIds.get(i);
                        // Each delete gets its own WeightDatabase and listener, so results for
                        // different rows do not share state.
                        WeightDatabase remote = new WeightDatabase(this);
                        remote.setListener(new WeightDatabase.OnResultListener() {
                            @Override
                            public void onResult(boolean isSuccessful) {
                                if (isSuccessful) {
                                    removeRow(rid);
                                }
                                // Forwards every result to the activity's onResult, so a failure
                                // shows the sync-error toast.
                                EditDataActivity.this.onResult(isSuccessful);
                            }
                        });
                        remote.deleteRemoteWeight(preferences.getString("user_token", ""), rid);
                    }
                }
                break;
        }
    }
}
