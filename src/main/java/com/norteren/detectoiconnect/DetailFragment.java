/*
 * Shows one summary card per measurement type, with the latest record's value beside the average
 * over the activity's selected range. Each resume restores the progress bar, reads the unit label
 * again and posts loadRunnable 500 ms later. The run clears the container, reads the latest body
 * row, the range averages and the range average weight from WeightDatabase, then inflates one card
 * per iconIds entry. The card position is the index shared by type_name, latestValues, rangeValues
 * and the type passed on. Tapping a card opens DetailActivity with its type index, unit text and
 * range bounds, and onPause drops a run still waiting to start.
 */
package com.norteren.detectoiconnect;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norteren.detectoiconnect.data.WeightDatabase;

public class DetailFragment extends Fragment {

    LinearLayout container;
    Handler handler;
    ProgressBar progressBar;

    private MainActivity activity;
    private WeightDatabase database;

    /**
     * The order fixes the type index 0 to 5 (weight, fat, water, bone, muscle, calories);
     * latestValues and rangeValues are filled in the same order, and the index is sent to
     * DetailActivity as intent_type.
     */
    private int[] iconIds = {
            R.drawable.data_icon_main_weight,
            R.drawable.data_icon_main_bodyfat,
            R.drawable.data_icon_main_bodywater,
            R.drawable.data_icon_main_bonemas,
            R.drawable.data_icon_main_muscle,
            R.drawable.data_icon_main_calories
    };

    /**
     * Values of the newest record, or six zeros when there is no record; zeros display as "--".
     */
    private float[] latestValues;
    /**
     * Index 0 comes from getAverageWeight and indexes 1 to 5 from getAverages; any value whose
     * cursor has no row stays 0.
     */
    private float[] rangeValues;
    private String weightUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // Created once per view; each run opens it and closes it again.
        database = new WeightDatabase(getActivity());

        String[] weight_units = getResources().getStringArray(R.array.unit_weight);
        weightUnit = weight_units[activity.getUnitIndex()];

        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onResume() {
        // The unit is read again because the unit index may have changed while paused. Loading
        // starts 500 ms later.
        // The last load cleared the container, progress bar included, so it is put back on top.
        if (progressBar.getParent() == null) container.addView(progressBar, 0);
        progressBar.setVisibility(View.VISIBLE);

        String[] weight_units = getResources().getStringArray(R.array.unit_weight);
        weightUnit = weight_units[activity.getUnitIndex()];

        handler = new Handler();
        // A new handler each resume; onPause removes the runnable from this latest one.
        handler.postDelayed(loadRunnable, 500L);

        super.onResume();
    }

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Also detaches the progress bar, which onResume puts back at position 0.
            container.removeAllViews();
            database.open();
            Cursor body = database.getLatestBody();

            // An empty table gives no first row, so all latest values stay zero.
            if (body.moveToFirst()) {
                float weight = body.getFloat(body.getColumnIndex("weight"));
                float fatmass = body.getFloat(body.getColumnIndex("fatmass"));
                float bodywater = body.getFloat(body.getColumnIndex("bodywater"));
                float bonemass = body.getFloat(body.getColumnIndex("bonemass"));
                float muscle = body.getFloat(body.getColumnIndex("muscle"));
                float calories = body.getFloat(body.getColumnIndex("calories"));

                latestValues = new float[]{weight, fatmass, bodywater, bonemass, muscle, calories};
            } else {
                latestValues = new float[]{0f, 0f, 0f, 0f, 0f, 0f};
            }

            body.close();

            // Reset on every run so averages from an earlier range cannot survive when the average
            // cursor comes back empty.
            rangeValues = new float[]{0f, 0f, 0f, 0f, 0f, 0f};

            Cursor average = database.getAverages(activity.getRangeStart().getTimeInMillis(), activity.getRangeEnd().getTimeInMillis());
            if (average.moveToFirst()) {
                float fatmass = average.getFloat(average.getColumnIndex("fatmass"));
                float bodywater = average.getFloat(average.getColumnIndex("bodywater"));
                float bonemass = average.getFloat(average.getColumnIndex("bonemass"));
                float muscle = average.getFloat(average.getColumnIndex("muscle"));
                float calories = average.getFloat(average.getColumnIndex("calories"));

                // Index 0 is left at 0 here and filled from the separate average-weight query
                // below.
                rangeValues = new float[]{0f, fatmass, bodywater, bonemass, muscle, calories};
            }
            average.close();

