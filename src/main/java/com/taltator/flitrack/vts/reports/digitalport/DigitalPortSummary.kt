/*
 * Fetches a per-vehicle digital port summary from apiService for a date range, lists it in a
 * RecyclerView, narrows the list locally as the user types, and opens DigitalPortDetailActivity
 * for a tapped port. fromCalendar and toCalendar are the shared state: the menu range picker, the
 * from/to buttons and the detail launch all read or write them, and loadSummary formats them into
 * every request. A range chosen in the range picker reloads at once, while the from/to buttons
 * only change the calendars until Apply passes AppHelper.isWithinSevenDays. initViews, run from
 * onCreateView, creates every lateinit field, so it must run before any callback.
 */
package com.taltator.flitrack.vts.reports.digitalport

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder

import com.taltator.flitrack.vts.adapters.DigitalPortSummaryAdapter
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.AppHelper
import com.taltator.flitrack.vts.extra.AppPreferences
import com.taltator.flitrack.vts.models.DigitalPortSummaryItem
import com.taltator.flitrack.vts.slideDatePicker.DatePickerListener
import com.taltator.flitrack.vts.slideDatePicker.SlideDatePicker
import com.taltator.flitrack.vts.widgets.BaseFragment
import com.taltator.flitrack.vts.widgets.DateRangePicker
import com.taltator.flitrack.vts.widgets.LoadingDialog
import com.taltator.mytrack.vts.R
import app.shared.core.base.listeners.PortClickListener
import app.remote.api.ApiResponse

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Acts as the listener for its own buttons, the search box, port taps and the range picker, so
 * every callback below reads the same fields.
 */
