/*
 * Shows vehicle counts by status from the getDashboardData call and lets the user open a list of
 * vehicles for one status. onResume and onRefresh call loadDashboard. It spins the circle image,
 * hides the tiles and enqueues the request. The response callback stores the counts as strings in
 * fields, and showDashboard writes them into the tiles and makes them visible again. onClick reads
 * the same fields through hasData, so a status tile navigates only after a load has given it a
 * non-zero count. applyClickPermissions removes tile listeners for modules that are not enabled.
 */
package com.taltator.flitrack.vts.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.AppHelper;
import com.taltator.flitrack.vts.extra.NetworkUtils;
import com.taltator.flitrack.vts.main.MainActivity;
import com.taltator.flitrack.vts.reports.AlertReport;
import com.taltator.flitrack.vts.widgets.BaseFragment;
import com.taltator.mytrack.vts.R;

import app.remote.api.ApiResult;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for every tile and as the pull-to-refresh listener, so onClick has to
 * tell the tiles apart by view id.
 */
public class DashboardFragment extends BaseFragment implements
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener
{
    private LinearLayout alertLayout;
    private ViewGroup totalLayout,runningLayout, idleLayout, inactiveLayout,noDataLayout, stopLayout;
    private TextView alertText,alertLabel;
    private TextView totalText,runningText, idleText,inactiveText, noDataText,stopText;
    /**
     * Counts are kept as the strings the server sent. They start at "0", so hasData refuses a tile
     * click made before any load. Each successful load with a non-empty data array overwrites all
     * seven.
     */
    private String stopCount = "0",runningCount = "0",inactiveCount = "0",idleCount = "0",noDataCount = "0",totalCount = "0",alertCount = "0";

    private ImageView circleImage;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Decides whether onResume sends the "Open"/"Overview" request with user id and type, or a request
     * with all of those null. Cleared only by a successful response.
     */
    private boolean firstLoad = true;

    @Override
    public void onAttach(Context context) {
        // The cast requires the host to be a FragmentActivity; any other context throws
        // ClassCastException here, before super.onAttach runs.
        activity = (androidx.fragment.app.FragmentActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }


    /*******************************************************
    *              Initializing components                *
    /******************************************************/


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.dashboard, container, false);
        setToolbarTitle(getMyContext().getString(R.string.DASHBOARD));

        circleImage = rootView.findViewById(R.id.imgCircle);
        alertLayout = rootView.findViewById(R.id.imgAlert);

        totalLayout = rootView.findViewById(R.id.layTotal);
        runningLayout = rootView.findViewById(R.id.layRunning);
        idleLayout = rootView.findViewById(R.id.layIdle);
        inactiveLayout = rootView.findViewById(R.id.layInactive);
        noDataLayout = rootView.findViewById(R.id.layNoData);
        stopLayout = rootView.findViewById(R.id.layStop);

        totalText = rootView.findViewById(R.id.txtTotal);
        runningText = rootView.findViewById(R.id.txtRunning);
        idleText = rootView.findViewById(R.id.txtIdle);
        inactiveText = rootView.findViewById(R.id.txtInactive);
        noDataText = rootView.findViewById(R.id.txtNodata);
        stopText = rootView.findViewById(R.id.txtStop);
        alertText = rootView.findViewById(R.id.txtDasAlert);
        alertLabel = rootView.findViewById(R.id.lblAlert);


        // Every tile gets this fragment as its listener first. applyClickPermissions may then
        // detach some of them, so that call must stay after these lines or it would be undone.
        totalLayout.setOnClickListener(this);
        runningLayout.setOnClickListener(this);
        idleLayout.setOnClickListener(this);
        inactiveLayout.setOnClickListener(this);
        noDataLayout.setOnClickListener(this);
        stopLayout.setOnClickListener(this);
        alertLayout.setOnClickListener(this);



        // The refresh layout may be absent from the layout. In that case no listener is
        // registered, so onRefresh is never invoked and its swipeRefresh call cannot meet a null.
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        if(swipeRefresh!=null) {
            swipeRefresh.setColorSchemeColors(
                    ResourcesCompat.getColor(getResources(), R.color.mapBlue, null),
                    ResourcesCompat.getColor(getResources(), R.color.mapGreen, null),
                    ResourcesCompat.getColor(getResources(), R.color.mapYellow, null));
            swipeRefresh.setOnRefreshListener(this);
        }


        applyClickPermissions();
        return rootView;
    }


    // Apply Click Permissions
    public void applyClickPermissions()
    {
        // Module ids are matched as exact strings against AppConstants.enabledModuleIds. Without
        // "1243" all six status tiles stop taking clicks; without "1212" only the alert tile is
        // detached.
        if(!AppConstants.enabledModuleIds.contains("1243"))
        {
            totalLayout.setOnClickListener(null);
            runningLayout.setOnClickListener(null);
            idleLayout.setOnClickListener(null);
            inactiveLayout.setOnClickListener(null);
            noDataLayout.setOnClickListener(null);
            stopLayout.setOnClickListener(null);
        }

        if(!AppConstants.enabledModuleIds.contains("1212"))
        {
            alertLayout.setOnClickListener(null);
        }
    }


    /********************************************************
     *               Multiple event handler                 *
     /*******************************************************/


    @Override
    public void onClick(View view) {

        Bundle extras = new Bundle();

        String status;

        // Each status tile except the total is ignored when its count is exactly "0", and hasData
        // shows a snackbar in that case. The total tile navigates even when the total is zero.
        switch (view.getId())
        {
            case R.id.layTotal:
                status="TOTAL";
                break;

            case R.id.layRunning:
                if(hasData(runningCount))
                    status="RUNNING";
                else
                    return;
                break;

            case R.id.layStop:
                if(hasData(stopCount))
                    status="STOP";
                else
                    return;
                break;

            case R.id.layIdle:
                if(hasData(idleCount))
                    status="IDLE";
                else
                    return;
                break;

            case R.id.layInactive:
                if(hasData(inactiveCount))
                    status="INACTIVE";
                else
                    return;
                break;

            case R.id.layNoData:
                if(hasData(noDataCount))
                    status="NODATA";
                else
                    return;
                break;

            case R.id.imgAlert:
            case R.id.txtDasAlert:
                // The alert count is read from the displayed text, not from alertCount. It is
                // trimmed so that spaces do not defeat the "0" check. The report opens only when a
                // network connection is available.
                if(hasData(alertText.getText().toString().trim()))
                {
                    if(NetworkUtils.isNetworkAvailable(getMyContext()))
                        startActivity(new Intent(getMyContext(), AlertReport.class));
                    else
                        NetworkUtils.showOfflineMessage(getMyContext());
                }

                return;

            default:
                return;


        }

        // The target screen receives the chosen status, for example "RUNNING", plus a flag marking
        // that it was reached from the dashboard.
        extras.putString("status",status);
        extras.putBoolean(AppConstants.FROM_DASHBOARD,true);

        MainActivity.getInstance().showScreen(AppConstants.screenVehicleStatus, extras, true);

    }


    @Override
    public void onResume() {
        super.onResume();


        try
        {
            if (isNetworkAvailable())
            {
                // Until a response arrives, the request carries "Open", the user id, "Overview"
                // and the user type. Later resumes send all four as null, with entity id 0 in both
                // cases.
                if(firstLoad)
                    loadDashboard("Open",getHelper().getUserId(), "Overview",0, getHelper().getUserType());
                else
                    loadDashboard(null,null, null,0, null);
            }
            else
                showNoInternet();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    // Load Dashboard
    private void loadDashboard(String action, String screenId, String screenType, int entityId, String subAction)
    {
        // Loading state: the circle spins, and every tile and the alert label go invisible. They
        // reappear only through showDashboard, so a failed call or a non-SUCCESS result leaves
        // them hidden.
        Animation anim = AnimationUtils.loadAnimation(getMyContext(),R.anim.dashboard_loading);
        circleImage.setAnimation(anim);
        anim.setInterpolator(getMyContext(),android.R.anim.linear_interpolator);
        anim.start();

        totalLayout.setVisibility(View.INVISIBLE);
        runningLayout.setVisibility(View.INVISIBLE);
        idleLayout.setVisibility(View.INVISIBLE);
        inactiveLayout.setVisibility(View.INVISIBLE);
        noDataLayout.setVisibility(View.INVISIBLE);
        stopLayout.setVisibility(View.INVISIBLE);
        alertLayout.setVisibility(View.INVISIBLE);
        alertLabel.setVisibility(View.INVISIBLE);

        try
        {
            String webMethName = "getDashboardData";

            // The call is enqueued, so both callbacks run later. The user id is always sent, while
            // the action fields come from the caller.
            getApiService().getVehicleStatusDetails(webMethName, getHelper().getUserId(),null, false, action,screenId, screenType, entityId,subAction).enqueue(new Callback<ApiResult>() {
                @Override
                public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {

                    // Cleared for any HTTP response, even one with a null body or a non-SUCCESS
                    // result. Only onFailure leaves it true, so the next resume sends the opening
                    // request again.
                    firstLoad = false;

                    getHelper().setSelectedStatus("");

                    circleImage.clearAnimation();

                    Log.e(webMethName, String.valueOf(response.body()));

                    try
                    {
                        ApiResult result = response.body();

                        if (result == null)
                            showToast(getMyContext().getString(R.string.oops_something_wrong_server));
                        else if(result.result.equals("SUCCESS"))
                        {
                            // Only the first element of data is read. With an empty array the
                            // previous counts are shown unchanged, and on a first load those are
                            // all "0". A missing key makes get return null and getAsString throw,
                            // so the catch below shows "error" with the keys read before it
                            // already stored.
                            if(result.data.size()>0)
                            {
                                JsonObject json = result.data.get(0);

                                runningCount = json.get("RUNNING").getAsString();
                                stopCount = json.get("STOP").getAsString();
                                inactiveCount = json.get("INACTIVE").getAsString();
                                idleCount = json.get("IDLE").getAsString();
                                noDataCount = json.get("NODATA").getAsString();
                                totalCount = json.get("TOTAL").getAsString();
                                alertCount =  json.get("ALERTS").getAsString();
                            }



                            showDashboard();
                        }
                        else
                            showToast(getMyContext().getString(R.string.oops_something_wrong_server));
                    }
                    catch (Exception e)
                    {
                        Log.e("dashboard", "msg", e);
                        showToast("error");
                    }
                }

                @Override
                public void onFailure(Call<ApiResult> call, Throwable t) {

                    circleImage.clearAnimation();
                    Log.e(webMethName, "" + t.getMessage());
                    showToast(getMyContext().getString(R.string.oops_something_wrong_server));

                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    /*********************************************
     *               Supporting Methods
     *********************************************/


    //Data Availability Check
    private boolean hasData(String count) {
        // Exact string match: only "0" counts as empty, so "00" or " 0" count as data. On "0" it
        // shows a snackbar anchored on the circle image and returns false.
        if (count.equals("0")) {
            AppHelper.showSnackbar(circleImage,getMyContext().getString(R.string.nodata_available));
            return false;
        } else {
            return true;
        }
    }


    // SHOW DASHBOARD
    private void showDashboard()
    {
        totalLayout.setVisibility(View.VISIBLE);
        runningLayout.setVisibility(View.VISIBLE);
        idleLayout.setVisibility(View.VISIBLE);
        inactiveLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.VISIBLE);
        stopLayout.setVisibility(View.VISIBLE);
        alertLayout.setVisibility(View.VISIBLE);
        alertLabel.setVisibility(View.VISIBLE);

        alertText.setText(alertCount);

        // totalCount must parse as an int; for "12" the helper stores 12. If it does not parse,
        // the exception reaches the response handler's catch. By then the tiles are visible and
        // the alert text is set, but the six count texts keep their old values.
        getHelper().setTotalVehicles(Integer.parseInt(totalCount));

        totalText.setText(totalCount);
        runningText.setText(runningCount);
        idleText.setText(idleCount);
        inactiveText.setText(inactiveCount);
        noDataText.setText(noDataCount);
        stopText.setText(stopCount);
    }

    //SWIPE REFRESH
    @Override
    public void onRefresh() {
        try
        {
            // A swipe sends "Reset" instead of "Open", with the same user id, "Overview" and user
            // type. It does not depend on firstLoad.
            if(isNetworkAvailable())
                loadDashboard("Reset", getHelper().getUserId(), "Overview",0, getHelper().getUserType());
            else
                showNoInternet();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The spinner is stopped as soon as the request is queued, not when it returns. The circle
        // animation keeps running until a callback arrives.
        swipeRefresh.setRefreshing(false);
    }
}
