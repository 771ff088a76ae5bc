/*
 * Base class for the app's fragment screens. It keeps the hosting activity from onAttach and uses
 * it for the preferences, API service, network check, toasts, a reusable progress dialog and the
 * toolbar title and subtitle. Every helper reads activity, so the helpers work only after the
 * fragment has been attached. The host must be a FragmentActivity, and the toolbar helpers also
 * cast it to AppCompatActivity.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.remote.api.ApiClient;
import app.remote.api.ApiService;

import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.extra.NetworkUtils;
import com.taltator.mytrack.vts.R;

/**
 * What the app's screens that are fragments share: the hosting activity, preferences, the server
 * and messages.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set in onAttach and never cleared on detach; subclasses use it as their Context.
     */
    protected FragmentActivity activity;
    private LoadingDialog loadingDialog;

    @Override
    public void onDestroyView() {
        // Hides a loading dialog that is still showing when the view is torn down.
        showProgress(false);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a FragmentActivity.
        activity = (FragmentActivity) context;
    }

    public FragmentActivity getMyContext() {
        return activity;
    }

    public AppPreferences getHelper() {
        return AppPreferences.getInstance(activity.getApplicationContext());
    }

    public ApiService getApiService() {
        return ApiClient.getApiService(activity.getApplicationContext());
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(activity);
    }

    public void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public void showNoInternet() {
        showToast(activity.getString(R.string.no_internet));
    }

    public void showServerError() {
        showToast(activity.getString(R.string.oops_something_wrong_server));
    }

    public void showProgress(boolean visible) {
        if (visible) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(activity, R.style.MyDialogStyle);
            }
            // Unlike BaseActivity.showProgress, this does not check whether the host is finishing.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Same as showProgress(true); hideLoader below is the same as showProgress(false).
     */
    public void showLoader() {
        showProgress(true);
    }

    public void hideLoader() {
        showProgress(false);
    }

    /** Shows the report's range (or other filter) under the toolbar title. */
    public void setFilterText(String text) {
        // The cast requires an AppCompatActivity host; if that host has no action bar, the text is
        // quietly dropped.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(text);
        }
    }

    public void setToolbarTitle(String title) {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
