/*
 * Shows the vehicles returned by the live tracking API on a map that refreshes by polling, with a
 * status filter, cluster vehicle lists, geofence overlays, a map type picker and a locate-me
 * button. A TimerViewModel's LiveData triggers loadLiveTrackingData. Its response passes through
 * calculateAngle off the main thread. updateLiveTrackData then copies the result into
 * trackingItems and dynamicItems and runs MarkerUpdateTask, which redraws markers, counts statuses
 * and fits the camera. onViewCreated and onMapInitialized use the adapters, dialogs and lists that
 * setupViews creates from onCreateView, so setupViews must stay ahead of them. The chosen status
 * lives in the companion object, while user settings and caches are read from and written to
 * helper.
 */
package com.taltator.flitrack.vts.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.maps.android.SphericalUtil
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.taltator.flitrack.vts.adapters.LiveTrackingVehicleListAdapter
import com.taltator.flitrack.vts.adapters.MapTypeAdapter
import com.taltator.flitrack.vts.adapters.ObjectStatusFilterAdapter
import app.media.picker.ApiCallback
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.LocateMeViewModel
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.AppHelper
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.main.ShareLocationActivity
import com.taltator.flitrack.vts.main.SingleVehicleActivity
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.LiveTrackingObjectStatusFilterItem
import com.taltator.flitrack.vts.models.MapTypeBean
import app.remote.api.ApiResponse
import app.remote.api.ApiResult
import com.taltator.flitrack.vts.utils.DialogUtil
import com.taltator.flitrack.vts.viewmodel.TimerViewModel
import com.taltator.flitrack.vts.widgets.FilterDialog
import com.taltator.flitrack.vts.widgets.map.BaseMapFragment
import com.taltator.mytrack.vts.BuildConfig
import com.taltator.mytrack.vts.R

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Hashtable
import java.util.Locale
import java.util.Objects

import kotlin.math.roundToInt


class LiveTrackingFragment : BaseMapFragment(), View.OnClickListener {

    /**
     * Each of these getters looks the view up again through requireView on every access, so they
     * only work while the fragment has a view; none of them keeps a reference.
     */
    private val btnStatusFilter: View get() = requireView().findViewById(R.id.btnStatusFilter)
    private val btnMapType: View get() = requireView().findViewById(R.id.btnMapType)
    private val btnShareLocation: View get() = requireView().findViewById(R.id.btnShareLocation)
    private val btnLocateMe: View get() = requireView().findViewById(R.id.btnLocateMe)
    private val btnApplyMapType: View get() = requireView().findViewById(R.id.btnApplyMapType)
    private val btnCancelMapType: View get() = requireView().findViewById(R.id.btnCancelMapType)
    private val rvObjectStatusFilter: RecyclerView get() = requireView().findViewById(R.id.rvObjectStatusFilter)
    private val rvMapType: RecyclerView get() = requireView().findViewById(R.id.rvMapType)
    private val layLiveTrackingMapFilter: View get() = requireView().findViewById(R.id.layLiveTrackingMapFilter)
    private val tvNoData: View get() = requireView().findViewById(R.id.tvNoData)
    private val ivStatus: View get() = requireView().findViewById(R.id.ivStatus)
    private val tvName: TextView get() = requireView().findViewById(R.id.tvName)
    private val tvCount: TextView get() = requireView().findViewById(R.id.tvCount)
    /**
     * These extension getters are read on dialogView, the lay_dialog layout inside trackingDialog,
     * not on the fragment's own view.
     */
    private val View.chkGeofenceValue: CheckBox get() = findViewById(R.id.chkGeofenceValue)
    private val View.chShowLabel: CheckBox get() = findViewById(R.id.chShowLabel)
    private val View.layLiveTrackingFilter: View get() = findViewById(R.id.layLiveTrackingFilter)
    private val View.layLiveTrackingSettingFilter: View get() = findViewById(R.id.layLiveTrackingSettingFilter)
    private val View.layShowLabel: View get() = findViewById(R.id.layShowLabel)
    private val View.viewGeofenceValue: View get() = findViewById(R.id.viewGeofenceValue)
    private val View.viewShowLabel: View get() = findViewById(R.id.viewShowLabel)
    private val View.btnApplySetting: View get() = findViewById(R.id.btnApplySetting)
    private val View.btnCancelSetting: View get() = findViewById(R.id.btnCancelSetting)

    private lateinit var dynamicItems: ArrayList<LiveTrackingItem>
    /**
     * Holds the latest poll result; cluster clicks, camera fitting and the empty-data check in
     * MarkerUpdateTask all read this list.
     */
    private lateinit var trackingItems: ArrayList<LiveTrackingItem>

    private lateinit var rxPermissions: RxPermissions

    private lateinit var settingDialog: AppCompatDialog

    private lateinit var etOverSpeed: EditText

    private lateinit var chGeofence: AppCompatCheckBox

    private lateinit var panelOverSpeed: ViewGroup

    private lateinit var lineGeofence: View

    private lateinit var locateMeViewModel: LocateMeViewModel

    private var gpsEnabled: Boolean = false

    private lateinit var objectStatusFilterAdapter: ObjectStatusFilterAdapter

    /**
     * The dropdown lists entries in this order, and getStatusFilterItems drops whichever entry is
     * currently selected.
     */
    private val statusFilterItems = arrayOf("All", "running", "idle", "stop", "inactive")

