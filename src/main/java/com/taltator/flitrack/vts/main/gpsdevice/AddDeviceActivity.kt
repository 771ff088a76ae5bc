/*
 * Collects a new GPS device, its vehicle and optionally a new company, branch and user through one
 * form, fills the form's pick lists from the server and submits everything in a single
 * createVehicle call. onCreate wires the adapters and starts fetchDeviceFormData, fetchTimeZones
 * and fetchProjects. The form data reply decides from preferences.userType whether reseller and
 * company are chosen by hand or fixed, then chains into themes, companies, locations and users.
 * Spinner selections write shared id fields that saveDevice later sends. Picking a device model
 * loads its port specification into a bottom sheet whose selected count is shown on the form.
 */
package com.taltator.flitrack.vts.main.gpsdevice

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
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
import android.widget.DatePicker
import android.widget.AutoCompleteTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.media.picker.ApiCallback
import app.remote.api.ApiResponse
import app.remote.api.ApiResult
import app.remote.api.AppState
import butterknife.ButterKnife
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.taltator.flitrack.vts.adapters.AddDeviceSpinnerAdapter
import com.taltator.flitrack.vts.adapters.DeviceModelAdapter
import com.taltator.flitrack.vts.adapters.PortAllocationAdapter
import com.taltator.flitrack.vts.extra.AppHelper
import com.taltator.flitrack.vts.extra.Constants
import com.taltator.flitrack.vts.extra.NetworkUtils
import com.taltator.flitrack.vts.models.AddDeviceSpinnerItem
import com.taltator.flitrack.vts.models.CompanyItem
import com.taltator.flitrack.vts.models.DefaultItem
import com.taltator.flitrack.vts.models.PortAllocationItem
import com.taltator.flitrack.vts.models.ProjectFilterItem
import com.taltator.flitrack.vts.models.TimeZoneBean
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem
import com.taltator.flitrack.vts.widgets.BaseActivity
import com.taltator.flitrack.vts.widgets.LockableBottomSheetBehavior
import com.taltator.mytrack.vts.R
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Acts as the single listener for the spinners (onItemSelected), the device model dropdown
 * (onItemClick) and the device model text (TextWatcher), dispatching on the view id where one
 * callback serves several views.
 */
