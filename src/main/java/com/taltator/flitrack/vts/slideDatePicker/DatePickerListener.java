package com.taltator.flitrack.vts.slideDatePicker;

import java.util.Date;

/** Told the date (and time) that the user picked. */
public interface DatePickerListener {
    /**
     * Called only on OK; cancelling the dialog calls nothing.
     */
    void onDateSelected(Date date);
}