    private lateinit var slideDown: Animation

    private lateinit var slideUp: Animation

    private lateinit var mapSelectionAdapter: MapTypeAdapter

    private lateinit var trackingDialog: AlertDialog

    private lateinit var dialogView: View

    /**
     * A single counts object is reused across redraws: MarkerUpdateTask zeroes it with
     * resetStatusCounts, refills it and hands the same instance to the filter adapter.
     */
    private var statusCounts: LiveTrackingObjectStatusFilterItem = LiveTrackingObjectStatusFilterItem()

    /**
     * Read only by the filter dialog's apply listener, where the value 1 sends a search-only
     * request instead of flagging the next poll.
     */
    private var loadMode: Int = 0

    private var isLoaded: Boolean = false

    private lateinit var timerViewModel: TimerViewModel

    /**
     * False makes the next MarkerUpdateTask move the camera to fit the vehicles; true makes it
     * only refresh markers. Status or filter changes and an empty result set it back to false.
     */
    private var cameraFitted: Boolean = false

    /**
     * Group, type, sort and search values come from FilterDialog, and every later poll sends them,
     * not just the first one after apply.
     */
    private var groupFilter: String? = null

    private var typeFilter: String? = null

    private var sortFilter: String? = null

    private var searchText: String? = null

    private lateinit var filterDialog: FilterDialog

    private lateinit var vehicleListAdapter: LiveTrackingVehicleListAdapter

    private lateinit var vehicleListTitle: TextView

    private lateinit var vehicleListSheet: BottomSheetDialog

    /**
     * Set when the filter dialog is applied and cleared after the next successful load, so only
     * that one request carries the Filter action fields.
     */
    private var hasFilter = false

    /**
     * Both tables are keyed by vehicleId and filled by calculateAngle: one holds the last
     * worked-out heading, the other the last reported position, and both persist between polls so
     * a stationary vehicle keeps its heading.
     */
    private lateinit var previousAngles: Hashtable<Int, Float>

    private lateinit var lastPositions: Hashtable<Int, LatLng>

    companion object {

        // Because it is held in the companion object, the chosen status survives recreation of
        // this fragment and is shared by every instance in the process; comparisons with it ignore
        // case.
        private var statusFilter = "All"

    }

    /**
     * Builds the bottom sheet that lists the vehicles of a clicked cluster; the cluster click
     * listener in onMapInitialized fills vehicleListTitle and vehicleListAdapter.
     */
    private fun setupVehicleListSheet() {
        vehicleListSheet = BottomSheetDialog(myContext)
        val sheetView = LayoutInflater.from(myContext)
            .inflate(R.layout.sheet_live_track_vehicle, null)
        vehicleListSheet.setContentView(sheetView)

        val closeButton = sheetView.findViewById<ImageView>(R.id.img_close_vehicle_list)
        vehicleListTitle = sheetView.findViewById(R.id.tv_vehicle_list_title)

        closeButton.setOnClickListener {
            vehicleListSheet.dismiss()
        }

        val recyclerView = sheetView.findViewById<RecyclerView>(R.id.rv_vehicle_list)
        recyclerView.layoutManager = LinearLayoutManager(myContext)

        vehicleListAdapter = LiveTrackingVehicleListAdapter(myContext)
        recyclerView.adapter = vehicleListAdapter

        // onMapInitialized later calls setOnItemClickListener again, with a listener that opens
        // the vehicle screen without dismissing the sheet.
        vehicleListAdapter.setOnItemClickListener(object : LiveTrackingVehicleListAdapter.OnItemClickListener {
            override fun onItemClick(item: LiveTrackingItem?) {
                startActivity(Intent(myContext, SingleVehicleActivity::class.java).putExtra("openTooltipModel", item))
                vehicleListSheet.dismiss()
            }
        })

        // open the vehicle list sheet fully expanded
        vehicleListSheet.setOnShowListener(ExpandedOnShowListener)
    }

