/*
 * Connects a RfIdReportAdapter.RfIdHolder to its row's views. The constructor finds the company,
 * branch, weapon type, RFID and date-time text views by id and stores them in the holder. It fails
 * with an error if any view is missing or of another type. unbind then clears all five fields.
 */
package com.taltator.flitrack.vts.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltator.mytrack.vts.R;

public class RfIdReportAdapter$RfIdHolder_ViewBinding implements Unbinder {
  private RfIdReportAdapter.RfIdHolder target;

  public RfIdReportAdapter$RfIdHolder_ViewBinding(RfIdReportAdapter.RfIdHolder target,
      View source) {
    this.target = target;

    target.tvCompany = Utils.findRequiredViewAsType(source, R.id.tv_company, "field 'tvCompany'", TextView.class);
    target.tvBranch = Utils.findRequiredViewAsType(source, R.id.tv_branch, "field 'tvBranch'", TextView.class);
    target.tvWeaponType = Utils.findRequiredViewAsType(source, R.id.tv_weapon_type, "field 'tvWeaponType'", TextView.class);
    target.tvRfId = Utils.findRequiredViewAsType(source, R.id.tv_rf_id, "field 'tvRfId'", TextView.class);
    target.tvDateTime = Utils.findRequiredViewAsType(source, R.id.tv_date_time, "field 'tvDateTime'", TextView.class);
  }

  @Override
  public void unbind() {
    RfIdReportAdapter.RfIdHolder target = this.target;
    // A second unbind throws here, because the first call already cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCompany = null;
    target.tvBranch = null;
    target.tvWeaponType = null;
    target.tvRfId = null;
    target.tvDateTime = null;
  }
}
