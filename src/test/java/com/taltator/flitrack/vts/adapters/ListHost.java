/*
 * Gives adapter tests a Robolectric activity, a RecyclerView that shows an adapter inside a fresh
 * activity, a laid-out row by position, and model lists parsed from JSON with Gson. Each call to
 * show builds its own activity, and row expects a list that has already been through show.
 */
package com.taltator.flitrack.vts.adapters;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.robolectric.Robolectric;

import java.lang.reflect.Type;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** A screen with one list, as the app's screens show an adapter, and rows as the server sends them. */
final class ListHost {
    private ListHost() {
    }

    static AppCompatActivity activity() {
        // setup() takes the activity through create, start and resume, so it can host views at
        // once.
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    static RecyclerView show(RecyclerView.Adapter<?> adapter) {
        AppCompatActivity activity = activity();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        return list;
    }

    static View row(RecyclerView list, int position) {
        // Idling the main looper lets the pending layout run; a position that was not laid out has
        // no holder, and the lookup then fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static <T> T fromJson(String json, Type type) {
        return new Gson().fromJson(json, type);
    }
}