    /**
     * setupViews runs here, before onViewCreated, because onViewCreated attaches the adapters and
     * animations it creates.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tracking, container, false)
        setupViews()

        // The model comes from myContext rather than this fragment, so its value is not private to
        // this fragment. It is reset to false first so that a leftover true does not switch on
        // location as soon as onMapInitialized starts observing.
        locateMeViewModel = ViewModelProvider(myContext).get(LocateMeViewModel::class.java)
        locateMeViewModel.isGpsEnabled.value = false

        return view
    }

    override fun getMapContainerId(): Int {
        return R.id.mapContainer
    }

    override fun getPreviewMapContainerId(): Int {
        return R.id.mapDialogContainer
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnStatusFilter.setOnClickListener(this)

        btnMapType.setOnClickListener(this)

        btnShareLocation.setOnClickListener(this)

        rvObjectStatusFilter.layoutManager = LinearLayoutManager(myContext)

        rvObjectStatusFilter.adapter = objectStatusFilterAdapter

        // Picking a status stores it, rebuilds the dropdown without it, slides the list away and
        // redraws markers from dynamicItems without a new request. cameraFitted is cleared so the
        // camera fits the filtered vehicles.
        objectStatusFilterAdapter.setOnItemClickListener { _, data: String ->

            cameraFitted = false

            statusFilter = data
            objectStatusFilterAdapter.clear()
            objectStatusFilterAdapter.addAll(getStatusFilterItems())
            rvObjectStatusFilter.startAnimation(slideUp)
            MarkerUpdateTask().execute()

            // The listener is set on the shared slideUp animation right after it starts and hides
            // the list when the slide ends; onClick reuses the same animation object.
            slideUp.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    rvObjectStatusFilter.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }

        // Choosing a row only calls applyPreviewMapType; the saved type and the main map change
        // when btnApplyMapType is handled in onClick.
        mapSelectionAdapter.setOnItemClickListener { _, data: MapTypeBean.TypesEntity ->
            applyPreviewMapType(data.typeId)
        }
    }

    override fun onMapInitialized() {
        // Markers may already have arrived before the map was ready, so they are drawn now; with
        // no items yet, the next poll draws them instead.
        setOnMapReadyCallback {
            if (trackingItems.size > 0) {
                MarkerUpdateTask().execute()
            }
        }

        setOnMarkerClickListener { item ->
            startActivity(Intent(myContext, SingleVehicleActivity::class.java).putExtra("openTooltipModel", item as LiveTrackingItem))
        }

        // vehicleIds holds strings, so each item's vehicleId is converted with toString before
        // matching. The sheet title becomes the total label, a dash and the match count, for
        // example four matches end in "- 4".
        setOnClusterClickListener { vehicleIds ->
            if (vehicleIds.isNotEmpty()) {
                val clusterItems = ArrayList<LiveTrackingItem>()
                for (item in trackingItems) {
                    if (vehicleIds.contains(item.vehicleId.toString())) {
                        clusterItems.add(item)
                    }
                }
                vehicleListTitle.text = myContext.getString(R.string.total) + " - " + clusterItems.size.toString()
                vehicleListAdapter.setItems(clusterItems)
                vehicleListSheet.show()
            }
        }

        vehicleListAdapter.setOnItemClickListener(object : LiveTrackingVehicleListAdapter.OnItemClickListener {
            override fun onItemClick(item: LiveTrackingItem?) {
                startActivity(Intent(myContext, SingleVehicleActivity::class.java).putExtra("openTooltipModel", item as LiveTrackingItem))
            }
        })

        // load geofences from the server when nothing is cached yet
        if (helper.geofenceData.equals("[]", ignoreCase = true)) {
            loadGeofenceData()

        } else {
            // The cached JSON is parsed as a list using GeofenceListTypeToken's type and drawn at
            // once, so no request is made.
            val type = GeofenceListTypeToken().type
            val gson = Gson()
            val geofenceData = gson.fromJson<ArrayList<GeofenceDataBean>>(helper.geofenceData, type)
            addGeofences(geofenceData)
            setGeofenceVisibility(helper.isGeofence)
        }

        gpsEnabled = false
        // Records that the user asked for their location, so the permission flow ends by enabling
        // the location layer.
        btnLocateMe.setOnClickListener {
            gpsEnabled = true
            checkLocationPermission()
        }

        // Reacts only to true. Google maps get the built-in location layer through
        // enableMyLocation, and any other provider gets addMyLocationOverlay.
        locateMeViewModel.isGpsEnabled.observe(this, { triggered: Boolean ->
            if (triggered) {
                gpsEnabled = true
                if (VTSApplication.getInstance().mapProvider == MapProvider.MAP_PROVIDER_GOOGLE) {
                    enableMyLocation(gpsEnabled)
                } else {
                    addMyLocationOverlay()
                }
            }
        })

        loadMapTypes()
    }

    /**
     * Each resume resets the clusters, then reapplies the saved map settings to the Google map if
     * one exists and the geofence visibility stored in helper.
     */
    override fun onResume() {
        super.onResume()

        resetClusters()
        if (getGoogleMap() != null) {
            AppHelper(requireActivity()).applyMapSettings(getGoogleMap()!!)
        }

        setGeofenceVisibility(helper.isGeofence)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        try {
            // When the package name contains "findme" no menu is inflated, so the filter and
            // settings actions are absent; otherwise the menu is inflated with its notification
            // action hidden.
            if (!myContext.packageName.contains("findme")) {
                inflater.inflate(R.menu.menu_livetracking, menu)
                val notificationItem = menu.findItem(R.id.action_notification)
                if (notificationItem != null) {
                    notificationItem.isVisible = false
                }
            }
            super.onCreateOptionsMenu(menu, inflater)
        } catch (e: Exception) {
            Log.d("create option menu ", "" + e.message)
        }
    }

