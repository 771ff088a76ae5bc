package com.taltator.flitrack.vts.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The report screen of one vehicle; the single-vehicle screen opens its stoppage summary with the
 * extras "ScreenName" and "vehicleId".
 */
public class RoutInfoReportsActivity extends AppCompatActivity {
}
