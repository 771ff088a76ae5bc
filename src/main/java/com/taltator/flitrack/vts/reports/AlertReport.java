package com.taltator.flitrack.vts.reports;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The alert report; the drawer, the dashboard and notifications open it.
 */
public class AlertReport extends AppCompatActivity {
}
