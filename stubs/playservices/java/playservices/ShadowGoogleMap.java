// Stand-in for Google Play services' map (com.google.android.gms.maps.GoogleMap of play-services-maps),
// which draws only with Play services on the device: a Robolectric shadow, installed by
// robolectric.properties, that keeps the map's markers, lines, circles, polygons, camera and
// listeners in memory. Nothing is drawn. The camera is worked out from the map view's size with
// 256 dp world tiles; an animation ends after ANIMATION_MS of the main looper, or is cancelled by
// the next camera move. tap and tapMap are a user's taps: they reach the app's listeners.
package playservices;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    /**
     * These limits are fixed here. The real map's minimum can vary with the device and map size,
     * and its maximum with the location and map type.
     */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    static final long ANIMATION_MS = 250;

    private final Handler main = new Handler(Looper.getMainLooper());
    final List<Object> shapes = new ArrayList<>();
    private final UiSettings uiSettings = Shadow.newInstanceOf(UiSettings.class);
    /** The fragment whose view is the map view: the camera works with its size. */
    Fragment fragment;
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private Runnable animationEnd;
    private GoogleMap.CancelableCallback animationCallback;
    public int mapType = GoogleMap.MAP_TYPE_NORMAL;
    public MapStyleOptions style;
    /** Where the my-location layer shows this machine, null while the layer is off or has no fix. */
    public Location myLocation;
    private boolean myLocationEnabled;
    GoogleMap.InfoWindowAdapter infoWindowAdapter;
    /** The marker whose info window is open, and the view the adapter gave for it. */
    public Marker infoWindowMarker;
    public View infoWindow;
    private GoogleMap.OnMarkerClickListener markerClick;
    private GoogleMap.OnMapClickListener mapClick;
    private GoogleMap.OnCircleClickListener circleClick;
    private GoogleMap.OnPolygonClickListener polygonClick;
    private GoogleMap.OnPolylineClickListener polylineClick;
    private GoogleMap.OnCameraIdleListener cameraIdle;
    private GoogleMap.OnMyLocationChangeListener myLocationChange;

    /** The shapes of the type that are on the map, oldest first. */
    public <T> List<T> shapes(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object shape : shapes) {
            if (type.isInstance(shape)) found.add(type.cast(shape));
        }
        return found;
    }

    /** The user taps a marker, line, circle or polygon. */
    public void tap(Object shape) {
        if (shape instanceof Marker) {
            Marker marker = (Marker) shape;
            // without a listener, or when it leaves the tap to the map, the map centres the marker
            // and opens its info window
            if ((markerClick == null || !markerClick.onMarkerClick(marker)) && shapes.contains(marker)) {
                move(at(marker.getPosition(), camera.zoom), null, ANIMATION_MS);
                marker.showInfoWindow();
            }
        } else if (shape instanceof Circle && circleClick != null && ShadowShape.of(shape).clickable()) {
            circleClick.onCircleClick((Circle) shape);
        } else if (shape instanceof Polygon && polygonClick != null && ShadowShape.of(shape).clickable()) {
            polygonClick.onPolygonClick((Polygon) shape);
        } else if (shape instanceof Polyline && polylineClick != null && ShadowShape.of(shape).clickable()) {
            polylineClick.onPolylineClick((Polyline) shape);
        }
    }

    /** The user taps the map where no shape is. */
    public void tapMap(LatLng point) {
        infoWindowMarker = null;
        infoWindow = null;
        if (mapClick != null) mapClick.onMapClick(point);
    }

    /** The user drags the map to a new centre: a running animation stops. */
    public void drag(LatLng target) {
        stopAnimation();
        camera = at(target, camera.zoom);
        main.post(this::idle);
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        return add(Marker.class, options);
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        return add(Polyline.class, options);
    }

    @Implementation
    protected Polygon addPolygon(PolygonOptions options) {
        return add(Polygon.class, options);
    }

    @Implementation
    protected Circle addCircle(CircleOptions options) {
        return add(Circle.class, options);
    }

    private <T> T add(Class<T> type, Object options) {
        T shape = Shadow.newInstanceOf(type);
        ShadowShape.of(shape).attach(this, shape, options);
        shapes.add(shape);
        return shape;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        move(ShadowCameraUpdateFactory.apply(update, this), null, 0);
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        move(ShadowCameraUpdateFactory.apply(update, this), null, ANIMATION_MS);
    }

    @Implementation
    protected void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        move(ShadowCameraUpdateFactory.apply(update, this), callback, ANIMATION_MS);
    }

    /** The camera goes to the target; the move ends after the time, unless another stops it. */
    private void move(CameraPosition target, GoogleMap.CancelableCallback callback, long millis) {
        stopAnimation();
        camera = target;
        animationCallback = callback;
        animationEnd = new Runnable() {
            @Override
            public void run() {
                if (animationEnd != this) return;
                animationEnd = null;
                animationCallback = null;
                if (callback != null) callback.onFinish();
                idle();
            }
        };
        main.postDelayed(animationEnd, millis);
    }

    private void stopAnimation() {
        GoogleMap.CancelableCallback callback = animationCallback;
        if (animationEnd != null) main.removeCallbacks(animationEnd);
        animationEnd = null;
        animationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private void idle() {
        if (cameraIdle != null) cameraIdle.onCameraIdle();
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /** A snapshot of what the camera shows now. */
    @Implementation
    protected Projection getProjection() {
        double halfWidth = width(0) / 2 / world(camera.zoom) * 360;
        double halfHeight = height(0) / 2 / world(camera.zoom) * 2 * Math.PI;
        double y = y(camera.target.latitude);
        LatLng nearLeft = new LatLng(latitude(y - halfHeight), camera.target.longitude - halfWidth);
        LatLng nearRight = new LatLng(latitude(y - halfHeight), camera.target.longitude + halfWidth);
        LatLng farLeft = new LatLng(latitude(y + halfHeight), camera.target.longitude - halfWidth);
        LatLng farRight = new LatLng(latitude(y + halfHeight), camera.target.longitude + halfWidth);
        Projection projection = Shadow.newInstanceOf(Projection.class);
        ((ShadowProjection) Shadow.extract(projection)).visibleRegion =
                new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
        return projection;
    }

    @Implementation
    protected UiSettings getUiSettings() {
        return uiSettings;
    }

    @Implementation
    protected void setMapType(int type) {
        mapType = type;
    }

    @Implementation
    protected boolean setMapStyle(MapStyleOptions options) {
        // This always returns true; the real map returns false when the style cannot be parsed.
        style = options;
        return true;
    }

    @Implementation
    protected void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** The my-location layer: on, it shows this machine's location from the fused provider and reports it. */
    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        // There is no permission check here; the real map throws SecurityException when location
        // permission has not been granted.
        myLocationEnabled = enabled;
        myLocation = null;
        if (enabled) main.post(this::locate);
    }

    @Implementation
    protected void setOnMyLocationChangeListener(GoogleMap.OnMyLocationChangeListener listener) {
        myLocationChange = listener;
        if (myLocationEnabled) main.post(this::locate);
    }

    private void locate() {
        if (!myLocationEnabled) return;
        myLocation = ShadowLocationServices.location();
        if (myLocation != null && myLocationChange != null) myLocationChange.onMyLocationChange(myLocation);
    }

    @Implementation
    protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClick = listener;
    }

    @Implementation
    protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mapClick = listener;
    }

    @Implementation
    protected void setOnCircleClickListener(GoogleMap.OnCircleClickListener listener) {
        circleClick = listener;
    }

    @Implementation
    protected void setOnPolygonClickListener(GoogleMap.OnPolygonClickListener listener) {
        polygonClick = listener;
    }

    @Implementation
    protected void setOnPolylineClickListener(GoogleMap.OnPolylineClickListener listener) {
        polylineClick = listener;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        cameraIdle = listener;
    }

    /** Nothing is drawn, so the map has loaded as soon as it is asked. */
    @Implementation
    protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
        if (callback != null) main.post(callback::onMapLoaded);
    }

    /** The camera that shows the bounds with the padding (px) around them, as large as the view allows. */
    CameraPosition fit(LatLngBounds bounds, int paddingPx) {
        double width = width(paddingPx);
        double height = height(paddingPx);
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("The map view has no size yet, or it is too small for the padding");
        }
        double longitudes = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360;
        double ys = y(bounds.northeast.latitude) - y(bounds.southwest.latitude);
        double zoom = Math.min(log2(width * 360 / 256 / longitudes), log2(height * 2 * Math.PI / 256 / ys));
        LatLng centre = new LatLng(latitude((y(bounds.northeast.latitude) + y(bounds.southwest.latitude)) / 2),
                bounds.southwest.longitude + longitudes / 2);
        return at(centre, (float) zoom);
    }

    static CameraPosition at(LatLng target, float zoom) {
        return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0f, 0f);
    }

    /** The view's width in dp, less the map's padding and the given padding (px) on both sides. */
    private double width(int paddingPx) {
        View view = fragment == null ? null : fragment.getView();
        if (view == null) return 0;
        return (view.getWidth() - padding[0] - padding[2] - 2.0 * paddingPx) / view.getResources().getDisplayMetrics().density;
    }

    private double height(int paddingPx) {
        View view = fragment == null ? null : fragment.getView();
        if (view == null) return 0;
        return (view.getHeight() - padding[1] - padding[3] - 2.0 * paddingPx) / view.getResources().getDisplayMetrics().density;
    }

    /** The world's width in dp at the zoom. */
    private static double world(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** Mercator: the latitude's distance from the equator, in radians of the world's width. */
    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(y)));
    }
}
