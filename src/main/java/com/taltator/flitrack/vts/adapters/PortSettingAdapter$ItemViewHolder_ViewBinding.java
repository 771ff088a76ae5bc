/*
 * Connects a PortSettingAdapter.ItemViewHolder to the views in its row. The constructor finds the
 * name text, the drag handle image and the checkbox by id and stores them in the holder's fields.
 * unbind later sets those same fields back to null.
 */
package com.taltator.flitrack.vts.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltator.mytrack.vts.R;

public class PortSettingAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private PortSettingAdapter.ItemViewHolder target;

  public PortSettingAdapter$ItemViewHolder_ViewBinding(PortSettingAdapter.ItemViewHolder target,
      View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_port_name, "field 'tvName'", TextView.class);
    target.handleView = Utils.findRequiredViewAsType(source, R.id.handleView, "field 'handleView'", ImageView.class);
    target.checkbox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkbox'", AppCompatCheckBox.class);
  }

  @Override
  public void unbind() {
    PortSettingAdapter.ItemViewHolder target = this.target;
    // unbind may run only once. The target reference is dropped on the first call, so a second
    // call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.handleView = null;
    target.checkbox = null;
  }
}
