package com.taltator.flitrack.vts.widgets;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** An activity to open dialogs on, and the taps a user makes in them. */
final class DialogHost {
    private DialogHost() {
    }

    static AppCompatActivity activity() {
        // setup takes the activity through create, start and resume, so dialogs can show on it.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Lets the dialog lay out and run what it posted. */
    static void settle() {
        // Advancing the clock 50 ms also runs posts delayed within that time, not only those due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static View row(RecyclerView list, int position) {
        // Rows are bound only after layout; without settling, the holder is null.
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tapNavigation(Toolbar toolbar) {
        // Every ImageButton child is tapped, and the navigation icon is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }
}
