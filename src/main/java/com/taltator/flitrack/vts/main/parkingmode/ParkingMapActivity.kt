/*
 * Shows parked vehicles on a map and in a searchable list, and keeps a background ParkingService
 * in step with the vehicles the user has marked. A timer view model drives repeated fetches. Each
 * non-empty successful reply replaces alData and trackingModels, redraws the markers through
 * MarkerLoadTask and refreshes the adapter with selectedIds and the current queryText. A long
 * press on a row inserts or deletes a Detail row in the Room parking table. Observers of that
 * table merge ids into selectedIds and write the selected rows to preferences before starting or
 * stopping the service. The timer starts only in onMapInitialized, so no fetch runs before the map
 * exists.
 */
package com.taltator.flitrack.vts.main.parkingmode

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.widget.AutoCompleteTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import butterknife.ButterKnife
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.taltator.flitrack.vts.adapters.ParkingObjectAdapter
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.AppHelper
import com.taltator.flitrack.vts.extra.ForegroundBackgroundListener
import com.taltator.flitrack.vts.models.ParkingObjectBean
import com.taltator.flitrack.vts.roomdatabase.entity.Detail
import com.taltator.flitrack.vts.widgets.BaseRecyclerView
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.flitrack.vts.widgets.map.MapHelper
import com.taltator.flitrack.vts.widgets.map.MapMarker
import com.taltator.mytrack.vts.BuildConfig
import com.taltator.mytrack.vts.R
import app.remote.api.ApiResponse
import com.taltator.flitrack.vts.viewmodel.TimerViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

/**
 * Acts as the adapter's click listener: a tap on a row zooms the map to it, and a long press
 * changes the stored selection.
 */
class ParkingMapActivity : BaseMapActivity(), ParkingObjectAdapter.OnParkingItemClickListener {

    private var searchView: SearchView? = null
    /**
     * Its LiveData ticks are what trigger fetchParkingMapData.
     */
    private lateinit var mTimerViewModel: TimerViewModel

    /**
     * Becomes true after the first fit to the marker bounds, so later refreshes keep the user's
     * camera. It is reset to false when a marker load finds alData empty, so the next data is
     * fitted again.
     */
    private var cameraFitted: Boolean = false
    /**
     * The last search text is passed back to the adapter on every data update, so a refresh keeps
     * the list filtered.
     */
    private var queryText = ""

    /**
     * Recreated in each MarkerLoadTask.onPreExecute and filled with the drawn positions, which
     * zoomToBounds then uses.
     */
    private lateinit var alLatLng: ArrayList<LatLng>
    private var replyReceived = false

    private var adapter: ParkingObjectAdapter? = null
    /**
     * Ids shown as selected. They are seeded from the "violationObjectId" intent extra and from
     * every stored Detail row, and removed only in onRoomItemLongClick.
     */
    private var selectedIds: ArrayList<Int>? = null
    // The data request in flight, disposed with the screen.
    private var subscription: Disposable? = null
    /**
     * The latest server list. Its size decides whether a ready map draws markers at once.
     */
    lateinit var alData: ArrayList<ParkingObjectBean>
    /**
     * Copy of alData that MarkerLoadTask iterates when adding cluster items.
     */
    private lateinit var trackingModels: ArrayList<ParkingObjectBean>


    override fun getMapLayoutResId(): Int
            = R.id.map_parking

