/*
 * Resolves a server name into server settings before login. onCreate goes straight to
 * LoginActivity when an activation key is stored. Otherwise it resets AppState and checks a fixed
 * default name, and the Activate button checks a name typed in or picked from a radio group.
 * checkServerStatus calls getToConnectStatus on an io thread and handles the reply on the main
 * thread. Success stores the returned URL and server settings and opens LoginActivity, a rejected
 * name resets state, and a connection error moves on to the next URL in ServerConfig.serverUrls,
 * calling itself once per fallback.
 */
package com.taltator.flitrack.vts.main;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.taltator.flitrack.vts.extra.AppHelper;
import com.taltator.flitrack.vts.extra.LocaleHelper;
import com.taltator.flitrack.vts.widgets.PasswordEditText;
import com.taltator.flitrack.vts.widgets.BaseActivity;
import com.taltator.mytrack.vts.R;

import com.google.gson.JsonObject;
import app.remote.api.AppState;
import app.remote.api.ApiResult;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

public class Activation extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate and passed to AppState.reset and hideKeyboard; it refers to the most
     * recently created Activation.
     */
    @SuppressLint("StaticFieldLeak")
    static Activation instance;

    /**
     * Index of the next fallback URL in ServerConfig.serverUrls. It persists across the recursive
     * checks and returns to 0 only once every fallback has failed.
     */
    private int retryIndex = 0;


    private PasswordEditText activationKeyField;
    /**
     * Trimmed name stored by onClick and read by attemptActivation.
     */
    private String serverName;

    @BindView(R.id.panel_server_name)
    ViewGroup panelServerName;

    @BindView(R.id.imgLogo)
    ImageView imgLogo;

    @BindView(R.id.rgStartUp)
    RadioGroup rgStartUp;


    /****************************************************
    *          Activation check of server online         *
     ***************************************************/

    //Activation Key Check API Call
    private void checkServerStatus(final String serverName) {
        try
        {
            String webMethName = "getToConnectStatus";

            showProgress(true);

            // Connection errors are mapped to a result object, so they reach onNext rather than onError and
            // can trigger the fallback retry.
            getApiService().activateAccount(webMethName, serverName).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorReturn(error -> ApiResult.connectionError()).subscribe(new Observer<ApiResult>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ApiResult result) {

                    int msg;

                    if (result == null) {
                        showProgress(false);
                        showToast(Activation.this.getString(R.string.oops_something_wrong_server));
                    } else {

                        // On success only the first data object is read. IPADDRESS, SERVERNAME and
                        // SERVERURL must be present, while SENDERID may be missing.
                        if (result.isSuccess()) {

                            showProgress(false);

                            JsonObject json = result.data.get(0);

                            String site = json.get("IPADDRESS").getAsString();

                            String server = json.get("SERVERNAME").getAsString();

                            String senderId = json.has("SENDERID") ? json.get("SENDERID").getAsString() : "YOUR_SENDER_ID";

                            // The returned URL becomes both AppState.serverUrl and the stored base
                            // URL, and apiService is cleared. The trimmed requested name is then
                            // saved with the returned settings before login opens.
                            AppState.serverUrl = json.get("SERVERURL").getAsString();

                            getPreferences().setBaseUrl(AppState.serverUrl);
                            AppState.apiService = null;
                            getPreferences().saveServerConfig(serverName.trim(), server, site, senderId);
                            openActivity(LoginActivity.class);
                            finish();
                            return;
                        } else {
                            AppState.apiService = null;
                            // A reply that is not a connection error means the name was rejected:
                            // state is reset, the invalid-name toast shows and no fallback is
                            // tried.
                            if (!result.isConnectionError()) {
                                showProgress(false);
                                AppState.reset(instance);
                                showToast(Activation.this.getString(R.string.invalid_server_name));
                                return;
                            }

                            // try the next fallback server before giving up
                            if(retryIndex < app.res.ServerConfig.serverUrls.length)
                            {
                                getPreferences().setBaseUrl(app.res.ServerConfig.serverUrls[retryIndex]);
                                retryIndex++;
                                checkServerStatus(serverName);
                                return;
                            }

                            showProgress(false);
                            retryIndex = 0;
                            AppState.reset(instance);

                            // msg is assigned only here, because every other branch returns or
                            // shows its own toast. The toast below therefore runs only after the
                            // fallbacks are exhausted.
                            msg = R.string.oops_something_wrong_server;
                        }

                        showToast(getString(msg));

                    }
                }

                @Override
                public void onError(Throwable e) {

                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    //Attempt Verify
    private void attemptActivation() {
        AppHelper.hideKeyboard(instance, activationKeyField);
        if (isNetworkAvailable())
        {
            showProgress(true);
            checkServerStatus(serverName);
        } else {
            showNoInternet();
        }
    }

    //Start Verifying
    public void startActivation() {
        try {
            // runOnUiThread runs attemptActivation at once when called on the UI thread, as from
            // onClick, and posts it to the UI thread otherwise.
            runOnUiThread(this::attemptActivation);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One specific package name selects a separate activation layout. Both layouts must
        // contain the three views ButterKnife binds, or binding fails.
        setContentView(getPackageName().equals("com.taltator.tcsgps.vts") ? R.layout.activation_page_tcsgps :R.layout.activation_page);

        ButterKnife.bind(this);

        panelServerName.setVisibility(View.GONE);


        instance = this;

        try {
            // Applies the device's system language to this activity through LocaleHelper; any
            // failure is only logged.
            String language = Resources.getSystem().getConfiguration().locale.getLanguage();
            LocaleHelper lh = new LocaleHelper();
            lh.setLocale(this, language);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getPreferences().setPackageName(getPackageName());

        activationKeyField = findViewById(R.id.edActivationKey);

        Button btnActivate = findViewById(R.id.btnActive);


        btnActivate.setOnClickListener(this);



        // Without a network the activity shows a message and finishes. With a stored activation
        // key it goes to login. Otherwise it resets AppState, fills the field with the fixed
        // default name and checks that name at once.
        if (isNetworkAvailable()) {
            if (getPreferences().hasActivationKey()) {
                finish();
                openActivity(LoginActivity.class);
            } else {
                AppState.reset(instance);

                activationKeyField.setText("prosoftek");
                checkServerStatus("prosoftek");
            }
        } else {
            showToast(getString(R.string.please_turn_on_internet));
            finish();
        }

        if(getPackageName().equals("com.taltator.flitrack.vts"))
        {
            f.d.a.a.b(this);
        }


    }

    @Override
    public void onClick(View view) {

        String serverName;

        // For one package the name is the label of the checked radio button. This requires a
        // button to be checked: with none, getCheckedRadioButtonId returns -1 and the lookup gives
        // null.
        if(getPackageName().equalsIgnoreCase("com.taltator.ans.vts"))
        {
            serverName = ((RadioButton)rgStartUp.findViewById(rgStartUp.getCheckedRadioButtonId())).getText().toString();
        }
        else
            serverName = Objects.requireNonNull(activationKeyField.getText()).toString();

        // The trimmed value is stored before the empty check, so input that is only whitespace is
        // refused.
        this.serverName = serverName.trim();

        if (TextUtils.isEmpty(this.serverName)) {
            showToast(getString(R.string.please_enter_server_name));
        } else {
            startActivation();
        }
    }
}
