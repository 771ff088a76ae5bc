/*
 * Base class for the app's activities. It reaches the preferences, API service and Room database
 * through the application context, and adds helpers for toasts, the progress dialog, the toolbar,
 * permissions and navigation. The progress dialog is created on the first showProgress(true),
 * reused after that, and hidden in onDestroy. The toolbar helpers expect setupToolbar to have run
 * after a layout with a toolbar id was set. clearSession resets the preferences and opens login in
 * a fresh task.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.remote.api.ApiClient;
import app.remote.api.ApiService;

import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.extra.NetworkUtils;
import com.taltator.flitrack.vts.main.LoginActivity;
import com.taltator.flitrack.vts.roomdatabase.AppDatabase;
import com.taltator.mytrack.vts.R;

/**
 * What every screen of the app shares: preferences, the server, the database and messages.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * null until showProgress(true) first runs, then reused for every later call.
     */
    private LoadingDialog loadingDialog;

    public AppPreferences getPreferences() {
        return AppPreferences.getInstance(getApplicationContext());
    }

    public ApiService getApiService() {
        return ApiClient.getApiService(getApplicationContext());
    }

    public AppDatabase getDatabase() {
        return AppDatabase.getInstance(getApplicationContext());
    }

    /**
     * Returns this activity itself, for code that needs a Context.
     */
    public Context getContext() {
        return this;
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(this);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showNoInternet() {
        showToast(getString(R.string.no_internet));
    }

    public void showServerError() {
        showToast(getString(R.string.oops_something_wrong_server));
    }

    public void showProgress(boolean visible) {
        if (visible) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this, R.style.MyDialogStyle);
            }
            // Repeated true calls keep one dialog on screen, and an activity that is finishing
            // does not open a new one.
            if (!loadingDialog.isShowing() && !isFinishing()) {
                loadingDialog.show();
            }
        } else if (loadingDialog != null && loadingDialog.isShowing()) {
            // A false call before any show does nothing, because the dialog was never created.
            loadingDialog.dismiss();
        }
    }

    /** Makes the layout's toolbar (id toolbar) the action bar. */
    public void setupToolbar() {
        // Needs a Toolbar with id toolbar in the current layout, so it must be called after
        // setContentView.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    /** Shows the back arrow on the toolbar; it goes back. */
    public void enableHomeButton() {
        // setupToolbar must have run first: without an action bar, getSupportActionBar returns
        // null and this line throws.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> onBackPressed());
    }

    public void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // If there is no action bar yet, the title is quietly ignored.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setSubtitle(String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back key; returning true marks the event as
        // handled.
        onBackPressed();
        return true;
    }

    public boolean isPermissionGranted(String permission) {
        // Only checks whether the permission is already granted; it never asks the user.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the system settings of this app, where refused permissions can be granted. */
    public void openAppSettings() {
        // The package URI points the settings screen at this app's own details page.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
    }

    public void openActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    /** Ends the session: the saved login is dropped and the login screen opens. */
    public void clearSession() {
        // The preferences are reset before login starts, so the login screen finds them already
        // cleared.
        getPreferences().resetPreferences();
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so going back from
        // login cannot reach an earlier screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a progress dialog that is still showing, so it does not outlive the activity.
        showProgress(false);
        super.onDestroy();
    }
}
