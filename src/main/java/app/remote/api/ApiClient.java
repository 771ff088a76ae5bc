package app.remote.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taltator.flitrack.vts.extra.AppPreferences;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit client of ApiService, built for the base url saved in the preferences.
 * Call callbacks run on the main thread.
 */
public final class ApiClient {

    private ApiClient() {
    }

    public static ApiService getApiService(Context context) {
        // Built once per process and kept in AppState. AppState.reset sets it to null, so the next
        // call builds a client for the base url saved at that time.
        if (AppState.apiService == null) {
            String baseUrl = AppPreferences.getInstance(context).getBaseUrl();
            // Retrofit rejects a base url that does not end in a slash, so one is appended when it
            // is missing.
            AppState.apiService = new Retrofit.Builder()
                    .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(ApiService.class);
        }
        return AppState.apiService;
    }
}
