/*
 * Shows a reorderable, checkable list of device ports and converts it to and from a
 * comma-separated string of selected port names. The list is empty until setSelectedPorts fills
 * it. After that, each row's checkbox writes straight into its shared PortSettingModel, and drags
 * started by a touch reorder the same list through onItemMove. getSelectedPorts reads order and
 * selection back out, so the saved string lists the checked ports in their on-screen order.
 */
package com.taltator.flitrack.vts.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.models.PortSettingModel;
import com.taltator.flitrack.vts.widgets.dragdrop.DragStartListener;
import com.taltator.flitrack.vts.widgets.dragdrop.ItemMoveCallback;
import com.taltator.flitrack.vts.widgets.dragdrop.ItemTouchViewHolder;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;
import java.util.Collections;

public class PortSettingAdapter extends RecyclerView.Adapter<PortSettingAdapter.ItemViewHolder> implements ItemMoveCallback {

    /**
     * Receives the holder whose row was touched so another component can begin dragging it. The
     * Context passed to the constructor is not kept.
     */
    private final DragStartListener dragStarter;
    private ArrayList<PortSettingModel> ports = new ArrayList<>();

    public PortSettingAdapter(Context context, DragStartListener dragStarter) {
        this.dragStarter = dragStarter;
    }

    /**
     * Rebuilds the port list and marks the ports named in the comma separated string as selected,
     * moving them to the front in the order they are listed.
     */
    public void setSelectedPorts(String selectedPorts) {
        // split on an empty input yields a single empty token, which is why matching is skipped
        // below when the input is empty.
        String lst[] = selectedPorts.split(",");
        ports.clear();
        ports.add(new PortSettingModel("IGNITION"));
        ports.add(new PortSettingModel("AC"));
        ports.add(new PortSettingModel("POWER"));
        ports.add(new PortSettingModel("DOOR"));
        ports.add(new PortSettingModel("GPS"));
        ports.add(new PortSettingModel("SEATBELT"));
        // FUEL is added only when the model names contain "1449", so the list holds either six or
        // seven ports.
        if (AppConstants.modelNames.contains("1449")) {
            ports.add(new PortSettingModel("FUEL"));
        }


        if (!selectedPorts.equals("")) {
            // j is the next front slot, and each matched name is swapped into it. Example: for
            // "GPS,AC", GPS at index 4 swaps with IGNITION at 0, giving GPS, AC, POWER, DOOR,
            // IGNITION, SEATBELT. AC is already at index 1, so it swaps with itself and j ends at
            // 2. A name that matches no port leaves j unchanged.
            int j = 0;
            for (String s : lst) {
                for (int i = 0; i < ports.size(); i++) {
                    if (s.equals(ports.get(i).getPortName())) {
                        ports.get(i).setIsSelect(true);
                        Collections.swap(ports, i, j);
                        j = j + 1;
                        // Only the first port with a matching name is taken for each token.
                        break;


                    }

                }

            }
        }

        // The whole list was rebuilt and reordered, so every row is redrawn.
        notifyDataSetChanged();
    }
    /**
     * Joins the names of checked ports with commas and no spaces, in current list order. For
     * example, GPS then AC checked gives "GPS,AC". Nothing checked gives an empty string, which
     * setSelectedPorts accepts back.
     */
    public String getSelectedPorts() {
        int j = 0;
        StringBuilder selectedPorts= new StringBuilder();
        for (int i = 0; i < ports.size(); i++) {
            if (ports.get(i).getIsSelect()) {
                // j only records whether a name has been written yet, so a comma goes before every
                // name except the first.
                if (j == 0) {
                    selectedPorts.append(ports.get(i).getPortName());
                    j = j + 1;
                } else {
                    selectedPorts.append(",").append(ports.get(i).getPortName());
                }
            }
        }
        return selectedPorts.toString();
    }

    /**
     * Swaps the two ports and notifies the move.
     *
     * @return always true
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The list is swapped before the move is notified, so ports stays in step with the rows on
        // screen. getSelectedPorts relies on that order.
        Collections.swap(ports, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Does nothing, because no ports can be dismissed.
     *
     * @param position The position of the item dismissed
     */
    @Override
    public void onItemDismiss(int position) {

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {


        final PortSettingModel model = ports.get(position);
        holder.checkbox.setOnCheckedChangeListener(null);
        if (model.getIsSelect()) {
            holder.checkbox.setChecked(true);
        }else {
            holder.checkbox.setChecked(false);
        }

        // The listener is replaced on every bind so a recycled checkbox updates only the model it
        // now shows; the previous row's listener is taken off before the first setChecked so that
        // call cannot write into the previous model.
        holder.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                model.setIsSelect(true);

            } else {
                model.setIsSelect(false);
            }

        });
        // Maps the stored port key to a localized label. A name outside these seven cases leaves
        // whatever text the recycled row showed before.
        switch (model.getPortName()){
            case "AC":
                holder.tvName.setText(R.string.ac);
                break;
            case "POWER":
                holder.tvName.setText(R.string.power);
                break;
            case "GPS":
                holder.tvName.setText(R.string.gps);
                break;
            case "FUEL":
                holder.tvName.setText(R.string.fuel_port);
                break;
            case "SEATBELT":
                holder.tvName.setText(R.string.seatbelt);
                break;
            case "DOOR":
                holder.tvName.setText(R.string.door);
                break;
            case "IGNITION":
                holder.tvName.setText(R.string.ign);
                break;
        }
        // The box already shows this state from the step above, so this call does not change it or
        // the model.
        holder.checkbox.setChecked(model.getIsSelect());

        // The touch listener is set on the whole row, not only on handleView, so a press anywhere
        // on the row starts a drag.
        holder.itemView.setOnTouchListener((view, motionEvent) -> onHandleTouch(holder, view, motionEvent));
    }

    // Starts dragging the row as soon as it is touched.
    private boolean onHandleTouch(ItemViewHolder holder, View view, MotionEvent motionEvent) {
        // Only the initial press starts a drag; move and up events pass through untouched.
        if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
            dragStarter.onStartDrag(holder);
        }
        // Returning false leaves the event unconsumed, so the row's normal touch handling still
        // runs after the drag starts.
        return false;
    }

    @Override
    public int getItemCount() {
        return ports.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout, initialize the View Holder
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_port, parent, false);
        return new ItemViewHolder(v);

    }

    /**
     * Row holder whose fields are filled by ButterKnife.bind in the constructor. onItemSelected
     * clears the row background and onItemClear paints it light gray.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        @BindView(R.id.tv_port_name)
        TextView tvName;
        @BindView(R.id.handleView)
        ImageView handleView;
        @BindView(R.id.checkbox)
        AppCompatCheckBox checkbox;

        ItemViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }



}
