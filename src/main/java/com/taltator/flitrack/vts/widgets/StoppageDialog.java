/*
 * Lets the user pick a minimum stoppage value from R.array.stoppage and reports it through
 * StoppageListener. A tapped row reports its value from StoppageAdapter at once and closes the
 * dialog, Back reports the last stored value, and the toolbar navigation button closes without
 * reporting.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltator.flitrack.vts.adapters.StoppageAdapter;
import com.taltator.mytrack.vts.R;

public final class StoppageDialog extends AppCompatDialog implements StoppageAdapter.OnStoppageSelectedListener {
    private StoppageAdapter adapter;
    private StoppageListener listener;
    /**
     * Last chosen or preset value, reported on Back; the constructor argument is stored here but
     * not shown in the list until selectStoppage runs.
     */
    private int selectedValue;

    public interface StoppageListener {
        void onStoppageSelected(int value);
    }

    public StoppageDialog(Context context, int theme, int selectedValue) {
        super(context, theme);
        this.selectedValue = selectedValue;
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_playback_stoppage, null));
        setCancelable(false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(context.getString(R.string.stoppage) + " >=");
        RecyclerView recyclerView = findViewById(R.id.rvStoppage);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        String[] stoppages = context.getResources().getStringArray(R.array.stoppage);
        this.adapter = new StoppageAdapter(context, stoppages, this);
        recyclerView.setAdapter(this.adapter);
        // Closing this way sends nothing to the listener, since dismiss is not overridden here.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                StoppageDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        StoppageListener stoppageListener = this.listener;
        if (stoppageListener != null && stoppageListener != null) {
            stoppageListener.onStoppageSelected(this.selectedValue);
        }
        dismiss();
    }

    @Override
    public void onStoppageSelected(int selected) {
        this.selectedValue = selected;
        StoppageListener stoppageListener = this.listener;
        if (stoppageListener != null && stoppageListener != null) {
            stoppageListener.onStoppageSelected(selected);
        }
        dismiss();
    }

    /**
     * Uses the value as the adapter position to highlight and redraws the whole list; nothing is
     * reported to the listener.
     */
    public final void selectStoppage(int value) {
        this.selectedValue = value;
        this.adapter.setSelectedPosition(value);
        this.adapter.notifyDataSetChanged();
    }

    public final void setListener(StoppageListener stoppageListener) {
        this.listener = stoppageListener;
    }
}
