package com.taltator.flitrack.vts.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings screen; the drawer opens it for a result.
 */
public class SettingActivity extends AppCompatActivity {
}
