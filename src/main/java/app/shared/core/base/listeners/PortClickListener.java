package app.shared.core.base.listeners;

import com.taltator.flitrack.vts.models.DigitalPortSummaryItem;

/** A tap on one port of a row of the digital port summary. */
public interface PortClickListener {
    /**
     * position is the row's adapter position at tap time, and may be -1 (NO_POSITION).
     */
    void onPortClick(int position, DigitalPortSummaryItem.Ports port);
}
