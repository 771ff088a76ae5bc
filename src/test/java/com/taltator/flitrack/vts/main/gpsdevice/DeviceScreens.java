package com.taltator.flitrack.vts.main.gpsdevice;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.taltator.flitrack.vts.StandInServer;


import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device screens' tests do as a user: choose from lists, read the messages shown.
 */
final class DeviceScreens {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private DeviceScreens() {
    }

    /** Lets the screen lay itself out, and the selections made be heard. */
    static void layOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The spinner's entries as their text, in adapter order; empty when the adapter holds none.
     */
    static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    /** Chooses the named entry of a spinner, once the list holds it. */
    static void choose(Spinner spinner, String name) throws InterruptedException {
        StandInServer.idleUntil(() -> names(spinner).contains(name));
        // The wait above guarantees the index is not -1; with duplicate names the first one is
        // chosen.
        spinner.setSelection(names(spinner).indexOf(name));
        layOut();
    }

    /** Picks the named model from the model field's drop-down, once the list holds it. */
    static void pick(AutoCompleteTextView field, String name) throws InterruptedException {
        StandInServer.idleUntil(() -> position(field.getAdapter(), name) >= 0);
        int position = position(field.getAdapter(), name);
        // Calls the drop-down's click listener directly, as a tap on that row would, with no
        // parent view and the position as the id.
        field.getOnItemClickListener().onItemClick(null, field, position, position);
        // idle() runs what the pick posted without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index of the first item whose text equals the name, or -1, so callers can wait on >= 0.
     */
    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(name)) return i;
        }
        return -1;
    }

    /**
     * The text of the snackbar shown last (or null), once it is the one expected or 6 s have passed;
     * the expected one is then waited out. A snackbar shown while another one shows is queued, and
     * the manager holds a queued one only weakly, so a collection in that time loses it.
     */
    static String snackbar(Activity activity, String expected) {
        String shown = null;
        // At most 60 polls of 100 ms, so 6 s; stops as soon as the last snackbar text is the
        // expected one.
        for (int wait = 0; wait < 60 && !expected.equals(shown); wait++) {
            // the snackbar shown before slides away first
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<String> texts = texts(activity);
            shown = texts.isEmpty() ? null : texts.get(texts.size() - 1);
        }
        // Then idles until no snackbar is left in the tree, again for at most 6 s, so the next
        // call starts with none showing.
        for (int wait = 0; wait < 60 && expected.equals(shown) && !texts(activity).isEmpty(); wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return shown;
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Depth-first walk over the tree; each view with the snackbar text id adds its text, in tree
     * order.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
