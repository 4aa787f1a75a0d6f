/*
 * Shows the body-composition records in the main activity's selected time range as a paged list,
 * newest first. There is one block per row of the range cursor, and each block lists every record
 * that getBodyByDate returns for that row's date. loadData clears the list and posts loadRunnable
 * a second later. Each run adds up to five blocks starting at currentIndex and moves currentIndex
 * past them. refresh, called through the activity's RefreshListener, posts another run that
 * appends the next page. The loading, currentIndex and totalCount fields are shared by these
 * calls, and a delete screen returning OK triggers a full reload.
 */
package com.norteren.detectoiconnect;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norteren.detectoiconnect.data.WeightDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AllDataFragment extends Fragment implements MainActivity.RefreshListener {

    private LinearLayout listContainer;
    /**
     * currentIndex is the cursor position of the next row to show; totalCount is the row count
     * seen by the latest run, which refresh compares against to stop paging.
     */
    private int currentIndex = 0, totalCount = 0;
    private Handler handler;
    private ProgressDialog progressDialog;
    private String logTag;
    /**
     * Set from the moment a run is posted until that run finishes; it stops refresh from queuing a
     * second run and tells onResume to re-post a dropped one.
     */
    private boolean loading = false;
    private MainActivity activity;

    /**
     * Read only in onCreateView, from the unit_weight array at the activity's unit index.
     */
    private String weightUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logTag = AllDataFragment.class.getSimpleName();
        activity = (MainActivity) getActivity();

        String[] weight_units = getResources().getStringArray(R.array.unit_weight);
        weightUnit = weight_units[activity.getUnitIndex()];

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_all_data, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // loadData needs progressDialog from onCreate and listContainer from onViewCreated, both
        // of which are set before this callback.
        loadData();

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Full reload: clearing the views and resetting currentIndex to 0 makes the next run start
     * again at the first row; totalCount is left for that run to set.
     */
    private void loadData() {
        loading = true;
        progressDialog.show();

        listContainer.removeAllViews();
        currentIndex = 0;

        handler = new Handler();
        // The runnable runs on the main thread after 1000 ms while the non-cancelable dialog stays
        // up.
        handler.postDelayed(loadRunnable, 1000L);
    }

    // Adds up to five dates, starting at currentIndex, to the list
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(logTag, "start show data");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The database is opened and closed inside every run, so each page reads fresh data.
            WeightDatabase database = new WeightDatabase(getActivity());
            database.open();

            // The range is queried again on every page, newest first ("DESC"), so rows added or
            // removed between pages shift the positions that currentIndex points at.
            Cursor bodies = database.getBodyInRange(activity.getRangeStart().getTimeInMillis(), activity.getRangeEnd().getTimeInMillis(), "DESC");

            totalCount = bodies.getCount();
            Log.e(logTag, "total:" + totalCount + "," +
                    "current index:" + currentIndex + "," +
                    "data count:" + bodies.getCount());

            // Example: with 12 rows and currentIndex 10, the guard passes and rows 10 and 11 are
            // added; moveToNext then fails, the loop breaks and currentIndex is 12. When
            // currentIndex is already past the last row, the no-data text is added instead, which
            // on a first load means the range is empty.
            if (currentIndex + 1 <= bodies.getCount() && bodies.moveToPosition(currentIndex)) {
                for (int i = 0; i < 5; i++) {

                    // Kept final so the block's delete button can pass this date to
                    // DeleteDataActivity.
                    final String date = bodies.getString(bodies.getColumnIndex("date"));
                    /*Loop part*/
                    RelativeLayout editable = (RelativeLayout) getActivity().getLayoutInflater().
                            inflate(R.layout.item_editable, listContainer, false);

                    editable.findViewById(R.id.imageButton_item_editable).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), DeleteDataActivity.class);
                            intent.putExtra("date", date);
                            // onActivityResult reloads on RESULT_OK whatever the request code, so
                            // 123 is not checked there.
                            startActivityForResult(intent, 123);
                        }
                    });

                    LinearLayout container = (LinearLayout) editable.findViewById(R.id.linearLayout_item_editable_container);

                    // The per-date cursor supplies the rows of this one block and is closed after
                    // the block is added.
                    Cursor cursor = database.getBodyByDate(date);

                    if (cursor.moveToFirst()) {

                        Calendar calendar = Calendar.getInstance(Locale.US);
                        // index counts rows within the block: odd rows get a gray background and
                        // every row after the first shows a middle divider.
                        int index = 0;

                        do {
                            float weight = cursor.getFloat(cursor.getColumnIndex("weight"));
                            float fatMass = cursor.getFloat(cursor.getColumnIndex("fatmass"));
                            float water = cursor.getFloat(cursor.getColumnIndex("bodywater"));
                            float bone = cursor.getFloat(cursor.getColumnIndex("bonemass"));
                            float muscle = cursor.getFloat(cursor.getColumnIndex("muscle"));
                            // A stored value of 0 counts as missing: the text views below show
                            // "--" for 0 and the raw float otherwise, while weight is always
                            // passed through formatWeight with the current unit index.
                            float calories = cursor.getFloat(cursor.getColumnIndex("calories"));

                            calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("time")));

                            LinearLayout item = (LinearLayout) getActivity().getLayoutInflater().
                                    inflate(R.layout.item_all_data, container, false);
                            // The row's own button is disabled; deleting goes through the block's
                            // button, which works per date.
                            item.findViewById(R.id.imageButton_item_all_data).setEnabled(false);

                            ((TextView) item.findViewById(R.id.textView_item_all_data_date)).setText(MyApplication.dateFormatDayMonthYear.format(calendar.getTime()));
                            // 12-hour clock with AM/PM marker in US locale, for example 14:05
                            // shows as "02:05 PM".
                            SimpleDateFormat f = new SimpleDateFormat("hh:mm aa", Locale.US);
                            ((TextView) item.findViewById(R.id.textView_item_all_data_time)).setText(f.format(calendar.getTime()));

                            ((TextView) item.findViewById(R.id.textView_item_all_data_weight_unit)).setText(weightUnit);
                            ((TextView) item.findViewById(R.id.textView_item_all_data_weight)).setText(MyApplication.formatWeight(weight, 0, activity.getUnitIndex()));
                            ((TextView) item.findViewById(R.id.textView_item_all_data_bone_mass)).setText("" + (bone == 0f ? "--" : bone));
                            ((TextView) item.findViewById(R.id.textView_item_all_data_body_fat)).setText("" + (fatMass == 0f ? "--" : fatMass));
                            ((TextView) item.findViewById(R.id.textView_item_all_data_body_water)).setText("" + (water == 0f ? "--" : water));
                            ((TextView) item.findViewById(R.id.textView_item_all_data_calories)).setText("" + (calories == 0f ? "--" : calories));
                            ((TextView) item.findViewById(R.id.textView_item_all_data_muscle_mass)).setText("" + (muscle == 0f ? "--" : muscle));

                            // Example: rows with index 1 and 3 turn gray, while 0, 2 and 4 keep
                            // the layout's background.
                            if (index % 2 != 0) {
                                item.setBackgroundColor(getResources().getColor(R.color.gray));
                            }

                            if (index > 0) {
                                item.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                            }

                            item.setLayoutParams(params);
                            container.addView(item);
                            index++;

                        } while (cursor.moveToNext());

                    }

                    editable.setLayoutParams(params);
                    listContainer.addView(editable);

                    // CLOSE BODY CURSOR!!!
                    cursor.close();

                    // Advances once per block added, so the next refresh continues after the last
                    // date shown.
                    currentIndex++;

                    // Leaves early at the end of the cursor; otherwise the loop stops after five
                    // blocks with the cursor already on the next row.
                    if (!bodies.moveToNext()) break;
                }
            } else {
                TextView noDataText = new TextView(getActivity());
                noDataText.setLayoutParams(params);
                noDataText.setText(getString(R.string.msg_no_data));
                noDataText.setGravity(Gravity.CENTER);
                listContainer.addView(noDataText);
            }

            bodies.close();
            database.close();

            progressDialog.dismiss();
            loading = false;
        }
    };

    @Override
    public void refresh() {
        // Example: with totalCount 12, a refresh at currentIndex 10 loads the last two rows, and
        // one at 12 returns at once. Before the first run finishes, totalCount is 0, so refresh
        // does nothing.
        if (loading || totalCount <= currentIndex) return;
        loading = true;
        progressDialog.show();

        // Unlike loadData, this keeps the existing views and currentIndex, so the run appends.
        handler = new Handler();
        handler.postDelayed(loadRunnable, 1000L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            loadData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created here so onPause can remove callbacks even when no load has been posted yet.
        handler = new Handler();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fragment's root view is itself the list container.
        listContainer = (LinearLayout) view;

        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onPause() {
        // Drops a load still waiting on the handler; onResume queues it again.
        handler.removeCallbacks(loadRunnable);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // loading is still set when onPause dropped a queued load, so that load is queued again.
        if (loading) {
            // Removing first leaves only one queued copy if a run is still pending.
            handler.removeCallbacks(loadRunnable);
            handler.postDelayed(loadRunnable, 1000L);
        }
    }
}
