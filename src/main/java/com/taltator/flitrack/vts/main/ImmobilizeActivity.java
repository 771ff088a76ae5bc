package com.taltator.flitrack.vts.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The immobilize screen of one vehicle; the single-vehicle screen opens it with the extras
 * "vehicleNumber", "imeiNo", "isImmobilize", "isSecurity" and "vehicleId".
 */
public class ImmobilizeActivity extends AppCompatActivity {
}
