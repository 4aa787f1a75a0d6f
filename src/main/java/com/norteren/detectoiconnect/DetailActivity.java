/*
 * Shows a read-only, day-by-day list of one body measurement, chosen by the intent's type 0 to 5,
 * between the intent's start and end times, and adds up to five days per page. onCreate reads the
 * extras and picks the icon, setupViews wires the views, and loadRunnable is posted after one
 * second. Later pages come from onBottomReached when the scroll view reaches its end. The loading
 * flag, loadedCount and totalCount are shared by these paths, so one load runs at a time and
 * paging stops at the end of the range. A RESULT_OK from the add or edit screens clears the list
 * and reloads it from the first day.
 */
package com.norteren.detectoiconnect;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norteren.detectoiconnect.data.WeightDatabase;
import com.norteren.detectoiconnect.view.ObservableScrollView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DetailActivity extends BaseActivity implements ObservableScrollView.ScrollCallbacks {

    private int iconResId;
    private String typeName;
    private String unit;
    private long startTime;
    private long endTime;
    private LinearLayout container;
    /**
     * Number of days already appended, which is also the cursor row where the next page starts.
     */
    private int loadedCount = 0;
    private ObservableScrollView scrollView;
    /**
     * Scroll offset saved before a page is appended and restored after it.
     */
    private int scrollY = 0;
    /**
     * Row count of the range query from the latest load, 0 until the first load has run.
     */
    private int totalCount = 0;
    private ProgressDialog loadingDialog;
    /**
     * Set while a load is posted or running; onBottomReached ignores the bottom while it is set.
     */
    private boolean loading = false;
    private WeightDatabase database;
    private Handler handler;
    private SharedPreferences preferences;
    /**
     * Index of the user's weight unit from preferences, default 1, passed to formatWeight.
     */
    private int unitWeight;
    /**
     * Measurement index 0 to 5 that selects the column, icon and name, and is forwarded to
     * EditDataActivity.
     */
    int type;

    @Override
    public void onTouchDown() {

    }

    @Override
    public void onScrolled(int scrollY) {
    }

    @Override
    public void onTouchUp() {
    }

    @Override
    public void onBottomReached() {
        // Starts a page only when no load is pending and days remain; e.g. totalCount 12 with
        // loadedCount 10 loads one more page of two days.
        if (!loading && this.loadedCount < this.totalCount) {
            this.loading = true;
            loadingDialog.show();
            handler = new Handler();
            // The load runs on the main thread one second later, with the non-cancelable dialog
            // already showing.
            handler.postDelayed(loadRunnable, 1000);
        }
    }

    // Appends up to five more days of entries to the list, keeping the scroll position
    final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            scrollY = scrollView.getScrollY();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            database.open();
            // Queries the whole range again on each page, newest first, and refreshes totalCount
            // from it, so paging follows the current row count.
            Cursor cursor = database.getBodyInRange(startTime, endTime, "DESC");
            totalCount = cursor.getCount();
            // Starts at row loadedCount; e.g. loadedCount 5 with 12 rows appends rows 5 to 9. With
            // no row there, the else branch adds the no-data message instead.
            if (loadedCount + 1 <= cursor.getCount() && cursor.moveToPosition(loadedCount)) {
                for (int i = 0; i < 5; i++) {
                    // The day string is kept final for the edit button's listener and also keys
                    // the per-day query below.
                    final String date = cursor.getString(cursor.getColumnIndex("date"));
                    Calendar itemTime = Calendar.getInstance(Locale.US);
                    itemTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("time")));
                    RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_editable, container, false);
                    item.findViewById(R.id.imageButton_item_editable).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(view.getContext(), EditDataActivity.class);
                            // EditDataActivity reads these three extras: the type, the day string
                            // as "start", and the unit. Request code 400 comes back through
                            // onActivityResult.
                            intent.putExtra("intent_type", type);
                            intent.putExtra("start", date);
                            intent.putExtra("intent_unit", unit);
                            startActivityForResult(intent, 400);
                        }
                    });
                    LinearLayout itemContainer = (LinearLayout) item.findViewById(R.id.linearLayout_item_editable_container);
                    itemContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                    TextView dateText = new TextView(DetailActivity.this);
                    dateText.setText(MyApplication.dateFormatMonthDayYear.format(itemTime.getTime()));
                    dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    dateText.setTypeface(null, Typeface.BOLD);
                    dateText.setGravity(Gravity.CENTER_VERTICAL);
                    dateText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.btn_height)));
                    dateText.setPadding(getResources().getDimensionPixelSize(R.dimen.space), 0, 0, 0);
                    itemContainer.addView(dateText);
                    // Fetches every reading of this day; each becomes one row under the date
                    // header.
                    Cursor data = database.getBodyByDate(date);
                    if (data.moveToFirst()) {
                        Calendar dTime = Calendar.getInstance(Locale.US);
                        do {
                            float itemValue = 0;
                            // Picks the column for the type; any other type leaves the value at 0,
                            // which shows as "--".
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
                            RelativeLayout row = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_detail_edit, itemContainer, false);
                            // The row's select button is hidden because selection and deletion
                            // happen only in EditDataActivity.
                            row.findViewById(R.id.imageButton_item_detail_edit).setVisibility(View.GONE);
                            ((ImageView) row.findViewById(R.id.imageView_item_detail_edit_icon)).setImageResource(iconResId);
                            ((TextView) row.findViewById(R.id.textView_item_detail_edit_type)).setText(typeName);
                            ((TextView) row.findViewById(R.id.textView_item_detail_edit_unit)).setText(unit);
                            ((TextView) row.findViewById(R.id.textView_item_detail_edit_time)).setText(timeFormat.format(dTime.getTime()));
                            EditText weightEdit = (EditText) row.findViewById(R.id.editText_item_detail_edit);
                            weightEdit.setEnabled(false);
                            weightEdit.setFocusable(false);
                            // Zero shows as "--". Weight (type 0) goes through formatWeight with
                            // the user's unit, and every other type gets one decimal.
                            if (itemValue == 0) {
                                weightEdit.setText("--");
                            } else if (type != 0) {
                                weightEdit.setText(MyApplication.oneDecimalFormat.format(itemValue));
                            } else {
                                weightEdit.setText(MyApplication.formatWeight(itemValue, 0, unitWeight));
                            }
                            row.setLayoutParams(params);
                            itemContainer.addView(row);
                        } while (data.moveToNext());
                    }
                    data.close();
                    item.setLayoutParams(params);
                    container.addView(item);
                    // Counts days, not readings, so paging and onBottomReached compare against the
                    // range's day rows.
                    loadedCount++;
                    // Ends the page early at the last row of the range.
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            } else {
                TextView noDataText = new TextView(DetailActivity.this);
                noDataText.setLayoutParams(params);
                noDataText.setText(getString(R.string.msg_no_data));
                noDataText.setGravity(Gravity.CENTER);
                container.addView(noDataText);
            }
            cursor.close();
            database.close();
            // Posted to the scroll view's queue, so the saved offset is applied after this
            // runnable returns and not while the views are being added.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
            loadingDialog.dismiss();
            // Cleared only after the dialog is dismissed, which lets the next onBottomReached
            // start another page.
            loading = false;
        }
    };

    /**
     * Must run before any load, because loadRunnable and onBottomReached use container, scrollView
     * and loadingDialog. The add button opens AddDataActivity with request code 300.
     */
    private void setupViews() {
        ((TextView) findViewById(R.id.textView_topbar_title)).setText(typeName);
        findViewById(R.id.relativeLayout_detail_add_new_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), AddDataActivity.class);
                startActivityForResult(intent, 300);
            }
        });
        container = (LinearLayout) findViewById(R.id.linearLayout_detail_container);
        this.scrollView = (ObservableScrollView) findViewById(R.id.scrollView_detail_container);
        this.scrollView.setCallbacks(this);
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage(getString(R.string.msg_loading));
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes, 300 and 400, are handled alike: the list is cleared and loadedCount
        // reset so the reload starts at the newest day.
        if (resultCode == RESULT_OK) {
            container.removeAllViews();
            this.loadedCount = 0;
            this.loading = true;
            this.loadingDialog.show();
            handler = new Handler();
            handler.postDelayed(loadRunnable, 1000);
            // Passes the change on, so this activity's caller also sees RESULT_OK.
            setResult(RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        preferences = getSharedPreferences("preference_user", MODE_PRIVATE);
        database = new WeightDatabase(this);
        // Stored unit index, 1 when none has been saved.
        unitWeight = preferences.getInt("unit_weight", 1);

        type = getIntent().getIntExtra("intent_type", 0);
        // The type indexes the type_name array, so it must be within that array's bounds.
        typeName = getResources().getStringArray(R.array.type_name)[type];
        unit = getIntent().getStringExtra("intent_unit");
        // Missing start or end extras default to 0.
        startTime = getIntent().getLongExtra("start", 0);
        endTime = getIntent().getLongExtra("end", 0);

        // A type outside 0 to 5 leaves iconResId at 0.
        switch (type) {
            case 0:
                iconResId = R.drawable.data_detail_icon_weight;
                break;
            case 1:
                iconResId = R.drawable.data_detail_icon_bosyfat;
                break;
            case 2:
                iconResId = R.drawable.data_detail_icon_bodywater;
                break;
            case 3:
                iconResId = R.drawable.data_detail_icon_bonemass;
                break;
            case 4:
                iconResId = R.drawable.data_detail_icon_musclemass;
                break;
            case 5:
                iconResId = R.drawable.data_detail_icon_calories;
                break;
        }

        setupViews();
        // The first page uses the same delayed path as later pages, with loading set so
        // onBottomReached cannot post a second load.
        this.loading = true;
        this.loadingDialog.show();
        handler = new Handler();
        handler.postDelayed(loadRunnable, 1000);
    }

    @Override
    protected void onStop() {
        // Drops a load still queued on the current handler, so it does not run against a stopped
        // activity. onRestart queues it again.
        handler.removeCallbacks(loadRunnable);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // loading is still set when onStop dropped a queued load.
        if (loading) handler.postDelayed(loadRunnable, 1000);
    }

}
