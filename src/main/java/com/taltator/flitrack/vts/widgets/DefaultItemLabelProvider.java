/*
 * Supplies each DefaultItem's name as its display label for the item adapter's label lookup.
 */
package com.taltator.flitrack.vts.widgets;

import com.taltator.flitrack.vts.models.DefaultItem;

public final class DefaultItemLabelProvider implements BaseItemAdapter.LabelProvider<DefaultItem>{
    DefaultItemLabelProvider() {}

    @Override
    public String getLabel(DefaultItem item) {
        return item.getName();
    }


}
