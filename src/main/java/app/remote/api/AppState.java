package app.remote.api;

import android.app.Activity;

/**
 * Process-wide state of the server connection.
 */
public final class AppState {
    /** The server url the activation check answered with. */
    public static String serverUrl;
    /** The ApiService built for the saved base url; null makes the next call build it again. */
    public static ApiService apiService;
    /** A value cached for the current product; dropped when the product changes. */
    public static Object cachedValue;
    /** A request kept to be sent again later; the device screen drops it before it saves. */
    public static Object pendingRequest;

    private AppState() {
    }

    /** Forgets the connection, so the next call is made against the saved base url. */
    public static void reset(Activity activity) {
        serverUrl = null;
        // With the service gone, ApiClient.getApiService builds a new client from the saved base
        // url. pendingRequest is not touched by a reset.
        apiService = null;
        cachedValue = null;
    }
}
