package com.taltator.flitrack.vts.widgets.map

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.clustering.ClusterManager
import com.taltator.flitrack.vts.extra.AppHelper
import com.taltator.flitrack.vts.extra.AppPreferences
import com.taltator.flitrack.vts.extra.Constants
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.widgets.BaseActivity
import com.taltator.flitrack.vts.widgets.map.google.GoogleMapFragment
import com.taltator.flitrack.vts.widgets.map.google.GoogleMapListener
import com.taltator.flitrack.vts.widgets.map.google.GoogleMarkerRenderer
import com.taltator.flitrack.vts.widgets.map.osm.OsmClusterRenderer
import com.taltator.flitrack.vts.widgets.map.osm.OsmMapFragment
import com.taltator.flitrack.vts.widgets.map.osm.OsmMapListener
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * The screen counterpart of BaseMapFragment: hosts a Google map or an osmdroid map, chosen by
 * VTSApplication's map provider, in the container getMapLayoutResId() names, and keeps one API
 * for markers, shapes, clusters and camera. Objects handed out as Any are Google or osmdroid types
 * and must go back to the same provider. onMapInitialized() runs once the map is ready.
 */
abstract class BaseMapActivity : BaseActivity(), OsmMapListener, GoogleMapListener,
    ClusterManager.OnClusterItemClickListener<MapMarker> {

    /**
     * Null on osmdroid and until the map is ready; every Google call goes through ?., so earlier
     * calls do nothing.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Set in onPostCreate; onGoogleMapReady casts it to GoogleMapFragment.
     */
    private lateinit var mapFragment: Fragment

    /**
     * Null on Google and until the osmdroid map is ready.
     */
    var mapView: MapView? = null
        private set
    var clusterManager: ClusterManager<MapMarker>? = null
        private set
    var clusterRenderer: GoogleMarkerRenderer? = null
        private set
    var osmClusterManager: OsmClusterRenderer? = null
        private set

    private var myLocationOverlay: MyLocationNewOverlay? = null
    var isMyLocationEnabled = false
        private set

    /**
     * Read only when the map finishes loading, so it must be set before then to be called.
     */
    private var onMapReadyCallback: (() -> Unit)? = null
    /**
     * Gets a Google Marker or an osmdroid Marker, as the provider dictates.
     */
    private var onMarkerClickListener: ((Any) -> Unit)? = null
    private var onClusterItemClickListener: ((Any) -> Unit)? = null
    private var onMapClickListener: ((LatLng) -> Unit)? = null
    private var onLocationUpdateListener: ((LatLng) -> Unit)? = null

    /** The preferences, under the name the map screens read them by. */
    val helper: AppPreferences
        get() = preferences

    /**
     * A new helper on every access.
     */
    val appHelper: AppHelper
        get() = AppHelper(this)

    /** The screen's own subtitle, shown under its title. */
    var toolbarSubTitle: String? = null
        set(value) {
            field = value
            setSubtitle(value)
        }

    /**
     * Whether the camera follows the vehicle; screens read it as a property or call it. Its
     * accessors keep JVM names of their own, clear of the screens' setTracking.
     */
    var isTracking = false
        @JvmName("getTrackingState") get
        @JvmName("setTrackingState") set

    fun isTracking() = isTracking

    // geofence shapes, kept so they can be shown, hidden or removed together
    private val googleGeofences = ArrayList<Any>()
    private val osmGeofences = ArrayList<Overlay>()

    /** The id of the preview map's container, or -1 when the screen has none. */
    abstract fun getPreviewLayoutResId(): Int

    /** The id of the container the map goes into. */
    abstract fun getMapLayoutResId(): Int

    abstract fun onMapInitialized()

    /** The map goes in once the screen's layout, set in the subclass' onCreate, exists. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Every method reads the provider again, so it must stay the same while this screen lives,
        // or calls reach a map that was never created.
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                mapFragment = GoogleMapFragment()
                (mapFragment as GoogleMapFragment).setMapListener(this)
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                mapFragment = OsmMapFragment()
                (mapFragment as OsmMapFragment).setMapListener(this)
            }
        }
        // replace drops any map fragment already in the container. commit is asynchronous, so the
        // map callbacks come later.
        supportFragmentManager.beginTransaction().replace(getMapLayoutResId(), mapFragment).commit()
    }

    override fun onGoogleMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        // As on the map fragments: the stored type id through the panel's mapping, 0 keeping
        // the normal map.
        applyMapType()
        googleMap.uiSettings.isMapToolbarEnabled = false
        // Created per ready map and made the camera idle listener, so clusters are recomputed
        // whenever the camera stops.
        clusterManager = ClusterManager(this, googleMap)
        clusterRenderer = GoogleMarkerRenderer(this, googleMap, clusterManager!!)
        clusterManager?.renderer = clusterRenderer
        clusterManager?.setOnClusterItemClickListener(this)
        googleMap.setOnCameraIdleListener(clusterManager)
        // The cluster manager gets the tap first. Returning false leaves the map its default
        // marker handling, so a tap is consumed only when a listener is set.
        googleMap.setOnMarkerClickListener { marker ->
            if (clusterManager!!.onMarkerClick(marker)) true
            else {
                onMarkerClickListener?.invoke(marker)
                onMarkerClickListener != null
            }
        }
        googleMap.setOnMapClickListener { latLng -> onMapClickListener?.invoke(latLng) }
        (mapFragment as GoogleMapFragment).setOnMapLoadedCallback { onMapReadyCallback?.invoke() }
        onMapInitialized()
    }

    override fun onGooglePreviewMapReady(googlePreviewMap: GoogleMap) {
    }

    override fun onOsmMapReady(mapView: MapView) {
        this.mapView = mapView
        // The same 3 to 18 zoom range and hidden zoom buttons as the fragments' maps.
        mapView.setMultiTouchControls(true)
        mapView.setMinZoomLevel(3.0)
        mapView.setMaxZoomLevel(18.0)
        mapView.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        osmClusterManager = OsmClusterRenderer(this)
        // Returning false leaves the tap to other overlays and the map.
        mapView.overlays.add(object : Overlay() {
            override fun onSingleTapConfirmed(e: android.view.MotionEvent, view: MapView): Boolean {
                // The tap's screen pixels become a map position through the current projection.
                val point = view.projection.fromPixels(e.x.toInt(), e.y.toInt())
                onMapClickListener?.invoke(LatLng(point.latitude, point.longitude))
                return false
            }
        })
        onMapInitialized()
        // An osmdroid map has nothing left to load, so it counts as ready at once.
        mapView.post { onMapReadyCallback?.invoke() }
    }

    override fun onOsmPreviewMapReady(mapView: MapView) {
    }

    /**
     * Returning true keeps the cluster manager from doing anything more with the tap.
     */
    override fun onClusterItemClick(item: MapMarker): Boolean {
        onClusterItemClickListener?.invoke(item)
        return true
    }

    fun setOnMapReady(listener: () -> Unit) {
        onMapReadyCallback = listener
    }

    fun setOnMarkerClick(listener: (Any) -> Unit) {
        onMarkerClickListener = listener
    }

    fun setOnClusterItemClick(listener: (Any) -> Unit) {
        onClusterItemClickListener = listener
    }

    fun setOnMapClick(listener: (LatLng) -> Unit) {
        onMapClickListener = listener
    }

    /** Told each new position of the user's own location layer. */
    fun setOnLocationUpdate(listener: (LatLng) -> Unit) {
        onLocationUpdateListener = listener
    }

    /** Shows the line under the title, e.g. when the shown data was received. */
    fun setBottomTitle(title: String?) {
        toolbarSubTitle = title
    }

    fun toggleLoader(show: Boolean) = showProgress(show)

    fun showLoader(show: Boolean) = showProgress(show)

    /** The Google map's visible region; null on osmdroid or before the map is ready. */
    val visibleBounds: LatLngBounds?
        get() = googleMap?.projection?.visibleRegion?.latLngBounds

    /**
     * 0 until the map is ready.
     */
    val zoomLevel: Float
        get() = when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> googleMap?.cameraPosition?.zoom ?: 0f
            MapProvider.MAP_PROVIDER_OSM -> mapView?.zoomLevelDouble?.toFloat() ?: 0f
        }

    fun zoomToLocation(latLng: LatLng) {
        zoomToPosition(latLng, 15.6)
    }

    fun zoomToPosition(latLng: LatLng, zoom: Double) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE ->
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom.toFloat()))

            MapProvider.MAP_PROVIDER_OSM ->
                mapView?.controller?.animateTo(GeoPoint(latLng.latitude, latLng.longitude), zoom, 1000L)
        }
    }

    /** Moves the camera to the position, keeping the zoom, with animation. */
    fun animateCamera(latLng: LatLng) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> googleMap?.animateCamera(CameraUpdateFactory.newLatLng(latLng))
            MapProvider.MAP_PROVIDER_OSM -> mapView?.controller?.animateTo(GeoPoint(latLng.latitude, latLng.longitude))
        }
    }

    /** Moves the camera to the position, keeping the zoom, without animation. */
    fun moveCamera(latLng: LatLng) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> googleMap?.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            MapProvider.MAP_PROVIDER_OSM -> mapView?.controller?.setCenter(GeoPoint(latLng.latitude, latLng.longitude))
        }
    }

    /** Fits the camera to the points with the given padding; animated when animate is true. */
    fun zoomToBounds(padding: Int, data: ArrayList<LatLng>, animate: Boolean) {
        // LatLngBounds.Builder.build throws when given no points, so an empty list leaves the
        // camera alone.
        if (data.isEmpty()) return
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val builder = LatLngBounds.Builder()
                data.forEach { builder.include(it) }
                // The padded bounds need a map that already has a size; before its layout the
                // Google map throws here.
                val update = CameraUpdateFactory.newLatLngBounds(builder.build(), padding)
                if (animate) googleMap?.animateCamera(update) else googleMap?.moveCamera(update)
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                // A single point gives a box of zero size.
                val box = BoundingBox.fromGeoPoints(data.map { GeoPoint(it.latitude, it.longitude) })
                mapView?.zoomToBoundingBox(box, animate, padding)
                mapView?.invalidate()
            }
        }
    }

    fun addMarker(latLng: LatLng, image: Int, anchorU: Float, anchorV: Float, rotation: Float): Any {
        return addImageMarker(latLng, BitmapFactory.decodeResource(resources, image), anchorU, anchorV, rotation)
    }

    fun addImageMarker(latLng: LatLng, image: Bitmap, anchorU: Float, anchorV: Float, rotation: Float): Any {
        return when (VTSApplication.getInstance().getMapProvider()) {
            // Before the map is ready this returns a plain object, which removeShape ignores.
            MapProvider.MAP_PROVIDER_GOOGLE -> googleMap?.addMarker(
                MarkerOptions().position(latLng).flat(true).rotation(rotation).zIndex(2f)
                    .icon(BitmapDescriptorFactory.fromBitmap(image)).anchor(anchorU, anchorV)
            ) ?: Any()

            MapProvider.MAP_PROVIDER_OSM -> {
                val osmMarker = org.osmdroid.views.overlay.Marker(mapView)
                osmMarker.position = GeoPoint(latLng.latitude, latLng.longitude)
                osmMarker.icon = BitmapDrawable(resources, image)
                osmMarker.isFlat = true
                osmMarker.rotation = rotation
                // No info window, so a tap only reaches the click listener.
                osmMarker.setInfoWindow(null as MarkerInfoWindow?)
                osmMarker.setAnchor(anchorU, anchorV)
                osmMarker.setOnMarkerClickListener { marker, _ ->
                    onMarkerClickListener?.invoke(marker)
                    onMarkerClickListener != null
                }
                mapView?.overlays?.add(osmMarker)
                mapView?.invalidate()
                osmMarker
            }
        }
    }

    /** Draws a line through the points in the colour (an ARGB value), width in pixels. */
    fun addPolyline(color: Int, width: Int, data: ArrayList<LatLng>): Any {
        return when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE ->
                googleMap?.addPolyline(PolylineOptions().addAll(data).color(color).width(width.toFloat())) ?: Any()

            MapProvider.MAP_PROVIDER_OSM -> {
                val line = org.osmdroid.views.overlay.Polyline()
                line.setPoints(data.map { GeoPoint(it.latitude, it.longitude) })
                line.outlinePaint.color = color
                line.outlinePaint.strokeWidth = width.toFloat()
                line.setInfoWindow(null)
                mapView?.overlays?.add(line)
                mapView?.invalidate()
                line
            }
        }
    }

    fun setZoomControlsEnabled(enabled: Boolean) {
        googleMap?.uiSettings?.isZoomControlsEnabled = enabled
        mapView?.zoomController?.setVisibility(
            if (enabled) CustomZoomButtonsController.Visibility.ALWAYS else CustomZoomButtonsController.Visibility.NEVER
        )
    }

    /**
     * Draws a circle of the radius (metres) around the centre: a Google Circle, or an osmdroid
     * Polygon put just above the tiles. The colours are resource ids; the fill takes the alpha.
     */
    fun addCircle(radius: Double, center: LatLng, strokeColor: Int, fillColor: Int, alpha: Float): Any {
        val stroke = ContextCompat.getColor(this, strokeColor)
        // alpha runs from 0 to 1, e.g. 0.3 gives 76 (76.5 truncated).
        val fill = ColorUtils.setAlphaComponent(ContextCompat.getColor(this, fillColor), (alpha * 255).toInt())
        return when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> googleMap?.addCircle(
                CircleOptions().center(center).radius(radius).strokeColor(stroke).strokeWidth(2f).fillColor(fill)
            ) ?: Any()

            MapProvider.MAP_PROVIDER_OSM -> {
                val circle = org.osmdroid.views.overlay.Polygon()
                circle.points = org.osmdroid.views.overlay.Polygon.pointsAsCircle(
                    GeoPoint(center.latitude, center.longitude), radius
                )
                circle.outlinePaint.color = stroke
                circle.outlinePaint.strokeWidth = 2f
                circle.fillPaint.color = fill
                circle.setInfoWindow(null)
                // Second in the overlay list, so it draws below every overlay except the first,
                // including markers added later.
                mapView?.overlays?.add(if (mapView!!.overlays.isEmpty()) 0 else 1, circle)
                mapView?.invalidate()
                circle
            }
        }
    }

    /** Removes a circle, polygon or marker that this screen drew. */
    fun removeShape(shape: Any) {
        // Google shapes remove themselves, and osmdroid overlays leave the map. Anything else,
        // such as the placeholder from a map that was not ready, is ignored.
        when (shape) {
            is Circle -> shape.remove()
            is Polygon -> shape.remove()
            is Marker -> shape.remove()
            is Polyline -> shape.remove()
            is Overlay -> {
                mapView?.overlays?.remove(shape)
                mapView?.invalidate()
            }
        }
    }

    fun removeOverlay(overlay: Any?) {
        if (overlay != null) removeShape(overlay)
    }

    fun removePolyline(polyline: Any?) {
        removeOverlay(polyline)
    }

    fun removePolylines(polylines: List<Any>) {
        polylines.forEach { removeOverlay(it) }
    }

    /**
     * Adds one item to the clusters. On Google only items inside the bounds are added (all of
     * them when the bounds are null); on osmdroid the item becomes a marker of the cluster overlay.
     */
    fun addClusterItem(bounds: LatLngBounds?, item: Any) {
        // The item must be a MapMarker; anything else throws here.
        val marker = item as MapMarker
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                // Adding does not redraw; the clusters update on cluster() or the next camera
                // idle.
                if (bounds == null || bounds.contains(marker.position)) clusterManager?.addItem(marker)
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val icon = if (marker.type == Constants.MARKER_TYPE_VEHICLE)
                    ImageHelper(this).getVehicleIcon(marker.vehicleType, marker.vehicleStatus)
                else ImageHelper(this).getMarkerIcon(marker.vehicleId.toString())
                val osmMarker = org.osmdroid.views.overlay.Marker(mapView)
                osmMarker.position = GeoPoint(marker.lat, marker.lon)
                osmMarker.icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, icon))
                osmMarker.title = marker.title
                osmMarker.setInfoWindow(null as MarkerInfoWindow?)
                osmMarker.setAnchor(0.5f, 1.0f)
                // Returns true, so the tap stops at the marker.
                osmMarker.setOnMarkerClickListener { _, _ ->
                    onClusterItemClickListener?.invoke(marker)
                    true
                }
                osmClusterManager?.add(osmMarker)
            }
        }
    }

    /** Takes every item off the clusters; on osmdroid the cluster overlay leaves the map too. */
    fun clearClusters() {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                clusterManager?.clearItems()
                // Re-clusters now so the removed markers vanish without waiting for the camera.
                clusterManager?.cluster()
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                osmClusterManager?.items?.clear()
                mapView?.overlays?.remove(osmClusterManager)
                mapView?.invalidate()
            }
        }
    }

    fun setClusteringEnabled(enabled: Boolean) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> clusterRenderer?.setClusteringDisabled(!enabled)
            // Clustering applies up to this zoom: 100 clusters at every zoom, 0 at none.
            MapProvider.MAP_PROVIDER_OSM -> osmClusterManager?.setMaxClusteringZoomLevel(if (enabled) 100 else 0)
        }
    }

    /** Applies the saved map type (preferences' mapTypePosition) to the Google map. */
    fun applyMapType() {
        googleMap?.let { AppHelper(this).applyMapSettings(it) }
    }

    fun setMapType(mapType: Int) {
        googleMap?.let { AppHelper(this).applyMapStyle(it, mapType) }
    }

    /** Keeps the map's controls and camera centre clear of views drawn over its edges. */
    fun setMapBottomMargin(left: Int, top: Int, right: Int, bottom: Int) {
        googleMap?.setPadding(left, top, right, bottom)
    }

    fun setInfoWindowEnabled(enabled: Boolean) {
        googleMap?.uiSettings?.isMapToolbarEnabled = enabled
    }

    /** Shows or hides the user's own position on the map (needs the location permission). */
    @SuppressLint("MissingPermission")
    fun setMyLocationEnabled(enabled: Boolean) {
        // Records the request even when the Google branch finds no permission and shows nothing.
        isMyLocationEnabled = enabled
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                if (isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    googleMap?.isMyLocationEnabled = enabled
                    googleMap?.setOnMyLocationChangeListener {
                        onLocationUpdateListener?.invoke(LatLng(it.latitude, it.longitude))
                    }
                }
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                // The overlay is made once, on the first enable with a ready map, and reused after
                // that.
                if (enabled && myLocationOverlay == null && mapView != null) {
                    myLocationOverlay = object : MyLocationNewOverlay(GpsMyLocationProvider(this), mapView) {
                        override fun onLocationChanged(location: Location?, source: IMyLocationProvider?) {
                            super.onLocationChanged(location, source)
                            location?.let { onLocationUpdateListener?.invoke(LatLng(it.latitude, it.longitude)) }
                        }
                    }
                    mapView?.overlays?.add(myLocationOverlay)
                }
                if (enabled) myLocationOverlay?.enableMyLocation() else myLocationOverlay?.disableMyLocation()
            }
        }
    }

    /**
     * Draws a geofence: type 1 a circle (radius in km) around the first point, 2 a rectangle of
     * the first four points, 3 a polygon. The colours are "#rrggbb" or "#aarrggbb" strings.
     */
    fun addGeofence(
        latLngList: ArrayList<LatLng>,
        radius: Double,
        shapeType: Int,
        geoName: String,
        fillColor: String,
        strokeColor: String
    ) {
        // Nothing is drawn for an empty list; a circle uses only the first point.
        if (latLngList.isEmpty()) return
        val fill = AppHelper.colorWithAlpha(fillColor, null, Constants.GEOFENCE_ALPHA)
        // parseColor throws on a string it cannot read.
        val stroke = Color.parseColor(strokeColor)
        val points = if (shapeType == 2) {
            // A rectangle needs four corners; with three or fewer points nothing is drawn.
            if (latLngList.size <= 3) return
            // The first four points plus the first again, e.g. A, B, C, D becomes A, B, C, D, A,
            // so the outline closes.
            latLngList.subList(0, 4) + latLngList[0]
        } else latLngList
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> googleMap?.let {
                val shape: Any = when (shapeType) {
                    1 -> it.addCircle(
                        CircleOptions().center(points[0]).radius(1000 * radius).fillColor(fill)
                            .strokeColor(stroke).strokeWidth(5f)
                    ).also { c -> c.tag = geoName }
                    // A rectangle is an outline only, with no fill, on both maps.
                    2 -> it.addPolyline(PolylineOptions().addAll(points).color(stroke).width(5f))
                        .also { p -> p.tag = geoName }
                    else -> it.addPolygon(
                        PolygonOptions().addAll(points).fillColor(fill).strokeColor(stroke).strokeWidth(5f)
                    ).also { p -> p.tag = geoName }
                }
                // Kept so setGeofencesVisible and clearGoogleGeofences reach it.
                googleGeofences.add(shape)
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val geoPoints = points.map { GeoPoint(it.latitude, it.longitude) }
                val shape: Overlay = if (shapeType == 2) {
                    org.osmdroid.views.overlay.Polyline().also {
                        it.setPoints(geoPoints)
                        it.outlinePaint.color = stroke
                        it.title = geoName
                    }
                } else {
                    org.osmdroid.views.overlay.Polygon().also {
                        it.points = if (shapeType == 1)
                            org.osmdroid.views.overlay.Polygon.pointsAsCircle(geoPoints[0], 1000 * radius)
                        else ArrayList(geoPoints)
                        it.outlinePaint.color = stroke
                        it.fillPaint.color = fill
                        it.title = geoName
                    }
                }
                mapView?.overlays?.add(shape)
                osmGeofences.add(shape)
                mapView?.invalidate()
            }
        }
    }

    fun setGeofencesVisible(visible: Boolean) {
        for (shape in googleGeofences) {
            when (shape) {
                is Circle -> shape.isVisible = visible
                is Polyline -> shape.isVisible = visible
                is Polygon -> shape.isVisible = visible
            }
        }
        // A disabled overlay stays on the map but is not drawn.
        osmGeofences.forEach { it.isEnabled = visible }
        mapView?.invalidate()
    }

    /** Removes the geofences drawn on the Google map. */
    fun clearGoogleGeofences() {
        googleGeofences.forEach { removeShape(it) }
        googleGeofences.clear()
    }

    /** Removes the geofences drawn on the osmdroid map. */
    fun clearOsmGeofences() {
        // Takes only the geofences off the map; the other overlays stay.
        mapView?.overlays?.removeAll(osmGeofences)
        osmGeofences.clear()
        mapView?.invalidate()
    }

    /** Removes the geofences on either map. */
    fun clearGeofences() {
        clearGoogleGeofences()
        clearOsmGeofences()
    }
}
