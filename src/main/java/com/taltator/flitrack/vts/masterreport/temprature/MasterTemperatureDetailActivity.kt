/*
 * Shows the temperature readings for one object and port over a date range, fetched from the API
 * into a RecyclerView. onCreate sets a default range running from today's midnight to now. It then
 * takes the summary item and dates from the intent extras and requests data with action "Open".
 * Picking a new range updates the shared startDate and endDate and requests again with "Filter".
 * Tapping an entry opens the summary screen, with the range narrowed to that entry's day when the
 * current range spans several days.
 */
package com.taltator.flitrack.vts.masterreport.temprature

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltator.flitrack.vts.adapters.TemperatureDetailAdapter
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.AppHelper.AppUtils
import com.taltator.flitrack.vts.extra.DateUtils
import com.taltator.flitrack.vts.models.TemperatureDetailItem
import com.taltator.flitrack.vts.models.TemperatureSummaryItem
import com.taltator.flitrack.vts.widgets.BaseActivity
import com.taltator.flitrack.vts.widgets.DateRangePicker
import com.taltator.mytrack.vts.R
import app.remote.api.ApiResponse
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date

class MasterTemperatureDetailActivity : BaseActivity(), DateRangePicker.DateRangeListener {


    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    private var adapter: TemperatureDetailAdapter? = null
    private var dateRangePicker: DateRangePicker? = null
    private var summaryItem: TemperatureSummaryItem? = null

