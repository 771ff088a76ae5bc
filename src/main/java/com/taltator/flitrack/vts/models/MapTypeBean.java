package com.taltator.flitrack.vts.models;

import java.util.ArrayList;

/**
 * One map the user may pick; mapId 1 is Google's.
 */
public class MapTypeBean {
    private int mapId;
    private boolean isDefaultMap;
    private ArrayList<TypesEntity> types = new ArrayList<>();

    public int getMapId() {
        return mapId;
    }

    public boolean isDefaultMap() {
        return isDefaultMap;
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
