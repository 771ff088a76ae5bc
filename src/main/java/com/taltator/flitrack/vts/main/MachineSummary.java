package com.taltator.flitrack.vts.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The machine summary screen; the drawer opens it.
 */
public class MachineSummary extends AppCompatActivity {
}
