/*
 * Binds the fragment's annotated view fields to views in its inflated layout, and clears them
 * again. The constructor looks up each id in source and assigns the view to the matching field of
 * target; unbind nulls the same fields and works only once.
 */
package com.taltator.flitrack.vts.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.taltator.mytrack.vts.R;

public class WeaponTracking_ViewBinding implements Unbinder {
  private WeaponTracking target;

  /**
   * findRequiredViewAsType throws IllegalStateException when an id is missing or its view has
   * another type, so construction either sets every field or fails.
   */
  public WeaponTracking_ViewBinding(WeaponTracking target, View source) {
    this.target = target;

    target.viewToolTip = Utils.findRequiredViewAsType(source, R.id.tooltipWeapon, "field 'viewToolTip'", ViewGroup.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tvDistance, "field 'tvDistance'", TextView.class);
    target.tvSpeed = Utils.findRequiredViewAsType(source, R.id.tv_speed, "field 'tvSpeed'", TextView.class);
    target.tvStandBy = Utils.findRequiredViewAsType(source, R.id.tvStandBy, "field 'tvStandBy'", TextView.class);
    target.tvLocation = Utils.findRequiredViewAsType(source, R.id.tvLocation, "field 'tvLocation'", TextView.class);
    target.fabSoldier = Utils.findRequiredViewAsType(source, R.id.fabSoldier, "field 'fabSoldier'", FloatingActionButton.class);
    target.fabPlayBack = Utils.findRequiredViewAsType(source, R.id.fabPlayBack, "field 'fabPlayBack'", FloatingActionButton.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    WeaponTracking target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is nulled before the fields are cleared, so a second unbind throws instead of
    // clearing twice.
    this.target = null;

    target.viewToolTip = null;
    target.tvDuration = null;
    target.tvDistance = null;
    target.tvSpeed = null;
    target.tvStandBy = null;
    target.tvLocation = null;
    target.fabSoldier = null;
    target.fabPlayBack = null;
    target.progressBar = null;
  }
}
