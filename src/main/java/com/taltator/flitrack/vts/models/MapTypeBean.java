package com.taltator.flitrack.vts.models;

import java.util.ArrayList;

/**
 * One map the user may pick; mapId 1 is Google's. types are the map types it offers.
 */
public class MapTypeBean {
    private int mapId;
    /**
     * Nothing in this class keeps only one map marked as the default.
     */
    private boolean isDefaultMap;
    private String mapName;
    /**
     * This starts as an empty list, so a map sent without types still yields an empty list and not
     * null.
     */
    private ArrayList<TypesEntity> types = new ArrayList<>();

    public int getMapId() {
        return mapId;
    }

    public boolean isDefaultMap() {
        return isDefaultMap;
    }

    public String getMapName() {
        return mapName;
    }

    public ArrayList<TypesEntity> getTypes() {
        return types;
    }

    /** One type of this map, such as its street or satellite view. */
    public static class TypesEntity {
        private int typeId;
        private String typeName;

        public int getTypeId() {
            return typeId;
        }

        public String getTypeName() {
            return typeName;
        }
    }
}
