/*
 * Connects a VehicleServiceAdapter.VH to its row's views. The constructor finds the vehicle image
 * and the number, insurance, tax and tvCf text views by id and stores them in the holder. unbind
 * clears those fields again.
 */
package com.taltator.flitrack.vts.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltator.mytrack.vts.R;

public class VehicleServiceAdapter$VH_ViewBinding implements Unbinder {
  private VehicleServiceAdapter.VH target;

  public VehicleServiceAdapter$VH_ViewBinding(VehicleServiceAdapter.VH target,
      View source) {
    this.target = target;

    target.imgVehicle = Utils.findRequiredViewAsType(source, R.id.img_vehicle, "field 'imgVehicle'", ImageView.class);
    target.tvVehicleNumber = Utils.findRequiredViewAsType(source, R.id.tv_vehicle_number, "field 'tvVehicleNumber'", TextView.class);
    target.tvInsurance = Utils.findRequiredViewAsType(source, R.id.tv_insurance, "field 'tvInsurance'", TextView.class);
    target.tvTax = Utils.findRequiredViewAsType(source, R.id.tv_tax, "field 'tvTax'", TextView.class);
    target.tvCf = Utils.findRequiredViewAsType(source, R.id.tv_cf, "field 'tvCf'", TextView.class);
  }

  @Override
  public void unbind() {
    VehicleServiceAdapter.VH target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so calling unbind twice throws instead of running
    // again.
    this.target = null;

    target.imgVehicle = null;
    target.tvVehicleNumber = null;
    target.tvInsurance = null;
    target.tvTax = null;
    target.tvCf = null;
  }
}
