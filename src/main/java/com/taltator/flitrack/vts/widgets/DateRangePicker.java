/*
 * Shows two date pickers seeded from the range given to setDateRange, and checks the chosen days
 * only when OK is pressed, passing a valid range to the listener given to setRangeListener. Both
 * setters must run before showPicker, which reads the seeded calendars and the listener. Cancel
 * reports a dismissal. OK with a refused range only shows a toast and leaves the dialog open.
 */
package com.taltator.flitrack.vts.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.taltator.mytrack.vts.R;

import java.util.Calendar;

/**
 * A dialog to pick a from and a to day. Without time the range runs from the start of the from
 * day to the end of the to day; with time the seeded times of day are kept. A range longer than
 * the maximum number of days, or reversed, is refused with a message.
 */
public class DateRangePicker {
    public interface DateRangeListener {
        void onDateRangeSelected(Calendar calFrom, Calendar calTo);

        void onDateRangeCleared();

        void onDateRangePickerDismissed();
    }

    private final Context context;
    private final boolean withTime;
    private Calendar calFrom;
    private Calendar calTo;
    private DateRangeListener listener;
    private int maxDays;
    private Dialog dialog;

    public DateRangePicker(Context context, boolean withTime) {
        this.context = context;
        this.withTime = withTime;
    }

    public void setDateRange(Calendar calFrom, Calendar calTo) {
        this.calFrom = calFrom;
        this.calTo = calTo;
    }

    public void setRangeListener(DateRangeListener listener, int maxDays) {
        this.listener = listener;
        this.maxDays = maxDays;
    }

    public void showPicker() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_date_range_picker, null);
        DatePicker pickerFrom = view.findViewById(R.id.pickerFrom);
        DatePicker pickerTo = view.findViewById(R.id.pickerTo);
        pickerFrom.updateDate(calFrom.get(Calendar.YEAR), calFrom.get(Calendar.MONTH), calFrom.get(Calendar.DAY_OF_MONTH));
        pickerTo.updateDate(calTo.get(Calendar.YEAR), calTo.get(Calendar.MONTH), calTo.get(Calendar.DAY_OF_MONTH));
        // OK gets a null handler here and its real listener after show(), because getButton has no
        // button before the dialog is shown. The replacement listener also stops the dialog from
        // closing by itself, so even a valid range leaves it open until dismissPicker.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.cancel, (d, which) -> listener.onDateRangePickerDismissed())
                .setPositiveButton(R.string.ok, null)
                .create();
        alertDialog.show();
        dialog = alertDialog;
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Works on clones so the seeded calendars stay untouched when a range is refused and
            // picked again.
            Calendar from = (Calendar) calFrom.clone();
            Calendar to = (Calendar) calTo.clone();
            from.set(pickerFrom.getYear(), pickerFrom.getMonth(), pickerFrom.getDayOfMonth());
            to.set(pickerTo.getYear(), pickerTo.getMonth(), pickerTo.getDayOfMonth());
            if (!withTime) {
                from.set(Calendar.HOUR_OF_DAY, 0);
                from.set(Calendar.MINUTE, 0);
                from.set(Calendar.SECOND, 0);
                to.set(Calendar.HOUR_OF_DAY, 23);
                to.set(Calendar.MINUTE, 59);
                to.set(Calendar.SECOND, 59);
            }
            // Equal instants are accepted. Whole days are counted by integer division. Without
            // time, the 1st 00:00:00 to the 8th 23:59:59 is 7 days 23:59:59, counted as 7, so a
            // maxDays of 7 accepts it, while ending on the 9th counts 8 and is refused.
            if (to.before(from)) {
                Toast.makeText(context, R.string.to_date_must_be_grater_then_from_date, Toast.LENGTH_LONG).show();
            } else if ((to.getTimeInMillis() - from.getTimeInMillis()) / (24L * 60 * 60 * 1000) > maxDays) {
                Toast.makeText(context, R.string.date_difference_not_allow_more_then_seven_day, Toast.LENGTH_LONG).show();
            } else {
                listener.onDateRangeSelected(from, to);
            }
        });
    }

    /**
     * Does nothing before the first showPicker, when no dialog exists yet.
     */
    public void dismissPicker() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
