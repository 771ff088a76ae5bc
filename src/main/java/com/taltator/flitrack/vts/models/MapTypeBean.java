package com.taltator.flitrack.vts.models;

/**
 * One map the user may pick; mapId 1 is Google's.
 */
public class MapTypeBean {
    private int mapId;
    private boolean isDefaultMap;

    public int getMapId() {
        return mapId;
    }

    public boolean isDefaultMap() {
        return isDefaultMap;
    }
}
