/*
 * Checks that AppHelper.AppUtils.nearestPoint picks the polygon point closest to the north-east
 * corner of the bounds.
 */
package com.taltator.flitrack.vts.extra;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class AppHelperTest {
    @Test
    public void aPolygonsLabelGoesToItsPointNearestTheBoundsCorner() {
        // the corner is (28.64, 77.24): (28.64, 77.23) is about 1 km from it, the others 2 and 3 km
        ArrayList<LatLng> polygon = new ArrayList<>(Arrays.asList(
                new LatLng(28.63, 77.21), new LatLng(28.64, 77.23), new LatLng(28.62, 77.24)));
        // Built from south-west (28.62, 77.21) and north-east (28.64, 77.24); LatLng equality
        // compares coordinates, so the exact input point must come back.
        LatLngBounds bounds = new LatLngBounds(new LatLng(28.62, 77.21), new LatLng(28.64, 77.24));
        assertEquals(new LatLng(28.64, 77.23), AppHelper.AppUtils.nearestPoint(bounds, polygon));
    }
}
