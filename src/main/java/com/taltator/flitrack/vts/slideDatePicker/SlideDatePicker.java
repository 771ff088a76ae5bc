/*
 * Shows a date picker dialog, and in MODE_DATE_TIME a time picker as well, using settings that
 * SlideDatePickerBuilder writes straight into a new picker's fields. show then adds the dialog to
 * the fragment manager given to the builder. onCreateDialog starts both pickers from the initial
 * date, or from the current moment if there is none. OK copies the picked day, and in date-time
 * mode the hour and minute, into that same calendar and hands the result to the listener.
 */
package com.taltator.flitrack.vts.slideDatePicker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.taltator.mytrack.vts.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog to pick a date, and in mode 1 a time as well; OK tells the listener.
 */
public class SlideDatePicker extends DialogFragment {
    /**
     * Tag under which show adds the dialog to the fragment manager.
     */
    public static final String TAG = "SlideDatePicker";
    /** The mode that picks a time along with the date. */
    public static final int MODE_DATE_TIME = 1;

    /**
     * Set only by the builder's constructor; show relies on it.
     */
    private FragmentManager fragmentManager;
    /**
     * Called from the OK handler without a null check, so the builder must set it.
     */
    private DatePickerListener listener;
    private Date initialDate;
    /**
     * Any value other than MODE_DATE_TIME, including the default 0, hides the time picker, and the
     * result then keeps the time of the starting calendar.
     */
    private int mode;
    /**
     * false by default, which gives the 24-hour time picker.
     */
    private boolean twelveHour;
    private Date maxDate;
    /**
     * A color int; if it is left at 0 the indicator is fully transparent.
     */
    private int indicatorColor;

    public void show() {
        show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_slide_date_picker, null);
        DatePicker datePicker = view.findViewById(R.id.datePicker);
        TimePicker timePicker = view.findViewById(R.id.timePicker);
        view.findViewById(R.id.indicator).setBackgroundColor(indicatorColor);
        Calendar calendar = Calendar.getInstance();
        // This calendar is also the one that OK fills, so the seconds and milliseconds of the
        // initial date or of now carry into the result.
        calendar.setTime(initialDate != null ? initialDate : new Date());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (maxDate != null) {
            // Only the date picker is bounded; hours and minutes have no limit.
            datePicker.setMaxDate(maxDate.getTime());
        }
        timePicker.setIs24HourView(!twelveHour);
        // setHour takes 0 to 23 in both 12-hour and 24-hour views, so HOUR_OF_DAY is passed
        // unchanged.
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));
        timePicker.setVisibility(mode == MODE_DATE_TIME ? View.VISIBLE : View.GONE);
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Sets only the year, month and day. For example, if the picker starts at
                    // 10:30 on one day and the user picks another day in date mode, the listener
                    // gets 10:30 on the picked day.
                    calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    if (mode == MODE_DATE_TIME) {
                        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                        calendar.set(Calendar.MINUTE, timePicker.getMinute());
                    }
                    // Reached only through OK; Cancel has no handler, so it closes the dialog
                    // without telling the listener anything.
                    listener.onDateSelected(calendar.getTime());
                })
                .create();
    }

    /**
     * Each builder wraps one picker, so build returns the same instance every time and later
     * setter calls still change it.
     */
    public static class SlideDatePickerBuilder {
        private final SlideDatePicker picker = new SlideDatePicker();

        public SlideDatePickerBuilder(FragmentManager fragmentManager) {
            picker.fragmentManager = fragmentManager;
        }

        public SlideDatePickerBuilder setListener(DatePickerListener listener) {
            picker.listener = listener;
            return this;
        }

        public SlideDatePickerBuilder setInitialDate(Date initialDate) {
            picker.initialDate = initialDate;
            return this;
        }

        public SlideDatePickerBuilder setMode(int mode) {
            picker.mode = mode;
            return this;
        }

        public SlideDatePickerBuilder setIsTwelveHour(boolean twelveHour) {
            picker.twelveHour = twelveHour;
            return this;
        }

        public SlideDatePickerBuilder setMaxDate(Date maxDate) {
            picker.maxDate = maxDate;
            return this;
        }

        public SlideDatePickerBuilder setIndicatorColor(int indicatorColor) {
            picker.indicatorColor = indicatorColor;
            return this;
        }

        public SlideDatePicker build() {
            return picker;
        }
    }
}
