/*
 * Shows one list row per vehicle with the distance it covered in a date range, fetched from the
 * server's distance summary call. A range passed to loadDistance is kept in fields and requested
 * at once if the view exists, or else when onViewCreated runs. Each new request disposes the
 * previous one, and onDestroyView disposes the last, so only the latest response reaches the list.
 */
package com.taltator.flitrack.vts.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.models.TravelSummaryItem;
import com.taltator.flitrack.vts.widgets.BaseFragment;
import com.taltator.mytrack.vts.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * One tab of the distance summary: the distance each vehicle covered in the range it is given.
 */
public class DistanceFragment extends BaseFragment {
    private ListView lvDistance;
    private TextView tvNoData;
    /**
     * Set only by loadDistance; onViewCreated reads a null fromDate as no range given yet.
     */
    private String fromDate, toDate, action;
    /**
     * The pending or last request; disposing it drops a response that has not arrived yet.
     */
    private Disposable disposable;

    public static DistanceFragment newInstance() {
        return new DistanceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_distance, container, false);
        lvDistance = view.findViewById(R.id.lvDistance);
        tvNoData = view.findViewById(R.id.tvNoData);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A range given before the view existed is loaded now.
        if (fromDate != null) {
            requestDistance();
        }
    }

    /** Loads the distance of the range (dates as "dd-MM-yyyy HH:mm:ss") with the given action. */
    public void loadDistance(String fromDate, String toDate, String action) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.action = action;
        if (getView() != null) {
            requestDistance();
        }
    }

    private void requestDistance() {
        // Offline, nothing is requested and the list keeps its earlier rows.
        if (!isNetworkAvailable()) {
            showNoInternet();
            return;
        }
        AppPreferences preferences = getHelper();
        // Dropping the earlier request stops a slow, older response from replacing the rows of a
        // newer range.
        if (disposable != null) {
            disposable.dispose();
        }
        // "1228" is the distance summary's module id.
        disposable = getApiService().getTravelSummary("getDistanceSummary", preferences.getUserId(), fromDate, toDate,
                        "0", "0", "0", action, "1228", "Overview", 0, preferences.getSubAction())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        showDistance(response.getData());
                    } else {
                        // A response the server marks unsuccessful is handled the same way as a
                        // failed call.
                        showServerError();
                    }
                }, error -> showServerError());
    }

    private void showDistance(List<TravelSummaryItem> items) {
        List<String> rows = new ArrayList<>();
        for (TravelSummaryItem item : items) {
            // Locale.ENGLISH keeps the decimal point whatever the phone's language; e.g. vehicle
            // "AB12" with 12.345 gives "AB12  12.3 km".
            rows.add(String.format(Locale.ENGLISH, "%s  %.1f km", item.getVehicleNo(), item.getDistance()));
        }
        lvDistance.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        // An empty result shows the no-data text over an empty list.
        tvNoData.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposed here because the callbacks write to views that no longer exist once the view is
        // destroyed.
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
