package com.taltator.flitrack.vts.extra;

import android.content.Context;
import android.content.res.Configuration;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * The tile sources of the osmdroid map types.
 */
public final class MapTileSources {

    private MapTileSources() {
    }

    /** The street map. */
    public static ITileSource defaultTileSource() {
        return TileSourceFactory.MAPNIK;
    }

    /** The second map type: the topographic map, or the street map at night. */
    public static ITileSource tileSourceFor(Context context) {
        // The mask drops the other uiMode bits. Only UI_MODE_NIGHT_YES picks the street map; an
        // unset or undefined night mode gives the topographic map.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? TileSourceFactory.MAPNIK : TileSourceFactory.OpenTopo;
    }
}
