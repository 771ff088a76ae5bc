/*
 * Connects a TemperatureAdapter.ViewHolder to its row's views. The constructor finds the
 * temperature, port, battery and BLE voltage text views and the three ConstraintLayout groups by
 * id and assigns them to the holder's fields. unbind sets every one of those fields back to null.
 */
package com.taltator.flitrack.vts.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltator.mytrack.vts.R;

public class TemperatureAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TemperatureAdapter.ViewHolder target;

  public TemperatureAdapter$ViewHolder_ViewBinding(TemperatureAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.tvTemp = Utils.findRequiredViewAsType(source, R.id.tv_temp, "field 'tvTemp'", TextView.class);
    target.tvTempPort = Utils.findRequiredViewAsType(source, R.id.tv_temp_port, "field 'tvTempPort'", TextView.class);
    target.tvBattery = Utils.findRequiredViewAsType(source, R.id.tvBattery, "field 'tvBattery'", TextView.class);
    target.tvBatteryLabel = Utils.findRequiredViewAsType(source, R.id.tvBatteryLabel, "field 'tvBatteryLabel'", TextView.class);
    // The Group fields let the adapter show or hide a whole block, such as a value and its label,
    // with one visibility call.
    target.groupTemperature = Utils.findRequiredViewAsType(source, R.id.groupTemperature, "field 'groupTemperature'", Group.class);
    target.groupBattery = Utils.findRequiredViewAsType(source, R.id.groupBattery, "field 'groupBattery'", Group.class);
    target.groupBleVoltage = Utils.findRequiredViewAsType(source, R.id.groupBleVoltage, "field 'groupBleVoltage'", Group.class);
    // For BLE voltage, the value id feeds tvBleVoltage and the name id feeds tvBleVoltageLabel.
    target.tvBleVoltage = Utils.findRequiredViewAsType(source, R.id.tv_ble_voltage_value, "field 'tvBleVoltage'", TextView.class);
    target.tvBleVoltageLabel = Utils.findRequiredViewAsType(source, R.id.tv_ble_voltage_name, "field 'tvBleVoltageLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    TemperatureAdapter.ViewHolder target = this.target;
    // Bindings can be cleared only once; a repeat call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTemp = null;
    target.tvTempPort = null;
    target.tvBattery = null;
    target.tvBatteryLabel = null;
    target.groupTemperature = null;
    target.groupBattery = null;
    target.groupBleVoltage = null;
    target.tvBleVoltage = null;
    target.tvBleVoltageLabel = null;
  }
}
