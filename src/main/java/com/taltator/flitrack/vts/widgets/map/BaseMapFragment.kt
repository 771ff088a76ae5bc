/*
 * Hosts one map inside a fragment and draws vehicles, geofences, routes and info markers on it,
 * using either Google Maps or osmdroid as chosen by VTSApplication's map provider, which most
 * methods read again on every call. initMap places a GoogleMapFragment or OsmMapFragment as a
 * child fragment. Its ready callbacks store the map handle, set up clustering and click handling,
 * then call onMapInitialized so the subclass can start drawing. Drawing methods return the created
 * Google object or osmdroid overlay as Any, and callers hand it back to the remove and visibility
 * methods. Geofence shapes are kept in six provider-specific lists that initMap resets and
 * clearGeofences empties. enableMyLocation connects a GoogleApiClient whose onConnected reads the
 * last known location and asks the user to turn on location settings if needed.
 */
package com.taltator.flitrack.vts.widgets.map

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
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
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.taltator.flitrack.vts.extra.AppHelper
import com.taltator.flitrack.vts.extra.Constants
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.MapTileSources
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.models.MapTypeBean
import com.taltator.flitrack.vts.widgets.BaseFragment
import com.taltator.flitrack.vts.widgets.map.google.GoogleMapFragment
import com.taltator.flitrack.vts.widgets.map.google.GoogleMapListener
import com.taltator.flitrack.vts.widgets.map.google.GoogleMarkerRenderer
import com.taltator.flitrack.vts.widgets.map.osm.OsmClusterRenderer
import com.taltator.flitrack.vts.widgets.map.osm.OsmMapFragment
import com.taltator.flitrack.vts.widgets.map.osm.OsmMapListener
import com.taltator.mytrack.vts.BuildConfig
import com.taltator.mytrack.vts.R

import org.osmdroid.bonuspack.clustering.StaticCluster
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow
import org.osmdroid.views.overlay.infowindow.InfoWindow
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

