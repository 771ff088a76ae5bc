package com.taltator.flitrack.vts.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * A repeating timer: each tick sets the timer data to the tick's number.
 */
class TimerViewModel : ViewModel() {
    private val timerData = MutableLiveData<Long?>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Not reset by startTimer: a restart continues from the last number.
     */
    private var ticks = 0L

    fun getTimerData(): MutableLiveData<Long?> = timerData

    /** Ticks after the delay, then every period, until the view model is cleared. */
    fun startTimer(delay: Long, period: Long) {
        // Drops the pending tick first, so a restart leaves one chain running.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(object : Runnable {
            override fun run() {
                timerData.value = ++ticks
                handler.postDelayed(this, period)
            }
        }, delay)
    }

    override fun onCleared() {
        handler.removeCallbacksAndMessages(null)
    }
}
