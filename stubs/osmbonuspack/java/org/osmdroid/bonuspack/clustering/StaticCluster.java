// Replacement for the clustering classes of osmdroid's bonus pack (org.osmdroid.bonuspack), which
// the registry does not serve: the members that the app calls, written from its calls.
package org.osmdroid.bonuspack.clustering;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

/**
 * Markers grouped around the position of the first one.
 */
public class StaticCluster {
    private final ArrayList<Marker> items = new ArrayList<>();
    private final GeoPoint center;
    Marker marker;

    public StaticCluster(GeoPoint center) {
        this.center = center;
    }

    public boolean add(Marker item) {
        return items.add(item);
    }

    public int getSize() {
        return items.size();
    }

    public Marker getItem(int index) {
        return items.get(index);
    }

    public GeoPoint getPosition() {
        return center;
    }
}
