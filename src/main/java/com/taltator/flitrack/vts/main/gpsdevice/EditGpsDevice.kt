/*
 * Edits one GPS device passed in the intent extra "GpsDeviceItem": it fills the form, parses the
 * device's saved port specification into portSpecMap, and then requests the model's port list, the
 * time zones and the reseller's device models. The port response is matched against portSpecMap by
 * property name to build the rows of the port bottom sheet. Picking a model in the auto-complete
 * stores its id in preferences and requests that model's ports again. Saving checks four fields
 * and sends the update with the allocation JSON, the chosen time zone and the attachments from the
 * shared Constants.attachmentItems. On success it updates the local item, upserts some attachments
 * on a background thread, starts the document sync service and returns the item as the result.
 * portSpecMap is filled synchronously in onCreate before the first port request is made, so the
 * response always finds it ready.
 */
package com.taltator.flitrack.vts.main.gpsdevice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.remote.api.ApiResponse
import app.remote.api.ApiResult
import app.media.picker.ApiCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.adapters.AddDeviceSpinnerAdapter
import com.taltator.flitrack.vts.adapters.DeviceModelAdapter
import com.taltator.flitrack.vts.adapters.PortAllocationAdapter
import com.taltator.flitrack.vts.extra.AppHelper.AppUtils
import com.taltator.flitrack.vts.extra.Constants
import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem
import com.taltator.flitrack.vts.models.DefaultItem
import com.taltator.flitrack.vts.models.GpsDeviceItem
import com.taltator.flitrack.vts.models.PortAllocationItem
import com.taltator.flitrack.vts.models.TimeZoneBean
import com.taltator.flitrack.vts.service.ObjectDocumentSyncService
import com.taltator.flitrack.vts.widgets.BaseActivity
import com.taltator.flitrack.vts.widgets.LockableBottomSheetBehavior
import com.taltator.flitrack.vts.widgets.PasswordEditText
import com.taltator.mytrack.vts.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Hashtable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Serves as the item-click listener for the device-model drop-down and as a TextWatcher on that
 * field. Its three TextWatcher callbacks do nothing.
 */
