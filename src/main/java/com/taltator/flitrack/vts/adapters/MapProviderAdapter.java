package com.taltator.flitrack.vts.adapters;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltator.flitrack.vts.models.MapTypeBean;
import com.taltator.flitrack.vts.widgets.BaseItemAdapter;
import com.taltator.mytrack.vts.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 *
 * map provider adapter: the maps a user can choose from, the default one checked
 */
public final class MapProviderAdapter extends BaseItemAdapter<MapTypeBean> {

    @Override
    public int getLayoutId() {
        return R.layout.item_map_provider;
    }

    @Override
    public void bindItem(View itemView, MapTypeBean item, int position) {
        // Each row pairs a map name with a radio button whose state follows isDefaultMap.
        TextView tvName = itemView.findViewById(R.id.tvName);
        tvName.setText(item.getMapName());

        RadioButton rbName = itemView.findViewById(R.id.rbName);
        // remove previous
        rbName.setOnCheckedChangeListener(null);

        // set true for default map
        // The listener was cleared just before, so setting the state on a reused row does not fire
        // the listener left by the previous item.
        rbName.setChecked(item.isDefaultMap());
        // assign listener
        // The new listener fires on every change, checking or unchecking, and reports the position
        // and item bound here.
        rbName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                RadioButton rbName = itemView.findViewById(R.id.rbName);
                rbName.setChecked(isChecked);

                Function2<Integer, MapTypeBean, Unit> listener;
                // getOnItemClick is read at each change, so a listener set after the row was bound
                // is still used; with none set, nothing is reported.
                if((listener = getOnItemClick()) != null) {
                    listener.invoke(position, item);
                }
            }
        });
    }
}
