/*
 * Checks the entered user name and password on the phone, sends them to the server's login call,
 * and on success stores the first login detail returned and opens the main screen in place of this
 * one. attemptLogin runs its checks in order and stops at the first that fails. login shows
 * progress while the call runs on an io thread and hides it again on either outcome; results
 * arrive on the main thread.
 */
package com.taltator.flitrack.vts.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import app.remote.api.ApiResponse;

import com.google.gson.Gson;
import com.taltator.flitrack.vts.extra.AppConstants;
import com.taltator.flitrack.vts.extra.AppHelper;
import com.taltator.flitrack.vts.models.LoginDetail;
import com.taltator.flitrack.vts.widgets.BaseActivity;
import com.taltator.flitrack.vts.widgets.PasswordEditText;
import com.taltator.mytrack.vts.R;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * The login screen: user name and password, checked by the server, then the main screen.
 */
public class LoginActivity extends BaseActivity {
    private EditText userNameField;
    private PasswordEditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userNameField = findViewById(R.id.edUserName);
        passwordField = findViewById(R.id.edPassword);
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(view -> attemptLogin());
    }

    private void attemptLogin() {
        // The user name is trimmed, but the password is kept exactly as typed, so spaces in it
        // count.
        String userName = userNameField.getText().toString().trim();
        // A null text from the password field is read as empty, so it fails the next check.
        String password = passwordField.getText() == null ? "" : passwordField.getText().toString();

        // Only one message appears per tap: an empty user name first, then an empty password, then
        // no network.
        if (TextUtils.isEmpty(userName)) {
            showToast(getString(R.string.please_enter_username));
        } else if (TextUtils.isEmpty(password)) {
            showToast(getString(R.string.please_enter_password));
        } else if (!isNetworkAvailable()) {
            showNoInternet();
        } else {
            AppHelper.hideKeyboard(this, passwordField);
            login(userName, password);
        }
    }

    private void login(String userName, String password) {
        showProgress(true);
        getApiService().login("doLogin", userName, password,
                getPreferences().getFcmToken(), getPreferences().getDeviceId(), "2.6.49",
                "com.taltator.mytrack.vts", "android", false, false, null,
                null, null, 0, null, "16", AppHelper.getDeviceInfo())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResponse<ArrayList<LoginDetail>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(ApiResponse<ArrayList<LoginDetail>> value) {
                        showProgress(false);
                        // Success needs a status of SUCCESS in any letter case and at least one
                        // detail. A success status with empty data is handled like a refusal and
                        // shows the server's message. Only the first detail is used.
                        if ("SUCCESS".equalsIgnoreCase(value.getStatus())
                                && value.getData() != null && !value.getData().isEmpty()) {
                            LoginDetail detail = value.getData().get(0);
                            getPreferences().setMapProviderData(new Gson().toJson(detail.getMapData()));
                            getPreferences().saveLoginDetail(detail, password);
                            getPreferences().setScreenRights(detail.getScreenInfo());
                            // Replaces the feature list held in a static field, which lives in
                            // memory only and not in the preferences.
                            AppConstants.featureIds = detail.getFeatureInfo();
                            getPreferences().setShowChangePassword(detail.isShowChangePassword());
                            openActivity(MainActivity.class);
                            // Finished so that going back from the main screen does not return to
                            // login.
                            finish();
                        } else {
                            showToast(value.message);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showProgress(false);
                        // A failed call shows the generic server error instead of a server
                        // message.
                        showServerError();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
