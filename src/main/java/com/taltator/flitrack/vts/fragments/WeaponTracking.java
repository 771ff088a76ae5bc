/*
 * Shows the live positions of all of the user's tracked vehicles on a Google map, and details for
 * one chosen vehicle. While the fragment is resumed, a java.util.Timer fires RefreshTask at the
 * refresh interval from preferences. Each tick, on the UI thread, reloads every position through a
 * Retrofit callback and redraws all markers; if a vehicle is selected, it also requests that
 * vehicle's tooltip as an RxJava Single. Tapping a marker selects its vehicle and fetches the
 * tooltip, while tapping empty map clears the selection, trail and bottom sheet. The click
 * handlers and both network callbacks share the selection state, last position and trail
 * polylines; onStop and onDestroyView stop the timer.
 */
package com.taltator.flitrack.vts.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.remote.api.ApiResult;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.extra.NetworkUtils;
import com.taltator.flitrack.vts.extra.ImageHelper;
import com.taltator.flitrack.vts.main.DriverActivity;
import com.taltator.flitrack.vts.main.playback.PlaybackActivity;
import com.taltator.flitrack.vts.models.LiveTrackingModel;
import com.taltator.flitrack.vts.widgets.BaseTrackingFragment;
import com.taltator.mytrack.vts.R;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the map's marker and map click listener (registered in setupMap) and as the click
 * listener for both floating buttons.
 */
public class WeaponTracking extends BaseTrackingFragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, View.OnClickListener {

    @BindView(R.id.fabPlayBack)
    FloatingActionButton fabPlayBack;
    @BindView(R.id.fabSoldier)
    FloatingActionButton fabSoldier;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    private FragmentActivity activity;
    private AppPreferences preferences;
    private ImageHelper iconFactory;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Maps each marker on the map to the model it was drawn from; clearMarkers removes every entry
     * before each full redraw.
     */
    private Hashtable<Marker, LiveTrackingModel> markerModels;
    /**
     * Trail segments drawn for the selected vehicle, at most one per refresh.
     */
    private ArrayList<Polyline> polylines;
    /**
     * Position of the selected vehicle from the previous refresh or marker tap; the start point of
     * the next trail segment.
     */
    private LatLng lastPosition;
    /**
     * Never reset, so the bounds built on each refresh cover every position received since
     * onCreateView, not only the current batch.
     */
    private LatLngBounds.Builder boundsBuilder;
    /**
     * Set true only when a bounds animation is cancelled, for example by a user gesture. While
     * true, refreshes follow the selected vehicle at the current zoom instead of fitting all
     * vehicles. Only that animation's onFinish sets it back to false, and the animation starts
     * only while the flag is false.
     */
    private boolean cameraMoving;
    private boolean vehicleSelected;
    /**
     * 0 means no vehicle has been chosen yet; a map tap clears only vehicleSelected, so this keeps
     * its last value.
     */
    private int selectedVehicleId;
    private String vehicleNumber = "";
    private String vehicleType;
    private Disposable disposable;
    /**
     * These tooltip values keep their previous contents when a tooltip response has no rows.
     */
    private String dataReceivedTime = "";
    private String travelDuration = "";
    private String travelDistance = "";
    private String standByDuration = "";
    private String location = "";
    private String speed = "";
    private BottomSheetBehavior bottomSheetBehavior;
    @BindView(R.id.tooltipWeapon)
    ViewGroup viewToolTip;
    @BindView(R.id.tvDuration)
    TextView tvDuration;
    @BindView(R.id.tvDistance)
    TextView tvDistance;

    @BindView(R.id.tv_speed)
    TextView tvSpeed;
    @BindView(R.id.tvStandBy)
    TextView tvStandBy;
    @BindView(R.id.tvLocation)
    TextView tvLocation;

    /**
     * Raw driver field from the tooltip response, passed on to DriverActivity; it is null until
     * fetched and is reset when a different vehicle is tapped.
     */
    private String driverInfo;


