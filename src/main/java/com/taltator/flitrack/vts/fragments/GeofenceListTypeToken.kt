/*
 * A Gson type token that keeps the generic ArrayList<GeofenceDataBean> type available at runtime
 * for deserialization.
 */
package com.taltator.flitrack.vts.fragments

import com.google.gson.reflect.TypeToken
import com.taltator.flitrack.vts.models.GeofenceDataBean
import java.util.ArrayList

class GeofenceListTypeToken: TypeToken<ArrayList<GeofenceDataBean>>(){
}
