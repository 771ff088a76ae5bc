/*
 * Looks up MainActivity's containerMain in the given view when constructed, and sets it back to
 * null on unbind.
 */
package com.taltator.flitrack.vts.main;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltator.mytrack.vts.R;

/**
 * Binds MainActivity's container and clears it again on unbind.
 */
public class MainActivity_ViewBinding implements Unbinder
{
	private MainActivity target;

	public MainActivity_ViewBinding(MainActivity target, View view)
	{
		this.target = target;

		// Throws if the view has no such id or the view found is not a ViewGroup.
		target.containerMain = Utils.findRequiredViewAsType(view, R.id.containerMain, "field 'containerMain'", ViewGroup.class);
	}

	@Override
	public void unbind()
	{
		MainActivity target = this.target;
		// A second unbind throws, because the first one cleared target.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");

		this.target = null;

		target.containerMain = null;
	}
}