class DigitalPortSummary : BaseFragment(), View.OnClickListener, TextWatcher, PortClickListener,
    DateRangePicker.DateRangeListener {
    @BindView(R.id.tvNoData)
    lateinit var tvNoData: TextView

    @BindView(R.id.rvDigitalPort)
    lateinit var rvDigitalPort: RecyclerView

    @BindView(R.id.filterPanel)
    lateinit var filterPanel: ViewGroup

    @BindView(R.id.btnFromDate)
    lateinit var btnFromDate: Button

    @BindView(R.id.btnToDate)
    lateinit var btnToDate: Button

    @BindView(R.id.edSearch)
    lateinit var edSearch: EditText

    @BindView(R.id.btnApply)
    lateinit var btnApply: Button

    @BindView(R.id.iv_overlay)
    lateinit var ivOverlay: ImageView

    /**
     * Holds only the latest request's subscription; each loadSummary replaces it, and
     * onDestroyView disposes whichever one is held.
     */
    private lateinit var unbinder: Unbinder
    private lateinit var progressDialog: LoadingDialog
    private var disposable: Disposable? = null

    // Data
    private lateinit var adapter: DigitalPortSummaryAdapter
    private lateinit var requestDateFormat: SimpleDateFormat
    /**
     * Used for button labels only; requests use requestDateFormat.
     */
    private lateinit var displayDateFormat: SimpleDateFormat
    private lateinit var rangePicker: DateRangePicker
    private var spUserId: String? = null
    private lateinit var fromCalendar: Calendar
    private lateinit var toCalendar: Calendar

    private lateinit var fromDateListener: DatePickerListener
    private lateinit var toDateListener: DatePickerListener

    // Fragment Created
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setHasOptionsMenu(true)
    }

    // Inflate Menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_vehicle_selection_and_calendar, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?
    ): View {
        val viewRoot = inflater.inflate(R.layout.digital_port_summary_fragment, group, false)
        // Binding must come before initViews, which uses the bound views; the title line after it
        // needs an AppCompatActivity host with a support action bar, or the !! throws.
        unbinder = ButterKnife.bind(this, viewRoot)
        setHasOptionsMenu(true)
        (myContext as AppCompatActivity).supportActionBar!!.setTitle(R.string.DIGITAL_PORT_SUMMARY)
        initViews() // Initialize UI Components
        return viewRoot
    }

    // Init Views
    fun initViews() {
        // Shown before the first load; loadSummary calls show again and every path through it ends
        // in dismiss.
        progressDialog = LoadingDialog(myContext, R.style.CustomDialogTheme)
        progressDialog.show()

        val preferences = AppPreferences.getInstance(myContext)

        // Must hold a decimal integer, because loadSummary passes it through Integer.valueOf,
        // which throws on null or other text.
        spUserId = preferences.userId

        // Two separate instances, so moving the start to midnight below leaves the end at the
        // current time.
        fromCalendar = AppHelper.getTimeZoneCalendar(myContext)
        toCalendar = AppHelper.getTimeZoneCalendar(myContext)

        requestDateFormat = AppHelper.getUserDateFormat(myContext, "dd-MM-yyyy HH:mm:ss")
        // Date on the first line, time on the second
        displayDateFormat = AppHelper.getUserDateFormat(
            myContext, (
                "\n" +
                        "     " + helper.dateFormat + "\n" +
                        "     " + helper.timeFormat + "\n" +
                        "     "
                ).trimIndent()
        )

        // The default range starts at midnight today and ends now.
        fromCalendar[Calendar.SECOND] = 0
        fromCalendar[Calendar.MINUTE] = 0
        fromCalendar[Calendar.HOUR_OF_DAY] = 0

        rangePicker = DateRangePicker(myContext, false)
        // The picker starts from the same range the screen shows.
        rangePicker.setDateRange(fromCalendar, toCalendar)
        rangePicker.setRangeListener(this, 7)

        setFilterText(AppHelper.formatDateRange(myContext, fromCalendar, toCalendar))

        btnFromDate.text = displayDateFormat.format(fromCalendar.getTime())
        btnToDate.text = displayDateFormat.format(toCalendar.getTime())

        edSearch.addTextChangedListener(this)
        btnApply.setOnClickListener(this)
        ivOverlay.setOnClickListener(this)
        btnFromDate.setOnClickListener(this)
        btnToDate.setOnClickListener(this)

        // Writes straight into toCalendar; nothing reloads until Apply.
        toDateListener = object : DatePickerListener {
            override fun onDateSelected(date: Date) {
                toCalendar.setTime(date)
                btnToDate.text = displayDateFormat.format(date)
            }
        }

        fromDateListener = object : DatePickerListener {
            override fun onDateSelected(date: Date) {
                fromCalendar.setTime(date)
                btnFromDate.text = displayDateFormat.format(date)
            }
        }

        adapter = DigitalPortSummaryAdapter(myContext)
        rvDigitalPort.setLayoutManager(LinearLayoutManager(myContext))
        rvDigitalPort.setAdapter(adapter)
        adapter.setPortClickListener(this)

        // "Open" is the action for the first load; loads the user starts pass "Filter".
        loadSummary("Open")
    }

    // Date Range Cancel
    override fun onDateRangePickerDismissed() {
        rangePicker.dismissPicker()
    }

    // Date Range Picker
    override fun onDateRangeSelected(calFrom: Calendar, calTo: Calendar) {
        rangePicker.dismissPicker()
        // Copies only the instants, so the fragment keeps its own Calendar objects and the
        // picker's instances are not shared.
        fromCalendar.timeInMillis = calFrom.timeInMillis
        toCalendar.timeInMillis = calTo.timeInMillis
        setFilterText(AppHelper.formatDateRange(myContext, calFrom, calTo))
        loadSummary("Filter")
    }

    // Load Summary
    private fun loadSummary(action: String) {
        // Without a network the adapter is not cleared, so the previous list stays on screen.
        if (isNetworkAvailable()) {
            progressDialog.show()

            if (edSearch != null) {
                edSearch.setText("")
            }

            // Both bounds are cut to whole minutes: an end of 14:37:52 is sent as "dd-MM-yyyy
            // 14:37:00" with today's date.
            fromCalendar.set(Calendar.SECOND, 0);
            toCalendar.set(Calendar.SECOND, 0);

            // Once an earlier load or search has put text in tvNoData, the search box loses focus
            // and the message is hidden before the new request.
            if (tvNoData.getText().length > 0) {
                edSearch.setText("")
                edSearch.clearFocus()
                tvNoData.setVisibility(View.GONE)
            }
            if (this::adapter.isInitialized) {
                adapter.clear()
            }
            // Sends the range as two strings in requestDateFormat together with the current
            // sub-action from helper; the call runs on the io scheduler and its result arrives on
            // the main thread.
            apiService.getDigitalPortSummary(
                "getDigitalPortSummary",
                Integer.valueOf(spUserId),
                requestDateFormat.format(fromCalendar.time),
                requestDateFormat.format(toCalendar.time),
                null,
                action,
                "1285",
                "Overview",
                0,
                helper.subAction,
                "16"
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                    SingleObserver<ApiResponse<ArrayList<DigitalPortSummaryItem>>> {
                    override fun onSuccess(response: ApiResponse<ArrayList<DigitalPortSummaryItem>>) {
                        // The sub-action is reset after every response, success or not, so the
                        // next request reads an empty value unless something sets it again.
                        helper.setSubAction("")
                        progressDialog.dismiss()
                        if (response.isSuccess) {
                            tvNoData.setText(myContext.getString(R.string.no_data))
                            // The no-data message appears only when a successful response has an
                            // empty list; a non-empty list is appended to the adapter cleared
                            // above.
                            tvNoData.setVisibility(if (response.data.size > 0) View.GONE else View.VISIBLE)
                            if (response.data.size > 0) {
                                adapter.addAll(response.data)
                            }
                        } else {
                            showServerError()
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    // Transport errors and unsuccessful responses both end in the same
                    // server-error message, with the list left empty.
                    override fun onError(e: Throwable) {
                        progressDialog.dismiss()
                        showServerError()
                    }
                })
        } else {
            // This dismiss also covers the dialog that initViews showed when the first load finds
            // no network.
            progressDialog.dismiss()
            showNoInternet()
        }
    }

    // onClick
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnFromDate -> {
                // Both pickers cap the choice at the current time in the user's time zone and
                // start from the calendar they will update.
                SlideDatePicker.SlideDatePickerBuilder(myContext.supportFragmentManager)
                    .setListener(fromDateListener)
                    .setInitialDate(fromCalendar.time)
                    .setMode(SlideDatePicker.MODE_DATE_TIME)
                    .setIsTwelveHour(AppHelper.isTwelveHour(myContext))
                    .setMaxDate(AppHelper.getTimeZoneCalendar(myContext).time)
                    .setIndicatorColor(Color.parseColor("#1B9FCF"))
                    .build().show()
            }

            R.id.btnToDate -> {
                SlideDatePicker.SlideDatePickerBuilder(myContext.supportFragmentManager)
                    .setListener(toDateListener)
                    .setInitialDate(toCalendar.time)
                    .setMode(SlideDatePicker.MODE_DATE_TIME)
                    .setIsTwelveHour(AppHelper.isTwelveHour(myContext))
                    .setMaxDate(AppHelper.getTimeZoneCalendar(myContext).time)
                    .setIndicatorColor(Color.parseColor("#1B9FCF"))
                    .build().show()
            }

            // When the check returns false, this branch neither hides the keyboard nor loads.
            R.id.btnApply -> if (AppHelper.isWithinSevenDays(
                    fromCalendar,
                    toCalendar,
                    myContext
                )
            ) {
                hideKeyboard()
                loadSummary("Filter")
            }

            // INVISIBLE keeps the filter panel's layout space, while GONE takes the overlay out of
            // the layout.
            R.id.iv_overlay -> {
                filterPanel.setVisibility(View.INVISIBLE);
                ivOverlay.setVisibility(View.GONE);
            }

            else -> {}
        }
    }

    // Hide Keyboard
    private fun hideKeyboard() {
        AppHelper.hideKeyboard(myContext, edSearch)
    }

    /**
     * position selects the vehicle row in the adapter and item selects the port within it; the
     * detail screen gets the same range as epoch millis.
     */
    override fun onPortClick(position: Int, item: DigitalPortSummaryItem.Ports) {
        if (isNetworkAvailable()) {
            val vehicleSummary: DigitalPortSummaryItem = adapter.getItem(position)
            helper.setSubAction("")
            val intent = Intent(myContext, DigitalPortDetailActivity::class.java)
            startActivity(
                intent
                    .putExtra(AppConstants.FROM_DATE, fromCalendar.timeInMillis)
                    .putExtra(AppConstants.TO_DATE, toCalendar.timeInMillis)
                    .putExtra("vehicleId", vehicleSummary.vehicleId)
                    .putExtra("vehicleNo", vehicleSummary.vehicleNo)
                    .putExtra("name", item.port)
                    .putExtra("portNo", item.portNo)
                    .putExtra("events", item.events)
            )
        } else {
            showNoInternet()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun onDateRangeCleared() {
    }

    // Text Changed
    override fun onTextChanged(query: CharSequence, start: Int, before: Int, count: Int) {
        // Filtering runs asynchronously, and the listener reports the number of matches; any
        // exception thrown while starting it is printed and leaves tvNoData unchanged.
        try {
            adapter.getFilter().filter(query, object : Filter.FilterListener {
                override fun onFilterComplete(resultCount: Int) {
                    // An empty query always hides the message, even if the list itself is empty.
                    if (resultCount == 0 && query.isNotEmpty()) {
                        var noMatchText: String = myContext.getString(R.string.no_match_found_for)
                        // count is the number of characters just inserted, so typing shows "no
                        // match" text while deleting shows the no-data text.
                        if (count > 0) {
                            tvNoData.setText(noMatchText)
                            val highlightedText: String = "$noMatchText $query"
                            // The highlight spans from the end of the message through the
                            // separating space and the query: for a 10-character message and the
                            // query "ab" it runs from 10 to 13, the full length of the text.
                            AppHelper.highlightText(highlightedText, noMatchText.length, (noMatchText.length + 1 + query.length), tvNoData)
                        } else {
                            noMatchText = myContext.getString(R.string.no_data)
                            tvNoData.setText(noMatchText)
                        }
                        tvNoData.setVisibility(View.VISIBLE)
                    } else {
                        tvNoData.setVisibility(View.GONE)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Options Item Selected
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The picker is reseeded each time, so a range changed through the from/to buttons shows
        // up in it.
        if (item.itemId == R.id.menu_calendar) {
            rangePicker.setDateRange(fromCalendar, toCalendar)
            rangePicker.showPicker()
        }
        return super.onOptionsItemSelected(item)
    }

    // On Destroy View
    override fun onDestroyView() {
        super.onDestroyView()
        // A request still in flight is cut off here, so its callbacks never touch the unbound
        // views.
        if (disposable != null) {
            disposable!!.dispose()
        }
        // The disposed request never dismisses the dialog, so it goes here.
        progressDialog.dismiss()
        unbinder.unbind()
    }

}
