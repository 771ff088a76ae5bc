/*
 * Supplies each SpinnerItem's getSpinnerText value as its label for BaseItemAdapter.
 */
package com.taltator.flitrack.vts.widgets;

import com.taltator.flitrack.vts.models.SpinnerItem;

public final class SpinnerItemTextProvider implements BaseItemAdapter.LabelProvider<SpinnerItem> {
    SpinnerItemTextProvider() {
    }

    @Override
    public String getLabel(SpinnerItem spinnerItem) {
        return spinnerItem.getSpinnerText();
    }
}