    /**
     * Requires summaryItem, startDate and endDate to be non-null, because each is dereferenced
     * with !!. The dates are sent formatted as "dd-MM-yyyy HH:mm:ss".
     */
    private fun loadTemperatureDetail(action: String) {
        showProgress(true)

        apiService.getTemperatureDetails(
            "getMobileTemperatureDetail", preferences.userId,
            summaryItem!!.objectId,
            summaryItem!!.portId,
            AppUtils.formatMillis("dd-MM-yyyy HH:mm:ss", startDate!!.timeInMillis),
            AppUtils.formatMillis("dd-MM-yyyy HH:mm:ss", endDate!!.timeInMillis),
            action, "0", "Overview",
            0,
            preferences.subAction
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object :
                Observer<ApiResponse<ArrayList<TemperatureDetailItem>>> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(response: ApiResponse<ArrayList<TemperatureDetailItem>>) {
                    showProgress(false)
                    // The status must equal "SUCCESS" exactly. Any other value shows the no-data
                    // view and a server error.
                    if (response.status == "SUCCESS") {
                        val list = response.data
                        if (list != null) {
                            // The list is shown only for a non-empty result with an adapter
                            // present. A null or empty list shows the no-data view instead.
                            if (list.size > 0) {
                                findViewById<View>(R.id.tvNoData)!!.visibility = View.GONE
                                findViewById<View>(R.id.rvTemperatureDetail)!!.visibility =
                                    View.VISIBLE
                                // The adapter is created in onCreate right after the first request
                                // starts. If it is still null when the response arrives, the list
                                // is hidden.
                                if (adapter != null) {
                                    adapter!!.setItems(list)
                                } else {
                                    findViewById<View>(R.id.rvTemperatureDetail)!!.visibility =
                                        View.GONE
                                    findViewById<View>(R.id.tvNoData)!!.visibility =
                                        View.VISIBLE
                                }
                            } else {
                                findViewById<View>(R.id.tvNoData)!!.visibility =
                                    View.VISIBLE
                                findViewById<View>(R.id.rvTemperatureDetail)!!.visibility =
                                    View.GONE
                            }
                        } else {
                            findViewById<View>(R.id.rvTemperatureDetail)!!.visibility =
                                View.GONE
                            findViewById<View>(R.id.tvNoData)!!.visibility =
                                View.VISIBLE
                        }
                    } else {
                        // Only the no-data view is changed here, so the list's visibility stays as
                        // it was.
                        findViewById<View>(R.id.tvNoData)!!.visibility = View.VISIBLE
                        showServerError()
                    }
                }

                // Transport or parsing failures hide the progress indicator, log the message if
                // there is one and show a server error. The list and no-data views are left
                // unchanged.
                override fun onError(e: Throwable) {
                    showProgress(false)
                    if (e.message != null)
                        Log.e("error", e.message!!)
                    showServerError()
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Builds the default range from the app's time-zone calendar. Opened at 14:35, it runs from
     * 00:00 that day to 14:35.
     */
    private fun initDateRange() {
        startDate = AppUtils.getTimeZoneCalendar(this)
        endDate = AppUtils.getTimeZoneCalendar(this)
        startDate?.set(Calendar.SECOND, 0)
        startDate?.set(Calendar.MINUTE, 0)
        startDate?.set(Calendar.HOUR_OF_DAY, 0)
        dateRangePicker = DateRangePicker(this, false)
        dateRangePicker?.setDateRange(startDate, endDate)
        dateRangePicker?.setRangeListener(this, 7)
        setToolbarTitle(AppUtils.formatDateRange(this, startDate, endDate))
    }

    override fun onDateRangeSelected(calFrom: Calendar, calTo: Calendar) {
        dateRangePicker?.dismissPicker()
        // The picked times are copied into the existing Calendar objects rather than replacing
        // them. A null field is skipped by the safe call.
        startDate?.timeInMillis = calFrom.timeInMillis
        endDate?.timeInMillis = calTo.timeInMillis
        setToolbarTitle(AppUtils.formatDateRange(this, calFrom, calTo))
        // "Filter" marks a user-chosen range, while onCreate sends "Open" for the first load.
        loadTemperatureDetail("Filter")
    }

    override fun onDateRangeCleared() {}
    /**
     * Dismissing or clearing the picker only closes it, leaving the range and the data as they
     * were.
     */
    override fun onDateRangePickerDismissed() {
        dateRangePicker?.dismissPicker()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_temprature_detail)
        setupToolbar()
        enableHomeButton()

        // Runs before the extras are read so defaults exist without extras. With extras, startDate
        // and endDate are replaced by the intent's Calendars, which are null if the keys are
        // missing.
        initDateRange()

        if (intent.extras != null) {
            // Once extras exist, this item is required, because the non-null cast throws if it is
            // missing.
            summaryItem =
                intent.getSerializableExtra(AppConstants.TEMPERATURE_SUMMARY_ITEM) as TemperatureSummaryItem
            startDate = intent.extras!![AppConstants.FROM_DATE] as Calendar?
            endDate = intent.extras!![AppConstants.TO_DATE] as Calendar?

            setSubtitle(summaryItem?.objectName)
            setToolbarTitle(AppUtils.formatDateRange(this, startDate, endDate))
        }

        // The request starts before the adapter exists. The response handler checks for a null
        // adapter.
        loadTemperatureDetail("Open")
        adapter = TemperatureDetailAdapter(this)

        findViewById<RecyclerView>(R.id.rvTemperatureDetail)!!.layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvTemperatureDetail)!!.adapter = adapter

        adapter?.setOnItemClickListener { detailItem ->
            preferences.subAction = ""
            var calFrom = startDate
            var calTo = endDate
            val date: Date
            val nCalendar = Calendar.getInstance()
            nCalendar.timeInMillis = detailItem.millis
            date = nCalendar.time
            // When the range covers more than one day, narrow it to the day of the selected entry.
            if (!org.apache.commons.lang3.time.DateUtils.isSameDay(startDate!!.time, endDate!!.time)) {
                if (org.apache.commons.lang3.time.DateUtils.isSameDay(date, startDate!!.time)) {
                    val nCal = Calendar.getInstance()
                    nCal.timeInMillis = date.time
                    calFrom = startDate
                    calTo = nCal
                    DateUtils.setEndOfDay(calTo)
                } else if (org.apache.commons.lang3.time.DateUtils.isSameDay(date, calTo!!.time)) {
                    val nCal = Calendar.getInstance()
                    nCal.timeInMillis = date.time
                    calFrom = nCal
                    calTo = endDate
                    DateUtils.setStartOfDay(calFrom)
                } else {
                    val nCalFrom = Calendar.getInstance()
                    nCalFrom.timeInMillis = date.time
                    calFrom = nCalFrom
                    DateUtils.setStartOfDay(calFrom)

                    val nCalTo = Calendar.getInstance()
                    nCalTo.timeInMillis = date.time
                    calTo = nCalTo
                    DateUtils.setEndOfDay(calTo)
                }
            }

            // The port id comes from the tapped entry, while the object id and name come from the
            // summary item, along with the possibly narrowed range.
            startActivity(
                Intent(this, MasterTemperatureDetailSummaryActivity::class.java)
                    .putExtra(AppConstants.TEMPERATURE_DETAIL_ITEM, detailItem)
                    .putExtra(AppConstants.PORT_ID, detailItem.portId)
                    .putExtra(AppConstants.OBJECT_ID, summaryItem?.objectId)
                    .putExtra("objectName", summaryItem?.objectName)
                    .putExtra(AppConstants.FROM_DATE, calFrom)
                    .putExtra(AppConstants.TO_DATE, calTo)
            )
        }
    }

}
