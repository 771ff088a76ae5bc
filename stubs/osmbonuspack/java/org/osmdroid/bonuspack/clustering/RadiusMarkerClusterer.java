// Replacement for the clustering classes of osmdroid's bonus pack (org.osmdroid.bonuspack), which
// the registry does not serve: the members that the app calls, written from its calls.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

/**
 * An overlay that draws its markers, grouping those that lie within a radius of each other on the
 * screen while the zoom is at or below the maximum clustering zoom level.
 */
public class RadiusMarkerClusterer extends Overlay {
    private final Context context;
    private final ArrayList<Marker> items = new ArrayList<>();
    private ArrayList<StaticCluster> clusters = new ArrayList<>();
    private int maxClusteringZoomLevel = 17;
    private int radiusInPixels = 100;
    private double lastZoomLevel = -1;
    private int lastItemCount = -1;

    public RadiusMarkerClusterer(Context context) {
        this.context = context;
    }

    public void add(Marker marker) {
        items.add(marker);
    }

    public ArrayList<Marker> getItems() {
        return items;
    }

    public void setMaxClusteringZoomLevel(int zoomLevel) {
        maxClusteringZoomLevel = zoomLevel;
        lastZoomLevel = -1;
    }

    /** Groups the markers: each joins the first group whose position is within the radius. */
    public ArrayList<StaticCluster> clusterer(MapView mapView) {
        ArrayList<StaticCluster> result = new ArrayList<>();
        boolean clustering = mapView.getZoomLevelDouble() <= maxClusteringZoomLevel;
        Point itemPoint = new Point();
        Point clusterPoint = new Point();
        for (Marker item : items) {
            StaticCluster target = null;
            if (clustering) {
                mapView.getProjection().toPixels(item.getPosition(), itemPoint);
                for (StaticCluster cluster : result) {
                    mapView.getProjection().toPixels(cluster.getPosition(), clusterPoint);
                    double dx = itemPoint.x - clusterPoint.x;
                    double dy = itemPoint.y - clusterPoint.y;
                    if (Math.sqrt(dx * dx + dy * dy) <= radiusInPixels) {
                        target = cluster;
                        break;
                    }
                }
            }
            if (target == null) {
                target = new StaticCluster(item.getPosition());
                result.add(target);
            }
            target.add(item);
        }
        return result;
    }

    /** The marker that stands for a group: a circle with the group's size. */
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        marker.setInfoWindow(null);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(21, 101, 192));
        canvas.drawCircle(32, 32, 30, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(26);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(cluster.getSize()), 32, 41, paint);
        marker.setIcon(new BitmapDrawable(context.getResources(), icon));
        return marker;
    }

    private void update(MapView mapView) {
        double zoom = mapView.getZoomLevelDouble();
        // This stub reclusters whenever the zoom or the number of markers changes, so markers
        // added later show up without further calls. The library's MarkerClusterer reclusters only
        // on a zoom change and needs invalidate() after markers are added.
        if (zoom == lastZoomLevel && items.size() == lastItemCount) {
            return;
        }
        lastZoomLevel = zoom;
        lastItemCount = items.size();
        clusters = clusterer(mapView);
        for (StaticCluster cluster : clusters) {
            cluster.marker = cluster.getSize() > 1 ? buildClusterMarker(cluster, mapView) : cluster.getItem(0);
        }
    }

    /** The groups as last drawn. */
    public ArrayList<StaticCluster> getClusters(MapView mapView) {
        update(mapView);
        return clusters;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        update(mapView);
        for (StaticCluster cluster : clusters) {
            cluster.marker.draw(canvas, mapView, false);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (StaticCluster cluster : getClusters(mapView)) {
            if (cluster.marker.onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }
}