            Cursor averageWeight = database.getAverageWeight(activity.getRangeStart().getTimeInMillis(), activity.getRangeEnd().getTimeInMillis());
            if (averageWeight.moveToFirst()) {
                rangeValues[0] = averageWeight.getFloat(averageWeight.getColumnIndex("weight"));
            }
            averageWeight.close();

            database.close();

            // type_name must hold at least as many entries as iconIds, in the same order.
            String[] type_names = getResources().getStringArray(R.array.type_name);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            for (int i = 0; i < iconIds.length; i++) {
                RelativeLayout rl = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_detail, container, false);
                ((ImageView) rl.findViewById(R.id.imageView_item_detail_icon)).setImageResource(iconIds[i]);
                ((TextView) rl.findViewById(R.id.textView_item_detail_type)).setText(type_names[i]);

                // Weight goes through formatWeight with the unit index. The other values use
                // oneDecimalFormat. Zero shows as "--".
                if (i == 0) {
                    ((TextView) rl.findViewById(R.id.textView_item_detail_item1)).setText(
                            latestValues[i] == 0f ? "--" : MyApplication.formatWeight(latestValues[i], 0, activity.getUnitIndex())
                    );

                    ((TextView) rl.findViewById(R.id.textView_item_detail_item2)).setText(
                            rangeValues[i] == 0f ? "--" : MyApplication.formatWeight(rangeValues[i], 0, activity.getUnitIndex())
                    );
                } else {
                    ((TextView) rl.findViewById(R.id.textView_item_detail_item1)).setText(
                            latestValues[i] == 0f ? "--" : "" + MyApplication.oneDecimalFormat.format(latestValues[i])
                    );

                    ((TextView) rl.findViewById(R.id.textView_item_detail_item2)).setText(
                            rangeValues[i] == 0f ? "--" : "" + MyApplication.oneDecimalFormat.format(rangeValues[i])
                    );
                }

                // Only the weight card (0) and the calories card (5) get their title and units set
                // here; cards 1 to 4 keep the texts from the item_detail layout.
                if (i == 0) {
                    ((TextView) rl.findViewById(R.id.textView_item_detail_item1_title)).setText(getString(R.string.item_detail_your_weight));
                    ((TextView) rl.findViewById(R.id.textView_item_detail_item1_unit)).setText(weightUnit);
                    ((TextView) rl.findViewById(R.id.textView_item_detail_item2_unit)).setText(weightUnit);
                } else if (i == 5) {
                    ((TextView) rl.findViewById(R.id.textView_item_detail_item1_title)).setText(getString(R.string.item_detail_your_calories));
                    ((TextView) rl.findViewById(R.id.textView_item_detail_item1_unit)).setText(getString(R.string.profile_recommended_calories_unit));
                    ((TextView) rl.findViewById(R.id.textView_item_detail_item2_unit)).setText(getString(R.string.profile_recommended_calories_unit));
                }

                rl.setLayoutParams(params);

                // Final copy of the loop index for the click listener.
                final int type = i;
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), DetailActivity.class);
                        intent.putExtra("intent_type", type);
                        // Read from the card's own second unit view, so weight sends weightUnit,
                        // calories sends the calorie unit, and the other cards send the layout's
                        // text.
                        CharSequence unit = ((TextView) v.findViewById(R.id.textView_item_detail_item2_unit)).getText();
                        intent.putExtra("intent_unit", unit);
                        intent.putExtra("start", activity.getRangeStart().getTimeInMillis());
                        intent.putExtra("end", activity.getRangeEnd().getTimeInMillis());
                        // Returning from DetailActivity resumes this fragment, which reloads the
                        // cards.
                        startActivityForResult(intent, 100);
                    }
                });
                container.addView(rl);
            }

            progressBar.setVisibility(View.GONE);
        }
    };

    @Override
    public void onPause() {
        // Drops a run still waiting out its 500 ms delay.
        handler.removeCallbacks(loadRunnable);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The root view is the card container, and the progress bar is one of its children.
        container = (LinearLayout) view;
        progressBar = ((ProgressBar) view.findViewById(R.id.progressBar));

        super.onViewCreated(view, savedInstanceState);
    }

}
