/*
 * A text cell for one day of a month grid. It takes an equal share of its row; its background
 * follows the view's selected and activated states, while setEnabled greys the number.
 */
package com.norteren.detectoiconnect.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * One day of the calendar grid: shows the day number, greyed when disabled and marked when
 * selected or activated.
 */
public class CalendarCellView extends TextView {
    private Calendar date;

    public CalendarCellView(Context context) {
        super(context);
        // A width of 0 with weight 1 shares the row's width equally among the cells.
        setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        setGravity(Gravity.CENTER);
        setPadding(0, 16, 0, 16);
        setTextColor(Color.BLACK);

        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. So selected wins over
        // activated, and the empty set, added last, catches every other state.
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(0xFF4FC3F7));
        background.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(0xFFB3E5FC));
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        setBackground(background);
    }

    /**
     * Keeps a copy, since the caller moves its calendar on to the next day.
     */
    public void setDate(Calendar date) {
        this.date = (Calendar) date.clone();
        setText(String.valueOf(this.date.get(Calendar.DAY_OF_MONTH)));
    }

    public Calendar getDate() {
        return date;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled days keep their background and change only their text colour.
        setTextColor(enabled ? Color.BLACK : Color.LTGRAY);
    }
}