    /**
     * Both actions fall through to super, so the return value is whatever the base class decides.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_filter -> {
                filterDialog.showDialog()
            }

            R.id.menu_setting -> {
                showSettingsDialog()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setupViews() {
        // loadLiveTrackingData is called only from this observer, so every live request starts
        // from a value set on the timer's LiveData, such as the 0L posted by the filter apply
        // listener.
        timerViewModel = ViewModelProvider(this).get(TimerViewModel::class.java)

        timerViewModel.getTimerData().observe(viewLifecycleOwner, { taskID ->
            if (taskID != null) {
                if (isNetworkAvailable) {
                    loadLiveTrackingData()
                    // Clearing the value after starting a load means each non-null value is acted
                    // on once; when offline the value stays set and no request is made until the
                    // observer fires again.
                    timerViewModel.getTimerData().value = null
                }
            }
        })

        timerViewModel.startTimer(0L, 30000L)

        filterDialog = FilterDialog(myContext, this@LiveTrackingFragment)

        // In the default mode the filters are only stored and hasFilter is set, and posting 0L to
        // the timer data triggers an immediate poll that carries them.
        filterDialog.setOnApplyListener { group, sort, vehicleType, vehicleSearch ->
            try {
                groupFilter = group
                sortFilter = sort
                typeFilter = vehicleType
                searchText = vehicleSearch
                cameraFitted = false
                if (loadMode == 1) {
                    loadVehiclesBySearch(searchText)
                } else {
                    hasFilter = true

                    showLoader()

                    timerViewModel.getTimerData().value = 0L
                }

                filterDialog.dismissDialog()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // initialize location permissions
        rxPermissions = RxPermissions(myContext)

        setupVehicleListSheet()

        setToolbarTitle(myContext.getString(R.string.LIVE_TRACKING))

        setupSettingDialog()
        // The heading tables start empty with each new view, so headings fall back to the
        // server-reported angles until vehicles move.
        previousAngles = Hashtable()
        lastPositions = Hashtable()

        dynamicItems = ArrayList()
        trackingItems = ArrayList()

        slideDown = AnimationUtils.loadAnimation(myContext, R.anim.slide_down)
        slideUp = AnimationUtils.loadAnimation(myContext, R.anim.slide_up)

        objectStatusFilterAdapter = ObjectStatusFilterAdapter(myContext)

        mapSelectionAdapter = MapTypeAdapter()

        // trackingDialog cannot be dismissed by back or an outside tap, so it closes only through
        // the apply and cancel buttons handled in onClick.
        trackingDialog = AlertDialog.Builder(myContext, R.style.AlerDialogTheme).create()

        dialogView = View.inflate(myContext, R.layout.lay_dialog, null)

        trackingDialog.setView(dialogView)

        trackingDialog.setCancelable(false)
    }

    /**
     * The five action fields stay null unless hasFilter is set. In that case the request adds the
     * Filter action, the project id, an Overview screen type, entity id 0 and helper.subAction.
     */
    private fun loadLiveTrackingData() {

        var action: String? = null

        var screenType: String? = null

        var screenId: String? = null

        var entityId: String? = null

        var subAction: String? = null

        if (hasFilter) {
            action = "Filter"

            screenId = helper.projectId

            screenType = "Overview"

            entityId = "0"

            subAction = helper.subAction
        }

        val requestCall = apiService.getLiveTrackingByFilter("getLiveTrackingData", helper.userId, groupFilter, typeFilter, searchText, sortFilter, action, screenId, screenType, entityId, subAction)

        // calculateAngle runs in map ahead of observeOn, so it executes on the thread that
        // delivers the response, not on the main thread, before the markers are updated on the
        // main thread.
        requestCall.map(::calculateAngle)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ApiCallback<ApiResponse<ArrayList<LiveTrackingItem>>>(this@LiveTrackingFragment) {
                override fun onSuccess(response: ApiResponse<ArrayList<LiveTrackingItem>>) {
                    hideLoader()
                    isLoaded = true
                    // Because the saved search and hasFilter are cleared here, later polls send
                    // null action fields while still sending the stored group, type, sort and
                    // search values.
                    helper.setLiveTrackingSearch("")
                    hasFilter = false

                    // A null data list skips the update and leaves the current markers in place.
                    response.data?.let { updateLiveTrackData(it) }
                }
            })
    }

    /**
     * Sends only the search text. A non-empty result is recorded through
     * helper.saveLiveTrackingSearch and an empty one shows a toast; the vehicles themselves are
     * not drawn here.
     */
    private fun loadVehiclesBySearch(vehicleSearch: String?) {
        try {
            showLoader()

            val requestCall = apiService.getLiveTrackingByFilter("getLiveTrackingData", helper.userId, null, null, vehicleSearch, null, null, null, null, null, null)

            requestCall.map(::calculateAngle)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<ApiResponse<ArrayList<LiveTrackingItem>>>(this@LiveTrackingFragment) {
                    override fun onSuccess(response: ApiResponse<ArrayList<LiveTrackingItem>>) {
                        hideLoader()
                        if (response.data.size == 0) {
                            showToast(myContext.getString(R.string.nodata_available))
                        } else {
                            helper.saveLiveTrackingSearch()
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateLiveTrackData(vehicleList: ArrayList<LiveTrackingItem>) {
        // The open cluster list is refreshed with this poll's items before trackingItems is
        // replaced.
        if (vehicleListSheet.isShowing) {
            if (trackingItems.size > 0) {
                vehicleListAdapter.refreshItems(vehicleList)
            }
        }
        trackingItems.clear()
        trackingItems.addAll(vehicleList)

        // dynamicItems is a separate copy that the marker task iterates, so trackingItems can be
        // replaced by the next response without changing the list being drawn. An empty response
        // clears the markers and counts, and the task shows the no data message.
        dynamicItems.clear()
        dynamicItems.addAll(trackingItems)
        MarkerUpdateTask().execute()
    }

    /**
     * Nothing runs in the background, because doInBackground returns at once. All map work happens
     * in onPreExecute and onPostExecute on the main thread, and the task only moves the drawing to
     * a later pass of the main loop.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class MarkerUpdateTask : AsyncTask<Void?, Void?, Void?>() {

        /**
         * The visible map area is captured before the clusters are cleared and is passed to
         * addMarkerItem for every vehicle that is shown.
         */
        private var bounds: LatLngBounds? = null

        /**
         * Holds only the positions of vehicles that pass the status filter, and is used as the
         * camera bounds.
         */
        private val positions = ArrayList<LatLng>()

        override fun onPreExecute() {
            super.onPreExecute()
            if (getClusterManager() != null) {
                bounds = getVisibleBounds()
            }
            // Clusters are cleared as soon as execute is called, and cleared again in
            // onPostExecute before redrawing.
            resetClusters()
        }

        override fun doInBackground(vararg params: Void?): Void? {
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)

            try {
                resetClusters()

                resetStatusCounts()

                // Every item is counted whatever the filter, but only matching items get markers.
                // Example: with filter "idle" and statuses Running, idle and null, the counts are
                // running 1, idle 1 and total 3, and there is a single marker. A null status never
                // equals the filter, so such vehicles appear only under All.
                for (liveTrackingItem in dynamicItems) {
                    val vehicleStatus = liveTrackingItem.vehicleStatus
                    if (vehicleStatus != null) {
                        countVehicleStatus(vehicleStatus)
                    } else {
                        statusCounts.total = statusCounts.total + 1
                    }

                    if (liveTrackingItem.vehicleStatus.equals(statusFilter, true) || statusFilter.equals("All", true)) {
                        addMarkerItem(bounds, liveTrackingItem)
                        positions.add(liveTrackingItem.position)
                    }
                }

                // Without a cluster manager the OSM view is used: its cluster overlay is added,
                // clustered and then redrawn by hand with invalidate.
                if (getClusterManager() != null) {
                    // no clustering when zoomed in close
                    if (getZoomLevel() > 14.6) {
                        getMarkerRenderer()?.setClusteringDisabled(true)
                    } else {
                        // Below the zoom threshold clustering stays on, except in the build with
                        // this application id, which never clusters at any zoom.
                        getMarkerRenderer()?.setClusteringDisabled(BuildConfig.APPLICATION_ID == "com.taltator.satcop.vts")
                    }
                    getClusterManager()?.cluster()
                } else {
                    getOsmMapView()?.overlays?.add(getOsmClusterRender())

                    setClusteringDisabled(BuildConfig.APPLICATION_ID == "com.taltator.satcop.vts")

                    getOsmClusterRender()?.clusterer(getOsmMapView())
                    getOsmMapView()?.invalidate()
                }
                // Resetting cameraFitted here means the camera repositions again as soon as
                // vehicles reappear.
                if (trackingItems.size == 0) {
                    cameraFitted = false
                    showToast(myContext.getString(R.string.no_data_available))
                }

                // The choice uses the size of trackingItems, which holds all vehicles, while
                // zoomToBounds gets positions, which holds only the filtered ones. A single
                // vehicle animates to zoom 15.6, several vehicles fit the filtered positions, and
                // none zooms out to the minimum level.
                if (!cameraFitted) {
                    cameraFitted = true
                    if (trackingItems.size == 1) {
                        val firstItem = trackingItems[0]
                        animateToLocation(firstItem.position, 15.6)
                    } else if (trackingItems.size > 0) {
                        zoomToBounds(200, positions, true)
                    } else {
                        zoomToMinLevel()
                    }
                } else {
                    refreshMarkers()
                }
                // The dropdown is rebuilt after counting, so the header badge and the counts
                // adapter show this run's totals.
                objectStatusFilterAdapter.clear()
                objectStatusFilterAdapter.addAll(getStatusFilterItems())

                objectStatusFilterAdapter.setStatusCounts(statusCounts)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles the fragment's own buttons and, through listeners set in showMapTypeFilter and
     * showSettingsDialog, the map type overlay and the trackingDialog buttons.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnStatusFilter -> {
                if (rvObjectStatusFilter.visibility != View.VISIBLE) {
                    rvObjectStatusFilter.startAnimation(slideDown)
                    rvObjectStatusFilter.visibility = View.VISIBLE
                } else {
                    rvObjectStatusFilter.startAnimation(slideUp)

                    slideUp.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}

                        override fun onAnimationEnd(animation: Animation) {
                            rvObjectStatusFilter.visibility = View.GONE
                        }

                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                }
            }

            R.id.btnMapType -> showMapTypeFilter()
            R.id.btnShareLocation -> {
                AppConstants.isFromLiveTracking = true
                startActivity(Intent(myContext, ShareLocationActivity::class.java))
            }
            // The saved setting is the type id, not the list index; with nothing selected the
            // overlay simply closes.
            R.id.btnApplyMapType -> {
                val selEntity: MapTypeBean.TypesEntity? = mapSelectionAdapter.getSelectedItem()
                if (selEntity != null) {
                    helper.setMapTypePosition(selEntity.typeId)
                    resetClusters()
                    // The main Google map takes the picked type at once.
                    getGoogleMap()?.let { AppHelper(requireActivity()).applyMapSettings(it) }
                }
                layLiveTrackingMapFilter.visibility = View.GONE
            }

            R.id.btnCancelMapType -> {
                layLiveTrackingMapFilter.visibility = View.GONE
            }

            // Sends both checkbox states from dialogView. The stored preferences change only if
            // the server replies SUCCESS in updateGeofenceTooltip, and the dialog closes either
            // way.
            R.id.btnApplySetting -> {
                if (isNetworkAvailable) {
                    updateGeofenceTooltip(
                        dialogView.chkGeofenceValue.isChecked,
                        dialogView.chShowLabel.isChecked
                    )
                } else {
                    showServerError()
                }
                try {
                    AppHelper.hideKeyboard(myContext, etOverSpeed)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                trackingDialog.dismiss()
            }

            R.id.btnCancelSetting -> {
                trackingDialog.dismiss()
            }
        }
    }

    /**
     * Returns the dropdown entries minus the current selection. As a side effect it sets the
     * header to the selected status's tinted icon, name and count; for example, with "idle"
     * selected it returns All, running, stop and inactive.
     */
    private fun getStatusFilterItems(): ArrayList<String> {
        val filterItems = ArrayList<String>()

        for (item in statusFilterItems) {
            if (!item.equals(statusFilter, true)) {
                filterItems.add(item)
            }
        }

        val mDrawable = ContextCompat.getDrawable(myContext, R.drawable.ic_object_status_circle)
        // requireNonNull throws when the status drawable cannot be loaded.
        val drawable = Objects.requireNonNull<Drawable>(mDrawable)
        drawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(myContext, objectStatusFilterAdapter.getStatusColor(statusFilter)), PorterDuff.Mode.MULTIPLY)

        ivStatus.background = drawable
        tvName.text = objectStatusFilterAdapter.getStatusName(statusFilter)
        // The count is read from statusCounts as it currently stands, so a call made before a
        // redraw shows the previous run's figures.
        tvCount.text = statusCounts.getVehicleCountByStatus(statusFilter)

        return filterItems
    }

    private fun resetStatusCounts() {
        statusCounts.running = 0
        statusCounts.stop = 0
        statusCounts.idle = 0
        statusCounts.inactive = 0
        statusCounts.nodata = 0
        statusCounts.total = 0
    }

    /**
     * Matches the status ignoring case, using English lowercasing. Total rises on every call, so
     * an unknown status such as "towed" adds to total only. nodata is counted even though
     * statusFilterItems has no entry for it.
     */
    private fun countVehicleStatus(vehicleStatus: String) {
        when (vehicleStatus.lowercase(Locale.ENGLISH)) {
            "nodata" -> statusCounts.nodata = statusCounts.nodata + 1
            "idle" -> statusCounts.idle = statusCounts.idle + 1
            "stop" -> statusCounts.stop = statusCounts.stop + 1
            "inactive" -> statusCounts.inactive = statusCounts.inactive + 1
            "running" -> statusCounts.running = statusCounts.running + 1
        }
        statusCounts.total = statusCounts.total + 1
    }

    /**
     * Opens the map type overlay and preselects the row whose typeId equals the saved one; if none
     * matches, the adapter's earlier selection stays. An empty list shows tvNoData instead.
     */
    private fun showMapTypeFilter() {
        layLiveTrackingMapFilter.visibility = View.VISIBLE

        rvMapType.adapter = mapSelectionAdapter

        btnApplyMapType.setOnClickListener(this)
        btnCancelMapType.setOnClickListener(this)

        val mapTypes = mapSelectionAdapter.getItems()

        tvNoData.visibility = View.GONE

        if (mapTypes.size > 0) {

            for (i in mapTypes.indices) {
                val entity = mapTypes[i]
                if (entity.typeId == helper.mapTypePosition) {
                    mapSelectionAdapter.setSelectedPosition(i)
                    break
                }
            }
        } else {

            tvNoData.visibility = View.VISIBLE
        }

        mapSelectionAdapter.notifyDataSetChanged()
    }

    /**
     * Needed so that the host calls onCreateOptionsMenu for this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Replaces each vehicle's angle with a heading from its last seen position, rounded to whole
     * degrees. Example: vehicle 7, first seen at angle 90, stores 90 and keeps it. On the next
     * poll, having moved, it gets computeHeading's result, say -45.3, which is stored and sent as
     * -45. A later poll at the same spot with angle 0 reuses -45.3 and sends -45. A nonzero angle
     * while stationary is kept. Failed or empty responses pass through unchanged.
     */
    private fun calculateAngle(response: ApiResponse<ArrayList<LiveTrackingItem>>): ApiResponse<ArrayList<LiveTrackingItem>> {

        var bearing: Float
        if (response.isSuccess && response.data.size > 0) {
            // loop through the entire vehicle list one by one
            for (item in response.data) {
                bearing = item.angle

                // heading from the last known position; keep the previous angle while standing still
                try {
                    if (lastPositions.containsKey(item.vehicleId)) {
                        val dist = SphericalUtil.computeDistanceBetween(lastPositions[item.vehicleId], item.position)

                        if (dist > 0) {
                            bearing = SphericalUtil.computeHeading(lastPositions[item.vehicleId], item.position).toFloat()
                            previousAngles[item.vehicleId] = bearing
                        } else {
                            if (bearing == 0f) {
                                // If no angle is stored for this vehicle, the !! throws; the catch
                                // then leaves bearing at the reported angle and skips updating
                                // lastPositions for this poll.
                                bearing = previousAngles[item.vehicleId]!!
                            }
                        }
                    } else {
                        previousAngles[item.vehicleId] = bearing
                    }
                    lastPositions[item.vehicleId] = item.position
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                item.angle = bearing.roundToInt().toFloat()
            }
        }
        return response
    }

    /**
     * Fills the map type list from the JSON in helper.mapProvider. A saved id of 0 means none was
     * chosen, so the first type is saved and selected. Otherwise the index of the matching id is
     * selected; for example, ids 1, 3 and 5 with saved id 3 select index 1. With no match, index 0
     * is selected but the saved id is kept.
     */
    private fun loadMapTypes() {
        val gson = Gson()
        val typeBean = gson.fromJson(helper.mapProvider, MapTypeBean::class.java)

        if (typeBean != null && typeBean.types.size > 0) {
            val mapTypes = ArrayList<MapTypeBean.TypesEntity>()
            var selPos = 0

            if (helper.mapTypePosition == 0) {
                helper.setMapTypePosition(typeBean.types[0].typeId)
                mapTypes.addAll(typeBean.types)

            } else {
                for (i in typeBean.types.indices) {
                    if (typeBean.types[i].typeId == helper.mapTypePosition) {
                        selPos = i
                        helper.setMapTypePosition(typeBean.types[i].typeId)
                    }

                    mapTypes.add(typeBean.types[i])
                }
            }
            resetClusters()

            mapSelectionAdapter.setSelectedPosition(selPos)
            mapSelectionAdapter.addAll(mapTypes)
        }
    }

    /**
     * A null list makes the !! throw. Because the try wraps the whole loop, a failure in one
     * geofence also stops all the geofences after it.
     */
    private fun addGeofences(geofenceData: ArrayList<GeofenceDataBean>?) {

        try {
            for (bean in geofenceData!!) {

                val geoType = bean.geotype
                val region = bean.region
                val geoName = bean.geoname
                val points = ArrayList<LatLng>()
                for (polygonItem in bean.geopoint) {
                    val item = LatLng(polygonItem.lat, polygonItem.lon)
                    points.add(item)
                }
                // Empty fill or stroke colors fall back to fixed defaults, with one pair for
                // geotype 1 and another for every other type.
                drawGeofence(points, region, geoType, geoName, if (bean.fillColor.equals("", true)) if (geoType == 1) "#80f99e9e" else "#80a7aff7" else bean.fillColor, if (bean.strokeColor.equals("", true)) if (geoType == 1) "#ff3434" else "#3336a1" else bean.strokeColor)
            }
        } catch (e1: Exception) {
            e1.printStackTrace()
        }

    }

    /**
     * Without fine location permission the explanation dialog comes first, and the system request
     * follows only from its button; with the permission already granted, the location layer is
     * enabled at once.
     */
    private fun checkLocationPermission() {
        if (!AppHelper.hasPermissions(myContext, arrayOf<String?>(Manifest.permission.ACCESS_FINE_LOCATION))) {
            DialogUtil.showSingleButtonDialog(myContext, getString(R.string.gps_location_permission), getString(R.string.you_must_enable_current_location_permission),
                getString(R.string.enable), true,

                object : DialogUtil.SingleButtonListener {
                    override fun onPositiveClick() {
                        requestLocationAccess()
                    }
                })
        } else {
            enableMyLocation(gpsEnabled)
        }
    }

    private fun requestLocationAccess() {
        rxPermissions.requestEach(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(object : Observer<Permission> {
            override fun onComplete() {

            }

            override fun onSubscribe(d: Disposable) {

            }

            // requestEach emits one Permission per requested name, here just one. A denial with no
            // rationale to show, as after the user chose not to be asked again, offers a dialog
            // leading to app settings; an ordinary denial does nothing.
            override fun onNext(permission: Permission) {
                if (permission.granted) {
                    enableMyLocation(gpsEnabled)
                } else if (!permission.shouldShowRequestPermissionRationale) {

                    DialogUtil.showTwoButtonDialog(myContext, getString(R.string.gps_location_permission), getString(R.string.you_must_enable_current_location_permission),
                        getString(R.string.go_to_settings), getString(R.string.cancel),
                        false, object : DialogUtil.TwoButtonListener {
                            override fun onNegativeClick() {

                            }

                            override fun onPositiveClick() {
                                openAppSettings()
                            }
                        })
                }
            }

            override fun onError(e: Throwable) {

            }
        })
    }

    /**
     * When offline, the server error is shown and nothing is cached, so the next onMapInitialized
     * tries the request again.
     */
    private fun loadGeofenceData() {
        if (isNetworkAvailable) {
            showLoader()

            val requestCall = apiService.getGeofences("getGeofenceData", helper.userId, "Open", helper.projectId, "Overview", 0, helper.subAction)

            requestCall.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<ApiResponse<ArrayList<GeofenceDataBean>>>(this@LiveTrackingFragment) {
                    override fun onSuccess(response: ApiResponse<ArrayList<GeofenceDataBean>>?) {

                        hideLoader()

                        addGeofences(response?.data)
                        setGeofenceVisibility(helper.isGeofence)

                        val gson = Gson()
                        // Only a response body is cached. A null one would be the JSON text "null",
                        // which does not equal "[]", so the next start parses it instead of
                        // fetching again.
                        val geofenceJson = gson.toJson(response?.data)
                        if (response?.data != null)
                            helper.setGeofenceData(geofenceJson)
                    }
                })
        } else {
            showServerError()
        }
    }

    /**
     * The flags are saved in helper only after a SUCCESS result. Geofence visibility then follows
     * the trackingDialog checkbox and the markers are redrawn. A network error just hides the
     * progress indicator, with no message.
     */
    private fun updateGeofenceTooltip(showTooltips: Boolean, showLabel: Boolean) {
        showProgress(true)
        apiService.updateMapDisplaySettings("setGeofenceTooltip", helper.userId, showTooltips, showLabel)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResult> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(apiResult: ApiResult) {
                    showProgress(false)
                    if (apiResult.result == "SUCCESS") {
                        helper.setGeofence(showTooltips)
                        helper.setShowMarkerLabel(showLabel)
                        setGeofenceVisibility(dialogView.chkGeofenceValue.isChecked)
                        MarkerUpdateTask().execute()
                    } else {
                        showServerError()
                    }
                }

                override fun onError(e: Throwable) {
                    showProgress(false)
                }
            })
    }

    /**
     * Builds a centered, full-width dialog that cannot be cancelled and hides its stoppage,
     * over-speed and geofence divider sections. Each findViewById followed by !! throws if the
     * layout lacks that id.
     */
    private fun setupSettingDialog() {
        settingDialog = AppCompatDialog(myContext)
        settingDialog.setContentView(R.layout.dialog_live_tracking_playback_setting)
        val dialogWindow = settingDialog.window!!
        val layoutParams: WindowManager.LayoutParams = dialogWindow.attributes
        layoutParams.gravity = Gravity.CENTER
        dialogWindow.attributes = layoutParams
        settingDialog.window!!.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        settingDialog.setCancelable(false)
        etOverSpeed = settingDialog.findViewById(R.id.et_over_speed)!!
        val tvOverSpeedMin = settingDialog.findViewById<TextView>(R.id.tv_over_speed_min)!!

        chGeofence = settingDialog.findViewById(R.id.ch_geofence)!!
        // let returns Unit when the panel exists and null when it does not, so the trailing !!
        // throws only when panel_stoppage is missing.
        settingDialog.findViewById<RelativeLayout>(R.id.panel_stoppage)?.let { it.visibility = View.GONE }!!
        panelOverSpeed = settingDialog.findViewById(R.id.panel_over_speed)!!
        panelOverSpeed.visibility = View.GONE

        lineGeofence = settingDialog.findViewById(R.id.line_geofence)!!
        lineGeofence.visibility = View.GONE

        val chBatteryVoltage = settingDialog.findViewById<AppCompatCheckBox>(R.id.ch_battery_voltage)!!
        val chBatteryPercentage =
            settingDialog.findViewById<AppCompatCheckBox>(R.id.ch_battery_percentage)!!
        val panelBatteryPercentage =
            settingDialog.findViewById<ViewGroup>(R.id.panel_battery_percentage)!!
        val panelBatteryVoltage = settingDialog.findViewById<ViewGroup>(R.id.panel_battery_voltage)!!

        val positive = settingDialog.findViewById<Button>(R.id.btn_positive)
        positive?.setOnClickListener {

            if (isNetworkAvailable) {

                // The geofence flag comes from this dialog's chGeofence, while the label flag
                // comes from dialogView in trackingDialog.
                updateGeofenceTooltip(
                    showTooltips = chGeofence.isChecked,
                    showLabel = dialogView.chShowLabel.isChecked
                )
            } else {
                showServerError()
            }
            try {
                AppHelper.hideKeyboard(myContext, etOverSpeed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (settingDialog.isShowing) {
                settingDialog.dismiss()
            }
        }

        val negative = settingDialog.findViewById<Button>(R.id.btn_negative)
        negative?.setOnClickListener {
            try {
                AppHelper.hideKeyboard(myContext, etOverSpeed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (settingDialog.isShowing) {
                settingDialog.dismiss()
            }
        }
    }

    /**
     * Reuses the lay_dialog view in trackingDialog as the settings form and hides its filter
     * section. Both checkboxes are reset from helper on every show, so changes from a cancelled
     * session are discarded.
     */
    private fun showSettingsDialog() {
        dialogView.layLiveTrackingFilter.visibility = View.GONE
        dialogView.layLiveTrackingSettingFilter.visibility = View.VISIBLE
        dialogView.layShowLabel.visibility = View.VISIBLE
        dialogView.chkGeofenceValue.isChecked = helper.isGeofence
        dialogView.chShowLabel.isChecked = helper.showMarkerLabel

        // Tapping a row view toggles its checkbox, so the whole row responds, not just the box.
        dialogView.viewGeofenceValue.setOnClickListener {
            dialogView.chkGeofenceValue.isChecked = !dialogView.chkGeofenceValue.isChecked
        }
        dialogView.viewShowLabel.setOnClickListener {
            dialogView.chShowLabel.isChecked = !dialogView.chShowLabel.isChecked
        }

        dialogView.btnApplySetting
            .setOnClickListener(this)
        dialogView.btnCancelSetting
            .setOnClickListener(this)

        trackingDialog.show()
    }
}