class AddDeviceActivity : BaseActivity(), AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Set to this in onCreate and used by the listeners for toasts and network checks.
     */
    private lateinit var activityContext: Context

    /**
     * Starts from preferences and is replaced either by the first reseller of the form data reply
     * (reseller and company admin users) or by the chosen reseller spinner item; choosing "Select"
     * there makes it "0".
     */
    private var resellerId: String? = null
    private lateinit var adReseller: AddDeviceSpinnerAdapter
    private lateinit var adCompany: AddDeviceSpinnerAdapter
    /**
     * 0 while "Select" or "Add new" is chosen; saveDevice then relies on the typed company name
     * instead.
     */
    private var companyId = 0
    /**
     * 0 for the "Select" and "Add new" rows as well as after a company or reseller change.
     */
    private var branchId = 0
    private lateinit var adBranch: AddDeviceSpinnerAdapter
    private var userId = 0
    private lateinit var adUser: AddDeviceSpinnerAdapter
    private lateinit var adTheme: AddDeviceSpinnerAdapter
    private lateinit var adTimeZone: AddDeviceSpinnerAdapter
    private var userGroupId = 0
    private lateinit var adUserGroup: AddDeviceSpinnerAdapter
    /**
     * Written only when an item is clicked in the device model dropdown, never from typed text.
     */
    private var deviceModelId = 0
    private var vehicleModelId = 0
    private lateinit var adVehicleModel: AddDeviceSpinnerAdapter
    private var themeId = 0
    private lateinit var adProjectClassification: AddDeviceSpinnerAdapter
    private lateinit var deviceModelAdapter: DeviceModelAdapter
    /**
     * Name of the model last clicked in the dropdown; save and the port sheet compare it with the
     * typed text, so a name that was typed or edited after picking is rejected.
     */
    private var selectedDeviceModel = ""
    /**
     * Port specification sheet; with peekHeight 0 the collapsed state hides it completely.
     */
    private lateinit var bsPort: BottomSheetBehavior<*>
    private lateinit var portAllocationAdapter: PortAllocationAdapter
    /**
     * Rows built by fetchPortSpecification and shown by portAllocationAdapter; emptied together
     * with the adapter when the device model text is cleared.
     */
    private lateinit var portAllocations: ArrayList<PortAllocationItem>

    /**
     * Expiry day in dbDateFormat; null while the licence box is unchecked, and sent as an empty
     * string in that case.
     */
    private var expireDate: String? = null
    private lateinit var userDateFormat: SimpleDateFormat
    private lateinit var dbDateFormat: SimpleDateFormat
    /**
     * Holds the day last picked in the date dialog, so reopening the dialog starts there.
     */
    private lateinit var expireCalendar: Calendar

    // The views of add_device_activity
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    /**
     * Each of these getters runs findViewById on every access, so the lookup is repeated each time
     * a view is used.
     */
    private val tb_port_allocation: Toolbar get() = findViewById(R.id.tb_port_allocation)
    private val sp_reseller: Spinner get() = findViewById(R.id.sp_reseller)
    private val sp_company: Spinner get() = findViewById(R.id.sp_company)
    private val sp_branch: Spinner get() = findViewById(R.id.sp_branch)
    private val sp_user: Spinner get() = findViewById(R.id.sp_user)
    private val sp_theme: Spinner get() = findViewById(R.id.sp_theme)
    private val sp_time_zone: Spinner get() = findViewById(R.id.sp_time_zone)
    private val sp_user_group: Spinner get() = findViewById(R.id.sp_user_group)
    private val sp_vehicle_model: Spinner get() = findViewById(R.id.sp_vehicle_model)
    private val sp_project_clasification: Spinner get() = findViewById(R.id.sp_project_clasification)
    private val act_device_model: AutoCompleteTextView get() = findViewById(R.id.act_device_model)
    private val rv_port_allocation: RecyclerView get() = findViewById(R.id.rv_port_allocation)
    private val ch_vehicle_licence: CompoundButton get() = findViewById(R.id.ch_vehicle_licence)
    private val panel_expire_date: View get() = findViewById(R.id.panel_expire_date)
    private val panel_reseller: View get() = findViewById(R.id.panel_reseller)
    private val panel_company: View get() = findViewById(R.id.panel_company)
    private val panel_company_name: View get() = findViewById(R.id.panel_company_name)
    private val panel_branch_name: View get() = findViewById(R.id.panel_branch_name)
    private val panel_project: View get() = findViewById(R.id.panel_project)
    private val img_document_add: View get() = findViewById(R.id.img_document_add)
    private val ed_expire_date: TextView get() = findViewById(R.id.ed_expire_date)
    private val tvDocuments: TextView get() = findViewById(R.id.tvDocuments)
    private val tvPortAllocation: TextView get() = findViewById(R.id.tvPortAllocation)
    private val ed_sim_number: EditText get() = findViewById(R.id.ed_sim_number)
    private val ed_company: EditText get() = findViewById(R.id.ed_company)
    private val ed_branch: EditText get() = findViewById(R.id.ed_branch)
    private val ed_vehicle_number: EditText get() = findViewById(R.id.ed_vehicle_number)
    private val ed_vehicle_name: EditText get() = findViewById(R.id.ed_vehicle_name)
    private val ed_imei_number: EditText get() = findViewById(R.id.ed_imei_number)
    private val ed_login_id: EditText get() = findViewById(R.id.ed_login_id)
    private val ed_password: EditText get() = findViewById(R.id.ed_password)
    private val ed_mobile_number: EditText get() = findViewById(R.id.ed_mobile_number)

    /**
     * Builds the form, then starts the form data, time zone and project requests; spinner
     * listeners are attached only later, inside the form data reply.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_device_activity)
        activityContext = this
        ButterKnife.bind(this)

        // The calendar comes from AppUtils in the user's time zone and seeds the date picker.
        expireCalendar = AppHelper.AppUtils.getTimeZoneCalendar(this)
        // Letters in the pattern are date fields and the trailing 00:00:00 holds no letters, so it
        // is written literally and every stored expiry ends at midnight.
        dbDateFormat = AppHelper.AppUtils.getUserDateFormat(this, "yyyy-MM-dd 00:00:00")
        val dateFormat = preferences.dateFormat
        userDateFormat = AppHelper.AppUtils.getUserDateFormat(this, dateFormat)

        // Peek height 0 makes the collapsed sheet fully hidden; the callback keeps the toolbar and
        // the port count in step with the sheet.
        bsPort = BottomSheetBehavior.from(findViewById<View>(R.id.view_port_specification))
        bsPort.peekHeight = 0
        bsPort.addBottomSheetCallback(PortSheetCallback())
        tb_port_allocation.title = getString(R.string.port_specification)

        setupToolbar()
        enableHomeButton()
        setSubtitle(getString(R.string.add_device))
        adReseller = AddDeviceSpinnerAdapter(this)
        adBranch = AddDeviceSpinnerAdapter(this)
        adCompany = AddDeviceSpinnerAdapter(this)
        adUser = AddDeviceSpinnerAdapter(this)
        adTheme = AddDeviceSpinnerAdapter(this)
        adTimeZone = AddDeviceSpinnerAdapter(this)
        adUserGroup = AddDeviceSpinnerAdapter(this)
        adVehicleModel = AddDeviceSpinnerAdapter(this)
        adProjectClassification = AddDeviceSpinnerAdapter(this)
        deviceModelAdapter = DeviceModelAdapter(this)
        portAllocationAdapter = PortAllocationAdapter(this, false)
        portAllocations = ArrayList()

        sp_reseller.adapter = adReseller
        sp_company.adapter = adCompany
        sp_branch.adapter = adBranch
        sp_user.adapter = adUser
        sp_theme.adapter = adTheme
        sp_time_zone.adapter = adTimeZone
        sp_user_group.adapter = adUserGroup
        sp_vehicle_model.adapter = adVehicleModel
        // With threshold 1 the suggestions appear after the first typed character.
        act_device_model.threshold = 1
        act_device_model.setAdapter(deviceModelAdapter)
        act_device_model.setDropDownBackgroundResource(R.color.colorSettingBg)
        sp_project_clasification.adapter = adProjectClassification
        rv_port_allocation.adapter = portAllocationAdapter

        // Lets onTextChanged drop the port rows when the device model field becomes empty.
        act_device_model.addTextChangedListener(this)

        Log.e("AddDevice", preferences.resellerId + "  : ResellerId")

        resellerId = preferences.resellerId
        // The port counter reads 0 until ports are chosen in the sheet.
        setPortCount(0)

        // Without a connection the screen shows a toast and closes instead of loading its lists.
        if (isNetworkAvailable()) {
            fetchDeviceFormData()
            fetchTimeZones()
        } else {
            showToast(getString(R.string.no_internet))
            finish()
        }

        // projectId is set to a fixed value before fetchProjects, which may replace it with the
        // only project or leave the choice to the project spinner.
        preferences.projectId = "16"
        fetchProjects()

        // The sheet's navigation icon closes it; PortSheetCallback then restores the toolbar and
        // refreshes the count.
        tb_port_allocation.setNavigationOnClickListener { bsPort.state = BottomSheetBehavior.STATE_COLLAPSED }

        // A tap opens the full suggestion list even with no text typed; returning false lets the
        // field still move the cursor and handle the click.
        act_device_model.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    v.performClick()
                    act_device_model.showDropDown()
                    act_device_model.requestFocus()
                }
                return false
            }
        })

        // Unchecking clears the stored and shown expiry and resets the calendar, so the picker
        // starts again from the current day in the user's time zone.
        ch_vehicle_licence.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                panel_expire_date.visibility = View.VISIBLE
            } else {
                expireDate = null
                ed_expire_date.text = null
                panel_expire_date.visibility = View.GONE
                expireCalendar = AppHelper.AppUtils.getTimeZoneCalendar(this@AddDeviceActivity)
            }
        }

        // Counts the shared attachments not marked deleted; onActivityResult repeats the same
        // count after the document screen returns.
        val attachmentItems = Constants.attachmentItems
        val selectedItems: ArrayList<AttachmentItem> = ArrayList<AttachmentItem>()
        for (item in attachmentItems) {
            if (!item.isDeleted) {
                selectedItems.add(item)
            }
        }
        tvDocuments.text = selectedItems.size.toString()

        img_document_add.setOnClickListener {
            // A company admin's company is bound by the form; an empty company list counts as "Select".
            val companyName = if (panel_company.visibility != View.VISIBLE) null
                else if (sp_company.count == 0) resources.getString(R.string.select)
                else resolveSpinnerItemName(sp_company, sp_company.selectedItemPosition)
            // A null name never equals the "Select" label, so when the company panel is hidden the
            // document screen opens straight away.
            if (companyName == resources.getString(R.string.select))
                AppHelper.AppUtils.showSnackbar(tb_port_allocation, getString(R.string.select_company))
            else
                launchDocumentsActivity()
        }
    }

    /**
     * Adds the save action that onOptionsItemSelected handles.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Resets the project id and empties the shared attachment list, so the next form starts with
     * no documents.
     */
    override fun onDestroy() {
        preferences.projectId = "16"
        Constants.attachmentItems.clear()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        AppHelper.AppUtils.hideKeyboard(this, ed_sim_number)
    }

    /**
     * Back first closes an open port sheet; only a second back leaves the screen.
     */
    override fun onBackPressed() {
        AppHelper.AppUtils.hideKeyboard(this, ed_sim_number)
        if (bsPort.state == BottomSheetBehavior.STATE_EXPANDED) {
            bsPort.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Checks the form in screen order and stops at the first failure with its own message; each
     * early exit returns without saving. For example, company "Add new" with an empty company name
     * field stops at the company name check, before branch or vehicle fields are looked at.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_save) {
            // The reseller check applies only where the reseller panel was shown, which is for
            // user types other than reseller and company admin.
            if (panel_reseller.visibility == View.VISIBLE) {
                val resellerName =
                    resolveSpinnerItemName(sp_reseller, sp_reseller.selectedItemPosition)
                if (resellerName == resources.getString(R.string.select)) {
                    AppHelper.AppUtils.showSnackbar(tb_port_allocation, getString(R.string.select_reseller))
                    return super.onOptionsItemSelected(item)
                }
            }
            if (panel_company.visibility == View.VISIBLE) {
                val companyName: String = resolveSpinnerItemName(sp_company, sp_company.selectedItemPosition)
                if (companyName == resources.getString(R.string.select)) {
                    AppHelper.AppUtils.showSnackbar(tb_port_allocation, getString(R.string.select_company))
                    return super.onOptionsItemSelected(item)
                }
                // "Add new" needs a typed company name, since companyId stays 0 for that row.
                if (companyName == resources.getString(R.string.add_new) && !AppHelper.AppUtils.validateNotBlank(ed_company, getString(R.string.enter_company_name), tb_port_allocation)) {
                    return super.onOptionsItemSelected(item)
                }
            }
            // The branch spinner is checked for every user type; for a company admin it holds the
            // rows loaded by fetchLocations.
            val branchName: String = resolveSpinnerItemName(sp_branch, sp_branch.selectedItemPosition)
            if (branchName == resources.getString(R.string.select)) {
                AppHelper.AppUtils.showSnackbar(tb_port_allocation, getString(R.string.select_branch))
                return super.onOptionsItemSelected(item)
            }

            if (resolveSpinnerItemName(sp_branch, sp_branch.selectedItemPosition) == resources.getString(R.string.add_new) && !AppHelper.AppUtils.validateNotBlank(ed_branch, getString(R.string.enter_branch_name), tb_port_allocation)) {
                return super.onOptionsItemSelected(item)
            }
            if (!AppHelper.AppUtils.validateNotBlank(ed_vehicle_number, getString(R.string.enter_vehicle_number), tb_port_allocation)) {
                return super.onOptionsItemSelected(item)
            }
            if (!AppHelper.AppUtils.validateNotBlank(ed_vehicle_name, getString(R.string.enter_vehicle_name), tb_port_allocation)) {
                return super.onOptionsItemSelected(item)
            }

            val vehicleModelName = resolveSpinnerItemName(sp_vehicle_model, sp_vehicle_model.selectedItemPosition)
            if (vehicleModelName == resources.getString(R.string.select)) {
                AppHelper.AppUtils.showSnackbar(tb_port_allocation, getString(R.string.select_vehicle_model))
                return super.onOptionsItemSelected(item)
            }

            if (!AppHelper.AppUtils.validateNotBlank(ed_sim_number, getString(R.string.enter_valid_sim_number), tb_port_allocation)) {
                return super.onOptionsItemSelected(item)
            }
            if (!AppHelper.AppUtils.validateNotBlank(ed_imei_number, getString(R.string.enter_imei_number), tb_port_allocation)) {
                return super.onOptionsItemSelected(item)
            }
            if (!AppHelper.AppUtils.validateNotBlank(act_device_model, getString(R.string.select_device_model), tb_port_allocation)) {
                return super.onOptionsItemSelected(item)
            }

            // Rejects a device model name that was typed or altered instead of picked, because
            // only a dropdown click sets deviceModelId.
            if (selectedDeviceModel != act_device_model.getText().toString().trim()) {
                AppHelper.AppUtils.showShortToast(activityContext, getString(R.string.select_device_model))
                return super.onOptionsItemSelected(item)
            }

            // A checked licence box needs a picked expiry date.
            if (ch_vehicle_licence.isChecked && ed_expire_date.text.toString().trim().isEmpty()) {
                showToast(getString(R.string.select_expire_date))
                return super.onOptionsItemSelected(item)
            }

            val typedBranchName = ed_branch.text.toString().trim()
            val typedCompanyName = ed_company.text.toString().trim()
            val userName = ed_login_id.text.toString().trim()
            val userPassword = ed_password.text.toString().trim()
            val mobileNumber = ed_mobile_number.text.toString().trim()
            val vehicleNumber = ed_vehicle_number.text.toString().trim()
            val vehicleName = ed_vehicle_name.text.toString().trim()
            val simNumber = ed_sim_number.text.toString().trim()
            val imeiNumber = ed_imei_number.text.toString().trim()
            // The time zone id is read here from the current spinner position, because
            // sp_time_zone has no selection listener.
            val timezoneValue: String =
                adTimeZone.getItem(sp_time_zone.selectedItemPosition).id.toString()

            // The project spinner's current row is written to preferences here as well as on
            // selection, so an untouched spinner still sends its first project.
            if (panel_project.getVisibility() == View.VISIBLE) {
                val projectItem = adProjectClassification.getItem(sp_project_clasification.getSelectedItemPosition())
                preferences.projectId = "${projectItem.id}"
            }
            Log.e("project", preferences.projectId)
            AppState.pendingRequest = null
            showProgress(true)
            // The request runs on the IO dispatcher; saveDevice switches back to the main thread
            // for every UI step.
            CoroutineScope(Dispatchers.IO).launch{ saveDevice(typedCompanyName, typedBranchName, userName, userPassword, mobileNumber, vehicleNumber, vehicleName, simNumber, imeiNumber, timezoneValue) }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Creates the device, its vehicle and, when asked for, the new company, branch and user on the
     * server (createVehicle), and shows the server's reply. The screen closes once the device is
     * created.
     */
    private suspend fun saveDevice(companyName: String, branchName: String, loginId: String, password: String, mobileNumber: String,
                                   vehicleNumber: String, vehicleName: String, simNumber: String, imeiNumber: String, timezoneValue: String) {
        try {
            // The continuation is passed as createVehicle's last argument, the way a Kotlin
            // suspend function receives it, so the call either returns the response at once or
            // suspends until it arrives.
            val response = suspendCoroutineUninterceptedOrReturn<ApiResponse<JsonObject>> { continuation ->
                apiService.createVehicle("addGPSDevice", resellerId, companyId, companyName, branchId, branchName, userId, loginId, password,
                    mobileNumber, themeId, userGroupId, vehicleNumber, vehicleName, vehicleModelId, simNumber, imeiNumber, deviceModelId,
                    preferences.userDisplayName, expireDate ?: "", portAllocationAdapter.allocationJson(), timezoneValue,
                    "Add", "1131", "Detail", 0, preferences.subAction, continuation)
            }
            // Progress, toasts and finish touch views, so they run on the main dispatcher.
            withContext(Dispatchers.Main) {
                showProgress(false)
                // Only the exact status "SUCCESS" closes the screen, with RESULT_OK for the
                // caller.
                if (response.status == "SUCCESS") {
                    showToast(response.message)
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // Falls back to a generic message when the server sends none.
                    showToast(response.message ?: getString(R.string.oops_something_wrong_server))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                showProgress(false)
                showServerError()
            }
        }
    }

    /**
     * One request returns the device model, reseller, vehicle model and company lists inside the
     * first element of data; each list is taken as JSON text and parsed by the matching load
     * method.
     */
    private fun fetchDeviceFormData() {
        showProgress(true)
        apiService.assignResellerUser("getGpsDeviceResellerDeviceModelVehicleModel", preferences.userId, preferences.resellerId, "Open", "1131", "Detail", 0, preferences.subAction)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ApiResult> {
                override fun onComplete() {
                    showProgress(false)
                }

                override fun onSubscribe(d: Disposable) { }

                override fun onNext(response: ApiResult) {
                    showProgress(false)
                    try {
                        if (response.result == "SUCCESS") {
                            if (response.data.isNotEmpty()) {
                                val data = response.data[0]
                                // toString on the Gson element yields its JSON text, which the
                                // org.json parsers in the load methods read again.
                                val deviceModelData = data.get("DEVICEMODELDATA").toString()
                                val resellerData = data.get("RESELLERDATA").toString()
                                val vehicleModelData = data.get("VEHICLEMODELDATA").toString()
                                val companyData = data.get("COMPANYDATA").toString()

                                loadDeviceModels(deviceModelData)
                                loadVehicleModels(vehicleModelData)
                                if (resellerData != null) {
                                    val userType = preferences.userType
                                    // Reseller and company admin users get their reseller from the
                                    // first reseller record and skip the reseller spinner; themes
                                    // are then fetched for that reseller.
                                    if (userType == "reseller" || userType == "company admin") {
                                        val jsonArray = JSONArray(resellerData)
                                        val jsonObject = jsonArray.getJSONObject(0)
                                        resellerId = jsonObject.getString("RESELLERID")
                                        fetchThemes()
                                    } else {
                                        // Other users choose a reseller and a company themselves,
                                        // so both panels are shown.
                                        panel_reseller.visibility = View.VISIBLE
                                        panel_company.visibility = View.VISIBLE
                                        loadResellers(resellerData)
                                    }
                                }
                                if (companyData != null) {
                                    // A company admin's company is taken from the first company
                                    // record, and its locations and users are loaded at once with
                                    // branchId still 0.
                                    if (preferences.userType == "company admin") {
                                        val jsonArray = JSONArray(companyData)
                                        val jsonObject = jsonArray.getJSONObject(0)
                                        companyId = jsonObject.getInt("COMPANYID")
                                        fetchLocations()
                                        fetchUsers()
                                    } else {
                                        panel_company.visibility = View.VISIBLE
                                        loadCompanies(companyData)
                                    }
                                }
                            }
                        } else {
                            showToast(getString(R.string.oops_something_wrong_server))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showToast("error")
                    }
                    // Listeners are attached after the lists are filled, and also after a failed
                    // parse, so the spinners react from here on.
                    sp_reseller.onItemSelectedListener = this@AddDeviceActivity
                    sp_company.onItemSelectedListener = this@AddDeviceActivity
                    sp_branch.onItemSelectedListener = this@AddDeviceActivity
                    sp_user.onItemSelectedListener = this@AddDeviceActivity
                    sp_theme.onItemSelectedListener = this@AddDeviceActivity
                    sp_user_group.onItemSelectedListener = this@AddDeviceActivity
                    sp_vehicle_model.onItemSelectedListener = this@AddDeviceActivity
                    act_device_model.onItemClickListener = this@AddDeviceActivity
                }
                // A failed request leaves every list empty and no listener attached.
                override fun onError(e: Throwable) {
                    showProgress(false)
                    showToast(getString(R.string.oops_something_wrong_server))
                }
            })
    }

    /**
     * Reloads the device model list for the reseller just chosen in the reseller spinner.
     */
    private fun fetchDeviceModel() {
        showProgress(true)
        apiService.getResellerInfo("getGPSDeviceModel", resellerId).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                showProgress(false)
                try {
                    response.body()?.let { body ->
                        if (body.result == "SUCCESS") {
                            // The list's text form, its elements' JSON joined inside brackets, is
                            // parsed back by loadDeviceModels.
                            val data = body.data.toString()
                            loadDeviceModels(data)
                        } else {
                            showToast(getString(R.string.oops_something_wrong_server))
                        }
                    } ?: showToast(getString(R.string.oops_something_wrong_server))
                } catch (e: Exception) {
                    showToast("error")
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                showProgress(false)
                showToast(getString(R.string.oops_something_wrong_server))
            }
        })
    }

    /**
     * Loads the companies of the chosen reseller; the typed list is encoded back to JSON text so
     * loadCompanies can build the spinner rows.
     */
    private fun fetchCompany() {
        showProgress(true)
        apiService.getCompanies("getCompany", preferences.userId, resellerId.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ApiResponse<ArrayList<CompanyItem>>> {
            override fun onNext(body: ApiResponse<ArrayList<CompanyItem>>) {
                try {
                    showProgress(false)
                    if (body.status == "SUCCESS") {
                        val data = Gson().toJson(body.data)
                        loadCompanies(data)
                    } else {
                        showToast(getString(R.string.oops_something_wrong_server))
                    }
                } catch (e: Exception) {
                    // A parse failure inside loadCompanies is caught there and leaves the company
                    // list as it was.
                    e.printStackTrace()
                }
            }

            override fun onError(t: Throwable) {
                showProgress(false)
                showToast(getString(R.string.oops_something_wrong_server))
            }

            override fun onSubscribe(d: Disposable) { }

            override fun onComplete() { }
        })
    }

    /**
     * Fills the branch spinner from the company's locations, always behind a "Select" row and an
     * "Add new" row that both carry id 0; two locations, for example, give four rows.
     */
    private fun fetchLocations() {
        apiService.getCompanyDetails("getLocation", companyId).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                try {
                    response.body()?.let { body ->
                        if (body.result == "SUCCESS") {
                            val branches: ArrayList<AddDeviceSpinnerItem> = ArrayList<AddDeviceSpinnerItem>()
                            branches.add(AddDeviceSpinnerItem(0, resources.getString(R.string.select)))
                            branches.add(AddDeviceSpinnerItem(0, resources.getString(R.string.add_new)))
                            if (body.data.size > 0) {
                                for (i in body.data.indices) {
                                    val data: JsonObject = body.data[i]
                                    val locationId: Int = data.get("LOCATIONID").asInt
                                    val locationName: String = data.get("LOCATIONNAME").asString
                                    branches.add(AddDeviceSpinnerItem(locationId, locationName))
                                }
                            }
                            adBranch.setItems(branches)
                        } else {
                            showToast(getString(R.string.oops_something_wrong_server))
                        }
                    } ?: showToast(getString(R.string.oops_something_wrong_server))
                } catch (e: Exception) {
                    showToast("error")
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                showToast(getString(R.string.oops_something_wrong_server))
            }
        })
    }

    /**
     * Fills the user spinner for the current reseller, company and branchId, always after a
     * "Select" row with id 0.
     */
    private fun fetchUsers() {
        try {
            apiService.getBranchDetails("getUsers", resellerId, companyId, branchId).enqueue(object : Callback<ApiResult> {
                override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                    try {
                        response.body()?.let { body ->
                            if (body.result == "SUCCESS") {
                                val users: ArrayList<AddDeviceSpinnerItem> = ArrayList<AddDeviceSpinnerItem>()
                                users.add(AddDeviceSpinnerItem(0, getString(R.string.select)))
                                for (i in 0 until body.data.size) {
                                    val data: JsonObject = body.data[i]
                                    val userId: Int = data.get("USERID").asInt
                                    val userName: String = data.get("USERNAME").asString
                                    users.add(AddDeviceSpinnerItem(userId, userName))
                                }
                                adUser.setItems(users)
                            } else {
                                showToast(getString(R.string.oops_something_wrong_server))
                            }
                        } ?: showToast(getString(R.string.oops_something_wrong_server))
                    } catch (e: Exception) {
                        showToast("error")
                        e.printStackTrace()
                    }
                }

                override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                    showToast(getString(R.string.oops_something_wrong_server))
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the theme spinner with no "Select" row, so the first theme is selected and its id
     * reaches themeId once the listener is attached.
     */
    private fun fetchThemes() {
        apiService.getResellerInfo("getVTSTheme", resellerId).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                try {
                    response.body()?.let { body ->
                        if (body.result == "SUCCESS") {
                            val themes: ArrayList<AddDeviceSpinnerItem> = ArrayList<AddDeviceSpinnerItem>()
                            // An empty theme list leaves the previous theme items in place; the
                            // time zone list (fetchTimeZones) behaves the same way.
                            if (body.data.size > 0) {
                                for (i in 0 until body.data.size) {
                                    val data: JsonObject = body.data[i]
                                    val themeId: Int = data.get("THEMEID").asInt
                                    val themeName: String = data.get("THEMENAME").asString
                                    themes.add(AddDeviceSpinnerItem(themeId, themeName))
                                }
                                adTheme.setItems(themes)
                            }
                        } else {
                            showToast(getString(R.string.oops_something_wrong_server))
                        }
                    } ?: showToast(getString(R.string.oops_something_wrong_server))
                } catch (e: Exception) {
                    showToast("error")
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                showToast(getString(R.string.oops_something_wrong_server))
            }
        })
    }

    /**
     * Decides whether the project picker is shown. With three projects the spinner lists them and
     * the panel is visible; with one, its id goes straight into preferences.projectId and the
     * panel hides; a failed status also hides it.
     */
    private fun fetchProjects() {
        if (isNetworkAvailable()) {
            showProgress(true)
            apiService.getProjectFilters("getVTSProjectData", preferences.userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ApiResponse<ArrayList<ProjectFilterItem>>> {
                    override fun onComplete() { }

                    override fun onSubscribe(d: Disposable) { }

                    override fun onNext(response: ApiResponse<ArrayList<ProjectFilterItem>>) {
                        showProgress(false)
                        if (response.status == "SUCCESS") {
                            val size = response.data.size
                            // With no projects the panel is hidden and preferences.projectId keeps its
                            // current value.
                            if (size != 0) {
                                // Several projects: let the user pick one; a single project is applied directly
                                if (size != 1) {
                                    val projects: ArrayList<AddDeviceSpinnerItem> = ArrayList<AddDeviceSpinnerItem>()
                                    for (project in response.data) {
                                        // Project ids arrive as strings and are parsed to Int for
                                        // the spinner row.
                                        projects.add(AddDeviceSpinnerItem(Integer.parseInt(project.projectId), project.projectName))
                                    }
                                    adProjectClassification.setItems(projects)
                                    panel_project.visibility = View.VISIBLE
                                    return
                                }
                                preferences.projectId = response.data[0].projectId
                            }
                        }
                        panel_project.visibility = View.GONE
                    }

                    override fun onError(e: Throwable) {
                        showProgress(false)
                        showServerError()
                    }
                })
        } else {
            // Without network the session is cleared instead of loading projects.
            clearSession()
        }
    }

    /**
     * Maps a spinner to its adapter by view id and returns the row's name; any spinner not listed
     * falls to the vehicle model adapter. The document button checks sp_company.count first, since
     * an empty spinner reports no valid selected position.
     */
    private fun resolveSpinnerItemName(spinner: Spinner?, position: Int): String {
        val obj = when (spinner!!.id) {
            R.id.sp_branch -> adBranch
            R.id.sp_company -> adCompany
            R.id.sp_project_clasification -> adProjectClassification
            R.id.sp_reseller -> adReseller
            R.id.sp_user -> adUser
            else -> adVehicleModel
        }
        return obj.getItem(position).name
    }

    /**
     * Replaces the device model suggestions; null input leaves them untouched.
     */
    private fun loadDeviceModels(data: String?) {
        if (data != null) {
            deviceModelAdapter.clear()
            val deviceModels: ArrayList<AddDeviceSpinnerItem> = ArrayList<AddDeviceSpinnerItem>()
            try {
                val jsonArray = JSONArray(data)
                deviceModels.clear()
                val text: CharSequence = act_device_model.getText()
                // Clearing a typed name keeps an old model from matching the new list; the emptied
                // text also fires onTextChanged, which drops the port rows.
                if (text.length > 0) act_device_model.setText(null)
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    deviceModels.add(AddDeviceSpinnerItem(jsonObject.getInt("DEVICEMODELID"), jsonObject.getString("DEVICEMODEL")))
                }
                // A JSON failure is caught below, after the adapter was cleared, leaving the
                // suggestion list empty.
                deviceModelAdapter.setItems(deviceModels)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds the reseller rows behind a "Select" row with id 0; on a parse failure the adapter
     * keeps its previous rows.
     */
    private fun loadResellers(data: String) {
        val resellers: ArrayList<AddDeviceSpinnerItem> = ArrayList<AddDeviceSpinnerItem>()
        resellers.add(AddDeviceSpinnerItem(0, resources.getString(R.string.select)))
        try {
            val jsonArray = JSONArray(data)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                resellers.add(AddDeviceSpinnerItem(jsonObject.getInt("RESELLERID"), jsonObject.getString("RESELLERNAME")))
            }
            adReseller.setItems(resellers)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the company rows with "Select" at position 0 and "Add new" at position 1, both id 0,
     * followed by the server's companies.
     */
    private fun loadCompanies(data: String) {
        val companies: ArrayList<AddDeviceSpinnerItem> = ArrayList<AddDeviceSpinnerItem>()
        companies.add(AddDeviceSpinnerItem(0, resources.getString(R.string.select)))
        companies.add(AddDeviceSpinnerItem(0, resources.getString(R.string.add_new)))
        try {
            val jsonArray = JSONArray(data)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                companies.add(AddDeviceSpinnerItem(jsonObject.getInt("COMPANYID"), jsonObject.getString("COMPANYNAME")))
            }
            adCompany.setItems(companies)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the vehicle model rows behind a "Select" row with id 0; save rejects that row by its
     * name.
     */
    private fun loadVehicleModels(data: String?) {
        if (data != null) {
            adVehicleModel.clear()
            val vehicleModels: ArrayList<AddDeviceSpinnerItem> = ArrayList<AddDeviceSpinnerItem>()
            vehicleModels.add(AddDeviceSpinnerItem(0, resources.getString(R.string.select)))
            try {
                val jsonArray = JSONArray(data)
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    vehicleModels.add(AddDeviceSpinnerItem(jsonObject.getInt("VEHICLEMODELID"), jsonObject.getString("VEHICLEMODEL")))
                }
                adVehicleModel.setItems(vehicleModels)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setPortCount(portCount: Int) {
        tvPortAllocation.setText(portCount.toString())
    }

    /**
     * Handles layout clicks for the sheet's select button and the port counter. The select button
     * closes the sheet and shows how many ports are chosen.
     */
    fun onMyButtonClick(view: View) {
        if (view.id == R.id.img_select_port) {
            bsPort.state = BottomSheetBehavior.STATE_COLLAPSED
            setPortCount(portAllocationAdapter.selectedCount)
            return
        }
        if (view.id == R.id.tvPortAllocation) {
            // The sheet opens only for a model picked from the dropdown, because its rows come
            // from that model's port specification.
            if (selectedDeviceModel != act_device_model.getText().toString().trim()) {
                AppHelper.AppUtils.showShortToast(activityContext, getString(R.string.select_device_model))
                return
            }
            // With no rows a toast explains why, but the sheet still expands, empty.
            if (portAllocations.size == 0) {
                AppHelper.AppUtils.showShortToast(activityContext, getString(R.string.device_model_data_not_available))
            }
            bsPort.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    // Hides the main toolbar while the port sheet is open
    private fun applyToolbarVisibility(expanded: Boolean) {
        toolbar.visibility = if (expanded) View.GONE else View.VISIBLE
    }

    /**
     * Fetches the document types for the current user and project, stores them in preferences and
     * then opens the document screen with request code 1003, which onActivityResult matches.
     */
    private fun launchDocumentsActivity() {
        if (isNetworkAvailable()) {
            showProgress(true)
            val body: JsonObject = JsonObject()
            body.addProperty("user_id", preferences.userId)
            body.addProperty("project_id", preferences.projectId)
            apiService.getDocumentTypes(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<ApiResponse<ArrayList<DefaultItem>>>(this) {
                    override fun onSuccess(response: ApiResponse<ArrayList<DefaultItem>>) {
                        preferences.documentTypes = response.data!!
                        // Both extras use the key "vehicleId"; the second put replaces the first,
                        // so the screen receives companyId under that key.
                        startActivityForResult(Intent(this@AddDeviceActivity, ObjectDocumentActivity::class.java)
                            .putExtra("vehicleId", 0).putExtra("vehicleId", companyId), 1003)
                    }
                })
        } else {
            // Without network the session is cleared instead of opening the document screen.
            clearSession()
        }
    }

    override fun onClick(v: View) { }

    /**
     * Selects the first row whose id is 0 and stops; with no such row the selection stays as it
     * is. For the time zones this picks the zone whose value is 0.
     */
    private fun selectDefaultItem(spinner: Spinner) {
        val adapter = spinner.adapter as AddDeviceSpinnerAdapter
        val items: ArrayList<AddDeviceSpinnerItem> = adapter.getItems()
        var i = 0
        while (i < items.size) {
            if (items[i].id == 0) {
                spinner.setSelection(i)
                return
            } else i++
        }
    }

    /**
     * Shared selection handler; each branch stores the chosen id in the field that saveDevice
     * sends. Time zone is not handled here and is read at save time instead.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        when (parent.id) {
            R.id.sp_user_group -> {
                val userGroup: AddDeviceSpinnerItem = adUserGroup.getItem(position)
                userGroupId = userGroup.id
            }
            R.id.sp_project_clasification -> {
                val projectItem: AddDeviceSpinnerItem = adProjectClassification.getItem(position)
                preferences.projectId = "${projectItem.id}"
            }
            R.id.sp_vehicle_model -> {
                val vehicleModel: AddDeviceSpinnerItem = adVehicleModel.getItem(position)
                vehicleModelId = vehicleModel.id
            }
            R.id.sp_theme -> {
                val theme = adTheme.getItem(position)
                themeId = theme.id
            }
            // A company change drops the dependent branch and user lists and ids. "Select" hides
            // the company name field; "Add new" shows it and offers only the "Select" and "Add
            // new" branch rows; a real company loads its locations and users.
            R.id.sp_company -> {
                val companyName: String = adCompany.getItem(position).name
                val company: AddDeviceSpinnerItem = adCompany.getItem(position)
                companyId = company.id
                adBranch.clear()
                adUser.clear()
                sp_branch.setSelection(0)
                sp_user.setSelection(0)
                // The emptied lists select nothing, so the old branch and user are dropped here.
                branchId = 0
                userId = 0
                if (companyName.equals(resources.getString(R.string.select), true)) {
                    panel_company_name.visibility = View.GONE
                    return
                }
                if (companyName.equals(resources.getString(R.string.add_new), true)) {
                    panel_company_name.visibility = View.VISIBLE
                    adBranch.setItems(arrayListOf(AddDeviceSpinnerItem(0, resources.getString(R.string.select)), AddDeviceSpinnerItem(0, resources.getString(R.string.add_new))))
                    return
                }
                panel_company_name.visibility = View.GONE
                if (NetworkUtils.isNetworkAvailable(activityContext)) {
                    fetchLocations()
                    fetchUsers()
                } else {
                    AppHelper.AppUtils.showShortToast(activityContext, getString(R.string.internet_connection_not_available))
                    // Going back to position 0 fires this handler again with "Select", which hides
                    // the company name field.
                    sp_company.setSelection(0)
                }
            }
            // A reseller change clears company, branch, user and user group lists; "Select" gives
            // resellerId "0" and loads nothing, while a real reseller reloads companies, device
            // models and themes.
            R.id.sp_reseller -> {
                resellerId = "" + adReseller.getItem(position).id
                val resellerName: String = adReseller.getItem(position).name
                adBranch.clear()
                adUser.clear()
                adCompany.clear()
                sp_branch.setSelection(0)
                sp_user.setSelection(0)
                sp_company.setSelection(0)
                adUserGroup.clear()
                if (resellerName != resources.getString(R.string.select)) {
                    if (NetworkUtils.isNetworkAvailable(activityContext)) {
                        fetchCompany()
                        fetchDeviceModel()
                        fetchThemes()
                    } else {
                        AppHelper.AppUtils.showShortToast(activityContext, getString(R.string.internet_connection_not_available))
                        sp_reseller.setSelection(0)
                    }
                }
            }
            // The "Select" and "Add new" rows both give branchId 0; only "Add new" keeps the
            // branch name field visible, every other row hides it.
            R.id.sp_branch -> {
                val branchName: String = adBranch.getItem(position).name
                branchId = adBranch.getItem(position).id
                if (branchName.equals(resources.getString(R.string.select), true)) {
                    sp_branch.setSelection(0)
                } else if (branchName.equals(resources.getString(R.string.add_new), true)) {
                    panel_branch_name.visibility = View.VISIBLE
                    return
                }
                panel_branch_name.visibility = View.GONE
            }
            // userId falls back to 0 for the "Select" row.
            R.id.sp_user -> {
                val userName: String = adUser.getItem(position).name
                var selectedUserId = 0
                if (!userName.equals(resources.getString(R.string.select), true)) {
                    val item: AddDeviceSpinnerItem = adUser.getItem(position)
                    selectedUserId = item.id
                }
                userId = selectedUserId
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { }

    /**
     * Takes the clicked row from the adapter's current list, which may be filtered, so the
     * position is read there and not from the full model list.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        if (isNetworkAvailable()) {
            val selectedDevice: AddDeviceSpinnerItem = deviceModelAdapter.getItem(position)
            deviceModelId = selectedDevice.id
            val deviceModelName = selectedDevice.name
            // Setting the name fires onTextChanged with a non-empty text, so the port rows are
            // kept until the new specification arrives.
            act_device_model.setText(deviceModelName)
            selectedDeviceModel = deviceModelName
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                act_device_model.getWindowToken(), 0
            )

            // Loads the ports for the chosen model; without network the typed name is cleared and
            // the session ends.
            fetchPortSpecification(deviceModelId.toString())
        } else {
            act_device_model.setText(null)
            clearSession()
        }
    }

    /**
     * Builds one sheet row per port property, each offering a "Select" row with id 0 followed by
     * the property's ports. For example, two properties with three ports each give two rows with
     * four options apiece. Earlier rows are replaced only when the new reply has data, and the
     * sheet then opens by itself.
     */
    private fun fetchPortSpecification(deviceModel: String) {
        showProgress(true)
        apiService.getDeviceModelDetails("getPortSpecification", deviceModel).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                showProgress(false)
                try {
                    response.body()?.let { body ->
                        if (body.result == "SUCCESS") {
                            if (body.data.size > 0) {
                                if (portAllocations.size > 0) {
                                    portAllocations.clear()
                                    portAllocationAdapter.clear()
                                }
                                for (i in 0 until body.data.size) {
                                    val data: JsonObject = body.data[i]
                                    val modelPortSpecificationId: Int = data.get("MODELPORTSPECIFICATIONID").asInt
                                    val propertyName: String = data.get("PROPERTYNAME").asString
                                    val propertyCategory: String = data.get("PROPERTYCATEGORY").asString
                                    val portAllocationItems: ArrayList<AddDeviceSpinnerItem> = ArrayList<AddDeviceSpinnerItem>()
                                    portAllocationItems.add(AddDeviceSpinnerItem(0, getString(R.string.select)))
                                    val portData: JsonArray = data.get("PORTALLOCATIONDATA").asJsonArray
                                    for (j in 0 until portData.size()) {
                                        val objPort: JsonObject = portData.get(j).asJsonObject
                                        val portAllocationId: Int = objPort.get("PORTALLOCATIONID").asInt
                                        val portName: String = objPort.get("PORTNAME").asString
                                        portAllocationItems.add(AddDeviceSpinnerItem(portAllocationId, portName))
                                    }
                                    portAllocations.add(
                                        PortAllocationItem(
                                            false, "", modelPortSpecificationId,
                                            propertyName, propertyCategory, portAllocationItems, ""
                                        )
                                    )
                                }
                                // The toolbar is hidden before the sheet expands, matching what
                                // the sheet callback does in the expanded state.
                                applyToolbarVisibility(true)
                                portAllocationAdapter.setItems(portAllocations)
                                bsPort.state = BottomSheetBehavior.STATE_EXPANDED
                            }
                        } else {
                            showToast(getString(R.string.oops_something_wrong_server))
                        }
                    } ?: showToast(getString(R.string.oops_something_wrong_server))
                } catch (e: Exception) {
                    showToast("error")
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                showProgress(false)
                showToast(getString(R.string.oops_something_wrong_server))
            }
        })
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

    /**
     * Emptying the device model field drops every port row and resets the counter to 0; other
     * edits keep the rows.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.toString() == "") {
            portAllocationAdapter.clear()
            portAllocations.clear()
            setPortCount(0)
        }
    }

    override fun afterTextChanged(s: Editable) { }

    /**
     * Loads the time zones and preselects the one with value 0 through selectDefaultItem; an empty
     * reply leaves the spinner as it was.
     */
    private fun fetchTimeZones() {
        if (isNetworkAvailable()) {
            apiService.getTimeZones("getTimeZoneData")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<ApiResponse<ArrayList<TimeZoneBean>>> {
                    override fun onSubscribe(d: Disposable) { }

                    override fun onSuccess(response: ApiResponse<ArrayList<TimeZoneBean>>) {
                        if (response.status == "SUCCESS") {
                            val timeZones: ArrayList<AddDeviceSpinnerItem> = ArrayList<AddDeviceSpinnerItem>()
                            if (response.data.size > 0) {
                                for (i in response.data.indices) {
                                    val timeZone: TimeZoneBean = response.data[i]
                                    timeZones.add(AddDeviceSpinnerItem(timeZone.timezoneValue, timeZone.timezoneName))
                                }
                                adTimeZone.setItems(timeZones)
                                selectDefaultItem(sp_time_zone)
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
            // Offline, only a long toast is shown and the time zone list stays empty.
            showLongToast(getString(R.string.no_internet))
        }
    }

    /**
     * Keeps the screen in step with the port sheet. Collapsing shows the toolbar and refreshes the
     * port count; expanding hides the toolbar. A drag is turned straight back into the expanded
     * state, so the sheet closes only through the navigation icon, back or the select button.
     */
    private inner class PortSheetCallback : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    applyToolbarVisibility(false)
                    setPortCount(portAllocationAdapter.selectedCount)
                }
                BottomSheetBehavior.STATE_EXPANDED -> {
                    applyToolbarVisibility(true)
                    if (bsPort is LockableBottomSheetBehavior<*>) {
                        (bsPort as LockableBottomSheetBehavior<*>).setDraggable(true)
                    }
                }
                BottomSheetBehavior.STATE_DRAGGING -> {
                    bsPort.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) { }
    }

    /**
     * Opens a date picker on the day held by expireCalendar; Calendar months and DatePicker months
     * both count from 0, so the values pass straight through.
     */
    fun onClickExpireDate(view: View) {
        val now = expireCalendar
        val year = now[Calendar.YEAR]
        val month = now[Calendar.MONTH]
        val day = now[Calendar.DAY_OF_MONTH]

        val dialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                expireCalendar.set(Calendar.YEAR, year)
                expireCalendar.set(Calendar.MONTH, month)
                expireCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

                // The same picked day is kept in the stored format for the server and in the
                // user's format for display.
                expireDate = dbDateFormat.format(expireCalendar.time)
                ed_expire_date.text = userDateFormat.format(expireCalendar.time)
            }
        }, year, month, day)
        // DatePickerDialog is its own click listener, and on the positive button it reports the
        // date to the OnDateSetListener; the negative button closes it without changes.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), dialog)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null as DialogInterface.OnClickListener?)
        dialog.show()
    }

    /**
     * After the document screen returns, with any result code, the counter is rebuilt from the
     * attachments not marked deleted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1003) {
            val attachmentItems = Constants.attachmentItems
            val selectedItems = ArrayList<AttachmentItem>()
            for (item in attachmentItems) {
                if (!item.isDeleted) {
                    selectedItems.add(item)
                }
            }
            tvDocuments.text = selectedItems.size.toString()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
