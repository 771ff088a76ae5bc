package com.taltator.flitrack.vts.extra;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Shares between the main screen and the map screens whether the location settings were turned on.
 */
public class LocateMeViewModel extends ViewModel {
    public final MutableLiveData<Boolean> isGpsEnabled = new MutableLiveData<>();
    public final LocateMeHelper locateMeHelper = new LocateMeHelper();

    public class LocateMeHelper {
        /** The answer of the location settings request. */
        public void setResultOk(boolean resultOk) {
            // LiveData keeps the value, so an observer that subscribes later still gets the last
            // answer. setValue must be called on the main thread.
            isGpsEnabled.setValue(resultOk);
        }
    }
}
