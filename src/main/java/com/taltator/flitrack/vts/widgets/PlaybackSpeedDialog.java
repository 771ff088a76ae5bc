/*
 * Lets the user pick a speed threshold from R.array.speed and whether it is a lower bound (">="
 * tab) or an upper bound ("<=" tab), then reports both through PlaybackSpeedListener. The
 * SpeedAdapter calls back onSpeedSelected with a row position, which is kept in selectedIndex and
 * turned back into the speed string by indexing the same array, while tab selection updates
 * greaterOrEqual. Choosing a row reports and closes at once when a listener is set; the close
 * button and Back report the current choice only if a row has been chosen.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.taltator.flitrack.vts.adapters.SpeedAdapter;
import com.taltator.mytrack.vts.R;

public final class PlaybackSpeedDialog extends AppCompatDialog implements SpeedAdapter.OnSpeedSelectedListener {
    private SpeedAdapter adapter;
    private PlaybackSpeedListener listener;
    /**
     * True means the ">=" tab; it starts true to match the first tab, which is selected while tabs
     * are added and before the tab listener is attached.
     */
    private boolean greaterOrEqual = true;
    /**
     * Position in R.array.speed of the chosen row; -1 means none chosen yet, which suppresses the
     * report from close and Back.
     */
    private int selectedIndex = -1;

    public interface PlaybackSpeedListener {
        void onSpeedConfirmed(boolean greaterOrEqual, String speed);
    }

    public PlaybackSpeedDialog(Context context, int theme, String speedUnit) {
        super(context, theme);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_playback_speed, null));
        setCancelable(false);
        RecyclerView recyclerView = findViewById(R.id.rvSpeed);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        String[] speeds = context.getResources().getStringArray(R.array.speed);
        this.adapter = new SpeedAdapter(context, speeds, speedUnit, this);
        recyclerView.setAdapter(this.adapter);
        ((AppCompatImageView) findViewById(R.id.imgClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PlaybackSpeedListener listener = PlaybackSpeedDialog.this.listener;
                if (listener != null && PlaybackSpeedDialog.this.selectedIndex >= 0) {
                    boolean isGreaterOrEqual = PlaybackSpeedDialog.this.greaterOrEqual;
                    Context context = PlaybackSpeedDialog.this.getContext();
                    // The adapter was built from the same array, so an adapter position indexes it
                    // directly.
                    String speed = context.getResources().getStringArray(R.array.speed)[PlaybackSpeedDialog.this.selectedIndex];
                    listener.onSpeedConfirmed(isGreaterOrEqual, speed);
                }
                PlaybackSpeedDialog.this.dismiss();
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabLayoutSpeed);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(context.getString(R.string.speed) + " >=");
        tabLayout.addTab(tab);
        TabLayout.Tab tab2 = tabLayout.newTab();
        tab2.setText(context.getString(R.string.speed) + " <=");
        tabLayout.addTab(tab2);
        // Registered after both tabs exist, so the automatic selection of the first tab during
        // addTab does not reach it.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TabLayout tabLayout = (TabLayout) PlaybackSpeedDialog.this.findViewById(R.id.tabLayoutSpeed);
                // The position is read back from the layout; any position other than 0 or 1 leaves
                // greaterOrEqual unchanged.
                int selectedTabPosition = tabLayout.getSelectedTabPosition();
                // First tab filters ">=", second tab "<="
                if (selectedTabPosition != 0) {
                    if (selectedTabPosition == 1) {
                        PlaybackSpeedDialog.this.greaterOrEqual = false;
                    }
                } else {
                    PlaybackSpeedDialog.this.greaterOrEqual = true;
                }
            }
        });
    }

    /**
     * Back reports the current choice like the close button instead of running the default
     * handler, then dismisses.
     */
    @Override
    public void onBackPressed() {
        PlaybackSpeedListener playbackSpeedListener = this.listener;
        if (playbackSpeedListener != null && this.selectedIndex >= 0) {
            boolean isGreaterOrEqual = this.greaterOrEqual;
            Context context = getContext();
            String speed = context.getResources().getStringArray(R.array.speed)[this.selectedIndex];
            playbackSpeedListener.onSpeedConfirmed(isGreaterOrEqual, speed);
        }
        dismiss();
    }

    /**
     * Maps a stored flag to a tab: 0 selects the "<=" tab and sets greaterOrEqual false, any other
     * value selects ">=" and sets it true. A resulting onTabSelected sets the same value again.
     */
    public final void selectTab(int iCheckValue) {
        TabLayout.Tab tab = ((TabLayout) findViewById(R.id.tabLayoutSpeed)).getTabAt(iCheckValue == 0 ? 1 : 0);
        this.greaterOrEqual = iCheckValue != 0;
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Called by SpeedAdapter with the tapped row. Without a listener the index is only stored and
     * the dialog stays open, so a later close or Back can still report it.
     */
    @Override
    public void onSpeedSelected(int position) {
        this.selectedIndex = position;
        PlaybackSpeedListener playbackSpeedListener = this.listener;
        if (playbackSpeedListener != null) {
            boolean isGreaterOrEqual = this.greaterOrEqual;
            Context context = getContext();
            String speed = context.getResources().getStringArray(R.array.speed)[this.selectedIndex];
            playbackSpeedListener.onSpeedConfirmed(isGreaterOrEqual, speed);
            dismiss();
        }
    }

    public final void setListener(PlaybackSpeedListener playbackSpeedListener) {
        this.listener = playbackSpeedListener;
    }

    /**
     * index must be a valid index into R.array.speed, or confirming throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setSelectedSpeed(int index) {
        // Only records and highlights the row; nothing is reported until a row tap, the close
        // button or Back.
        this.selectedIndex = index;
        SpeedAdapter speedAdapter = this.adapter;
        if (speedAdapter != null) {
            speedAdapter.setSelectedPosition(index);
        }
    }
}