    @Override
    protected void setupMap() {
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);
    }

    /**
     * A tap on empty map ends the selection: trail removed, sheet collapsed and title reset.
     * selectedVehicleId and lastPosition keep their values.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        clearPolylines();
        vehicleSelected = false;
        setBottomSheetExpanded(false);
        updateActionBarTitle(false);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            // Only tagged markers react; both marker factory methods tag the marker with its
            // LiveTrackingModel.
            if (marker.getTag() != null) {
                vehicleSelected = true;
                LiveTrackingModel vehicleData = (LiveTrackingModel) marker.getTag();
                int previousVehicleId = selectedVehicleId;
                selectedVehicleId = vehicleData.getVehicleId();
                // Another vehicle's driver is not kept for this one.
                if (previousVehicleId != selectedVehicleId) driverInfo = null;
                lastPosition = vehicleData.getPosition();
                vehicleNumber = vehicleData.getVehicleNo();
                vehicleType = vehicleData.getVehicleType();
                updateActionBarTitle(true);
                // Tapping the same vehicle again keeps its trail; switching to another vehicle
                // drops it.
                if (previousVehicleId != vehicleData.getVehicleId()) clearPolylines();
                // The tapped marker, drawn with a label by the last refresh, is replaced by a
                // plain-icon marker tagged with the same model.
                marker.remove();
                markerModels.put(createVehicleMarker(vehicleData), vehicleData);
                // Without network the selection still changes, but no tooltip is requested and the
                // progress bar stays hidden.
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    progressBar.setVisibility(View.VISIBLE);
                    fetchToolTipData("" + selectedVehicleId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returning false lets the map also apply its default marker behaviour of centring the
        // camera and showing any info window.
        return false;
    }


    @Override
    public void onAttach(Context context) {
        // Kept for the timer's runOnUiThread and for intents; the cast fails with
        // ClassCastException if the host is not a FragmentActivity.
        this.activity = (FragmentActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.live_trackinng_weapon, container, false);
        ButterKnife.bind(this, view);
        bottomSheetBehavior = BottomSheetBehavior.from(viewToolTip);
        // A peek height of 0 hides the tooltip sheet completely when it is collapsed.
        bottomSheetBehavior.setPeekHeight(0);
        preferences = new AppPreferences(activity);
        // This timer is not scheduled; the one that runs is created in onResume below.
        timer = new Timer();
        timerTask = new RefreshTask();
        iconFactory = new ImageHelper(activity);
        markerModels = new Hashtable<>();
        polylines = new ArrayList<>();
        boundsBuilder = new LatLngBounds.Builder();

        fabPlayBack.setOnClickListener(this);
        fabSoldier.setOnClickListener(this);

        return view;
    }


    // Marker for the selected vehicle, using the plain vehicle icon.
    private Marker createVehicleMarker(LiveTrackingModel vehicleData) {
        MarkerOptions options = new MarkerOptions();
        options.position(vehicleData.getPosition());
        options.icon(BitmapDescriptorFactory.fromResource(getMarkerIconHelper().getVehicleIcon(vehicleData.getVehicleType(), vehicleData.getVehicleStatus())));
        Marker marker = googleMap.addMarker(options);
        marker.setTag(vehicleData);
        return marker;
    }

    // Marker whose icon also shows the vehicle number.
    private Marker createLabeledVehicleMarker(LiveTrackingModel vehicleData) {
        MarkerOptions options = new MarkerOptions();
        options.position(vehicleData.getPosition());
        options.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.getLabeledMarkerBitmap(vehicleData.getVehicleType(), vehicleData.getVehicleStatus(), vehicleData.getVehicleNo(), 0.0f)));
        // Centres the bitmap on the position, unlike the plain marker, which keeps the map's
        // default bottom-centre anchor.
        options.anchor(0.5f, 0.5f);
        Marker marker = googleMap.addMarker(options);
        marker.setTag(vehicleData);
        return marker;
    }

    // Remove all markers.
    private void clearMarkers() {
        if (markerModels.size() > 0) {
            // Each marker is removed from the map before the table is emptied, so no drawn marker
            // is left without an entry.
            ArrayList<Marker> keys = new ArrayList<>(markerModels.keySet());
            for (int i = 0; i < keys.size(); i++) {
                keys.get(i).remove();
            }
            keys.clear();
            markerModels.clear();
        }
    }

    // Remove all polylines.
    private void clearPolylines() {
        if (polylines.size() > 0) {
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
            polylines.clear();
        }
    }

    // Update action bar title.
    private void updateActionBarTitle(boolean vehicleNumberSelected) {
        // activity is set in onAttach and never cleared, so requireNonNull is what catches a call
        // made while the fragment is detached.
        if (activity != null) {
            ActionBar actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
            if (actionBar != null) {
                if (vehicleNumberSelected) {
                    // When the preference turns off vehicle titles, selecting a vehicle leaves the
                    // current title and subtitle as they are.
                    if (!preferences.isShowVehicleTitle()) {
                        return;
                    }
                    actionBar.setTitle(vehicleNumber);
                    // dataReceivedTime stays empty until the first tooltip response, so a
                    // selection made before then shows no subtitle.
                    if (!dataReceivedTime.equals("")) {

                        actionBar.setSubtitle(dataReceivedTime);
                    }
                    else
                    {
                        actionBar.setSubtitle(null);
                    }
                } else {
                    actionBar.setTitle(R.string.tracking);
                    actionBar.setSubtitle(null);
                }
            }
        }
    }

    // Stop vehicle refresh timer.
    private void stopTimer() {
        try {
            // The flag is cleared first, so it is still cleared when a second call (onStop, then
            // onDestroyView) finds timer null and throws; the catch absorbs that exception.
            preferences.setTimerRunning(false);
            timer.cancel();
            timer.purge();
            timerTask.cancel();
            timer = null;
            timerTask = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for a state change only when the sheet is not already in the target state.
     */
    private void setBottomSheetExpanded(boolean shouldExpand) {
        if (shouldExpand) {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) return;
        } else {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) return;
        }
        bottomSheetBehavior.setState(shouldExpand ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    // Fetch all vehicle tracking data.
    private void fetchLiveTrackingData() {
        try {
            // Only the action name and user id are sent. Retrofit delivers onResponse and
            // onFailure on the Android main thread, where the map may be changed.
            getApiService().assignVehicleToGroup("getLiveTrackingData", getHelper().getUserId(), null, null, null, null, null, null, null, null,null).enqueue(new Callback<ApiResult>() {



                @Override
                public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
                    try {
                        ApiResult result = response.body();
                        if (result != null) {
                            if (result.result.equals("SUCCESS")) {
                                // Each successful response redraws every marker from scratch, the
                                // selected one included.
                                clearMarkers();
                                if (result.data.size() > 0) {
                                    int count = result.data.size();
                                    preferences.setTotalVehicles(count);
                                    for (int i = 0; i < count; i++) {
                                        JsonObject item = result.data.get(i);
                                        int vehicleId = item.get("VEHICLE_ID").getAsInt();
                                        String vehicleStatus = item.get("VEHICLESTATUS").getAsString();
                                        String vehicleType = item.get("VEHICLETYPE").getAsString();
                                        // Writes the shared vehicleNumber, so the title call below
                                        // shows the current row's number; after the loop it holds
                                        // the last row's number.
                                        vehicleNumber = item.get("VEHICLE_NUMBER").getAsString();
                                        LatLng vehiclePosition = new LatLng(item.get("LAT").getAsDouble(), item.get("LON").getAsDouble());
                                        LiveTrackingModel liveTrackingModel = new LiveTrackingModel(vehicleId, vehicleNumber, vehicleStatus, vehicleType, vehiclePosition);
                                        boundsBuilder.include(vehiclePosition);
                                        // The selected vehicle gets the plain icon, and every
                                        // other vehicle gets the labelled one.
                                        if (vehicleSelected && selectedVehicleId == vehicleId) {
                                            markerModels.put(createVehicleMarker(liveTrackingModel), liveTrackingModel);
                                        } else {
                                            markerModels.put(createLabeledVehicleMarker(liveTrackingModel), liveTrackingModel);
                                        }

                                        // With exactly one vehicle, that vehicle is selected
                                        // automatically, so its trail and tooltip follow without a
                                        // tap.
                                        if (count == 1) {
                                            selectedVehicleId = vehicleId;
                                            vehicleSelected = true;
                                        }

                                        // A segment is added only once an earlier position is
                                        // known. Over three refreshes with positions A, B and C,
                                        // lastPosition goes null, A, B, C, and segments A–B and
                                        // B–C are drawn.
                                        if (vehicleSelected && selectedVehicleId != 0 && selectedVehicleId == vehicleId) {
                                            if (lastPosition != null) {
                                                updateActionBarTitle(true);

                                                PolylineOptions options = new PolylineOptions();
                                                options.add(lastPosition, vehiclePosition);
                                                options.width(5.0f);
                                                options.color(Color.BLUE);
                                                Polyline polyline = googleMap.addPolyline(options);
                                                polylines.add(polyline);
                                            }
                                            lastPosition = vehiclePosition;
                                        }
                                    }
                                    // build() needs at least one included point; the size check
                                    // above guarantees one row was included.
                                    LatLngBounds bounds = boundsBuilder.build();
                                    if (!cameraMoving) {
                                        // 50 pixels of padding around the bounds.
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50), new GoogleMap.CancelableCallback() {
                                            @Override
                                            public void onFinish() {
                                                cameraMoving = false;
                                            }

                                            @Override
                                            public void onCancel() {
                                                cameraMoving = true;
                                            }
                                        });
                                    } else if (vehicleSelected) {
                                        // lastPosition was updated in the loop if the selected
                                        // vehicle is in this batch; otherwise it still holds the
                                        // earlier position.
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastPosition, googleMap.getCameraPosition().zoom));
                                    }
                                }
                            } else {
                                showToast(getMyContext().getString(R.string.oops_something_wrong_server));
                            }
                        } else {
                            showToast(getMyContext().getString(R.string.oops_something_wrong_server));
                        }
                    } catch (Exception ex) {
                        showToast("error");
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ApiResult> call, Throwable t) {
                    showToast(getMyContext().getString(R.string.oops_something_wrong_server));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The request runs on the IO scheduler, and the result arrives on the main thread, where the
     * views are updated.
     */
    private void fetchToolTipData(String vehicleId) {

        try {
            if (isNetworkAvailable()) {
                getApiService().getVehicleAppStatus("getToolTipData", getHelper().getUserId(), vehicleId, "WEAPON").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<ApiResult>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // Only the latest subscription is kept, so an earlier in-flight
                                // request is disposed once a newer one starts.
                                if (disposable != null) disposable.dispose();
                                disposable = d;
                            }

                            @Override
                            public void onSuccess(ApiResult result) {
                                progressBar.setVisibility(View.INVISIBLE);
                                if(result!=null)
                                {
                                    try
                                    {
                                        // A non-SUCCESS result only hides the progress bar.
                                        if (result.result.equals("SUCCESS")) {
                                            if (result.data.size() > 0) {
                                                // Only the first row is read. Each key must be
                                                // present or getString throws JSONException, which
                                                // is caught below; fields already assigned keep
                                                // their new values.
                                                JSONObject properties = new JSONObject(result.data.get(0).toString());
                                                vehicleNumber = properties.getString("VEHICLE_NUMBER");
                                                dataReceivedTime = properties.getString("DATA_RECEIVED_TIME");
                                                travelDuration = properties.getString("TRAVELDURATION");
                                                travelDistance = properties.getString("TRAVELDISTANCE");
                                                standByDuration = properties.getString("STOPDURATION");
                                                location = properties.getString("LOCATION");
                                                // The value and unit are joined without a space, so
                                                // "40" and "km/h" give "40km/h".
                                                speed=properties.getString("SPEED")+properties.getString("SPEEDUNIT");
                                                driverInfo = properties.getString("DRIVER_INFO");
                                            }

                                            tvLocation.setText(location);
                                            tvDistance.setText(travelDistance);
                                            tvDuration.setText(travelDuration);
                                            tvStandBy.setText(standByDuration);
                                            tvSpeed.setText(speed);
                                            updateActionBarTitle(true);
                                            setBottomSheetExpanded(true);

                                        }
                                    }catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                        showToast("error");
                                    }

                                }

                            }

                            @Override
                            public void onError(Throwable t) {
                                progressBar.setVisibility(View.INVISIBLE);
                                showToast(getMyContext().getString(R.string.oops_something_wrong_server));
                            }
                        });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBarTitle(false);
        setBottomSheetExpanded(false);
        preferences.setTimerRunning(true);
        // The timer made in onCreateView, or by an earlier resume, is cancelled so its thread ends.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timerTask = new RefreshTask();
        timer.scheduleAtFixedRate(timerTask, 0, preferences.getRefreshInterval());
    }

    @Override
    public void onStop() {
        super.onStop();
        // No refresh runs while the fragment is stopped; onResume starts a new timer.
        stopTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing cancels any tooltip request still in flight, so its callbacks do not touch
        // views that are released after this.
        if (disposable != null) disposable.dispose();
        stopTimer();
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.fabSoldier:
                // With no driver value, or one containing "NONUMBER", a toast is shown instead of
                // opening DriverActivity.
                if (driverInfo == null || driverInfo.contains("NONUMBER")) {
                    showToast(getMyContext().getString(R.string.soldier_mobile_number_is_not_available));
                    return;
                }
                intent = new Intent(activity, DriverActivity.class);
                intent.putExtra("DRIVER_INFO", driverInfo);
                break;
            case R.id.fabPlayBack:
                // Playback gets the last chosen vehicle's type and id; both survive a map tap, and
                // the id is 0 if no vehicle was ever chosen.
                intent = new Intent(activity, PlaybackActivity.class);
                intent.putExtra("vehicletype", vehicleType);
                intent.putExtra("vehicleId", selectedVehicleId);
                break;
        }
        // Any other view leaves intent null, so nothing is started.
        if (intent != null) startActivity(intent);
    }

    /**
     * Timer calls run() on its own background thread, so all work is posted to the UI thread,
     * where the map and the views must be used.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            activity.runOnUiThread(() -> {
                Log.e("TIMER", "TIMER");
                if (isNetworkAvailable()) {
                    fetchLiveTrackingData();
                    // The tooltip is refreshed only while a vehicle is selected; these periodic
                    // requests do not show the progress bar.
                    if (selectedVehicleId != 0 && vehicleSelected) {
                        fetchToolTipData("" + selectedVehicleId);
                    }
                }
            });
        }
    }
}
