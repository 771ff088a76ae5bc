// Build placeholder: the real SingleVehicleActivity is in src/main/java but does not compile yet;
// the issue that brings it into the build deletes this file. Only what the live map names.
package com.taltator.flitrack.vts.main;

import androidx.appcompat.app.AppCompatActivity;

public class SingleVehicleActivity extends AppCompatActivity {
}
