package com.taltator.flitrack.vts.main.playback;

import com.taltator.flitrack.vts.widgets.BaseActivity;

/**
 * The playback screen of one vehicle's route; it is opened with the extras "vehicleId" and
 * "vehicletype".
 */
public class PlaybackActivity extends BaseActivity {
}