class EditGpsDevice : BaseActivity(), AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Read from the intent in onCreate. On a successful update its fields are overwritten with the
     * submitted values, and it is returned as the "data" result.
     */
    private lateinit var gpsDevice: GpsDeviceItem
    private lateinit var deviceModelAdapter: DeviceModelAdapter
    private lateinit var timeZoneAdapter: AddDeviceSpinnerAdapter
    private lateinit var portAdapter: PortAllocationAdapter

    /**
     * Controls the port specification sheet. It is collapsed with a peek height of 0, so it is
     * fully hidden until it is expanded.
     */
    private lateinit var portSheetBehavior: BottomSheetBehavior<*>

    /**
     * Rebuilt from each successful port response. Its size decides whether the sheet may be
     * opened.
     */
    private lateinit var portItems: ArrayList<PortAllocationItem>
    /**
     * Maps a PROPERTYNAME from the device's saved specification to [PORTALLOCATION,
     * DEVICEPORTSPECIFICATIONID]. fetchPortSpecification reads index 0 and index 1 from it.
     */
    private lateinit var portSpecMap: Hashtable<String, Array<String>>

    /**
     * Starts as the device's model id and is replaced by the id picked in the drop-down. It is
     * sent separately from gpsDevice.deviceModelId, which keeps the device's original model.
     */
    private var deviceModelId = ""
    /**
     * Set to true only in onItemClick and never reset, so one pick marks the whole session. It is
     * sent with the update.
     */
    private var deviceModelChosen = false

    /**
     * Keeps the main toolbar hidden while the sheet is open and refreshes the port count when the
     * sheet closes.
     */
    private inner class SheetStateListener : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    applyToolbarVisibility(true)

                    val sheetBehavior = portSheetBehavior
                    // With a lockable behavior, dragging is turned off while the sheet is
                    // expanded. The sheet then closes only through the sheet toolbar's navigation,
                    // the back key or img_select_port.
                    if (sheetBehavior is LockableBottomSheetBehavior<*>) {
                        sheetBehavior.setDraggable(false)
                    }
                }

                BottomSheetBehavior.STATE_COLLAPSED -> {
                    applyToolbarVisibility(false)
                    // Closing the sheet writes the adapter's selected count into the header, so
                    // choices made inside the sheet appear there.
                    setPortCount(portAdapter.selectedCount)
                }

                BottomSheetBehavior.STATE_DRAGGING -> {
                    // Any drag that starts is turned back into the expanded state, so a swipe
                    // cannot close the sheet.
                    portSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }

                else -> {}
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    /** Updates toolbar visibility based on sheet state. */
    private fun applyToolbarVisibility(expanded: Boolean) {
        // While the sheet is expanded, only the sheet's own toolbar (tb_port_allocation) stays
        // visible.
        findViewById<Toolbar>(R.id.toolbar).visibility =
            if (expanded) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_gps_device)

        setupToolbar()
        enableHomeButton()
        setSubtitle(getString(R.string.edit_device))

        /* -------------------- Bottom Sheet Setup -------------------- */
        gpsDevice = intent.getSerializableExtra("GpsDeviceItem") as GpsDeviceItem
        // Used for the first port request when no model id is stored in preferences, and later
        // sent as the picked model if the user picks none.
        deviceModelId = gpsDevice.deviceModelId
        // A model picked on an earlier opening of this screen is not this device's.
        if (savedInstanceState == null) preferences.setGpsModelId("")

        portSheetBehavior = BottomSheetBehavior.from(
            findViewById(R.id.view_port_specification)
        )
        // A peek height of 0 means the collapsed state shows nothing of the sheet.
        portSheetBehavior.peekHeight = 0
        portSheetBehavior.addBottomSheetCallback(SheetStateListener())

        findViewById<Toolbar>(R.id.tb_port_allocation).run {
            setTitle(getString(R.string.port_specification))
            // Toolbar navigation closes the sheet. The listener then restores the main toolbar and
            // the count.
            setNavigationOnClickListener { portSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED }
        }

        /* -------------------- Adapters -------------------- */

        timeZoneAdapter = AddDeviceSpinnerAdapter(this)
        findViewById<AppCompatSpinner>(R.id.sp_time_zone).adapter = timeZoneAdapter

        portAdapter = PortAllocationAdapter(
            this,
            true
        )

        portItems = ArrayList()
        portSpecMap = Hashtable()

        findViewById<RecyclerView>(R.id.rv_port_allocation).adapter = portAdapter

        /* -------------------- Prefill Data -------------------- */

        populateFields()

        /* -------------------- Port Specification Parsing -------------------- */

        try {
            // Expects a JSON array of objects with PROPERTYNAME, PORTALLOCATION and
            // DEVICEPORTSPECIFICATIONID. For example,
            // [{"PROPERTYNAME":"Ignition","PORTALLOCATION":"3","DEVICEPORTSPECIFICATIONID":"17"}]
            // gives portSpecMap["Ignition"] = ["3","17"] and a count of 1. A null, malformed or
            // incomplete value throws, and the catch leaves only the entries parsed before the
            // error, with the count not set.
            val arr = JSONArray(gpsDevice.portSpecification)

            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)

                portSpecMap[
                    obj.getString("PROPERTYNAME")
                ] = arrayOf(
                    obj.getString("PORTALLOCATION"),
                    obj.getString("DEVICEPORTSPECIFICATIONID")
                )
            }

            // Shows the number of saved entries before any ports are loaded. If property names
            // repeat, later entries overwrite earlier ones in the map, but the count still uses
            // the full array length.
            setPortCount(arr.length())

        } catch (e: Exception) {
            e.printStackTrace()
        }

        /* -------------------- Network Calls -------------------- */

        if (isNetworkAvailable()) {
            Log.e("TAG", "gpsid onCreate: " + gpsDevice.deviceModelId)
            // A stored gpsModelId in the preferences takes priority. The device's own model id is used
            // only when that value is empty.
            fetchPortSpecification(
                preferences.gpsModelId
                    .ifEmpty { deviceModelId }
            )

            // Time zones are loaded only on this online path. Without them the spinner stays
            // empty, and submitUpdate falls back to the device's own time zone.
            fetchTimeZones()
        } else {
            clearSession()
        }

        /* -------------------- UI Events -------------------- */

        findViewById<ImageView>(R.id.img_select_port).setOnClickListener {
            // Closes the sheet and refreshes the count directly, in addition to the refresh the
            // sheet listener makes on collapse.
            portSheetBehavior.peekHeight = 0
            portSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            setPortCount(portAdapter.selectedCount)
        }

        findViewById<View>(R.id.ll_port_specification).setOnClickListener {
            // portItems is non-empty only after a successful port response has produced at least
            // one record.
            if (portItems.size > 0)
                portSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            else
                showToast(getString(R.string.device_model_data_not_available))
        }

        findViewById<View>(R.id.btn_doc).setOnClickListener {
            // Document types are loaded first, and the document screen opens only from that
            // request's success callback.
            fetchDocumentsAndOpen()
        }

        /* -------------------- Device Model Auto Complete -------------------- */

        deviceModelAdapter = DeviceModelAdapter(this)

        findViewById<AppCompatAutoCompleteTextView>(R.id.act_device_model).run {
            // Suggestions appear after one typed character.
            threshold = 1
            setAdapter(deviceModelAdapter)
            setDropDownBackgroundResource(R.color.colorSettingBg)
            addTextChangedListener(this@EditGpsDevice)
            onItemClickListener = this@EditGpsDevice

            // On finger-up, the whole suggestion list opens without any typing. Returning false
            // lets the view's own touch handling, such as cursor placement, still run.
            setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    view.performClick()
                    showDropDown()
                    requestFocus()
                }
                false
            }
        }

        // Runs whether or not the network check above passed. Failures are reported by the
        // request's own callbacks.
        fetchDeviceModels()
    }

    /**
     * Copies the device's values into the form and publishes its documents as the shared
     * attachment list.
     */
    private fun populateFields() {
        findViewById<PasswordEditText>(R.id.edDeviceName)
            .setText(gpsDevice.gpsDeviceName)

        findViewById<AppCompatEditText>(R.id.ed_imei_number)
            .setText(gpsDevice.imeiNumber)

        findViewById<AppCompatEditText>(R.id.ed_sim_number)
            .setText(gpsDevice.simNumber)

        findViewById<PasswordEditText>(R.id.ed_vehicle_number)
            .setText(gpsDevice.vehicleNo)

        findViewById<PasswordEditText>(R.id.ed_vehicle_name)
            .setText(gpsDevice.vehicleName)

        findViewById<TextView>(R.id.txt_location)
            .setText(gpsDevice.location)

        findViewById<AppCompatAutoCompleteTextView>(R.id.act_device_model)
            .setText(gpsDevice.deviceModel)

        findViewById<TextView>(R.id.tvCreatedDate)
            .setText(gpsDevice.createdDate)

        // The expiry panel is hidden only when expireDate is exactly the empty string.
        if (gpsDevice.expireDate == "") {
            findViewById<LinearLayout>(R.id.panel_expire_date)
                .setVisibility(View.GONE)
        } else {
            findViewById<LinearLayout>(R.id.panel_expire_date)
                .setVisibility(View.VISIBLE)

            findViewById<TextView>(R.id.tvExpireDate)
                .setText(gpsDevice.expireDate)
        }

        // Every document the device already has is marked attached before the list is published.
        for (item in gpsDevice.documents.orEmpty()) {
            item.attached = true
        }

        // submitUpdate, onResume and the update callback all read this shared list.
        Constants.attachmentItems = gpsDevice.documents

        // The text is the label followed directly by the document count.
        findViewById<TextView>(R.id.tvDocuments).text =
            getString(R.string.documents) + gpsDevice.documents?.size.toString()
    }

    private fun setPortCount(count: Int) {
        findViewById<TextView>(R.id.tvPortAllocation).text = count.toString()
    }

    override fun onBackPressed() {
        // Back first closes an open sheet, and leaves the screen only when the sheet is already
        // collapsed.
        if (portSheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED) {
            portSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    /* ---------------- Menu ---------------- */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Checks run in this order: vehicle number, vehicle name, IMEI, then SIM. The first blank
        // field stops the save. The device name is not checked.
        if (item.itemId == R.id.menu_save) {

            if (!AppUtils.validateNotBlank(
                    findViewById(R.id.ed_vehicle_number),
                    getString(R.string.enter_vehicle_number),
                    findViewById(R.id.tb_port_allocation)
                )
            ) return super.onOptionsItemSelected(item)

            if (!AppUtils.validateNotBlank(
                    findViewById(R.id.ed_vehicle_name),
                    getString(R.string.enter_vehicle_name),
                    findViewById(R.id.tb_port_allocation)
                )
            ) return super.onOptionsItemSelected(item)

            if (!AppUtils.validateNotBlank(
                    findViewById(R.id.ed_imei_number),
                    getString(R.string.enter_imei_number),
                    findViewById(R.id.tb_port_allocation)
                )
            ) return super.onOptionsItemSelected(item)

            if (!AppUtils.validateNotBlank(
                    findViewById(R.id.ed_sim_number),
                    getString(R.string.enter_valid_sim_number),
                    findViewById(R.id.tb_port_allocation)
                )
            ) return super.onOptionsItemSelected(item)

            // Trimming removes leading and trailing characters up to and including space, which
            // covers ASCII control characters.
            val vehicleNo = findViewById<PasswordEditText>(R.id.ed_vehicle_number).text.toString().trim { it <= ' ' }
            val vehicleName = findViewById<PasswordEditText>(R.id.ed_vehicle_name).text.toString().trim { it <= ' ' }
            val deviceName = findViewById<PasswordEditText>(R.id.edDeviceName).text.toString().trim { it <= ' ' }
            val simNumber = findViewById<AppCompatEditText>(R.id.ed_sim_number).text.toString().trim { it <= ' ' }
            val imeiNumber = findViewById<AppCompatEditText>(R.id.ed_imei_number).text.toString().trim { it <= ' ' }

            if (isNetworkAvailable()) {
                // The five trimmed values are sent to the server and are also kept by the
                // callback, so they can be written into gpsDevice on success.
                submitUpdate(vehicleNo, vehicleName, simNumber, imeiNumber, deviceName)
            } else {
                clearSession()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /* ---------------- Documents ---------------- */

    override fun onResume() {
        super.onResume()

        // Runs again each time the screen returns to the front, for example after the document
        // screen. It counts the shared items whose attached flag is false and shows the count as "
        // (n)".
        val unattachedItems = Constants.attachmentItems.filter { !it.attached }

        findViewById<TextView>(R.id.tvDocuments).text =
            getString(R.string.documents) + " (" + unattachedItems.size + ")"
    }

    /**
     * Stores the loaded document types in preferences before opening ObjectDocumentActivity with
     * request code 1003.
     */
    private fun fetchDocumentsAndOpen() {
        if (isNetworkAvailable()) {
            // The spinner is shown before the request. Nothing in this method hides it.
            showProgress(true)
            apiService.getDocumentTypes(JsonObject().apply {
                addProperty("user_id", preferences.userId)
                addProperty("project_id", preferences.projectId)
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<ApiResponse<ArrayList<DefaultItem>>>(this) {
                    override fun onSuccess(response: ApiResponse<ArrayList<DefaultItem>>) {
                        preferences.documentTypes = response.data
                        startActivityForResult(
                            Intent(this@EditGpsDevice, ObjectDocumentActivity::class.java)
                                .putExtra(
                                    "vehicleId",
                                    gpsDevice.vehicleId?.toInt()
                                )
                                .putExtra(
                                    "vehicleId",
                                    gpsDevice.companyId?.toInt()
                                ),
                            1003
                        )
                    }
                })
        } else {
            clearSession()
        }
    }

    /* ---------------- Networking ---------------- */

    /* ---------------- Update ---------------- */
    private fun submitUpdate(
        vehicleNo: String,
        vehicleName: String,
        simNumber: String,
        imeiNumber: String,
        deviceName: String
    ) {
        // Sends the id of the selected time-zone entry. This needs the adapter to hold items,
        // which means fetchTimeZones has to have succeeded. Without any, the device's own time
        // zone is sent.
        val timeZonePosition =
            findViewById<AppCompatSpinner>(R.id.sp_time_zone).selectedItemPosition
        // selectedItemPosition is -1 when the spinner holds no items, for example when the
        // time-zone request failed. Otherwise the selected entry's id is sent: an entry with id
        // 19800 sends "19800".
        val timeZone = if (timeZonePosition < 0) gpsDevice.timeZone.orEmpty() else timeZoneAdapter.getItem(
            timeZonePosition
        ).id.toString()

        /* ---------------- Loader ---------------- */
        showProgress(true)

        /* ---------------- Attachment ids and JSON ---------------- */
        val attachedItems = Constants.attachmentItems.filter { it.attached }

        // Ids of attached documents, with duplicates removed and joined by commas. Ids 4, 7, 4
        // give "4,7", and no attached documents give an empty string.
        val attachedIDs = attachedItems.map { it.documentId }.distinct().joinToString(",")

        // Serializes the whole shared list, attached and unattached items alike, unlike
        // attachedIDs.
        val attachmentsJson = Gson().toJson(Constants.attachmentItems).toString()

        /* ---------------- Api Call ---------------- */
        apiService.updateVehicle(
            "editGPSDevice",
            vehicleNo,
            vehicleName,
            preferences.resellerId,
            preferences.userId,
            gpsDevice.gpsDeviceId,
            gpsDevice.companyId,
            gpsDevice.locationId,
            deviceName,
            simNumber,
            imeiNumber,
            gpsDevice.deviceModelId,
            gpsDevice.vehicleId,
            preferences.userDisplayName,
            portAdapter.allocationJson(),
            timeZone,
            "Update",
            "1131",
            "Detail",
            gpsDevice.gpsDeviceId,
            preferences.subAction,
            attachedIDs,
            attachmentsJson,
            deviceModelId,
            deviceModelChosen
        ).enqueue(UpdateDeviceCallback(vehicleNo, vehicleName, deviceName, simNumber, imeiNumber, timeZone))
    }

    /**
     * Holds the values that were submitted, so that gpsDevice is changed only after the server
     * confirms success, and only with exactly what was sent.
     */
    inner class UpdateDeviceCallback(
        private val vehicleNo: String,
        private val vehicleName: String,
        private val deviceName: String,
        private val simNumber: String,
        private val imeiNumber: String,
        private val timeZone: String
    ) : Callback<ApiResult?> {

        override fun onResponse(call: Call<ApiResult?>, response: Response<ApiResult?>) {
            try {
                // The progress indicator is hidden before the body is read. Any exception in the
                // handling below is only printed.
                showProgress(false)
                response.body()?.let {
                    if (it.isSuccess) {

                        gpsDevice.vehicleNo = vehicleNo
                        gpsDevice.vehicleName = vehicleName
                        gpsDevice.gpsDeviceName = deviceName
                        gpsDevice.simNumber = simNumber
                        gpsDevice.imeiNumber = imeiNumber
                        gpsDevice.timeZone = timeZone
                        // The stored specification is replaced by the adapter's JSON, so a later
                        // edit of the returned item parses the new allocations.
                        gpsDevice.portSpecification = portAdapter.specificationJson()

                        /* ---------------- Attachment update ---------------- */
                        gpsDevice.documents =
                            Constants.attachmentItems.filter { !it.attached }.toCollection(ArrayList())

                        /* Local update - migrate documents */
                        val gpsDeviceCurrentInstance = gpsDevice

                        // Database work runs on the IO dispatcher. The code then switches to Main
                        // to start the service, show the toast and finish with the result.
                        CoroutineScope(Dispatchers.IO).launch {

                            /* update attachments */
                            if (Constants.attachmentItems.isNotEmpty()) {
                                // Every shared attachment item gets the device's vehicle id,
                                // converted with toInt.
                                Constants.attachmentItems.forEach { item ->
                                    item.vehicleId = gpsDeviceCurrentInstance.vehicleId.toInt()
                                }
                            }

                            /* insert attachments */
                            if (Constants.attachmentItems.isNotEmpty()) {
                                // Only items that are neither new nor attached are upserted.
                                val attachmentList =
                                    Constants.attachmentItems.filter { !it.isNew && !it.attached}.toCollection(ArrayList())
                                database.documentDao().upsert(attachmentList)
                            }

                            // The sync service starts only after the upsert finishes, so it runs
                            // after the new rows have been written.
                            withContext(Dispatchers.Main) {
                                // Force immediate sync
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    // From API 26, a background start has to go through
                                    // startForegroundService.
                                    startForegroundService(Intent(this@EditGpsDevice, ObjectDocumentSyncService::class.java))
                                } else {
                                    startService(Intent(this@EditGpsDevice, ObjectDocumentSyncService::class.java))
                                }
                                showToast(getString(R.string.device_data_updated_successfully))

                                /* ---------------- Result ---------------- */
                                val returnIntent = Intent()
                                // The caller receives the updated gpsDevice under "data" with
                                // RESULT_OK.
                                returnIntent.putExtra("data", gpsDevice)
                                setResult(Activity.RESULT_OK, returnIntent)
                                finish()
                            }
                        }

                    } else {
                        // The message language comes from the response, or from the app setting
                        // when the response has none. For "en" the plain message is shown. For
                        // another locale the localized message is shown only when
                        // AppUtils.hasLocale accepts the locale, and otherwise no toast appears.
                        it.message?.let { msg ->
                            val languageCode = it.language ?: preferences.appLanguage
                            if (languageCode == "en") {
                                showLongToast(msg)
                            } else if (AppUtils.hasLocale(languageCode)) {
                                showLongToast(it.localizedMessage ?: msg)
                            }
                        } ?: run {
                            // A failed result that carries no message still shows the generic
                            // server error.
                            showToast(getString(R.string.oops_something_wrong_server))
                        }
                    }
                } ?: run {
                    // A response with no body counts as a server error.
                    showToast(getString(R.string.oops_something_wrong_server))
                }
            } catch (e: Exception) { e.printStackTrace() }
        }

        /**
         * Network or conversion failures show the same generic error and leave gpsDevice
         * unchanged.
         */
        override fun onFailure(call: Call<ApiResult?>, e: Throwable) {
            showProgress(false)
            showToast(getString(R.string.oops_something_wrong_server))
        }
    }

    /**
     * Loads the port properties for a model id and rebuilds the sheet's rows. The parameter is
     * named deviceMode, but both callers pass a model id.
     */
    private fun fetchPortSpecification(deviceMode: String) {
        showProgress(true)
        apiService.getDeviceModelDetails("getPortSpecification", deviceMode)
            .enqueue(object : Callback<ApiResult?> {
                override fun onResponse(call: Call<ApiResult?>, response: Response<ApiResult?>) {
                    showProgress(false)
                    try {
                        response.body()?.let {
                            Log.e("TAG", "gpsid no success onResponse: ")
                            if (it.result == "SUCCESS") {

                                Log.e("TAG", "gpsid SUCCESS onResponse: ")

                                // Clearing first means a second model pick replaces the rows
                                // instead of adding to them.
                                if (portItems.size > 0) {
                                    portItems.clear()
                                    portAdapter.clear()
                                }
                                // Each record supplies MODELPORTSPECIFICATIONID, PROPERTYNAME,
                                // PROPERTYCATEGORY and a PORTALLOCATIONDATA array. A missing key
                                // throws, and the catch drops the rest of the response, so
                                // setItems is not reached.
                                for (record in it.data) {
                                    val modelPortSpecificationId: Int =
                                        record.get("MODELPORTSPECIFICATIONID").asInt
                                    val propertyName: String =
                                        record.get("PROPERTYNAME").asString
                                    val propertyCategory: String =
                                        record.get("PROPERTYCATEGORY").asString
                                    var portAllocation = ""
                                    var devicePortSpecificationId = ""
                                    // Matching is always against the device's saved specification,
                                    // even after another model is picked. If the saved map has
                                    // "Ignition" = ["3","17"], the "Ignition" row is marked
                                    // allocated with "3" and "17", and any other row gets empty
                                    // strings.
                                    val isAllocated = portSpecMap.containsKey(propertyName)
                                    if (isAllocated) {
                                        portAllocation =
                                            portSpecMap.get(propertyName)?.get(0) ?: ""
                                        devicePortSpecificationId =
                                            portSpecMap.get(propertyName)!![1]
                                    }
                                    // Each row's choices begin with a "Select" entry with id 0,
                                    // followed by the model's ports in response order.
                                    val portAllocations: ArrayList<AddDeviceSpinnerItem> =
                                        ArrayList<AddDeviceSpinnerItem>()
                                    portAllocations.add(
                                        AddDeviceSpinnerItem(
                                            0,
                                            resources.getString(R.string.select)
                                        )
                                    )
                                    for (portObj in record.get("PORTALLOCATIONDATA").asJsonArray) {
                                        val portObject = portObj.asJsonObject
                                        portAllocations.add(
                                            AddDeviceSpinnerItem(
                                                portObject.get("PORTALLOCATIONID").asInt,
                                                portObject.get("PORTNAME").asString
                                            )
                                        )
                                    }
                                    portItems.add(
                                        PortAllocationItem(
                                            isAllocated,
                                            devicePortSpecificationId,
                                            modelPortSpecificationId,
                                            propertyName,
                                            propertyCategory,
                                            portAllocations,
                                            portAllocation
                                        )
                                    )


                                }
                                // The adapter receives the complete rebuilt list, and the row
                                // count becomes non-zero only at this point.
                                portAdapter.setItems(portItems)
                                Log.e("TAG", "gpsid onResponse: ")
                            } else {
                                // Any result other than "SUCCESS" leaves the previous rows in
                                // place.
                                showToast(getString(R.string.oops_something_wrong_server))
                            }
                        } ?: run {
                            showToast(getString(R.string.oops_something_wrong_server))
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ApiResult?>, e: Throwable) {
                    showProgress(false)
                    showToast(getString(R.string.oops_something_wrong_server))
                }
            })
    }

    /**
     * Fills the time-zone spinner and then selects the device's stored zone.
     */
    private fun fetchTimeZones() {
        if (isNetworkAvailable()) {
            apiService.getTimeZones("getTimeZoneData")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<ApiResponse<ArrayList<TimeZoneBean>>> {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onSuccess(response: ApiResponse<ArrayList<TimeZoneBean>>) {
                        // A successful response with no data leaves the adapter unchanged and
                        // selects nothing.
                        if (response.status == "SUCCESS") {
                            val items = java.util.ArrayList<AddDeviceSpinnerItem>()
                            if (response.data.size > 0) {
                                for (timeZone in response.data) {
                                    items.add(
                                        AddDeviceSpinnerItem(
                                            timeZone.timezoneValue,
                                            timeZone.timezoneName
                                        )
                                    )
                                }
                                timeZoneAdapter.setItems(items)
                                // The selection can only happen after setItems, because
                                // selectSpinnerItem searches the adapter's current items.
                                selectSpinnerItem(
                                    findViewById<AppCompatSpinner>(
                                        R.id.sp_time_zone
                                    ), gpsDevice.timeZone
                                )
                            }
                        } else {
                            showServerError()
                        }
                    }

                    override fun onError(e: Throwable) {
                        showServerError()
                    }
                })
        } else {
            showLongToast(getString(R.string.no_internet))
        }
    }

    /**
     * The spinner's adapter has to be an AddDeviceSpinnerAdapter, or the cast throws. The items
     * are scanned linearly.
     */
    private fun selectSpinnerItem(spinner: Spinner, itemId: String) {
        val adapter =
            spinner.adapter as AddDeviceSpinnerAdapter
        for (pos in 0 until adapter.getItems().size) {
            // Chooses the first entry whose id equals the device's time zone. itemId has to parse
            // as an Int to match; an empty time zone matches none.
            if (adapter.getItems()[pos].id == itemId.toIntOrNull()) {
                // When no entry matches, the spinner keeps its current selection, and submitUpdate
                // sends the id of that entry.
                spinner.setSelection(pos)
                break
            }
        }
    }

    /**
     * Loads the reseller's device models into the auto-complete adapter.
     */
    private fun fetchDeviceModels() {
        showProgress(true)
        apiService.getResellerInfo("getGPSDeviceModel", preferences.resellerId)
            .enqueue(object : Callback<ApiResult?> {
                override fun onResponse(call: Call<ApiResult?>, response: Response<ApiResult?>) {
                    showProgress(false)
                    try {
                        response.body()?.let {
                            if (it.result == "SUCCESS") {
                                // The data is turned back into a string and parsed again as a JSON
                                // array in setDeviceModelData.
                                setDeviceModelData(it.data.toString())
                            } else {
                                showToast(getString(R.string.oops_something_wrong_server))
                            }
                        } ?: run {
                            showToast(getString(R.string.oops_something_wrong_server))
                        }
                    } catch (e: Exception) {
                        // An exception while handling the response shows a short literal "error"
                        // toast.
                        showToast("error")
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ApiResult?>, e: Throwable) {
                    showProgress(false)
                    showToast(getString(R.string.oops_something_wrong_server))
                }
            })
    }

    /**
     * A null response changes nothing. Otherwise the adapter is cleared before parsing, so a
     * malformed array leaves the suggestions empty.
     */
    private fun setDeviceModelData(response: String?) {
        if (response != null) {
            deviceModelAdapter.clear()
            val items: ArrayList<AddDeviceSpinnerItem> = ArrayList()
            val jsonArray: JSONArray
            try {
                jsonArray = JSONArray(response)
                items.clear()
                Log.e("TAG", "gpsid setDeviceModelData: " + jsonArray.length())
                for (i in 0 until jsonArray.length()) {
                    // Each element needs an integer DEVICEMODELID and a string DEVICEMODEL. The
                    // first element that lacks either stops the loop, and the catch keeps the
                    // adapter empty.
                    val scannerObject = jsonArray.getJSONObject(i)
                    items.add(
                        AddDeviceSpinnerItem(
                            scannerObject.getInt("DEVICEMODELID"),
                            scannerObject.getString("DEVICEMODEL")
                        )
                    )
                }
                deviceModelAdapter.setItems(items)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called when a suggestion is tapped. Offline, the pick is undone by clearing the field.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (isNetworkAvailable()) {
            // From here on the update reports that a model was picked, whatever is typed
            // afterwards.
            deviceModelChosen = true
            val item = deviceModelAdapter.getItem(position)
            deviceModelId = item.id.toString()
            // The name is written into gpsDevice at once, before any save, so the returned item
            // carries the new model name only if a later update succeeds.
            gpsDevice.deviceModel = item.name
            findViewById<AppCompatAutoCompleteTextView>(R.id.act_device_model).setText(item.name)
            // The header count is reset because the previous allocations belonged to the old
            // model's rows, which are about to be replaced.
            findViewById<TextView>(R.id.tvPortAllocation).text = "0"

            // After storing the chosen id through setGpsModelId, deviceModelId is read back from
            // preferences.gpsModelId, and that value is used for the port request.
            preferences.setGpsModelId(deviceModelId)
            deviceModelId =
                preferences.gpsModelId

            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                findViewById<AppCompatAutoCompleteTextView>(R.id.act_device_model).windowToken, 0
            )
            // Requests the ports of the picked model. The response rebuilds the sheet, matching
            // rows against the device's saved specification by property name.
            fetchPortSpecification(deviceModelId)
        } else {
            // Clearing the text removes the picked name when the model cannot be loaded.
            findViewById<AppCompatAutoCompleteTextView>(R.id.act_device_model).setText(null)
            clearSession()
        }
    }

    /* ---------------- TextWatcher ---------------- */

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * TextWatcher callbacks are required by the interface, and all three are empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}

}
