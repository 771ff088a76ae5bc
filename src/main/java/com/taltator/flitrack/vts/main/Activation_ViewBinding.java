/*
 * Looks up the three views Activation needs and assigns them to its fields, failing with the
 * field's name when one is missing. unbind clears those fields and the target.
 */
package com.taltator.flitrack.vts.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltator.mytrack.vts.R;

public class Activation_ViewBinding implements Unbinder
{
	private Activation target;
	
	public Activation_ViewBinding(Activation target, View view)
	{
		this.target = target;

		target.panelServerName = Utils.findRequiredViewAsType(view, R.id.panel_server_name, "field 'panelServerName'", ViewGroup.class);
		target.imgLogo = Utils.findRequiredViewAsType(view, R.id.imgLogo, "field 'imgLogo'", ImageView.class);
		target.rgStartUp = Utils.findRequiredViewAsType(view, R.id.rgStartUp, "field 'rgStartUp'", RadioGroup.class);

	}
	
	@Override
	public void unbind()
	{
		Activation target = this.target;
		// After the first unbind the target is null, so a second call throws.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");

		this.target = null;

		target.panelServerName = null;
		target.imgLogo = null;
		target.rgStartUp = null;
	}
}