abstract class BaseMapFragment : BaseFragment(), OsmMapListener, GoogleMapListener,
    MapHelper, ClusterManager.OnClusterItemClickListener<MapMarker>,
    ClusterManager.OnClusterClickListener<MapMarker>,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Marker labelling the last tapped Google geofence shape. Each circle, polygon or polyline tap
     * removes it before adding a new one, so at most one such label is on the map.
     */
    private var selectedMarker: Marker? = null

    /**
     * Built and connected by buildGoogleApiClient. onDestroy disconnects it.
     */
    private var googleApiClient: GoogleApiClient? = null

    /**
     * Set by enableMyLocation. It is read when the last location arrives in onConnected, and also
     * inside the osmdroid first-fix handler, which checks it again when the handler runs. Clearing
     * it before the fix arrives therefore cancels the camera move.
     */
    private var followLocation: Boolean = false
    /**
     * Created in onOsmMapReady, where it starts receiving GPS locations. It is drawn only after
     * addMyLocationOverlay puts it into the map's overlays.
     */
    private var myLocationOverlay: MyLocationNewOverlay? = null
    /**
     * Assigned only in onConnected. Reading it before the first connection throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mLocationRequest: LocationRequest

    /**
     * Main and preview map handles stay null until their ready callbacks run. Most methods reach
     * them through safe calls, so calls made earlier do nothing.
     */
    private var osmMapView: MapView? = null
    private var osmPreviewMapView: MapView? = null
    private var googleMap: GoogleMap? = null
    private var googlePreviewMap: GoogleMap? = null
    /**
     * Assigned in initMap. onGoogleMapReady casts it back to GoogleMapFragment, so it must match
     * the provider that was active when initMap ran.
     */
    private lateinit var mapFragment: Fragment
    /**
     * Both are created in onGoogleMapReady. The manager gets this renderer and becomes the map's
     * marker-click and camera-idle listener.
     */
    private var googleMarkerRenderer: GoogleMarkerRenderer? = null
    private var googleClusterManager: ClusterManager<MapMarker>? = null
    /**
     * Created in onOsmMapReady and replaced by resetClusters. setClusteringDisabled and
     * resetClusters dereference it with !!, so they must run after the osmdroid map is ready.
     */
    private var osmClusterRender: OsmClusterRenderer? = null

    /**
     * Invoked by the Google map-loaded callback that onGoogleMapReady registers.
     */
    private var onMapReadyCallback: (() -> Unit)? = null
    /**
     * Receives the tapped MapMarker, from Google cluster-item taps and from osmdroid marker taps
     * in addMarkerItem.
     */
    private var onMarkerClickListener: ((Any) -> Unit)? = null
    /**
     * Receives the vehicle ids of a tapped cluster as strings, in the branch that does not zoom
     * into the cluster.
     */
    private var onClusterClickListener: ((ArrayList<String>) -> Unit)? = null
    /**
     * Invoked with the tapped position by the Google map-click listener.
     */
    private var onMapClickListener: ((LatLng) -> Unit)? = null

    // zoom level remembered by saveZoomLevel() and restored by restoreZoomLevel()
    private var savedZoomLevel: Double = 0.0

    /**
     * Geofence shapes, tracked so setGeofenceVisibility and clearGeofences can reach them. initMap
     * replaces each list, so only shapes drawn after the latest initMap are tracked. On osmdroid,
     * circles are Polygon overlays as well.
     */
    private var googleCircles: ArrayList<Circle>? = null
    private var googlePolylines: ArrayList<Polyline>? = null
    private var googlePolygons: ArrayList<Polygon>? = null
    private var osmCircles: ArrayList<org.osmdroid.views.overlay.Polygon>? = null
    private var osmPolylines: ArrayList<org.osmdroid.views.overlay.Polyline>? = null
    private var osmPolygons: ArrayList<org.osmdroid.views.overlay.Polygon>? = null

    /**
     * Builds a resource-icon marker for addMarkerItem. On Google the marker goes straight onto the
     * map, and a fresh Any() comes back when the map is not ready or addMarker gives null. On
     * osmdroid the marker is only built and returned: the caller adds it to the cluster renderer.
     * The title holds the vehicle id as text, which the osmdroid cluster handlers read back as the
     * id. The info window is null, so a tap opens no bubble.
     */
    private fun createMarker(
        center: LatLng,
        image: Int,
        anchorU: Float,
        anchorV: Float,
        rotation: Float,
        vehicleId: Int
    ): Any {
        return when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.let {
                    val markerOptions = MarkerOptions()
                    markerOptions.position(center)
                    markerOptions.flat(true)
                    markerOptions.rotation(rotation)
                    markerOptions.zIndex(2f)
                    // The z-index of 2 raises these markers above those drawn with the default
                    // z-index.
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(image))
                    markerOptions.anchor(anchorU, anchorV)
                    val tempMarker = it.addMarker(markerOptions)
                    tempMarker ?: Any()
                } ?: Any()
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val osmMarker = org.osmdroid.views.overlay.Marker(osmMapView)
                osmMarker.setPosition(GeoPoint(center.latitude, center.longitude))

                val mIcon =
                    BitmapFactory.decodeResource(resources, image)
                osmMarker.setIcon(BitmapDrawable(resources, mIcon))

                osmMarker.setFlat(true)
                osmMarker.setTitle(vehicleId.toString())
                osmMarker.setRotation(rotation)
                osmMarker.setInfoWindow(null as MarkerInfoWindow?)
                osmMarker.setAnchor(anchorU, anchorV)
                osmMarker
            }
        }
    }

    /**
     * Same as createMarker, but the icon is a ready-made Bitmap and the Google marker keeps the
     * default z-index. On osmdroid the angle is applied as 360 minus the given value. For example,
     * addMarkerItem passes 360, giving 0, because the bitmap is already rotated. A value of 30
     * would give 330.
     */
    private fun createBitmapMarker(
        center: LatLng,
        image: Bitmap,
        anchorU: Float,
        anchorV: Float,
        rotation: Float,
        vehicleId: Int
    ): Any {
        return when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.let {
                    val markerOptions = MarkerOptions()
                    markerOptions.position(center)
                    markerOptions.flat(true)
                    markerOptions.rotation(rotation)
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(image))
                    markerOptions.anchor(anchorU, anchorV)
                    val tempMarker = it.addMarker(markerOptions)
                    tempMarker ?: Any()
                } ?: Any()
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val osmMarker = org.osmdroid.views.overlay.Marker(osmMapView)
                osmMarker.setPosition(GeoPoint(center.latitude, center.longitude))

                osmMarker.setIcon(BitmapDrawable(resources, image))
                osmMarker.setFlat(true)
                osmMarker.setTitle(vehicleId.toString())
                osmMarker.setRotation(360 - rotation)
                osmMarker.setInfoWindow(null as MarkerInfoWindow?)
                osmMarker.setAnchor(anchorU, anchorV)
                osmMarker
            }
        }
    }

    /**
     * Connection is asynchronous: success arrives in onConnected and failure in the empty
     * onConnectionFailed. enableMyLocation calls this when there is no connected client.
     */
    private fun buildGoogleApiClient() {
        // A client built by an earlier call that has not connected yet is let go first.
        googleApiClient?.disconnect()
        val googleApiClientBuilder = GoogleApiClient.Builder(myContext)
        googleApiClientBuilder.addApi(LocationServices.API)
        googleApiClientBuilder.addConnectionCallbacks(this)
        googleApiClientBuilder.addOnConnectionFailedListener(this)
        googleApiClient = googleApiClientBuilder.build()
        googleApiClient?.connect()
    }

    /**
     * Runs on every connect and every reconnect, so each enableMyLocation call repeats the
     * last-location lookup and the settings check.
     */
    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {
        // A one-second, balanced-power request. In this class it is used only to describe the
        // needs for the location settings check below.
        mLocationRequest = LocationRequest()
        mLocationRequest.setInterval(1000L)
        mLocationRequest.setFastestInterval(1000L)
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(myContext)

        // When neither fine nor coarse permission is granted, it returns here. That skips both the
        // last-location lookup and the settings dialog.
        if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // lastLocation can be null when no fix is cached. In that case nothing happens. With a
        // location, Google moves the camera only if followLocation is set, and osmdroid adds the
        // my-location overlay. The osmdroid overlay handles following on its own first fix.
        fusedLocationClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location> {

            override fun onSuccess(location: Location?) {

                if (location != null) {
                    val latLng = LatLng(location.latitude, location.longitude)

                    if (VTSApplication.getInstance().getMapProvider() == MapProvider.MAP_PROVIDER_GOOGLE) {
                        if (followLocation) {
                            moveToLocation(latLng)
                        }
                    } else if (VTSApplication.getInstance().getMapProvider() == MapProvider.MAP_PROVIDER_OSM) {
                        addMyLocationOverlay()
                    }

                    fusedLocationClient.removeLocationUpdates(object : LocationCallback() {})
                }
            }
        })

        // setAlwaysShow(true) asks Play services to show the enable-location dialog for this
        // request.
        val settingsBuilder = LocationSettingsRequest.Builder()
        settingsBuilder.addLocationRequest(mLocationRequest)
        settingsBuilder.setAlwaysShow(true)

        val result: Task<LocationSettingsResponse> =
            LocationServices.getSettingsClient(myContext).checkLocationSettings(settingsBuilder.build())

        // getResult(ApiException) rethrows a settings failure as ApiException. Only
        // RESOLUTION_REQUIRED shows the system dialog, and its outcome reaches the activity's
        // onActivityResult with Constants.REQUEST_CHECK_SETTINGS. Any other status code is dropped
        // with no message.
        result.addOnCompleteListener(object : OnCompleteListener<LocationSettingsResponse> {
            override fun onComplete(task: Task<LocationSettingsResponse>) {
                try {
                    task.getResult(ApiException::class.java)
                } catch (exception: ApiException) {
                    if (exception.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            // Cast to a resolvable exception.
                            val resolvable = exception as ResolvableApiException
                            // Show the resolution dialog.
                            resolvable.startResolutionForResult(
                                myContext,
                                Constants.REQUEST_CHECK_SETTINGS
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            // Ignore the error.
                        }
                    }
                }
            }
        })
    }

    /**
     * Pairs with saveZoomLevel, which moves the osmdroid map to its maximum of 18. The saved level
     * comes back only while the current zoom is above 16. For example, saved 12, then zoomed to
     * 18, restores 12. If the zoom has meanwhile dropped to 16 or less, the saved value is not
     * applied. It always acts on the main osmdroid map, even when called for the preview.
     */
    fun restoreZoomLevel() {
        if (VTSApplication.getInstance().getMapProvider() == MapProvider.MAP_PROVIDER_OSM) {
            val currentZoomLevel = osmMapView?.zoomLevelDouble ?: 0.0
            if (currentZoomLevel > 16.0) {
                osmMapView?.controller?.setZoom(savedZoomLevel)
            }
        }
    }

    /**
     * onViewCreated calls this without arguments, so the defaults declared for refresh and
     * isPreview apply there. The provider is read once here to choose the child fragment, and
     * commit() runs the transaction later. The map handles therefore stay null until the ready
     * callbacks fire.
     */
    override fun initMap(refresh: Boolean, isPreview: Boolean) {
        // Fresh lists drop tracking of shapes from an earlier init, but those shapes are not
        // removed from the map.
        googleCircles = ArrayList()
        googlePolylines = ArrayList()
        googlePolygons = ArrayList()
        osmCircles = ArrayList()
        osmPolylines = ArrayList()
        osmPolygons = ArrayList()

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

        // The preview flag set here is cleared by onOsmPreviewMapReady or onGooglePreviewMapReady
        // once the preview map exists.
        if (isPreview) {
            helper.setPreviewMap(true)
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(getPreviewMapContainerId(), mapFragment)
            transaction.commit()
        } else {
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(getMapContainerId(), mapFragment)
            transaction.commit()
        }
    }

    /**
     * Stores the current osmdroid zoom, then jumps to the map's maximum (18, as set in
     * onOsmMapReady). restoreZoomLevel relies on that jump to exceed its threshold of 16. Google
     * maps are untouched.
     */
    fun saveZoomLevel() {
        if (VTSApplication.getInstance().getMapProvider() == MapProvider.MAP_PROVIDER_OSM) {
            savedZoomLevel = osmMapView?.zoomLevelDouble ?: 0.0
            osmMapView?.controller?.setZoom(osmMapView?.maxZoomLevel ?: 0.0)
        }
    }

    /**
     * On osmdroid the minimum is the 3.0 set in onOsmMapReady. On Google it is the map's own
     * minZoomLevel.
     */
    fun zoomToMinLevel() {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.let {
                    it.moveCamera(CameraUpdateFactory.zoomTo(it.minZoomLevel))
                }
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                osmMapView?.controller?.setZoom(osmMapView?.minZoomLevel ?: 0.0)
                osmMapView?.invalidate()
            }
        }
    }

    /**
     * Unlike createMarker, the osmdroid marker goes straight into the map's overlays rather than
     * into the cluster renderer, and it has no title. Pass the returned object to removeMarker to
     * take it off. A plain Any() comes back when the Google map is not ready.
     */
    override fun addMarker(
        latLng: LatLng,
        image: Int,
        anchorU: Float,
        anchorV: Float,
        rotation: Float
    ): Any {
        return when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.let {
                    val markerOptions = MarkerOptions()
                    markerOptions.position(latLng)
                    markerOptions.flat(true)
                    markerOptions.rotation(rotation)
                    markerOptions.zIndex(2f)
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(image))
                    markerOptions.anchor(anchorU, anchorV)
                    val tempMarker = it.addMarker(markerOptions)
                    tempMarker ?: Any()
                } ?: Any()
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val osmMarker = org.osmdroid.views.overlay.Marker(osmMapView)
                osmMarker.setPosition(GeoPoint(latLng.latitude, latLng.longitude))

                val mIcon = BitmapFactory.decodeResource(resources, image)
                osmMarker.setIcon(BitmapDrawable(resources, mIcon))

                osmMarker.setFlat(true)
                osmMarker.setRotation(rotation)
                osmMarker.setInfoWindow(null as MarkerInfoWindow?)
                osmMarker.setAnchor(anchorU, anchorV)
                osmMapView?.overlays?.add(osmMarker)
                osmMarker
            }
        }
    }

    /**
     * The listener gets vehicle ids as strings. On Google they are MapMarker.vehicleId values, and
     * on osmdroid they are the marker titles.
     */
    fun setOnClusterClickListener(listener: ((ArrayList<String>) -> Unit)?) {
        onClusterClickListener = listener
    }

    /**
     * Sets up a non-interactive preview: no multitouch, zoom kept to 3–18, and zoom buttons
     * hidden. No clustering or location overlay is created, and onMapInitialized is not called for
     * the preview.
     */
    override fun onOsmPreviewMapReady(mapView: MapView) {
        helper.setPreviewMap(false)
        this.osmPreviewMapView = mapView

        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setMultiTouchControls(false)
        mapView.setMinZoomLevel(3.0)
        mapView.setMaxZoomLevel(18.0)
        mapView.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
    }

    fun setOnMapReadyCallback(listener: (() -> Unit)?) {
        onMapReadyCallback = listener
    }

    fun setOnMarkerClickListener(listener: ((Any) -> Unit)?) {
        onMarkerClickListener = listener
    }

    /**
     * On Google only a style is applied to the preview. On osmdroid the preview's tile layer is
     * rebuilt from helper.mapProvider, but the zoom save and restore around it act on the main
     * osmdroid map.
     */
    fun applyPreviewMapType(mapType: Int) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googlePreviewMap?.let {
                    AppHelper(myContext).applyMapStyle(it, mapType)
                }
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                saveZoomLevel()
                // The old provider's cached tiles are dropped before a new provider and overlay
                // replace it.
                osmPreviewMapView?.tileProvider?.clearTileCache()

                val ctsProvider = MapTileProviderBasic(requireContext())

                val gson = Gson()
                // helper.mapProvider is JSON. A null result or a map id other than 3 or 4
                // leaves the default tile source.
                val mapTypeBean =
                    gson.fromJson(helper.mapProvider, MapTypeBean::class.java)

                var mapTileSource = MapTileSources.defaultTileSource()
                if (mapTypeBean != null) {
                    when (mapTypeBean.mapId) {
                        3 -> mapTileSource = MapTileSources.defaultTileSource()
                        4 -> mapTileSource = MapTileSources.tileSourceFor(requireContext())
                    }
                }

                ctsProvider.setTileSource(mapTileSource)

                val tilesOverlay = TilesOverlay(ctsProvider, requireContext())
                // Overlay index 0 is treated as the tile layer. The first overlay is removed
                // whenever the list is non-empty, and the new tiles overlay is inserted at 0. This
                // keeps it under every marker and shape. The night-mode lookup below also reads
                // index 0 as a TilesOverlay.
                val size = osmPreviewMapView?.overlays?.size ?: 0
                if (size > 0)
                    osmPreviewMapView?.overlays?.removeAt(0)

                osmPreviewMapView?.overlays?.add(0, tilesOverlay)

                osmPreviewMapView?.let { previewMap ->
                    val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    // Night mode applies TilesOverlay.INVERT_COLORS to the tile layer. Day and undefined modes
                    // clear it.
                    when (nightModeFlags) {
                        Configuration.UI_MODE_NIGHT_YES -> {
                            (previewMap.overlays[0] as TilesOverlay).setColorFilter(TilesOverlay.INVERT_COLORS)
                        }

                        Configuration.UI_MODE_NIGHT_NO -> {
                            (previewMap.overlays[0] as TilesOverlay).setColorFilter(null)
                        }

                        Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                            (previewMap.overlays[0] as TilesOverlay).setColorFilter(null)
                        }
                    }
                }

                restoreZoomLevel()
            }
        }
    }

    /**
     * On osmdroid this changes only the current renderer. resetClusters creates a new renderer, so
     * the setting must be applied again after a reset.
     */
    fun setClusteringDisabled(disabled: Boolean) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMarkerRenderer?.setClusteringDisabled(disabled)
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                // OSM maps here are zoomed from 3 to 18 and clustering applies up to this zoom:
                // 0 is below every zoom, which keeps markers unclustered; 100 clusters at every zoom.
                val maxClusteringZoom = if (disabled) 0 else 100
                osmClusterRender!!.setMaxClusteringZoomLevel(maxClusteringZoom)
            }
        }
    }

    /**
     * All gestures are turned off so the preview cannot be panned or zoomed. The handle is kept
     * for applyPreviewMapType.
     */
    override fun onGooglePreviewMapReady(googlePreviewMap: GoogleMap) {
        helper.setPreviewMap(false)
        googlePreviewMap.uiSettings.setAllGesturesEnabled(false)
        this.googlePreviewMap = googlePreviewMap
    }

    /**
     * Only the lists for the current provider are walked. Before initMap the lists are null, and
     * !! throws. The exception is caught and printed, and any exception stops the loop with the
     * earlier shapes already changed.
     */
    fun setGeofenceVisibility(visible: Boolean) {
        try {
            when (VTSApplication.getInstance().getMapProvider()) {
                MapProvider.MAP_PROVIDER_GOOGLE -> {
                    for (circle in googleCircles!!) {
                        circle.isVisible = visible
                    }

                    for (polyLine in googlePolylines!!) {
                        polyLine.isVisible = visible
                    }

                    for (polygon in googlePolygons!!) {
                        polygon.isVisible = visible
                    }
                }

                MapProvider.MAP_PROVIDER_OSM -> {
                    for (circle in osmCircles!!) {
                        circle.setVisible(visible)
                    }

                    for (polyLine in osmPolylines!!) {
                        polyLine.setVisible(visible)
                    }

                    for (polygon in osmPolygons!!) {
                        polygon.setVisible(visible)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Draws nothing on either provider. It always returns a new plain Any().
     */
    override fun addDirectionArrow(
        prevLatLng: LatLng,
        nextLatLng: LatLng,
        height: Int,
        width: Int
    ): Any {
        return Any()
    }

    /**
     * Runs once the child GoogleMapFragment's map is ready. The cluster manager becomes the map's
     * marker-click and camera-idle listener, so it reclusters when the camera stops and routes
     * taps to onClusterItemClick and onClusterClick. onMapInitialized runs at the end,
     * synchronously. onMapReadyCallback fires later, when the map reports it has loaded.
     */
    override fun onGoogleMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        // The stored type id goes through the same mapping as the type panel's; an id of 0 (none
        // chosen yet) keeps the normal map instead of a blank one.
        AppHelper(myContext).applyMapSettings(googleMap)

        googleClusterManager = ClusterManager(myContext, googleMap)
        googleMarkerRenderer =
            GoogleMarkerRenderer(
                myContext,
                googleMap,
                googleClusterManager!!
            )
        this.googleMap?.setOnMarkerClickListener(googleClusterManager)
        this.googleMap?.setOnCameraIdleListener(googleClusterManager)

        // Hides the map toolbar that Google Maps otherwise shows after a marker tap.
        this.googleMap?.uiSettings?.isMapToolbarEnabled = false

        googleClusterManager?.setOnClusterItemClickListener(this)
        googleClusterManager?.setOnClusterClickListener(this)
        googleClusterManager?.renderer = googleMarkerRenderer

        (mapFragment as GoogleMapFragment).setOnMapLoadedCallback {
            getOnMapReadyCallback()?.invoke()
        }

        googleMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng) {
                getOnMapClickListener()?.invoke(latLng)
            }
        })

        // Only clickable circles fire this, meaning those from drawCircle and drawGeofence.
        // circle.radius is in metres, e.g. 500 for a geofence radius of 0.5. The label text is the
        // circle's tag. drawCircle sets no tag, so its circles are labelled "null".
        googleMap.setOnCircleClickListener(object : GoogleMap.OnCircleClickListener {
            override fun onCircleClick(circle: Circle) {

                if (selectedMarker != null) {
                    selectedMarker?.remove()
                    selectedMarker = null
                }

                val sLatLong =
                    AppHelper.destinationPoint(circle.center, circle.radius, 90.0)

                selectedMarker =
                    AppHelper.addIndexedGeoMarker(
                        sLatLong,
                        myContext,
                        googleMap,
                        "${circle.tag}",
                        3
                    )
            }
        })

        googleMap.setOnPolygonClickListener(object : GoogleMap.OnPolygonClickListener {
            override fun onPolygonClick(polygon: Polygon) {
                if (selectedMarker != null)
                    selectedMarker?.remove()

                // The bounds of all polygon vertices and the vertex list go to
                // AppHelper.nearestPoint, which picks where the label goes. The old label is
                // removed but the field is reassigned straight after.
                val builder = LatLngBounds.Builder()
                val sLatLngList = polygon.points as ArrayList<LatLng>

                for (latLng in sLatLngList) {
                    builder.include(latLng)
                }

                val bounds = builder.build()
                val sLatLong = AppHelper.nearestPoint(bounds, sLatLngList)

                selectedMarker =
                    AppHelper.addIndexedGeoMarker(
                        sLatLong,
                        myContext,
                        googleMap,
                        "${polygon.tag}",
                        4
                    )
            }
        })

        // Only clickable polylines reach this. Google polylines are not clickable by default, so
        // here it is the drawGeofence rectangles, which have five points. The label goes on the
        // second point, points[1]. A polyline with fewer than two points would throw here.
        googleMap.setOnPolylineClickListener(object : GoogleMap.OnPolylineClickListener {
            override fun onPolylineClick(polyline: Polyline) {

                if (selectedMarker != null) {
                    selectedMarker?.remove()
                    selectedMarker = null
                }

                selectedMarker =
                    AppHelper.addGeoMarker(polyline.points[1], myContext, googleMap, "${polyline.tag}")
            }
        })

        onMapInitialized()
    }

    /**
     * On Google the item is added only if its position lies inside bounds, which must be non-null
     * on that provider. Items outside are dropped, not kept for later, and nothing is redrawn
     * until refreshMarkers or a camera-idle recluster. On osmdroid, bounds is ignored and every
     * item becomes a Marker in the cluster renderer. mapItem must be a MapMarker on both
     * providers.
     */
    fun addMarkerItem(bounds: LatLngBounds?, mapItem: Any) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val clusterItem = mapItem as MapMarker
                if (bounds!!.contains(clusterItem.position)) {
                    googleClusterManager?.addItem(clusterItem)
                }
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val item = mapItem as MapMarker
                val rotation = item.angle

                // The osmdroid icon carries its rotation inside the bitmap. The labelled bitmap is
                // built with the angle. The plain icon is turned by a Matrix, and createBitmap's
                // filter flag smooths the rotated edges. That is why the marker itself is given
                // 360, which createBitmapMarker turns into 0.
                val bitmapDraw: Bitmap = if (helper.showMarkerLabel) {
                    ImageHelper(requireContext()).getLabeledMarkerBitmap(
                        item.vehicleType,
                        item.vehicleStatus,
                        item.vehicleNumber,
                        rotation
                    )
                } else {
                    val mipmap: Int = ImageHelper(
                        requireContext()
                    ).getVehicleIcon(
                        item.vehicleType,
                        item.vehicleStatus
                    )

                    val rotateBitmap = BitmapFactory.decodeResource(resources, mipmap)
                    val matrix = Matrix()
                    matrix.postRotate(rotation)
                    Bitmap.createBitmap(rotateBitmap, 0, 0, rotateBitmap.width, rotateBitmap.height, matrix, true)
                }

                val mCustomMarker: org.osmdroid.views.overlay.Marker

                // Vehicles use the rotated bitmap built above. Other item types use a resource
                // icon looked up by the vehicle id text, with rotation 360, which is one full
                // turn.
                if (item.type == Constants.MARKER_TYPE_VEHICLE) {
                    AppHelper.isSensitiveKeyword(item.vehicleType)

                    mCustomMarker = createBitmapMarker(
                        item.position,
                        bitmapDraw,
                        0.5f,
                        1.0f,
                        360.0f,
                        item.vehicleId
                    ) as org.osmdroid.views.overlay.Marker

                    // Returning true consumes the tap, so the marker's own default handling does
                    // not run. The listener receives the original item, not the osmdroid Marker.
                    mCustomMarker.setOnMarkerClickListener(object :
                        org.osmdroid.views.overlay.Marker.OnMarkerClickListener {
                        override fun onMarkerClick(marker: org.osmdroid.views.overlay.Marker?, mapView: MapView?): Boolean {
                            getOnMarkerClickListener()?.invoke(mapItem)
                            return true
                        }
                    })
                } else {
                    mCustomMarker = createMarker(
                        item.position,
                        ImageHelper(myContext).getMarkerIcon(item.vehicleId.toString()),
                        0.5f,
                        1.0f,
                        360.0f,
                        item.vehicleId
                    ) as org.osmdroid.views.overlay.Marker

                    mCustomMarker.setOnMarkerClickListener(object :
                        org.osmdroid.views.overlay.Marker.OnMarkerClickListener {
                        override fun onMarkerClick(marker: org.osmdroid.views.overlay.Marker?, mapView: MapView?): Boolean {
                            getOnMarkerClickListener()?.invoke(mapItem)
                            return true
                        }
                    })
                }

                osmClusterRender?.add(mCustomMarker)
            }
        }
    }

    /**
     * Opens an info bubble with location, type and time. The location line is hidden when location
     * is empty. On Google the adapter applies to the whole map, so each call replaces the view set
     * by the previous one. The window is shown at once, and a plain Any() comes back when the map
     * is not ready. On osmdroid the marker gets its own InfoWindow, which fills its fields each
     * time it opens. The marker is added straight to the overlays, with its angle applied as 360
     * minus rotation.
     */
    open fun addInfoMarker(
        location: String,
        type: String,
        dateTime: String,
        latLng: LatLng,
        image: Int,
        anchorU: Float,
        anchorV: Float,
        rotation: Float
    ): Any {
        return when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val view: View = LayoutInflater.from(myContext)
                    .inflate(R.layout.lay_info_window, null)

                val tvLocation = view.findViewById<TextView>(R.id.tv_location)
                val tvAlertType = view.findViewById<TextView>(R.id.tv_alerttype)
                val tvAlertDateTime = view.findViewById<TextView>(R.id.tv_alertdatetime)

                if (location.isNotEmpty()) {
                    tvLocation.visibility = View.VISIBLE
                } else {
                    tvLocation.visibility = View.GONE
                }

                tvLocation.text = location
                tvAlertType.text = type
                tvAlertDateTime.text = dateTime

                googleMap?.setInfoWindowAdapter(MarkerInfoWindowAdapter(view))

                val infoMarker = googleMap?.let {
                    val markerOptions = MarkerOptions()
                    markerOptions.position(latLng)
                    markerOptions.flat(true)
                    markerOptions.title(location)
                    markerOptions.rotation(rotation)
                    markerOptions.zIndex(2.0f)
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(image))
                    markerOptions.anchor(anchorU, anchorV)
                    it.addMarker(markerOptions)
                }

                infoMarker?.showInfoWindow()
                infoMarker ?: Any()
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val osmMarker = org.osmdroid.views.overlay.Marker(osmMapView)
                osmMarker.setPosition(GeoPoint(latLng.latitude, latLng.longitude))

                val mIcon = BitmapFactory.decodeResource(resources, image)
                osmMarker.setIcon(BitmapDrawable(resources, mIcon))

                osmMarker.setFlat(true)
                val osmRotation = 360 - rotation
                osmMarker.setRotation(osmRotation)
                osmMarker.setAnchor(anchorU, anchorV)

                val layoutId = R.layout.lay_info_window_osm
                val bubble: InfoWindow =
                    object : InfoWindow(layoutId, osmMapView) {
                        override fun onClose() {}
                        override fun onOpen(item: Any?) {
                            val tvLocation =
                                mView.findViewById<TextView>(R.id.tv_location)
                            val tvAlertType = mView.findViewById<TextView>(R.id.tv_alerttype)
                            val tvAlertDateTime = mView.findViewById<TextView>(R.id.tv_alertdatetime)

                            if (location.isNotEmpty()) {
                                tvLocation.visibility = View.VISIBLE
                            } else {
                                tvLocation.visibility = View.GONE
                            }

                            tvLocation.text = location
                            tvAlertType.text = type
                            tvAlertDateTime.text = dateTime
                        }
                    }

                osmMarker.setInfoWindow(bubble)
                osmMarker.showInfoWindow()

                osmMarker.setRotation(osmRotation)
                osmMarker.setAnchor(anchorU, anchorV)

                osmMapView?.overlays?.add(osmMarker)
                osmMarker
            }
        }
    }

    /**
     * Same as addInfoMarker, with a ready-made Bitmap instead of a drawable resource as the icon.
     */
    fun addInfoBitmapMarker(
        location: String,
        type: String,
        dateTime: String,
        latLng: LatLng,
        imageId: Bitmap,
        anchorU: Float,
        anchorV: Float,
        rotation: Float
    ): Any {
        return when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val view: View = LayoutInflater.from(myContext)
                    .inflate(R.layout.lay_info_window, null)

                val tvLocation = view.findViewById<TextView>(R.id.tv_location)
                val tvAlertType = view.findViewById<TextView>(R.id.tv_alerttype)
                val tvAlertDateTime = view.findViewById<TextView>(R.id.tv_alertdatetime)

                if (location.isNotEmpty()) {
                    tvLocation.visibility = View.VISIBLE
                } else {
                    tvLocation.visibility = View.GONE
                }

                tvLocation.text = location
                tvAlertType.text = type
                tvAlertDateTime.text = dateTime

                googleMap?.setInfoWindowAdapter(MarkerInfoWindowAdapter(view))

                val infoMarker = googleMap?.let {
                    val markerOptions = MarkerOptions()
                    markerOptions.position(latLng)
                    markerOptions.flat(true)
                    markerOptions.title(location)
                    markerOptions.rotation(rotation)
                    markerOptions.zIndex(2.0f)
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(imageId))
                    markerOptions.anchor(anchorU, anchorV)
                    it.addMarker(markerOptions)
                }

                infoMarker?.showInfoWindow()
                infoMarker ?: Any()
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val osmMarker = org.osmdroid.views.overlay.Marker(osmMapView)
                osmMarker.setPosition(GeoPoint(latLng.latitude, latLng.longitude))

                osmMarker.setIcon(BitmapDrawable(resources, imageId))
                osmMarker.setFlat(true)

                val osmRotation = 360 - rotation
                osmMarker.setRotation(osmRotation)
                osmMarker.setAnchor(anchorU, anchorV)

                val layoutId = R.layout.lay_info_window_osm
                val bubble: InfoWindow =
                    object : InfoWindow(layoutId, osmMapView) {
                        override fun onClose() {}
                        override fun onOpen(item: Any?) {
                            val tvLocation =
                                mView.findViewById<TextView>(R.id.tv_location)
                            val tvAlertType = mView.findViewById<TextView>(R.id.tv_alerttype)
                            val tvAlertDateTime = mView.findViewById<TextView>(R.id.tv_alertdatetime)

                            if (location.isNotEmpty()) {
                                tvLocation.visibility = View.VISIBLE
                            } else {
                                tvLocation.visibility = View.GONE
                            }

                            tvLocation.text = location
                            tvAlertType.text = type
                            tvAlertDateTime.text = dateTime
                        }
                    }

                osmMarker.setInfoWindow(bubble)
                osmMarker.showInfoWindow()

                osmMarker.setRotation(osmRotation)
                osmMarker.setAnchor(anchorU, anchorV)

                osmMapView?.overlays?.add(osmMarker)
                osmMarker
            }
        }
    }

    /**
     * padding is in pixels on both providers. Google uses LatLngBounds and osmdroid uses a
     * BoundingBox built from the same points.
     */
    open fun zoomToBounds(padding: Int, data: ArrayList<LatLng>, animate: Boolean) {
        val builder = LatLngBounds.Builder()
        val list = ArrayList<GeoPoint>()

        for (latLng in data) {
            builder.include(latLng)
            list.add(GeoPoint(latLng.latitude, latLng.longitude))
        }

        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                if (animate) {
                    // With animate set the camera animates; otherwise it jumps. The bounds builder
                    // throws when data is empty.
                    googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding))
                } else {
                    googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding))
                }
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val boundingBox = BoundingBox.fromGeoPoints(list)
                osmMapView?.zoomToBoundingBox(boundingBox, animate, padding)
                osmMapView?.invalidate()
            }
        }
    }

    /**
     * The Google polyline is not clickable, so taps never reach the polyline label handler in
     * onGoogleMapReady. On osmdroid the line is not added to the geofence lists, so clearGeofences
     * leaves it; removePolyline takes it off. A plain Any() comes back when the Google map is not
     * ready.
     */
    override fun addPolyline(color: Int, width: Int, data: ArrayList<LatLng>): Any {
        return when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.let {
                    val polylineOptions = PolylineOptions()
                    polylineOptions.addAll(data)
                    polylineOptions.width(width.toFloat())
                    polylineOptions.color(color)
                    val tempPolyline = it.addPolyline(polylineOptions)
                    tempPolyline ?: Any()
                } ?: Any()
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val points: ArrayList<GeoPoint> = arrayListOf()
                data.forEach { points.add(GeoPoint(it.latitude, it.longitude)) }

                val line = org.osmdroid.views.overlay.Polyline()
                line.outlinePaint.color = color
                line.outlinePaint.strokeWidth = width.toFloat()
                line.setPoints(points)

                // inserted right above the tiles overlay at index 0
                osmMapView?.overlayManager?.add(1, line)
                line
            }
        }
    }

    /** Draws the vehicle markers again at their new positions. */
    fun refreshMarkers() {
        when (VTSApplication.getInstance().getMapProvider()) {
            // On Google, cluster() recomputes and redraws the clusters from the manager's items.
            // On osmdroid the view is only asked to redraw.
            MapProvider.MAP_PROVIDER_GOOGLE -> googleClusterManager?.cluster()
            MapProvider.MAP_PROVIDER_OSM -> osmMapView?.invalidate()
        }
    }

    /**
     * Removes every clustered vehicle marker. On Google the items are cleared and the map
     * reclustered, so the markers vanish. On osmdroid the old renderer's markers and the renderer
     * itself leave the overlays, and a new empty renderer with default settings takes its place.
     * Max clustering zoom from setClusteringDisabled is not carried over. The new renderer is not
     * added to the overlays here.
     */
    fun resetClusters() {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleClusterManager?.clearItems()
                googleClusterManager?.cluster()
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                //NOTE: Remove clusters from overlay
                osmMapView?.overlays?.removeAll(osmClusterRender!!.items)

                //NOTE: Remove cluster items
                osmClusterRender?.items?.clear()

                //NOTE: Remove cluster renderer
                osmMapView?.overlays?.remove(osmClusterRender!!)

                osmClusterRender =
                    OsmClusterRenderer(
                        myContext
                    )
                osmClusterRender?.setClusterListener(object : OsmClusterRenderer.OsmClusterListener {
                    override fun onClusterClick(
                        marker: org.osmdroid.views.overlay.Marker,
                        mapView: MapView,
                        cluster: StaticCluster
                    ) {
                        val vehicleIds = ArrayList<String>()
                        // The same test as in onOsmMapReady: with this build's id, the cluster's
                        // vehicle ids go to the listener.
                        if (!BuildConfig.APPLICATION_ID.contains("eyesline")) {
                            // Marker titles hold the vehicle id text set by createMarker and
                            // createBitmapMarker.
                            for (index in 0 until cluster.size) {
                                vehicleIds.add(cluster.getItem(index).title)
                            }
                            getOnClusterClickListener()?.invoke(vehicleIds)
                        } else {
                            // The other branch animates the map to the box around the cluster's
                            // members, with a 100-pixel border.
                            val waypoints = ArrayList<GeoPoint>()
                            for (index in 0 until cluster.size) {
                                waypoints.add(cluster.getItem(index).position)
                            }

                            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(waypoints), true, 100)
                        }
                    }
                })
            }
        }
    }

    /**
     * Shapes are removed from both providers' lists whatever the current provider. The lists are
     * then emptied, so a second call does nothing. Before initMap the lists are null and !!
     * throws, and nothing here catches it.
     */
    fun clearGeofences() {
        for (circle: org.osmdroid.views.overlay.Polygon in osmCircles!!) {
            osmMapView?.overlayManager?.remove(circle)
        }

        for (polyline: org.osmdroid.views.overlay.Polyline in osmPolylines!!) {
            osmMapView?.overlayManager?.remove(polyline)
        }

        for (polygon: org.osmdroid.views.overlay.Polygon in osmPolygons!!) {
            osmMapView?.overlayManager?.remove(polygon)
        }

        // removes the circles from google map
        for (circle: Circle in googleCircles!!) {
            circle.remove()
        }

        // removes the polylines from google map
        for (polyline: Polyline in googlePolylines!!) {
            polyline.remove()
        }

        // removes the polygons from google map
        for (polygon: Polygon in googlePolygons!!) {
            polygon.remove()
        }

        googleCircles?.clear()
        googlePolylines?.clear()
        googlePolygons?.clear()
        osmCircles?.clear()
        osmPolylines?.clear()
        osmPolygons?.clear()
    }

    /**
     * radius is in kilometres and is multiplied by 1000 into metres, e.g. 2.5 becomes 2500 m. The
     * shape is tracked as a geofence circle but has no tag or title. A null center or radius
     * throws, with no catch here. Google circles are clickable with a transparent fill.
     */
    fun drawCircle(center: LatLng?, radius: Double?, color: Int) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                val circleOption = CircleOptions()
                circleOption.center(center!!)
                circleOption.radius(radius!! * 1000)
                circleOption.fillColor(Color.TRANSPARENT)
                circleOption.clickable(true)
                circleOption.strokeColor(color)
                circleOption.strokeWidth(5f)

                googleMap?.let {
                    val tempCircle = it.addCircle(circleOption)
                    googleCircles?.add(tempCircle)
                }
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                val circle = org.osmdroid.views.overlay.Polygon()

                val circlePoints = GeoPoint(center!!.latitude, center.longitude)
                // pointsAsCircle returns a ring of points around the centre, so the osmdroid
                // circle is a polygon.
                circle.setPoints(org.osmdroid.views.overlay.Polygon.pointsAsCircle(circlePoints, radius!! * 1000))
                circle.outlinePaint.strokeWidth = 5f
                circle.outlinePaint.color = color
                circle.fillPaint.color = Color.TRANSPARENT

                circle.setInfoWindow(BasicInfoWindow(R.layout.bonuspack_bubble, osmMapView))

                // Inserted at index 1, just above the tile overlay at 0.
                osmMapView?.overlayManager?.add(1, circle)

                osmCircles?.add(circle)
            }
        }
    }

    /**
     * On Google the zoom argument is not used: the camera always animates to zoom 15.6. On
     * osmdroid it animates to the given zoom over 1000 ms.
     */
    override fun animateToLocation(latLng: LatLng, zoom: Double) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.6f))
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                osmMapView?.controller?.animateTo(
                    GeoPoint(latLng.latitude, latLng.longitude),
                    zoom,
                    1000L
                )
                osmMapView?.invalidate()
            }
        }
    }

    /**
     * shapeType 1 is a circle around the first point with radius in kilometres. Type 2 is a closed
     * rectangle outline from the first four points, and needs at least four. Type 3 is a polygon
     * through every point. Any other value draws nothing. The early returns leave the whole
     * function. A bad colour string makes Color.parseColor throw, and the catch below prints it,
     * so that shape is not drawn. On Google the geofence name becomes the shape's tag, and on
     * osmdroid its title.
     */
    fun drawGeofence(
        latLngList: ArrayList<LatLng>?,
        radius: Double,
        shapeType: Int,
        geoName: String,
        fillColor: String,
        strokeColor: String
    ) {
        try {
            when (VTSApplication.getInstance().getMapProvider()) {
                MapProvider.MAP_PROVIDER_GOOGLE -> {
                    if (shapeType == 1) {
                        val circleOption = CircleOptions()
                        circleOption.center(latLngList!![0])
                        // For example, radius 0.3 gives a 300 m circle.
                        circleOption.radius(1000 * radius)
                        circleOption.fillColor(
                            AppHelper.colorWithAlpha(
                                fillColor,
                                null,
                                Constants.GEOFENCE_ALPHA
                            )
                        )
                        circleOption.strokeColor(Color.parseColor(strokeColor))
                        circleOption.clickable(true)
                        circleOption.strokeWidth(5f)

                        googleMap?.let {
                            val tempCircle = it.addCircle(circleOption)
                            tempCircle?.tag = geoName
                            googleCircles?.add(tempCircle)
                        }
                    } else if (shapeType == 2) {
                        if (latLngList == null) return
                        // With 3 or fewer points nothing is drawn. Points past the fourth are
                        // ignored, and the first point is added again to close the outline.
                        if (latLngList.size <= 3) return

                        val polylineOption = PolylineOptions()
                        polylineOption.add(latLngList[0])
                        polylineOption.add(latLngList[1])
                        polylineOption.add(latLngList[2])
                        polylineOption.add(latLngList[3])
                        polylineOption.add(latLngList[0])
                        polylineOption.color(Color.parseColor(strokeColor))
                        polylineOption.width(5f)
                        polylineOption.clickable(true)

                        googleMap?.let {
                            val tempPolyline = it.addPolyline(polylineOption)
                            tempPolyline?.tag = geoName
                            googlePolylines?.add(tempPolyline)
                        }
                    } else if (shapeType == 3) {
                        if (latLngList == null) return

                        val polygonOptions = PolygonOptions()
                        polygonOptions.fillColor(
                            AppHelper.colorWithAlpha(
                                fillColor,
                                null,
                                Constants.GEOFENCE_ALPHA
                            )
                        )
                        polygonOptions.strokeColor(Color.parseColor(strokeColor))
                        polygonOptions.clickable(true)
                        polygonOptions.strokeWidth(5f)
                        polygonOptions.addAll(latLngList)

                        googleMap?.let {
                            val tempPolygon = it.addPolygon(polygonOptions)
                            tempPolygon?.tag = geoName
                            googlePolygons?.add(tempPolygon)
                        }
                    }
                }

                MapProvider.MAP_PROVIDER_OSM -> {
                    if (shapeType == 1) {

                        val circle = org.osmdroid.views.overlay.Polygon()
                        val circlePoints = GeoPoint(
                            latLngList!![0].latitude,
                            latLngList[0].longitude
                        )
                        // The osmdroid circle is added on top of the overlays, unlike drawCircle,
                        // which inserts at index 1. Its title appears in the bonuspack bubble when
                        // tapped.
                        circle.setPoints(org.osmdroid.views.overlay.Polygon.pointsAsCircle(circlePoints, 1000 * radius))
                        circle.outlinePaint.strokeWidth = 5f
                        circle.outlinePaint.color = Color.parseColor(strokeColor)
                        circle.fillPaint.color = AppHelper.colorWithAlpha(
                            fillColor,
                            null,
                            Constants.GEOFENCE_ALPHA
                        )
                        circle.setTitle(geoName)

                        circle.setInfoWindow(BasicInfoWindow(R.layout.bonuspack_bubble, osmMapView))

                        osmMapView?.overlayManager?.add(circle)
                        osmCircles?.add(circle)

                    } else if (shapeType == 2) {
                        if (latLngList == null) return
                        if (latLngList.size <= 3) return

                        val line = org.osmdroid.views.overlay.Polyline()
                        line.outlinePaint.color = Color.parseColor(strokeColor)
                        line.outlinePaint.strokeWidth = 5f

                        val subList = latLngList.subList(0, 4)

                        for (latLng in subList) {
                            line.addPoint(
                                GeoPoint(
                                    latLng.latitude,
                                    latLng.longitude
                                )
                            )
                        }

                        //NOTE: Add the first point again to complete the rectangle
                        line.addPoint(
                            GeoPoint(latLngList[0].latitude, latLngList[0].longitude)
                        )

                        line.setTitle(geoName)

                        line.setInfoWindow(BasicInfoWindow(R.layout.bonuspack_bubble, osmMapView))

                        osmMapView?.overlayManager?.add(line)
                        osmPolylines?.add(line)

                    } else if (shapeType == 3) {

                        // The osmdroid polygon uses a fixed 0.05 alpha and a 3-pixel stroke, where
                        // the Google polygon uses Constants.GEOFENCE_ALPHA and 5 pixels.
                        val points = ArrayList<GeoPoint>()
                        for (latLng in latLngList!!) {
                            points.add(
                                GeoPoint(
                                    latLng.latitude,
                                    latLng.longitude
                                )
                            )
                        }

                        val polygon = org.osmdroid.views.overlay.Polygon()
                        polygon.setPoints(points)
                        polygon.outlinePaint.color = Color.parseColor(strokeColor)
                        polygon.outlinePaint.strokeWidth = 3f
                        polygon.fillPaint.color = AppHelper.colorWithAlpha(
                            fillColor,
                            null,
                            0.05f
                        )
                        polygon.setTitle(geoName)

                        polygon.setInfoWindow(BasicInfoWindow(R.layout.bonuspack_bubble, osmMapView))

                        osmMapView?.overlayManager?.add(polygon)
                        osmPolygons?.add(polygon)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null until onGoogleMapReady has run, and it stays null on osmdroid.
     */
    fun getClusterManager(): ClusterManager<MapMarker>? {
        return googleClusterManager
    }

    fun getMarkerRenderer(): GoogleMarkerRenderer? {
        return googleMarkerRenderer
    }

    /**
     * The initial MAPNIK tile source is what shows until applyMapType inserts its own tiles
     * overlay at index 0. enableMyLocation starts the GPS provider here. The overlay is drawn only
     * after addMyLocationOverlay. onMapInitialized is called last, so subclass drawing happens
     * after the cluster renderer exists.
     */
    override fun onOsmMapReady(mapView: MapView) {
        this.osmMapView = mapView

        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setMultiTouchControls(true)
        mapView.setMinZoomLevel(3.0)
        mapView.setMaxZoomLevel(18.0)
        mapView.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)

        val locationProvider = GpsMyLocationProvider(myContext)
        myLocationOverlay = MyLocationNewOverlay(locationProvider, mapView)

        myLocationOverlay?.enableMyLocation()

        val mIcon = AppHelper.createMarkerBitmap(myContext, R.drawable.ic_current_location)
        // The same bitmap serves as both the standing icon and the moving direction arrow.
        myLocationOverlay?.setDirectionArrow(mIcon, mIcon)
        myLocationOverlay?.setPersonHotspot(0.1f, 0.1f)

        osmClusterRender =
            OsmClusterRenderer(
                myContext
            )
        osmClusterRender?.setClusterListener(object : OsmClusterRenderer.OsmClusterListener {
            override fun onClusterClick(
                marker: org.osmdroid.views.overlay.Marker,
                mapView: MapView,
                cluster: StaticCluster
            ) {
                val vehicleIds = ArrayList<String>()

                // With this build's id, this renderer passes vehicle ids to the listener.
                if (!BuildConfig.APPLICATION_ID.contains("eyesline")) {
                    for (index in 0 until cluster.size) {
                        vehicleIds.add(cluster.getItem(index).title)
                    }
                    getOnClusterClickListener()?.invoke(vehicleIds)
                } else {
                    val waypoints = ArrayList<GeoPoint>()
                    for (index in 0 until cluster.size) {
                        waypoints.add(cluster.getItem(index).position)
                    }

                    mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(waypoints), true, 100)
                }
            }
        })

        onMapInitialized()
    }

    /**
     * The permission check applies only on Google. When it fails, the method returns before
     * touching the API client. A connected client is reconnected, which runs onConnected again;
     * otherwise a new client is built. On osmdroid the only permission check is the one in
     * onConnected.
     */
    @SuppressLint("MissingPermission")
    fun enableMyLocation(followLocation: Boolean) {
        this.followLocation = followLocation
        if (VTSApplication.getInstance().getMapProvider() == MapProvider.MAP_PROVIDER_GOOGLE) {
            if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            // The blue location dot is shown while the built-in my-location button stays hidden.
            googleMap?.isMyLocationEnabled = true
            googleMap?.uiSettings?.isMyLocationButtonEnabled = false
        }

        if (googleApiClient != null && googleApiClient!!.isConnected) {
            googleApiClient?.reconnect()
        } else {
            buildGoogleApiClient()
        }
    }

    fun getGoogleMap(): GoogleMap? {
        return googleMap
    }

    /**
     * Supplied by the subclass: the view id that initMap replaces with the main map fragment.
     */
    protected abstract fun getMapContainerId(): Int

    /**
     * The view id used instead when initMap is called with isPreview set.
     */
    protected abstract fun getPreviewMapContainerId(): Int

    fun getOsmMapView(): MapView? {
        return osmMapView
    }

    fun getOnClusterClickListener(): ((ArrayList<String>) -> Unit)? {
        return onClusterClickListener
    }

    fun getOnMapReadyCallback(): (() -> Unit)? {
        return onMapReadyCallback
    }

    fun getOnMapClickListener(): ((LatLng) -> Unit)? {
        return onMapClickListener
    }

    fun getOnMarkerClickListener(): ((Any) -> Unit)? {
        return onMarkerClickListener
    }

    fun getOsmClusterRender(): OsmClusterRenderer? {
        return osmClusterRender
    }

    /**
     * Nothing is done. A suspended client gets no new location or settings check until
     * enableMyLocation runs again.
     */
    override fun onConnectionSuspended(cause: Int) {
    }

    /**
     * Adds the overlay without checking whether it is already present. The first-fix handler runs
     * off the UI thread, so the camera move is posted back to it. myLocation is read with !!,
     * which relies on a fix existing once the handler runs.
     */
    fun addMyLocationOverlay() {
        osmMapView?.overlays?.add(myLocationOverlay)

        if (followLocation) {
            myLocationOverlay?.runOnFirstFix(Runnable {
                myContext.runOnUiThread(Runnable {
                    if (followLocation) {
                        moveToLocation(
                            LatLng(
                                myLocationOverlay?.myLocation!!.latitude,
                                myLocationOverlay?.myLocation!!.longitude
                            )
                        )
                    }
                })
            })
        }
    }

    /**
     * Only for Google. The !! throws while googleMap is null, which includes every osmdroid
     * session. addMarkerItem uses these bounds to skip items that are off screen.
     */
    fun getVisibleBounds(): LatLngBounds {
        return googleMap?.projection?.visibleRegion?.latLngBounds!!
    }

    /**
     * Returns 0 when the current provider's map is not ready.
     */
    fun getZoomLevel(): Float {
        return when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.cameraPosition?.zoom ?: 0F
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                osmMapView?.zoomLevelDouble?.toFloat() ?: 0F
            }
        }
    }

    /**
     * The argument must be the object addPolyline returned under the current provider. A
     * placeholder Any() or null makes the cast throw.
     */
    fun isPolylineVisible(polyline: Any?): Boolean {
        return when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                (polyline as Polyline).isVisible
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                (polyline as org.osmdroid.views.overlay.Polyline).isVisible
            }
        }
    }

    /**
     * Same rule as isPolylineVisible: the cast throws for a placeholder Any() or null.
     */
    open fun setPolylineVisible(polyline: Any?, visible: Boolean) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                (polyline as Polyline).isVisible = visible
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                (polyline as org.osmdroid.views.overlay.Polyline).setVisible(visible)
            }
        }
    }

    /**
     * Nothing is done, so a failed connection skips the last-location lookup and the settings
     * dialog.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
    }

    /**
     * Google jumps straight to zoom 15.6. osmdroid goes to the same zoom through animateTo with a
     * 0 ms duration.
     */
    open fun moveToLocation(latLng: LatLng) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        latLng,
                        15.6f
                    )
                )
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                osmMapView?.controller?.animateTo(
                    GeoPoint(latLng.latitude, latLng.longitude),
                    15.6,
                    0L
                )
            }
        }
    }

    /**
     * Called at the end of onGoogleMapReady or onOsmMapReady, once the map handle and clustering
     * are in place, so drawing calls made here reach the map. Not called for preview maps.
     */
    abstract fun onMapInitialized()

    override fun onResume() {
        super.onResume()
        // Reapplies helper.mapTypePosition after the base class call, so a type changed elsewhere shows on
        // return.
        googleMap?.let { AppHelper(myContext).applyMapSettings(it) }
    }

    /**
     * The location client is disconnected before the base class finishes destroying the fragment.
     */
    override fun onDestroy() {
        googleApiClient?.disconnect()
        super.onDestroy()
    }

    /**
     * Returning true marks the tap handled, so the cluster manager does no further default
     * handling.
     */
    override fun onClusterItemClick(markerItem: MapMarker): Boolean {
        onMarkerClickListener?.invoke(markerItem)
        return true
    }

    /**
     * Opens the system details page for this app's package in a new task, kept out of history and
     * recents.
     */
    fun openAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        val activity: Activity = myContext
        intent.data = Uri.parse("package:" + activity.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        startActivity(intent)
    }

    /**
     * On osmdroid only direct overlays are removed, such as those from addMarker and
     * addInfoMarker. Markers added through addMarkerItem live in the cluster renderer;
     * resetClusters removes them. On Google a placeholder Any() or null makes the cast throw.
     */
    open fun removeMarker(marker: Any?) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                (marker as Marker).remove()
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                osmMapView?.overlays?.remove(marker)
            }
        }
    }

    /**
     * On osmdroid it removes through the overlay manager, matching how addPolyline inserted the
     * line.
     */
    open fun removePolyline(polyline: Any?) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                (polyline as Polyline).remove()
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                osmMapView?.overlayManager?.remove(polyline as org.osmdroid.views.overlay.Polyline)
            }
        }
    }

    /**
     * The Google counterpart of the osmdroid cluster handlers. It either sends the members'
     * vehicle ids to the listener or animates the camera to their bounds with 100 pixels of
     * padding. A null cluster throws at items!!. Returning true stops the default cluster
     * handling.
     */
    override fun onClusterClick(cluster: Cluster<MapMarker>?): Boolean {
        val vehicleIds = ArrayList<String>()
        // As on the osmdroid map: with this build's id, a cluster tap gives the listener the
        // cluster's vehicle ids.
        if (!BuildConfig.APPLICATION_ID.contains("eyesline")) {
            val alCluster = ArrayList<MapMarker>(cluster?.items!!)
            for (i in 0 until alCluster.size) {
                vehicleIds.add(alCluster[i].vehicleId.toString())
            }
            onClusterClickListener?.invoke(vehicleIds)
        } else {
            val positions = ArrayList<LatLng>()
            val markers = cluster?.items!!
            for (model: MapMarker in markers) {
                positions.add(model.position)
            }
            zoomToBounds(100, positions, true)
        }
        return true
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Runs after the base class has set up the view, so the container id from
        // getMapContainerId refers to a view that already exists.
        initMap()
    }

    /**
     * Reapplies the chosen map type. On Google this is AppHelper's settings. On osmdroid the tile
     * overlay at index 0 is rebuilt from helper.mapProvider, between saveZoomLevel and
     * restoreZoomLevel. The whole osmdroid path mirrors applyPreviewMapType but acts on the main
     * map.
     */
    fun applyMapType() {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                googleMap?.let {
                    AppHelper(myContext).applyMapSettings(it)
                }
            }

            MapProvider.MAP_PROVIDER_OSM -> {
                saveZoomLevel()
                osmMapView?.tileProvider?.clearTileCache()

                val ctsProvider = MapTileProviderBasic(requireContext())

                val gson = Gson()
                val mapTypeBean =
                    gson.fromJson(helper.mapProvider, MapTypeBean::class.java)

                var mapTileSource = MapTileSources.defaultTileSource()
                if (mapTypeBean != null) {
                    when (mapTypeBean.mapId) {
                        3 -> mapTileSource = MapTileSources.defaultTileSource()
                        4 -> mapTileSource = MapTileSources.tileSourceFor(requireContext())
                    }
                }

                ctsProvider.setTileSource(mapTileSource)

                val tilesOverlay =
                    TilesOverlay(ctsProvider, requireContext())

                // Replaces whatever sits at index 0 with the new tiles overlay, keeping tiles
                // under markers and shapes inserted at index 1 or later.
                val size = osmMapView?.overlays?.size ?: 0
                if (size > 0)
                    osmMapView?.overlays?.removeAt(0)

                osmMapView?.overlays?.add(0, tilesOverlay)

                osmMapView?.let { mainMap ->
                    val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    // Night mode inverts the tile colours and the other modes clear the filter,
                    // the same rule as the preview map.
                    when (nightModeFlags) {
                        Configuration.UI_MODE_NIGHT_YES -> {
                            (mainMap.overlays[0] as TilesOverlay).setColorFilter(
                                TilesOverlay.INVERT_COLORS
                            )
                        }

                        Configuration.UI_MODE_NIGHT_NO -> {
                            (mainMap.overlays[0] as TilesOverlay).setColorFilter(null)
                        }

                        Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                            (mainMap.overlays[0] as TilesOverlay).setColorFilter(null)
                        }
                    }
                }
                restoreZoomLevel()
            }
        }
    }
}