    override fun getPreviewLayoutResId(): Int
            = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_parking_map)
        ButterKnife.bind(this)
        setupViews()

        mTimerViewModel = ViewModelProvider(this).get<TimerViewModel>(TimerViewModel::class.java)
        // A null value means the tick was already handled or not yet set.
        mTimerViewModel.getTimerData().observe(this, Observer<Long?> { aLong ->
            if (aLong != null) {
                if (isNetworkAvailable()) {
                    fetchParkingMapData()
                    // The tick is cleared only after a fetch starts. With no network the value
                    // stays, so LiveData can deliver it again when the observer becomes active
                    // once more.
                    mTimerViewModel.getTimerData().value = null
                }
            }
        })
    }

    private fun setupViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        lifecycle.addObserver(ForegroundBackgroundListener(this))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setTitle(R.string.PARKING_MODE)
        }
        // These lists must exist before the adapter and the Room observers, because their
        // callbacks dereference them.
        selectedIds = ArrayList()
        alData = ArrayList()
        trackingModels = ArrayList()
        MapHelper.applyMapSettings(this)
        adapter = ParkingObjectAdapter(this, this)

        val parkingList = findViewById<BaseRecyclerView>(R.id.parkingList)
        parkingList.layoutManager = LinearLayoutManager(this)
        parkingList.adapter = adapter

        observeSelectedIds()

        if (intent != null) {
            // Ids passed by the caller are added as they are. Only the Room observer below skips
            // duplicates.
            val violationIds = intent.getIntArrayExtra("violationObjectId")
            if (violationIds != null) {
                for (i in violationIds) {
                    selectedIds!!.add(i)
                }
            }
        }
        observeParkingDetails()
    }

    /**
     * Merges ids from every stored Detail row into selectedIds and refreshes the list. An empty
     * table changes nothing.
     */
    private fun observeSelectedIds() {
        database.parkingDao().getAll()
            .observe(this, Observer { details ->
                if (details != null && details.size > 0) {
                    // Only ids not yet present are added, so selectedIds [3] with stored ids 3 and
                    // 7 becomes [3, 7]. Nothing is removed here.
                    for (i in details.map { detail -> detail.objectId }) {
                        if (selectedIds!!.contains(i)) continue
                        selectedIds!!.add(i)
                    }
                    adapter!!.updateData(alData, selectedIds, queryText)
                }
            })
    }

    /**
     * Turns the rows from getSelected into the service's input. With rows, it saves their ids and
     * a JSON array of object_id, lat, lon and imei_no to preferences and starts ParkingService.
     * With none, it stops the service.
     */
    private fun observeParkingDetails() {
        database.parkingDao().getSelected()
            .observe(this, Observer { details ->
                if (details != null && details.size > 0) {
                    val ids = ArrayList<String>()
                    val jsonArray = JSONArray()
                    try {
                        for (detail in details) {
                            ids.add(detail.objectId.toString())
                            val jsonObject = JSONObject()
                            // Ids and coordinates are stored as strings; imeiNo is put as it is.
                            jsonObject.put("object_id", detail.objectId.toString())
                            jsonObject.put("lat", detail.lat.toString())
                            jsonObject.put("lon", detail.lon.toString())
                            jsonObject.put("imei_no", detail.imeiNo)
                            jsonArray.put(jsonObject)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    preferences.setParkingObjectIds(ids)
                    preferences.setParkingObjectData(jsonArray.toString())
                    preferences.setServiceStatus(true)
                    requestStartService()
                } else {
                    // Acts only when the service is recorded as running, so an empty table on a
                    // fresh open does not call stopService. The stored ids and payload are cleared
                    // first.
                    if (preferences.isServiceStatus) {
                        preferences.setParkingObjectIds(ArrayList())
                        preferences.setParkingObjectData(null)
                        requestStopService()
                        preferences.setServiceStatus(false)
                    }
                }
            })
    }

    private fun requestStartService() {
        // From Android O, a service started while the app may be in the background has to be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, ParkingService::class.java))
        } else {
            startService(Intent(this, ParkingService::class.java))
        }
    }

    private fun requestStopService() {
        stopService(Intent(this, ParkingService::class.java))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.menu_search)
        searchView = searchItem.actionView as SearchView
        searchView!!.queryHint = getString(R.string.enter_vehicle_number)
        searchView!!.setOnQueryTextListener(QueryListener())
        // search_src_text is the id of the text field inside the appcompat SearchView.
        val theTextArea = searchView!!.findViewById<AutoCompleteTextView>(R.id.search_src_text)
        theTextArea.setTextColor(ContextCompat.getColor(this, R.color.colorEditText))
        theTextArea.setHintTextColor(ContextCompat.getColor(this, R.color.colorEditText))
        theTextArea.gravity = Gravity.START or Gravity.CENTER
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Called by BaseMapActivity once the map exists, so the timer started here cannot fire before
     * map calls are possible.
     */
    override fun onMapInitialized() {
        setOnClusterItemClick { item ->
            val data = item as MapMarker
            MapHelper.zoomToMarker(this@ParkingMapActivity, data.position)
        }
        // If data arrived before the map was ready, the markers are drawn now. Otherwise the
        // fetch's onNext draws them.
        setOnMapReady {
            if (alData.size > 0) {
                MarkerLoadTask().execute()
            }
        }
        // Stays visible until the first reply or error hides it.
        showProgress(true)
        // refresh the parking data every 30 seconds
        mTimerViewModel.startTimer(0L, 30000L)
    }

    override fun onRoomItemClick(position: Int, data: ParkingObjectBean) {
        // 18.6 is above the 14.6 cut-off that MarkerLoadTask checks, so the next marker load shows
        // single markers at this zoom.
        zoomToPosition(data.position, 18.6)
        AppHelper.hideKeyboard(this, searchView)
        if (searchView != null)
            searchView!!.clearFocus()
    }

    /**
     * Mirrors the row's selection into the Room table. The table observers then update
     * selectedIds, preferences and the service.
     */
    override fun onRoomItemLongClick(position: Int, data: ParkingObjectBean, isSelect: Boolean) {
        val detail = Detail()
        detail.objectId = data.objectId
        detail.objectNumber = data.objectNumber
        detail.isSelected = isSelect
        detail.lat = data.lat
        detail.lon = data.lon
        detail.imeiNo = data.imeiNo
        if (isSelect) {
            // The insert runs on the io scheduler, because Room does not allow writes on the main
            // thread.
            Observable.fromCallable { database.parkingDao().insert(detail) }
                .subscribeOn(Schedulers.io())
                .subscribe()
        } else {
            // Removed from memory directly, because observeSelectedIds only ever adds ids.
            selectedIds?.remove(data.objectId)
            Observable.fromCallable { database.parkingDao().delete(detail) }
                .subscribeOn(Schedulers.io())
                .subscribe()
            AppHelper.cancelNotification(this, AppConstants.PARKING_NOTIFICATION_ID)
        }
    }

    private fun fetchParkingMapData() {
        // The action name and the user id are the only arguments given. The rest are passed as
        // null.
        apiService.getParkingObjects("getParkingMapObjectData", preferences.userId, null, null, null, null, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.Observer<ApiResponse<ArrayList<ParkingObjectBean>>> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    subscription = d
                }

                override fun onNext(response: ApiResponse<ArrayList<ParkingObjectBean>>) {
                    showProgress(false)
                    replyReceived = true
                    if (response.isSuccess) {
                        // An empty list leaves the previous markers and rows unchanged.
                        if (response.data.size > 0) {
                            try {
                                alData = response.data
                                if (alData.size > 0) {
                                    trackingModels.clear()
                                    trackingModels.addAll(alData)
                                    MarkerLoadTask().execute()
                                } else {
                                    clearClusters()
                                }
                                adapter?.updateData(alData, selectedIds, queryText)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    } else {
                        showServerError()
                    }
                }

                // Network or parsing failures end the request. The next timer tick tries again.
                override fun onError(e: Throwable) {
                    showProgress(false)
                    showServerError()
                }
            })
    }

    /**
     * All of its work runs on the main thread in onPreExecute and onPostExecute, because
     * doInBackground returns at once.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class MarkerLoadTask : AsyncTask<Void, Void, Void?>() {

        private var bounds: LatLngBounds? = null

        override fun onPreExecute() {
            super.onPreExecute()
            alLatLng = ArrayList()
            if (clusterManager != null) {
                // The visible bounds are captured before the clusters are cleared and passed to
                // addClusterItem for each marker.
                bounds = visibleBounds
            }
            clearClusters()
        }

        override fun doInBackground(vararg params: Void): Void? {
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            try {
                // Cleared again because another task's onPreExecute may have run in between. This
                // keeps items from being added twice.
                clearClusters()

                for (currentMarker in trackingModels) {
                    addClusterItem(bounds, currentMarker)
                    alLatLng.add(currentMarker.position)
                }

                // A non-null clusterManager selects the clusterRenderer path; otherwise the
                // markers go through mapView's overlays and osmClusterManager.
                if (clusterManager != null) {
                    // Above zoom 14.6 the markers are shown one by one. Below it they cluster,
                    // except in the com.taltator.satcop.vts build, where clustering is always off.
                    if (zoomLevel > 14.6) {
                        if (clusterRenderer != null) {
                            clusterRenderer!!.setClusteringDisabled(true)
                        }
                    } else {
                        if (BuildConfig.APPLICATION_ID != "com.taltator.satcop.vts") {
                            if (clusterRenderer != null) {
                                clusterRenderer!!.setClusteringDisabled(false)
                            }
                        } else {
                            if (clusterRenderer != null) {
                                clusterRenderer!!.setClusteringDisabled(true)
                            }
                        }
                    }

                    clusterManager?.cluster()
                } else {
                    // The overlay is added and then clustered. Clustering is off only for the
                    // com.taltator.satcop.vts application id.
                    if (mapView != null && mapView!!.overlays != null) {
                        mapView!!.overlays.add(osmClusterManager)
                    }
                    if (BuildConfig.APPLICATION_ID != "com.taltator.satcop.vts") {
                        setClusteringEnabled(true)
                    } else {
                        setClusteringEnabled(false)
                    }
                    osmClusterManager?.clusterer(mapView)
                    mapView?.invalidate()
                }

                if (alData.size == 0) {
                    cameraFitted = false
                    showToast(getString(R.string.no_data))
                }

                // The camera is fitted only once, with 200 passed as padding, so timer refreshes
                // do not move the user's view.
                if (!cameraFitted) {
                    cameraFitted = true
                    zoomToBounds(200, alLatLng, true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onBackPressed() {
        searchView!!.clearFocus()
        super.onBackPressed()
    }

    /**
     * Drops the pending request so no callback reaches the destroyed activity, and clears the
     * parking-map-open flag.
     */
    override fun onDestroy() {
        super.onDestroy()
        subscription?.dispose()
        AppConstants.isParkingMapOpen = false
    }

    /**
     * Both submit and each keystroke filter the adapter and store the text in queryText, so later
     * data updates keep the filter.
     */
    private inner class QueryListener : SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(query: String): Boolean {
            queryText = query
            adapter!!.filter.filter(query)
            // Only a submit clears focus, which hides the keyboard. Typing keeps the field active.
            searchView!!.clearFocus()
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            queryText = newText
            adapter!!.filter.filter(newText)
            return true
        }
    }

}
