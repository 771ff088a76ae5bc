package app.tracking.core.data.report.geofence;

import androidx.fragment.app.Fragment;

/**
 * The geofence trip report; the drawer opens it.
 */
public class GeofenceTripReport extends Fragment {
}
