// Stand-in for Google Play services' connection (com.google.android.gms.common.api.GoogleApiClient
// of play-services-base), which connects only with Play services on the device: the builder gives
// a client that connects at once, telling its connection callbacks on the main thread. Only the
// members the app calls; any other throws.
package playservices;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The built client skips the real builder's check that at least one API was added, ignores any
 * failure listeners, and never reports a failed connection.
 */
@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {
    @RealObject
    private GoogleApiClient.Builder builder;
    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
        callbacks.add(listener);
        return builder;
    }

    @Implementation
    protected GoogleApiClient build() {
        return new Client(new ArrayList<>(callbacks));
    }

    private static final class Client extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        Client(List<ConnectionCallbacks> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void connect() {
            if (connected) return;
            // isConnected turns true here, before any callback has run, whereas the real client
            // reports that it is still connecting until the connection is made.
            connected = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectionCallbacks callback : callbacks) {
                    if (connected) callback.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        private static UnsupportedOperationException notInStandIn() {
            return new UnsupportedOperationException("not in the Play services stand-in");
        }

        @Override
        public ConnectionResult blockingConnect() {
            throw notInStandIn();
        }

        @Override
        public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
            throw notInStandIn();
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            throw notInStandIn();
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            throw notInStandIn();
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            throw notInStandIn();
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks listener) {
            throw notInStandIn();
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
            throw notInStandIn();
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
            throw notInStandIn();
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            throw notInStandIn();
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
            throw notInStandIn();
        }

        @Override
        public boolean isConnecting() {
            throw notInStandIn();
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            throw notInStandIn();
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
            throw notInStandIn();
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            throw notInStandIn();
        }
    }
}
