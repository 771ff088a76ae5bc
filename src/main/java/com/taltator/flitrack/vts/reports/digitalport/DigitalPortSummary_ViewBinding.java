/*
 * Looks up each view that DigitalPortSummary uses, by its layout id inside the given root view,
 * and stores it in the matching field of the target when the binding is built. A missing id or a
 * view of another class makes the lookup throw at once, and the quoted text names the field in the
 * error. unbind only drops the reference to the target and leaves the bound fields as they are.
 */
package com.taltator.flitrack.vts.reports.digitalport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltator.mytrack.vts.R;

/**
 * Binds the DigitalPortSummary views (what ButterKnife would generate for its @BindView fields).
 */
public class DigitalPortSummary_ViewBinding implements Unbinder {
    /**
     * The bound screen; it becomes null once unbind has run, which is how a second unbind is
     * detected.
     */
    private DigitalPortSummary target;

    public DigitalPortSummary_ViewBinding(DigitalPortSummary target, View source) {
        this.target = target;
        target.tvNoData = Utils.findRequiredViewAsType(source, R.id.tvNoData, "field 'tvNoData'", TextView.class);
        target.rvDigitalPort = Utils.findRequiredViewAsType(source, R.id.rvDigitalPort, "field 'rvDigitalPort'", RecyclerView.class);
        target.filterPanel = Utils.findRequiredViewAsType(source, R.id.filterPanel, "field 'filterPanel'", ViewGroup.class);
        target.btnFromDate = Utils.findRequiredViewAsType(source, R.id.btnFromDate, "field 'btnFromDate'", Button.class);
        target.btnToDate = Utils.findRequiredViewAsType(source, R.id.btnToDate, "field 'btnToDate'", Button.class);
        target.edSearch = Utils.findRequiredViewAsType(source, R.id.edSearch, "field 'edSearch'", EditText.class);
        target.btnApply = Utils.findRequiredViewAsType(source, R.id.btnApply, "field 'btnApply'", Button.class);
        // The layout id iv_overlay differs from the field name; the quoted text is only the label
        // used in an error.
        target.ivOverlay = Utils.findRequiredViewAsType(source, R.id.iv_overlay, "field 'ivOverlay'", ImageView.class);
    }

    @Override
    public void unbind() {
        // A second unbind throws rather than passing silently.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;
    }
}
