// Stand-in for Google Play services' map shapes (markers, lines, circles and polygons of
// play-services-maps): what each shape on the stand-in map (ShadowGoogleMap) holds. Its options
// object keeps its state (position, points, icon, colours, visibility ...), as the app gave them.
package playservices;

import org.robolectric.shadow.api.Shadow;

abstract class ShadowShape {
    ShadowGoogleMap map;
    Object shape;
    Object options;
    Object tag;

    static ShadowShape of(Object shape) {
        return Shadow.extract(shape);
    }

    void attach(ShadowGoogleMap map, Object shape, Object options) {
        this.map = map;
        this.shape = shape;
        this.options = options;
    }

    /** Whether a tap on the shape reaches the map's listener for it. */
    boolean clickable() {
        return false;
    }

    void removeFromMap() {
        map.shapes.removeIf(onMap -> onMap == shape);
    }
}
