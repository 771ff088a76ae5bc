/*
 * Looks up DistanceSummary's tab layout, date text and view pager in the root view and assigns
 * them, failing with the field's name if one is missing. unbind clears them.
 */
package com.taltator.flitrack.vts.main;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.taltator.mytrack.vts.R;

public class DistanceSummary_ViewBinding implements Unbinder
{
	private DistanceSummary target;
	
	public DistanceSummary_ViewBinding(DistanceSummary target, View view)
	{
		this.target = target;

		target.tabLayout = Utils.findRequiredViewAsType(view, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
		target.tvDate = Utils.findRequiredViewAsType(view, R.id.tvDate, "field 'tvDate'", TextView.class);
		target.viewPager = Utils.findRequiredViewAsType(view, R.id.view_pager, "field 'viewPager'", ViewPager.class);
	}
	
	@Override
	public void unbind()
	{
		DistanceSummary target = this.target;
		// Throws on a repeated unbind, because the first call set target to null.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");

		// Clearing target before the fields makes any later call fail at the check above.
		this.target = null;

		target.tabLayout = null;
		target.tvDate = null;
		target.viewPager = null;
	}
}
